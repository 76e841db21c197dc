package com.norbevia.dispatcherJSP.api;

/**
 * What an application may ask of the page map.
 */
public interface IPageManager
{
    public boolean exists(String pid);

    /** The page's information, or null when the page map has no such page. */
    public IPageInfo getPageInfo(String pid);
}
