package stream;

import app.TestPage;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

/**
 * Writes SIZE bytes (more than the 8192 that commit a response) without flushing, waits (at most
 * 10 s) until a test opens RELEASE, then writes "END". FINISHED tells whether it got past the wait.
 */
public class blocking_jsp extends TestPage
{
    public static final int SIZE = 20000;
    /**
     * volatile because the test thread sets these fields and the page thread reads them.
     */
    public static volatile CountDownLatch RELEASE = new CountDownLatch(1);
    public static volatile boolean FINISHED = false;

    protected void render(PageContext pageContext, JspWriter out, HttpServletRequest request) throws Exception
    {
        for (int i = 0; i < SIZE; i++)
            out.write((char) ('a' + i % 26));
        // The result of await is ignored, so FINISHED also becomes true when the wait times out.
        RELEASE.await(10, TimeUnit.SECONDS);
        FINISHED = true;
        out.write("END");
    }
}
