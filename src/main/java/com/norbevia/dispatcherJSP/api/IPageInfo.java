package com.norbevia.dispatcherJSP.api;

import org.dom4j.Element;

/**
 * A page of the page map, as an application sees it.
 */
public interface IPageInfo
{
    public String getPID();

    /** The page's <custom> element, or null when it has none. */
    public Element getCustomData();
}
