/*
 * Checks that text an application prints to the response writer without flushing still reaches the
 * reader of a BufferedIOResponseStream once RunnableAlpRequest has run. A reader thread drains the
 * stream while a FilterOutputStream in front of its output holds each write back until the reader
 * has finished or 500 ms have passed.
 */
package com.norbevia.dispatcherJSP.dispatcher;

import static org.junit.Assert.assertEquals;

import com.norbevia.dispatcherJSP.TestHost;
import com.norbevia.dispatcherJSP.servlet.BufferedIOResponseStream;
import com.norbevia.dispatcherJSP.servlet.StandaloneHttpServletResponse;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class RunnableAlpRequestTest
{
    @Test
    public void outputTheApplicationLeavesInTheWriterReachesTheReader() throws Exception
    {
        TestHost.TestApplication app = new TestHost.TestApplication(TestHost.WEBAPP + "/pagemap/master.xml")
        {
            public boolean processRequest(HttpServletRequest request, HttpServletResponse response)
            {
                try
                {
                    response.getWriter().print("written, not flushed");
                }
                catch (IOException e)
                {
                    throw new UncheckedIOException(e);
                }
                // Returning false means no page runs, so the printed text is all the body there
                // is.
                return false;
            }
        };
        DispatcherAlpDriver driver = new DispatcherAlpDriver(app, "localhost", 8080, TestHost.WEBAPP, "test host", "test");
        driver.initialize();

        StandaloneHttpServletResponse response = new StandaloneHttpServletResponse(null, null);
        BufferedIOResponseStream in = new BufferedIOResponseStream(1000, response);
        FutureTask<byte[]> reader = new FutureTask<>(in::readAllBytes);
        new Thread(reader, "test-reader").start();
        // What the writer still holds reaches the stream once the reader had its chance to end.
        OutputStream out = in.getOutputStream();
        response.setStream(new FilterOutputStream(out)
        {
            public void write(byte[] b, int off, int len) throws IOException
            {
                try
                {
                    // The timeout is expected while the reader still waits and is swallowed, so
                    // each write goes through after at most half a second.
                    reader.get(500, TimeUnit.MILLISECONDS);
                }
                catch (Exception readerStillWaits)
                {
                }
                out.write(b, off, len);
            }
        });

        new RunnableAlpRequest(driver, driver.buildRequest(new HashMap()), response, in, null).run();

        // The blank line closes an empty header block before the body; the 10 s bound keeps a hung
        // reader from stalling the test.
        assertEquals("\r\nwritten, not flushed", new String(reader.get(10, TimeUnit.SECONDS), StandardCharsets.ISO_8859_1));
    }
}
