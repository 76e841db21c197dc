/*
 * A test page whose whole output is the fixed text Error page.
 */
package app;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

public class error_jsp extends TestPage
{
    protected void render(PageContext pageContext, JspWriter out, HttpServletRequest request) throws Exception
    {
        out.write("Error page");
    }
}
