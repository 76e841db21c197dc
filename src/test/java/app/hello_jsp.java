package app;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

/** Greets the name field and lists the values of the item field. */
public class hello_jsp extends TestPage
{
    protected void render(PageContext pageContext, JspWriter out, HttpServletRequest request) throws Exception
    {
        out.write("Hello " + request.getParameter("name"));
        String[] items = request.getParameterValues("item");
        for (int i = 0; items != null && i < items.length; i++)
            out.write(" item=" + items[i]);
    }
}
