package com.norbevia.dispatcherJSP.servlet;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ResponseHelper
{

    /**
     * Resets the response. A standalone response has its buffer reset and is
     * then committed; any other response is reset, ignoring the failure if it
     * has already been committed.
     */
    public static void resetResponse(HttpServletResponse response)
    {

        // A null response is a no-op, so callers need not check for it.
        if (response == null)
        {
            return;
        }

        StandaloneHttpServletResponse standaloneResponse = null;

        if (response instanceof StandaloneHttpServletResponse)
        {
            standaloneResponse = (StandaloneHttpServletResponse) response;

            try
            {
                standaloneResponse.resetBuffer();
                // A standalone response is committed immediately after its buffer is cleared, so
                // the cleared state is what gets sent.
                standaloneResponse.commitResponse();
            }
            catch (IOException ex) {/* INTENTIONALLY IGNORED */
            }
        }
        else
        {
            try
            {
                // reset throws IllegalStateException once the response is committed; in that case
                // the response is left as it is.
                response.reset();
            }
            catch (IllegalStateException e)
            {/* INTENTIONALLY IGNORED */
            }
        }
    } // resetResponse

    /**
     * Commits the response, which must be a StandaloneHttpServletResponse.
     *
     * @param request
     *            Not used.
     * @param response
     *            The response to commit.
     */
    public static void commitResponse(HttpServletRequest request,
            HttpServletResponse response)
    {

        try
        {
            // A response of any other type fails the cast, and that failure is rethrown as a
            // CCLRuntimeException.
            StandaloneHttpServletResponse standaloneResponse = (StandaloneHttpServletResponse) response;

            standaloneResponse.commitResponse();
            return;
        }
        catch (Exception e)
        {
            throw new CCLRuntimeException(e, "Committing response");
        }
    }

    /**
     * Gets the response writer. If that fails, we attempt to create one from
     * the raw output stream.
     *
     * @param response
     *            The response to write to.
     * @param writeDefaultHeaders
     *            Whether default headers are written to a writer created from
     *            the output stream of an uncommitted response.
     *
     * @return The writer.
     *
     * @throws IOException
     */
    public static Writer getWriter(HttpServletResponse response, boolean writeDefaultHeaders)
        throws java.io.IOException
    {
        PrintWriter writer = null;

        try
        {
            // getWriter fails, for example, after getOutputStream has already been used; the
            // fallback below wraps the stream instead.
            writer = response.getWriter();
        }
        catch (Throwable t)
        {
            try
            {
                OutputStream outputStream = response.getOutputStream();
                if (outputStream == null)
                {
                    throw new CCLRuntimeException(
                        t,
                        "getting PrintWriter from response");
                }

                // This PrintWriter has no autoflush and uses the platform default encoding,
                // whatever the header text below says.
                writer = new PrintWriter(outputStream);

                if (!response.isCommitted())
                {

                    try
                    {
                        // Clearing an uncommitted response makes the header lines below the first
                        // text in the body.
                        response.reset();
                    }
                    catch (Throwable t2)
                    {/* INTENTIONALLY ALLOWED TO PASS WITHOUT TRACING */
                    }

                    // Write default headers
                    if (writeDefaultHeaders)
                    {
                        // These lines are written into the body through the writer, not set as
                        // real response headers; the blank line ends the header block.
                        writer.println("Content-Type: text/html; charset=UTF-8");
                        writer.println("Content-Length: -1");
                        writer.println("encoding: UTF-8");
                        writer.println("");
                    }

                }

            }
            catch (Throwable t1)
            {
                // The original getWriter failure is kept as the cause, and the stream failure is
                // added to the message.
                throw new CCLRuntimeException(
                    t,
                    "getting OutputStream from response which failed due to: "
                        + t1);
            }
        } // try

        return writer;

    } // getWriter

} // ResponseHelper()
