package com.norbevia.dispatcherJSP.api;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The application a driver hosts. It is handed in to DispatcherJSPDriver.GetNewDispatcherDriver
 * and is called around every request.
 */
public interface IApplication
{
    /** The path of the master page map file. */
    public String getPageMapPath();

    public boolean isInitialized();

    /** Called until it succeeds: at driver initialization and then on each request. */
    public void initialize(IPageManager pageManager);

    public void startRequest(HttpServletRequest request);

    /**
     * @return false when the application has answered or refused the request itself, so that no
     *         page is executed.
     */
    public boolean processRequest(HttpServletRequest request, HttpServletResponse response);

    public void endRequest(HttpServletRequest request);

    /** The pid of the page shown when a page fails, or null for none. */
    public String getErrorPageID(HttpServletRequest request);

    /**
     * Called when the page pid failed.
     *
     * @return 1 to render the error page, 2 when the application has handled the error; any other
     *         value rethrows it.
     */
    public int prepareForErrorPage(String pid, Throwable t, HttpServletRequest request,
                                   HttpServletResponse response);

    public void close();
}
