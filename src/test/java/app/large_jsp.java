package app;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

/** Writes the size field's number of bytes, lines of digits. */
public class large_jsp extends TestPage
{
    protected void render(PageContext pageContext, JspWriter out, HttpServletRequest request) throws Exception
    {
        // A missing size field throws NumberFormatException.
        int size = Integer.parseInt(request.getParameter("size"));
        for (int i = 0; i < size; i++)
            out.write((i % 100 == 99) ? '\n' : (char) ('0' + i % 10));
    }
}
