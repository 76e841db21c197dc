package com.norbevia.dispatcherJSP.servlet;

import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

/**
 * ServletConfig implementation.
 *
 */
public class StandaloneServletConfig implements ServletConfig
{
    /**
     * The ServletContext returned by getServletContext.
     */
    protected ServletContext m_servletContext = null;

    /** Name of the servlet. */
    protected String m_servletName = "unknown";

    /**
     * Initializes a new instance of a servlet configuration object.
     *
     * @param servletName
     *            Unique servlet name.
     */
    public StandaloneServletConfig(String servletName)
    {
        // A null name keeps the default "unknown", so getServletName never returns null.
        if (servletName != null)
        {
            m_servletName = servletName;
        }
    }

    /**
     * Unsupported method.
     *
     * @param name
     *            Not used.
     */
    public String getInitParameter(String name)
    {
        // There are no init parameters, so any caller that reads them fails instead of receiving
        // null.
        throw new UnsupportedOperationException(
                "This method is not supported by the ALP StandaloneServletConfig");
    }

    /**
     * Unsupported method.
     */
    public Enumeration getInitParameterNames()
    {
        throw new UnsupportedOperationException(
                "This method is not supported by the ALP StandaloneServletConfig");
    }

    /**
     * Specifies the servlet context to be returned by a a GetServletContext
     * method. The application will need to initialize this.
     *
     * @param servletContext
     *            Application's servlet context. Cannot be null.
     */
    public void setServletContext(ServletContext servletContext)
    {
        if (servletContext == null)
        {
            throw new IllegalArgumentException("Null parameter.");
        }

        m_servletContext = servletContext;
    }

    /**
     * Returns the servlet context as initialized with SetServletContext. (If
     * overriding this class, you can provide a ServletContext implementation
     * that proxies the existing one.)
     *
     * @return Servlet context
     */
    public ServletContext getServletContext()
    {
        // This fails fast when setServletContext was never called, rather than handing back null.
        if (m_servletContext == null)
        {
            throw new IllegalArgumentException(
                    "ServletContext is not set. Use setServletContext() first.");
        }

        return m_servletContext;
    }

    /**
     * Returns servlet name used to create the object instances.
     *
     * @return A servlet name.
     */
    public String getServletName()
    {
        return m_servletName;
    }
}
