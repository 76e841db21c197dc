/*
 * Creates a fresh JspcPageContext for each page invocation. When the page finishes, it flushes the
 * page's buffered writer and releases the context. Checked failures in either step are rethrown as
 * CCLRuntimeException, so callers need not declare them.
 */
package com.norbevia.dispatcherJSP.jspc;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;

import javax.servlet.Servlet;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.jsp.JspEngineInfo;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.PageContext;

/**
 * The JspFactory of JSPC pages; JspcControl makes it the default factory, which generated pages
 * use.
 */
public class JspcFactoryImpl extends JspFactory
{
    /** Its getOut() is a JspcWriterImpl on the response. */
    public PageContext getPageContext(Servlet servlet, ServletRequest request, ServletResponse response,
                                      String errorPageURL, boolean needsSession, int bufferSize,
                                      boolean autoFlush)
    {
        try
        {
            // A new context is made on each call and none is pooled, so release() only has to drop
            // references.
            PageContext pageContext = new JspcPageContext();
            pageContext.initialize(servlet, request, response, errorPageURL, needsSession, bufferSize, autoFlush);
            return pageContext;
        }
        catch (Exception ex)
        {
            throw new CCLRuntimeException(ex, "creating page context");
        }
    }

    /** Flushes the page's output to the response. */
    public void releasePageContext(PageContext pageContext)
    {
        // Ignoring null lets a caller release in a finally block even when creating the context
        // failed.
        if (pageContext == null)
            return;
        try
        {
            pageContext.getOut().flush();
        }
        catch (Exception ex)
        {
            throw new CCLRuntimeException(ex, "flushing page output");
        }
        finally
        {
            // release() runs even when the flush fails, so the context drops its request, response
            // and writer either way.
            pageContext.release();
        }
    }

    public JspEngineInfo getEngineInfo()
    {
        return new JspEngineInfo()
        {
            public String getSpecificationVersion()
            {
                return "1.2";
            }
        };
    }
}
