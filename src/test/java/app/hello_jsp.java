package app;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

/** Greets the name field, lists the values of the item field and sets a cookie for the lang field. */
public class hello_jsp extends TestPage
{
    protected void render(PageContext pageContext, JspWriter out, HttpServletRequest request) throws Exception
    {
        if (request.getParameter("lang") != null)
            ((HttpServletResponse) pageContext.getResponse()).addCookie(new Cookie("lang", request.getParameter("lang")));
        out.write("Hello " + request.getParameter("name"));
        String[] items = request.getParameterValues("item");
        // The field may be absent, so null is allowed; values are written in order.
        for (int i = 0; items != null && i < items.length; i++)
            out.write(" item=" + items[i]);
    }
}
