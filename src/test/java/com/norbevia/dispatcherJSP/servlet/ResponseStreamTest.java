/*
 * Checks what the bus receives as a response. Some tests send requests through drivers built on
 * two test webapp maps and read the first response attachment. Others wire a
 * StandaloneHttpServletResponse to a BufferedIOResponseStream and call ResponseHelper directly.
 * Every read runs on a helper thread with a 10 s limit, so a stuck stream fails the test instead
 * of hanging it. The blocking test coordinates with blocking_jsp through its static latch and
 * flag.
 */
package com.norbevia.dispatcherJSP.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norbevia.dispatcherJSP.TestHost;
import com.norbevia.dispatcherJSP.TestHost.TestApplication;
import com.norbevia.pogo.pdk.MessageContext;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import stream.blocking_jsp;

/**
 * The response stream the bus reads: the header block then the page output, committed at the
 * end of the page or early once enough is buffered; and ResponseHelper on a standalone response.
 */
public class ResponseStreamTest
{
    /**
     * The header block is the content-type line followed by an empty line, each ended by CRLF.
     */
    private static final String HTML = "Content-Type: text/html\r\n\r\n";
    private static final String PLAIN = "Content-Type: text/plain\r\n\r\n";
    private static final String MAIN_MAP = TestHost.WEBAPP + "/pagemap/master.xml";
    /**
     * This map serves the blocking page used by the early-commit test.
     */
    private static final String STREAM_MAP = TestHost.WEBAPP + "/streampages/master.xml";

    /** A response that never commits would keep service() waiting for minutes. */
    @Rule
    public Timeout timeout = Timeout.seconds(30);

    // Through DispatcherAlpDriver.service ------------------------------------------------------

    @Test
    public void smallPageGetsHeaderBlockThenBodyWithRepeatedFieldInOrder() throws Exception
    {
        // The item field is sent three times as c, a, b, and the page must list the values in that
        // same order.
        MessageContext ctx = TestHost.send(driver(new TestApplication(MAIN_MAP)),
                "pid", "hello", "name", "x", "item", "c", "item", "a", "item", "b");

        assertEquals(HTML + "Hello x item=c item=a item=b", TestHost.response(ctx));
    }

    @Test
    public void pageOfSeveralBuffersArrivesWholeAndInOrder() throws Exception
    {
        int size = 300000; // more than four 64 KB buffers
        MessageContext ctx = TestHost.send(driver(new TestApplication(MAIN_MAP)), "pid", "large", "size", "" + size);

        StringBuilder expected = new StringBuilder(HTML);
        for (int i = 0; i < size; i++)
            expected.append((i % 100 == 99) ? '\n' : (char) ('0' + i % 10));
        assertEquals(expected.toString(), TestHost.response(ctx));
    }

    @Test
    public void pageOverCommitThresholdIsReadWhileItStillWrites() throws Exception
    {
        // The static fields persist across tests in the JVM, so a fresh latch and flag are set; a
        // latch already counted down would not hold the page.
        blocking_jsp.RELEASE = new CountDownLatch(1);
        blocking_jsp.FINISHED = false;
        try
        {
            MessageContext ctx = TestHost.send(driver(new TestApplication(STREAM_MAP)), "pid", "blocking");
            // send has returned while the page is still waiting on RELEASE, so the response was
            // committed before the page ended.
            assertFalse("service() waited for the end of the page", blocking_jsp.FINISHED);

            // At least the 8192 bytes that made the response commit are there to read now.
            InputStream in = attachment(ctx);
            String first = read(in, HTML.length() + 8192);
            // Still unfinished after the read, which shows the bytes arrived before the page
            // completed.
            assertFalse("the output came only at the end of the page", blocking_jsp.FINISHED);
            blocking_jsp.RELEASE.countDown();
            String rest = read(in, -1);

            StringBuilder page = new StringBuilder();
            for (int i = 0; i < blocking_jsp.SIZE; i++)
                page.append((char) ('a' + i % 26));
            // With SIZE 20000, rest is the remaining 11808 letters followed by END.
            assertEquals(HTML + page.substring(0, 8192), first);
            assertEquals(page.substring(8192) + "END", rest);
        }
        finally
        {
            // Released again in case an assertion failed, so the page thread is not left waiting
            // up to 10 s; counting down a latch already at zero has no effect.
            blocking_jsp.RELEASE.countDown();
        }
    }

    // ResponseHelper on a standalone response --------------------------------------------------

    @Test
    public void resetResponseDropsUncommittedOutputAndCommits() throws Exception
    {
        StandaloneHttpServletResponse response = new StandaloneHttpServletResponse(null, null);
        BufferedIOResponseStream in = connect(response);
        response.setContentType("text/plain");
        // These bytes are buffered but not yet committed.
        response.getOutputStream().write("dropped".getBytes(StandardCharsets.ISO_8859_1));

        ResponseHelper.resetResponse(response);

        // The expected output shows that the reset keeps the content type, drops the buffered
        // bytes and commits, so only the header block is sent.
        assertTrue(response.isCommitted());
        // Marks the end so that reading to the end returns instead of timing out.
        in.markEndOfReceiverStream();
        assertEquals(PLAIN, read(in, -1));
    }

    @Test
    public void commitResponseSendsOutputSoFarBeforeTheEnd() throws Exception
    {
        StandaloneHttpServletResponse response = new StandaloneHttpServletResponse(null, null);
        BufferedIOResponseStream in = connect(response);
        response.setContentType("text/plain");
        PrintWriter writer = response.getWriter();
        writer.print("early");

        ResponseHelper.commitResponse(null, response);

        // Exactly the header and the five bytes of "early" can be read while the response is still
        // open.
        assertEquals(PLAIN + "early", read(in, PLAIN.length() + 5));
        writer.print(" late");
        // finishResponse sends the text written after the commit.
        response.finishResponse();
        in.markEndOfReceiverStream();
        assertEquals(" late", read(in, -1));
    }

    @Test
    public void writeLargerThanABufferStillGetsHeaderBlockFirst() throws Exception
    {
        StandaloneHttpServletResponse response = new StandaloneHttpServletResponse(null, null);
        BufferedIOResponseStream in = connect(response);
        response.setContentType("text/plain");
        // One hundred bytes more than a buffer, so one full buffer is queued before the commit.
        byte[] body = new byte[BufferedIOResponseStream.DEFAULT_BUFFER_SIZE + 100];
        Arrays.fill(body, (byte) 'z');

        response.getOutputStream().write(body); // full buffers are queued before the commit
        in.markEndOfReceiverStream();

        assertEquals(PLAIN + new String(body, StandardCharsets.ISO_8859_1), read(in, -1));
    }

    @Test
    public void getWriterFallsBackToOutputStreamWithDefaultHeaderLines() throws Exception
    {
        StandaloneHttpServletResponse response = new StandaloneHttpServletResponse(null, null);
        BufferedIOResponseStream in = connect(response);
        response.setContentType("text/plain");
        response.getOutputStream().write("stale".getBytes(StandardCharsets.ISO_8859_1));

        // Asked for after the output stream was already used.
        Writer writer = ResponseHelper.getWriter(response, true);
        writer.write("body");
        writer.flush();
        in.markEndOfReceiverStream();

        // The uncommitted response is reset (its content type and output are gone), and the
        // default header lines are the start of the body.
        String nl = System.lineSeparator();
        assertEquals("\r\n" + "Content-Type: text/html; charset=UTF-8" + nl + "Content-Length: -1" + nl
                + "encoding: UTF-8" + nl + nl + "body", read(in, -1));
    }

    // Helpers ----------------------------------------------------------------------------------

    private static com.norbevia.dispatcherJSP.api.DispatcherJSPDriver driver(TestApplication app) throws Exception
    {
        return TestHost.newDriver(app, TestHost.WEBAPP);
    }

    private static BufferedIOResponseStream connect(StandaloneHttpServletResponse response)
    {
        // The response writes into the stream's output side, and the returned object is read as an
        // InputStream.
        BufferedIOResponseStream in = new BufferedIOResponseStream(1000, response);
        response.setStream(in.getOutputStream());
        return in;
    }

    private static InputStream attachment(MessageContext ctx)
    {
        // The raw attachments Iterator is expected to yield the response stream as its first
        // element.
        return (InputStream) ((Iterator) ctx.getProperty("response.attachments")).next();
    }

    /**
     * Reads n bytes, or to the end if n is negative; fails instead of hanging after 10 s. Not
     * readNBytes: its last read(b, off, 0) blocks on this stream until more output comes.
     */
    private static String read(InputStream in, int n) throws Exception
    {
        // A negative n reads to the end; the daemon thread cannot keep the JVM alive if its read
        // is still blocked after the timeout.
        FutureTask<byte[]> task = new FutureTask<>(() -> n < 0 ? in.readAllBytes() : readExactly(in, n));
        Thread reader = new Thread(task, "test-reader");
        reader.setDaemon(true);
        reader.start();
        // task.get throws TimeoutException after 10 s; ISO-8859-1 maps each byte to one char, so
        // lengths in chars equal lengths in bytes.
        return new String(task.get(10, TimeUnit.SECONDS), StandardCharsets.ISO_8859_1);
    }

    private static byte[] readExactly(InputStream in, int n) throws Exception
    {
        byte[] bytes = new byte[n];
        for (int got = 0, r; got < n; got += r)
            if ((r = in.read(bytes, got, n - got)) < 0)
                return Arrays.copyOf(bytes, got);
        return bytes;
    }
}
