/*
 * Dispatches to one fixed URL by calling JspcDispatcher.include, and acts only when the request is
 * a StandaloneHttpServletRequest; any other request is ignored without error. forward and include
 * run the same dispatch, except that forward first reseats the writer of a standalone response.
 */
package com.norbevia.dispatcherJSP.servlet;

import com.norbevia.dispatcherJSP.jspc.JspcDispatcher;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StandaloneRequestDispatcher implements RequestDispatcher
{
    private ServletConfig m_servletConfig = null;

    private ServletContext m_servletContext = null;

    private String m_url = null;

    /**
     * All three arguments are required; any null throws IllegalArgumentException, so dispatch
     * never runs with a null context or URL.
     */
    public StandaloneRequestDispatcher(ServletConfig servletConfig,
            ServletContext servletContext, String url)
    {
        if (servletConfig == null || servletContext == null || url == null)
        {
            throw new IllegalArgumentException("Null parameter.");
        }

        m_servletConfig = servletConfig;
        m_servletContext = servletContext;
        m_url = url;
    }

    /**
     * The writer is reseated whatever the request type, so a standalone response is changed even
     * when the request is not standalone and no dispatch follows.
     */
    public void forward(ServletRequest request, ServletResponse response)
    {
        // Reseat the writer of a standalone response before forwarding
        if (response instanceof StandaloneHttpServletResponse)
        {
            ((StandaloneHttpServletResponse) response).reseatWriter();
        }

        if (request instanceof StandaloneHttpServletRequest)
        {
            JspcDispatcher.include(m_servletContext,
                    (HttpServletRequest) request,
                    (HttpServletResponse) response, m_url);
        }
    }

    public void include(ServletRequest request, ServletResponse response)
    {
        if (request instanceof StandaloneHttpServletRequest)
        {
            JspcDispatcher.include(m_servletContext,
                    (HttpServletRequest) request,
                    (HttpServletResponse) response, m_url);
        }
    }
}
