package app;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

/**
 * Renders another pid's page around two writes; JspcPageTest expects "before Hello inner after".
 */
public class withPage_jsp extends TestPage
{
    protected void render(PageContext pageContext, JspWriter out, HttpServletRequest request) throws Exception
    {
        out.write("before ");
        // A URL of only a query includes the page of that pid, with these parameters.
        pageContext.include("?pid=hello&name=inner");
        out.write(" after");
    }
}
