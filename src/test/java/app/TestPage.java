/*
 * Runs a precompiled test page the way generated JSP code does. _jspService gets a PageContext
 * from the default JspFactory, sets text/html and calls the subclass's render with the page
 * writer. Any Throwable from render clears the page buffer and goes to handlePageException, and
 * the page context is always released.
 */
package app;

import com.norbevia.dispatcherJSP.jspc.JspcPageBase;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

/**
 * Base of the precompiled test pages: runs like a page Jasper generates, with its page context
 * from the default JspFactory.
 */
public abstract class TestPage extends JspcPageBase
{
    public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException
    {
        JspFactory factory = JspFactory.getDefaultFactory();
        // Arguments: no error page URL, a session requested, an 8192-character buffer and
        // auto-flush on.
        PageContext pageContext = factory.getPageContext(this, request, response, null, true, 8192, true);
        try
        {
            response.setContentType("text/html");
            render(pageContext, pageContext.getOut(), request);
        }
        catch (Throwable t)
        {
            pageContext.getOut().clearBuffer();
            pageContext.handlePageException(t);
        }
        finally
        {
            factory.releasePageContext(pageContext);
        }
    }

    protected abstract void render(PageContext pageContext, JspWriter out, HttpServletRequest request) throws Exception;
}
