package com.norbevia.dispatcherJSP.pagemap.meta.tags;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.dispatcherJSP.pagemap.manager.PageMap;

import java.util.Iterator;

import org.dom4j.Element;

/**
 * A page's view: the JSP it renders and, optionally, the JSPView subclass that renders it. It is
 * either nested in the <page> tag or named by the page's 'view' attribute and defined in the
 * <views> tag of the same page map.
 */
public class ViewMeta
{
    /** <view> tag name */
    public static final String tagName = "view";

    public static final String ATTR_VIEW_NAME = "name";
    public static final String ATTR_VIEW_JSP = "jsp";
    public static final String ATTR_VIEW_CLASS = "class";

    private String m_jspPath = null;
    private String m_className = null;

    /** A view nested in its <page> tag. */
    public ViewMeta(Element viewElem, String pid, PageMap pageMap)
    {
        loadFromElement(viewElem);
    }

    /** A view named by a page's 'view' attribute. */
    public ViewMeta(String viewName, String pid, PageMap pageMap)
    {
        Element viewsElem = pageMap.getViewsElement();
        if (viewsElem != null)
        {
            Iterator iter = viewsElem.elements(tagName).iterator();
            while (iter.hasNext())
            {
                Element viewElem = (Element) iter.next();
                if (viewName.equals(viewElem.attributeValue(ATTR_VIEW_NAME)))
                {
                    loadFromElement(viewElem);
                    return;
                }
            }
        }
        throw new CCLRuntimeException("The view '" + viewName + "' of page '" + pid +
                "' is not defined under the <views> tag of PageMap (" + pageMap.getDocumentPath() + ")");
    }

    private void loadFromElement(Element viewElem)
    {
        m_jspPath = viewElem.attributeValue(ATTR_VIEW_JSP);
        m_className = viewElem.attributeValue(ATTR_VIEW_CLASS);
    }

    /** The view class named by the 'class' attribute, or null when none is named. */
    public String getClassName()
    {
        return m_className;
    }

    public String getJspPath()
    {
        return m_jspPath;
    }
}
