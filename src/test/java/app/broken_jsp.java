/*
 * A test page that writes text, flushes it out of the page buffer, then throws, so the failure
 * comes after output has already left.
 */
package app;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

/** Writes, flushes what it wrote, then fails. */
public class broken_jsp extends TestPage
{
    protected void render(PageContext pageContext, JspWriter out, HttpServletRequest request) throws Exception
    {
        out.write("Broken output");
        out.flush();
        throw new IllegalStateException("broken page fails");
    }
}
