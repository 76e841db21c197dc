/*
 * Implements HttpServletResponse over one OutputStream. The page writes through either a
 * PrintWriter or a ServletOutputStream, both feeding that stream, while status, content type and
 * headers wait in fields until writeHeaders renders them. Commit state is a flag guarded by
 * m_commitLock: setCommitted sets it and wakes threads blocked in waitForCommit, so one thread can
 * run the page while another waits for output. When the stream is a BufferedReceiverStream, commit
 * and buffer reset are passed to it; otherwise commitResponse flushes the stream and sets the flag
 * itself. Cookies bypass the headers and go to the message context held on the request.
 */
package com.norbevia.dispatcherJSP.servlet;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.dispatcherJSP.control.DispatcherJSP;
import com.norbevia.dispatcherJSP.dispatcher.MessageContextWrapper;
import com.norbevia.dispatcherJSP.util.DateUtils;
import com.norbevia.pogo.pdk.MessageContext;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * HttpServletResponse that writes to a stream, normally a BufferedReceiverStream, whose reader
 * gets the header block (see writeHeaders) once the response commits and then the body.
 */
public class StandaloneHttpServletResponse implements HttpServletResponse
{
    /**
     * Used for the writer until a content type names a charset, and always used for the header
     * block.
     */
    private static final String DEFAULT_ENCODING = "ISO-8859-1";

    private StandaloneHttpServletRequest m_request;
    private OutputStream m_stream;
    private PrintWriter m_writer = null;
    private ServletOutputStream m_outputStream = null;

    /**
     * Starts at SC_OK, and reset puts it back.
     */
    private int m_status = SC_OK;
    private String m_contentType = null;
    private String m_characterEncoding = DEFAULT_ENCODING;
    private Locale m_locale = Locale.getDefault();
    /**
     * Only stored and returned; nothing here buffers by it.
     */
    private int m_bufferSize = 0;

    /** Headers in the order set, each a String[] { name, value }. */
    private ArrayList m_headers = new ArrayList();

    /**
     * Every read and write of this flag holds m_commitLock, which is also the monitor that
     * waitForCommit waits on.
     */
    private boolean m_committed = false;
    private final Object m_commitLock = new Object();

    public StandaloneHttpServletResponse(StandaloneHttpServletRequest request, OutputStream stream)
    {
        // The request supplies the message context that addCookie uses.
        m_request = request;
        m_stream = stream;
    }

    public void setStream(OutputStream stream)
    {
        // A stream from getOutputStream reads this field on each write, so it follows the new
        // stream. An existing writer keeps the old stream until reseatWriter.
        m_stream = stream;
    }

    public OutputStream getStream()
    {
        return m_stream;
    }

    // Output
    // ---------------------------------------------------------------------------------------

    /** Fails once getOutputStream has been used. */
    public PrintWriter getWriter() throws IOException
    {
        // Writer and output stream exclude each other, so whichever is obtained first decides.
        if (m_outputStream != null)
            throw new IllegalStateException("getOutputStream() has already been called for this response");
        if (m_writer == null)
            m_writer = new PrintWriter(new OutputStreamWriter(m_stream, m_characterEncoding));
        return m_writer;
    }

    /** Fails once getWriter has been used. */
    public ServletOutputStream getOutputStream() throws IOException
    {
        if (m_writer != null)
            throw new IllegalStateException("getWriter() has already been called for this response");
        if (m_outputStream == null)
        {
            // Each method reads m_stream at call time, so setStream redirects this stream too.
            m_outputStream = new ServletOutputStream()
            {
                public void write(int b) throws IOException
                {
                    m_stream.write(b);
                }

                public void write(byte[] b, int off, int len) throws IOException
                {
                    m_stream.write(b, off, len);
                }

                public void flush() throws IOException
                {
                    m_stream.flush();
                }
            };
        }
        return m_outputStream;
    }

    /** The next getWriter starts a new writer over the stream. */
    public void reseatWriter()
    {
        // Only clears the field; the old writer is not flushed here.
        m_writer = null;
    }

    /** Drops the output that is not yet committed. */
    public void resetBuffer()
    {
        // Dropping the writer discards its unflushed characters. Only a BufferedReceiverStream is
        // asked to drop its uncommitted part; any other stream is left as it is.
        m_writer = null;
        if (m_stream instanceof BufferedReceiverStream)
            ((BufferedReceiverStream) m_stream).resetUncommitted();
    }

    public void reset()
    {
        // Once committed, the headers may already have gone out, so reset refuses to change them.
        if (isCommitted())
            throw new IllegalStateException("The response has already been committed");
        m_status = SC_OK;
        // Headers and content type are cleared, while the character encoding and locale are kept.
        m_headers.clear();
        m_contentType = null;
        resetBuffer();
    }

    /** Commits the response with what is written so far. */
    public void commitResponse() throws IOException
    {
        // The writer is flushed first so the commit includes the text it still holds.
        flushWriter();
        // For a BufferedReceiverStream the commit is left to its commit method and m_committed is
        // not set here; any other stream is flushed and marked committed at once.
        if (m_stream instanceof BufferedReceiverStream)
            ((BufferedReceiverStream) m_stream).commit();
        else
        {
            m_stream.flush();
            setCommitted();
        }
    }

    public void flushBuffer() throws IOException
    {
        // Flushing the buffer therefore commits the response.
        commitResponse();
    }

    /** Sends all that is written; called when the page is done. */
    public void finishResponse() throws IOException
    {
        // Unlike commitResponse, this only flushes. It never sets the flag or calls the
        // BufferedReceiverStream commit.
        flushWriter();
        if (m_stream != null)
            m_stream.flush();
    }

    private void flushWriter() throws IOException
    {
        // At most one of the two exists, since getWriter and getOutputStream exclude each other.
        if (m_writer != null)
            m_writer.flush();
        else if (m_outputStream != null)
            m_outputStream.flush();
    }

    public boolean isCommitted()
    {
        synchronized (m_commitLock)
        {
            return m_committed;
        }
    }

    public void setCommitted()
    {
        synchronized (m_commitLock)
        {
            m_committed = true;
            // Wakes every waiter. Nothing sets the flag back to false, so repeated calls change
            // nothing.
            m_commitLock.notifyAll();
        }
    }

    /**
     * Waits until the response commits, for at most ms milliseconds; 0 waits without limit.
     *
     * @return whether the response committed.
     */
    public boolean waitForCommit(long ms) throws InterruptedException
    {
        // The deadline is fixed before the lock is taken, so time spent waiting for the lock
        // counts against ms.
        long end = System.currentTimeMillis() + ms;
        synchronized (m_commitLock)
        {
            while (!m_committed)
            {
                // The remaining time is recomputed after each wakeup: ms=500 woken after 200 ms
                // waits about 300 more.
                long wait = (ms == 0) ? 0 : end - System.currentTimeMillis();
                // Needed because wait(0) would block with no limit. A zero or negative remainder
                // ends the loop instead.
                if (ms != 0 && wait <= 0)
                    break;
                m_commitLock.wait(wait);
            }
            // False means the deadline passed first. With ms=0 the loop exits only once the
            // response is committed, or by InterruptedException.
            return m_committed;
        }
    }

    /**
     * Writes the header block: a "Name: value" line for the content type and each header, then an
     * empty line.
     */
    public void writeHeaders(OutputStream out)
    {
        StringBuffer sb = new StringBuffer(500);
        // The content type comes first, then the other headers in the order they were set.
        if (m_contentType != null)
            sb.append("Content-Type: ").append(m_contentType).append("\r\n");
        for (int i = 0; i < m_headers.size(); i++)
        {
            String[] header = (String[]) m_headers.get(i);
            // Each line ends in CRLF and a final empty line closes the block, so the text is
            // Content-Type: text/html CRLF Location: /x CRLF CRLF.
            sb.append(header[0]).append(": ").append(header[1]).append("\r\n");
        }
        sb.append("\r\n");
        try
        {
            // Encoded as ISO-8859-1 whatever the body encoding, so characters outside that set
            // become '?'.
            out.write(sb.toString().getBytes(DEFAULT_ENCODING));
        }
        catch (IOException ex)
        {
            // The IOException is wrapped unchecked so callers need not declare it.
            throw new CCLRuntimeException(ex, "writing response headers");
        }
    }

    private static String format(DateFormat format, long date)
    {
        // Locks the shared DateFormat, which is not thread-safe.
        synchronized (format)
        {
            return format.format(new Date(date));
        }
    }

    // Status
    // ---------------------------------------------------------------------------------------

    public int getStatus()
    {
        return m_status;
    }

    public void setStatus(int status)
    {
        m_status = status;
    }

    public void setStatus(int status, String message)
    {
        m_status = status;
    }

    public void sendError(int status, String message) throws IOException
    {
        m_status = status;
        // Sets the code, then commits straight away through commitResponse.
        commitResponse();
    }

    public void sendError(int status) throws IOException
    {
        sendError(status, null);
    }

    public void sendRedirect(String location) throws IOException
    {
        // Status 302 plus a Location header, committed at once. setHeader replaces any earlier
        // Location.
        m_status = SC_MOVED_TEMPORARILY;
        setHeader("Location", location);
        commitResponse();
    }

    // Headers
    // ---------------------------------------------------------------------------------------

    public boolean containsHeader(String name)
    {
        for (int i = 0; i < m_headers.size(); i++)
        {
            // Matches without regard to case.
            if (((String[]) m_headers.get(i))[0].equalsIgnoreCase(name))
                return true;
        }
        return false;
    }

    public void setHeader(String name, String value)
    {
        // Walks backward so each removal does not shift the indexes still to be checked. Every
        // header with the name, in any case, is removed before the new one is appended at the end.
        for (int i = m_headers.size() - 1; i >= 0; i--)
        {
            if (((String[]) m_headers.get(i))[0].equalsIgnoreCase(name))
                m_headers.remove(i);
        }
        addHeader(name, value);
    }

    public void addHeader(String name, String value)
    {
        // Always appends, so earlier values under the same name are kept.
        m_headers.add(new String[] { name, value });
    }

    public void setIntHeader(String name, int value)    { setHeader(name, Integer.toString(value)); }
    public void addIntHeader(String name, int value)    { addHeader(name, Integer.toString(value)); }
    /**
     * Dates are rendered with the shared RFC 1123 format under its lock.
     */
    public void setDateHeader(String name, long date)   { setHeader(name, format(DateUtils.rfc1123Format, date)); }
    public void addDateHeader(String name, long date)   { addHeader(name, format(DateUtils.rfc1123Format, date)); }

    /** Hands the cookie on to the bus's response envelope, through the request's message context. */
    public void addCookie(Cookie cookie)
    {
        try
        {
            // The message context is read from the request attribute DispatcherJSP.ID_MSG_CONTEXT
            // on each call. The cookie never appears in this response's own headers.
            new MessageContextWrapper((MessageContext) m_request.getAttribute(DispatcherJSP.ID_MSG_CONTEXT)).addSetCookieServlet(cookie);
        }
        catch (CloneNotSupportedException ex)
        {
            throw new CCLRuntimeException(ex, "adding a cookie");
        }
    }

    /** Takes the charset of the type, if it names one, as the writer's encoding. */
    public void setContentType(String type)
    {
        m_contentType = type;
        // Searches for charset= without regard to case, and the rest of the string, trimmed,
        // becomes the encoding: text/html; charset=UTF-8 gives UTF-8. A type without a charset
        // leaves the previous encoding as it was.
        int nIdx = (type == null) ? -1 : type.toLowerCase().indexOf("charset=");
        if (nIdx >= 0)
            m_characterEncoding = type.substring(nIdx + 8).trim();
    }

    public String getCharacterEncoding()                { return m_characterEncoding; }
    /**
     * Stored as an ordinary Content-Length header, replacing any earlier one.
     */
    public void setContentLength(int length)            { setIntHeader("Content-Length", length); }
    public void setBufferSize(int size)                 { m_bufferSize = size; }
    public int getBufferSize()                          { return m_bufferSize; }
    public void setLocale(Locale locale)                { m_locale = locale; }
    public Locale getLocale()                           { return m_locale; }

    // There are no sessions, so URLs are left as they are.
    public String encodeURL(String url)                 { return url; }
    public String encodeRedirectURL(String url)         { return url; }
    public String encodeUrl(String url)                 { return url; }
    public String encodeRedirectUrl(String url)         { return url; }
}
