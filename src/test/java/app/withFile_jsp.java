package app;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

/**
 * Renders the text around an included file; JspcPageTest expects the file between the writes.
 */
public class withFile_jsp extends TestPage
{
    protected void render(PageContext pageContext, JspWriter out, HttpServletRequest request) throws Exception
    {
        out.write("before ");
        // The included file's text goes between the two writes.
        pageContext.include("/app/footer.html");
        out.write(" after");
    }
}
