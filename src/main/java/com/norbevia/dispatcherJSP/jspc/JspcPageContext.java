/*
 * Holds the state of one page invocation: the servlet with its config and context, the request and
 * response, an optional session, a JspcWriterImpl over the response, and a map of page-scope
 * attributes. initialize must come before any other call, and release clears all of it. Attribute
 * calls are routed by scope to the map, the request, the session or the servlet context. forward
 * and include go through the request's dispatcher, and handlePageException rethrows instead of
 * rendering a JSP error page.
 */
package com.norbevia.dispatcherJSP.jspc;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

/**
 * The PageContext JspcFactoryImpl gives a page. A failure in the page is rethrown, so that the
 * dispatcher's error page handling takes it.
 */
public class JspcPageContext extends PageContext
{
    private Servlet m_servlet;
    private ServletConfig m_config;
    private ServletContext m_context;
    private ServletRequest m_request;
    private ServletResponse m_response;
    private HttpSession m_session;
    private JspcWriterImpl m_out;
    private HashMap m_attributes = new HashMap();

    public void initialize(Servlet servlet, ServletRequest request, ServletResponse response,
                           String errorPageURL, boolean needsSession, int bufferSize, boolean autoFlush)
    {
        m_servlet = servlet;
        // The servlet must already hold a config, because the servlet context is read from it on
        // the next line.
        m_config = servlet.getServletConfig();
        m_context = m_config.getServletContext();
        m_request = request;
        m_response = response;
        // A session is fetched only when the page needs one and the request is HTTP. Otherwise
        // m_session stays null: session-scope reads then return null, while session-scope writes
        // throw through getSessionOrFail.
        if (needsSession && request instanceof HttpServletRequest)
            m_session = ((HttpServletRequest) request).getSession();
        // Output is buffered with the page's buffer size and autoFlush setting;
        // JspcFactoryImpl.releasePageContext flushes it to the response.
        m_out = new JspcWriterImpl(response, bufferSize, autoFlush);
    }

    public void release()
    {
        m_servlet = null;
        m_config = null;
        m_context = null;
        m_request = null;
        m_response = null;
        m_session = null;
        m_out = null;
        // The page-scope map is emptied, not replaced, so a later initialize reuses the same map.
        m_attributes.clear();
    }

    // Attributes
    // ---------------------------------------------------------------------------------------

    public void setAttribute(String name, Object value)
    {
        setAttribute(name, value, PAGE_SCOPE);
    }

    public void setAttribute(String name, Object value, int scope)
    {
        // Setting null removes the name in that scope; for example, setAttribute("x", null,
        // REQUEST_SCOPE) calls m_request.removeAttribute("x").
        if (value == null)
        {
            removeAttribute(name, scope);
            return;
        }
        switch (scope)
        {
            case PAGE_SCOPE:        m_attributes.put(name, value); break;
            case REQUEST_SCOPE:     m_request.setAttribute(name, value); break;
            // Unlike a read, a session-scope write without a session throws IllegalStateException.
            case SESSION_SCOPE:     getSessionOrFail().setAttribute(name, value); break;
            case APPLICATION_SCOPE: m_context.setAttribute(name, value); break;
            default: throw new IllegalArgumentException("Invalid scope " + scope);
        }
    }

    public Object getAttribute(String name)
    {
        return m_attributes.get(name);
    }

    public Object getAttribute(String name, int scope)
    {
        switch (scope)
        {
            case PAGE_SCOPE:        return m_attributes.get(name);
            case REQUEST_SCOPE:     return m_request.getAttribute(name);
            case SESSION_SCOPE:     return (m_session == null) ? null : m_session.getAttribute(name);
            case APPLICATION_SCOPE: return m_context.getAttribute(name);
            default: throw new IllegalArgumentException("Invalid scope " + scope);
        }
    }

    /** Looks in the page, request, session and application scopes, in that order. */
    public Object findAttribute(String name)
    {
        // Reads the value again from the first scope that holds it. For example, a name set in
        // both request and application scope returns the request value.
        int scope = getAttributesScope(name);
        return (scope == 0) ? null : getAttribute(name, scope);
    }

    public void removeAttribute(String name)
    {
        // Loops over the scope constants PAGE_SCOPE through APPLICATION_SCOPE, which are
        // consecutive. Session scope is skipped quietly when there is no session.
        for (int scope = PAGE_SCOPE; scope <= APPLICATION_SCOPE; scope++)
            removeAttribute(name, scope);
    }

    public void removeAttribute(String name, int scope)
    {
        switch (scope)
        {
            case PAGE_SCOPE:        m_attributes.remove(name); break;
            case REQUEST_SCOPE:     m_request.removeAttribute(name); break;
            case SESSION_SCOPE:     if (m_session != null) m_session.removeAttribute(name); break;
            case APPLICATION_SCOPE: m_context.removeAttribute(name); break;
            default: throw new IllegalArgumentException("Invalid scope " + scope);
        }
    }

    /** The first scope that holds the name, or 0 when none does. */
    public int getAttributesScope(String name)
    {
        for (int scope = PAGE_SCOPE; scope <= APPLICATION_SCOPE; scope++)
        {
            if (getAttribute(name, scope) != null)
                return scope;
        }
        // 0 is no scope constant, so it means the name was found in no scope.
        return 0;
    }

    public Enumeration getAttributeNamesInScope(int scope)
    {
        switch (scope)
        {
            case PAGE_SCOPE:        return Collections.enumeration(m_attributes.keySet());
            case REQUEST_SCOPE:     return m_request.getAttributeNames();
            case SESSION_SCOPE:     return getSessionOrFail().getAttributeNames();
            case APPLICATION_SCOPE: return m_context.getAttributeNames();
            default: throw new IllegalArgumentException("Invalid scope " + scope);
        }
    }

    private HttpSession getSessionOrFail()
    {
        if (m_session == null)
            throw new IllegalStateException("The page has no session");
        return m_session;
    }

    // The implicit objects
    // ---------------------------------------------------------------------------------------

    public JspWriter getOut()                   { return m_out; }
    public HttpSession getSession()             { return m_session; }
    public Object getPage()                     { return m_servlet; }
    public ServletRequest getRequest()          { return m_request; }
    public ServletResponse getResponse()        { return m_response; }
    public ServletConfig getServletConfig()     { return m_config; }
    public ServletContext getServletContext()   { return m_context; }

    public Exception getException()
    {
        // Reads the exception stored under the standard JSP attribute name; it is null unless
        // something has set it.
        return (Exception) m_request.getAttribute("javax.servlet.jsp.jspException");
    }

    // Dispatching
    // ---------------------------------------------------------------------------------------

    public void forward(String path) throws ServletException, IOException
    {
        // Discards the buffered page output first, so that the forward target's output is not
        // preceded by it.
        m_out.clearBuffer();
        m_request.getRequestDispatcher(path).forward(m_request, m_response);
    }

    /** The included output goes into this page's writer, in its place. */
    public void include(String path) throws ServletException, IOException
    {
        // Wrapping the response around m_out makes the included page write into this page's
        // buffer. Its output then lands at the include point rather than ahead of text still
        // buffered.
        m_request.getRequestDispatcher(path).include(m_request, new JspcIncludeResponseWrapper(m_response, m_out));
    }

    public void handlePageException(Exception ex) throws ServletException, IOException
    {
        // Widens to Throwable so that both overloads share one rethrow path.
        handlePageException((Throwable) ex);
    }

    public void handlePageException(Throwable t) throws ServletException, IOException
    {
        // Each rethrow keeps the original type, so the dispatcher's error handling sees the
        // exception unchanged. Only a checked exception of another kind is wrapped; for example, a
        // SQLException becomes a ServletException with it as cause.
        if (t instanceof IOException)
            throw (IOException) t;
        if (t instanceof ServletException)
            throw (ServletException) t;
        if (t instanceof RuntimeException)
            throw (RuntimeException) t;
        if (t instanceof Error)
            throw (Error) t;
        throw new ServletException(t);
    }
}
