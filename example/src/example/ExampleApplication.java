/*
 * Implements the application callbacks with the least behaviour possible. Initialization only sets
 * a flag, and every request is let through to its page. When a page fails, the failing pid and the
 * innermost cause's message are stored as request attributes, and the "error" page is asked for.
 */
package example;

import com.norbevia.dispatcherJSP.api.IApplication;
import com.norbevia.dispatcherJSP.api.IPageManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The application the example host runs: every request goes on to its page, and a failing page
 * shows the "error" page.
 */
public class ExampleApplication implements IApplication
{
    private final String m_pageMapPath;
    private boolean m_initialized = false;

    public ExampleApplication(String pageMapPath)
    {
        m_pageMapPath = pageMapPath;
    }

    public String getPageMapPath()                      { return m_pageMapPath; }
    public boolean isInitialized()                      { return m_initialized; }
    public void initialize(IPageManager pageManager)    { m_initialized = true; }
    public void startRequest(HttpServletRequest request) { }
    public void endRequest(HttpServletRequest request)   { }
    public void close()                                 { m_initialized = false; }

    public boolean processRequest(HttpServletRequest request, HttpServletResponse response)
    {
        return true;
    }

    public String getErrorPageID(HttpServletRequest request)
    {
        return "error";
    }

    public int prepareForErrorPage(String pid, Throwable t, HttpServletRequest request,
                                   HttpServletResponse response)
    {
        // Walks down to the innermost cause, so a page exception wrapped several times reports the
        // root message rather than the wrapper's.
        Throwable cause = t;
        while (cause.getCause() != null)
            cause = cause.getCause();
        request.setAttribute("failedPid", pid);
        request.setAttribute("failure", cause.getMessage());
        // Returning 1 asks for the error page from getErrorPageID to be rendered, as IApplication
        // defines.
        return 1;
    }
}
