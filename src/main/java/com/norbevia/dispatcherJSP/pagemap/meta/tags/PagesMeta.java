package com.norbevia.dispatcherJSP.pagemap.meta.tags;

import com.norbevia.dispatcherJSP.pagemap.manager.PageMap;

import java.util.HashMap;
import java.util.Iterator;

import org.dom4j.Element;

/**
 * The <pages> tag of a page map: a PageMeta for each <page>, keyed by its pid.
 */
public class PagesMeta
{
    private HashMap m_pages = new HashMap();

    private int m_viewCount = 0;

    public PagesMeta(Element pagesElem, PageMap pageMap)
    {
        Iterator iter = pagesElem.elements(PageMeta.tagName).iterator();
        while (iter.hasNext())
        {
            PageMeta pageMeta = new PageMeta((Element) iter.next(), pageMap);
            m_pages.put(pageMeta.getPID(), pageMeta);
            m_viewCount += pageMeta.getViewCount();
        }
    }

    /** Null for a pid that this page map does not define. */
    public PageMeta getPageMeta(String pid)
    {
        return (PageMeta) m_pages.get(pid);
    }

    public HashMap getPageHashMap()
    {
        return m_pages;
    }

    public int getPageCount()
    {
        return m_pages.size();
    }

    public int getViewCount()
    {
        return m_viewCount;
    }
}
