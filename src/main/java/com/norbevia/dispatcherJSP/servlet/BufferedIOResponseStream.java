package com.norbevia.dispatcherJSP.servlet;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.dispatcherJSP.logging.LogControl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

/**
 * This class allows synchronized reading and writing. It allows the Writer to
 * execute in a different thread to that which is executing the Reader.
 */
final public class BufferedIOResponseStream extends java.io.InputStream
{
    /**
     * This is the capacity of each Buffer; insertHeadersBuffer copies headers into one buffer, so
     * they must fit within this size.
     */
    static int DEFAULT_BUFFER_SIZE = 65536;

    private static long DEFAULT_READ_WAIT_MS = 10000;

    /**
     * Controls the maximum number of buffers we can have in our buffer pool.
     */
    private static int MAX_BUFFER_POOL_SIZE = 200;

    /**
     * The counter is static and shared across instances; getNextBufferId locks the class, so
     * instances exclude each other.
     */
    static int _nNextBufferId = 0;


    /**
     * The pool is static and shared across all streams, so it must always be locked; it is capped
     * at MAX_BUFFER_POOL_SIZE.
     */
    private static LinkedList _vEmptyBuffers = new LinkedList();

    LinkedList _vFilledBuffers = new LinkedList();

    Buffer _currentReadBuffer = null;

    private long _timeoutMillis = DEFAULT_READ_WAIT_MS;

    private BufferedReceiverStream _receiverStream = null;

    /**
     * This is set by the writer thread and read under the filled-list lock; it marks that no more
     * buffers will arrive.
     */
    boolean m_entireStreamRead = false;

    StandaloneHttpServletResponse m_response;

    /**
     * This is the number of buffered bytes needed before the headers are committed automatically;
     * see isSufficientDataAvailable.
     */
    private int m_responseBufferSize = 8192;

    private boolean m_headersSent = false;

    public BufferedIOResponseStream(long blockMS,
        StandaloneHttpServletResponse response)
    {
        m_response = response;
        _timeoutMillis = blockMS;
        _receiverStream = new BufferedReceiverStream(this);
    }

    protected void setResponseBufferSize(int responseBufferSize)
    {
        this.m_responseBufferSize = responseBufferSize;
    }

    /***************************************************************************
     * Tries to get the next filled buffer to be read. Buffers are returned in
     * the order they were filled by client threads (FiFo order!). If the list
     * is empty and the end of the stream has been marked, we return null. If
     * the list is currently empty we wait until entries appear or the end of
     * the stream is marked.
     *
     * @return The buffer at the head of the filled list or a null reference if
     *         the list is empty (has been closed).
     **************************************************************************/
    private Buffer acquireFilledBuffer()
    {

        Buffer buff = null;

        synchronized (_vFilledBuffers)
        {
            // Once the writer has finished and the list is drained, this returns null without
            // waiting, which read turns into -1.
            if (_vFilledBuffers.isEmpty() && m_entireStreamRead)
            {
                buff = null;
            }

            else

                buff = acquireBufferFromList_WithWait();
        }

        if (buff != null)
        {
            // -1 means nothing has been read yet, so the first unread index becomes 0.
            buff._nIdxLastRead = -1;
        }

        return buff;

    } // acquireFilledBuffer

    /***************************************************************************
     * Accesses the next buffer id from a static counter.
     *
     * @return Next id
     **************************************************************************/
    public static synchronized int getNextBufferId()
    {
        int n = _nNextBufferId;
        _nNextBufferId++;
        return n;
    }

    /***************************************************************************
     * Appends supplied Buffer to the filled buffers list and notifies a
     * waiting reader.
     *
     * @param buff
     *            Buffer for recycling to a reader.
     **************************************************************************/
    void releaseFilledBuffer(Buffer buff)
    {
        if (buff != null)
        {
            synchronized (_vFilledBuffers)
            {
                _vFilledBuffers.addLast(buff);
                // A single notify is enough because only one reader thread consumes this list.
                _vFilledBuffers.notify();
            }
        }
    } // releaseFilledBuffer

    /***************************************************************************
     * If the buffer pool is not empty, takes a buffer from the head of the list,
     * resets it and returns it to the caller. If the pool is empty a new buffer
     * is created and returned instead.
     *
     * @return A prepared new buffer.
     **************************************************************************/
    Buffer acquireEmptyBuffer()
    {

        Buffer buffRet = null;

        synchronized (_vEmptyBuffers)
        {
            if (!_vEmptyBuffers.isEmpty())
            {
                buffRet = (Buffer) _vEmptyBuffers.removeFirst();
                buffRet.reset();
            }
        } // sync

        if (buffRet == null)
        {
            buffRet = new Buffer(this);
        }

        return buffRet;

    } // acquireEmptyBuffer

    /***************************************************************************
     * Returns a buffer to the empty buffer pool, unless the pool is full. In
     * this way we recycle used buffers to minimise object creation.
     *
     * @param buff
     *            Buffer to be returned.
     **************************************************************************/
    void releaseEmptyBuffer(Buffer buff)
    {

        // The size is checked outside the lock, so under contention the pool can grow slightly
        // past the cap; extra buffers are left to garbage collection.
        if ((buff != null) && (_vEmptyBuffers.size() < MAX_BUFFER_POOL_SIZE))
        {

            synchronized (_vEmptyBuffers)
            {
                _vEmptyBuffers.add(buff);
            }
        } // not null
    } // releaseBuffer

    /**************************************************************************
     * Gets a buffer from the filled list, waiting in a loop with a timeout
     * while the list is empty and the end of the stream has not been marked.
     * Note that this method removes a buffer from the list. It does not acquire
     * a copy of the referemce to it.
     *
     * @return The buffer at the head of the list or null if the stream has
     *         ended and the list is empty.
     **************************************************************************/
    private Buffer acquireBufferFromList_WithWait()
    {
        Buffer buffRet = null;
        synchronized (_vFilledBuffers)
        {
            // The wait is timed and looped, so a missed notification or an interrupt only delays
            // the check and never ends the wait early.
            while (_vFilledBuffers.isEmpty() && !m_entireStreamRead)
            {
                try
                {
                    _vFilledBuffers.wait(_timeoutMillis);
                }
                catch (InterruptedException ex)
                {
                    // Keep trying
                }
            }

            // The list can still be empty here when the stream ended, and in that case null is
            // returned.
            if (!_vFilledBuffers.isEmpty())
            {
                buffRet = (Buffer) _vFilledBuffers.removeFirst();
            }
        }

        return buffRet;
    }

    /***************************************************************************
     * Attemps a buffered commit. If buffered data has not been committed, then
     * (if sufficient data is available), create a heder block and insert it at
     * the front of the buffered data.
     *
     **************************************************************************/
    void commitIfAble()
    {
        if (!m_response.isCommitted())
        {
            // This lock is held so that the size check and the insertion of the headers at the
            // head of the list are atomic with respect to the reader.
            synchronized (this._vFilledBuffers)
            {
                if (isSufficientDataAvailable())
                    forceCommit();
            }

        }
    } // commitIfAble

    /***************************************************************************
     * Commits the response: creates a header block, inserts it at the front of
     * the buffered data and releases the current write buffer to the reader.
     **************************************************************************/
    private void forceCommit()
    {
        // The headers go first and the current write buffer goes after them, keeping the bytes in
        // order for the reader.
        insertHeadersBuffer();
        releaseFilledBuffer(_receiverStream._currentWriteBuffer);
        _receiverStream._currentWriteBuffer = null;
        m_response.setCommitted();
        m_headersSent = true;
    }

    /***************************************************************************
     * Creates a header block and inserts it into the front of the buffered data
     * stream.
     **************************************************************************/
    private void insertHeadersBuffer()
    {

        Buffer b = acquireEmptyBuffer();
        ByteArrayOutputStream bArray = new ByteArrayOutputStream();
        m_response.writeHeaders(bArray);
        byte[] header = bArray.toByteArray();

        // This assumes the serialized headers fit into a single buffer of DEFAULT_BUFFER_SIZE
        // bytes; larger headers make arraycopy throw.
        System.arraycopy(header, 0, b._bytes, 0, header.length);
        b._nIdxNextFree = header.length;

        // The headers are put at the head of the list so they are read before any body bytes that
        // were already queued.
        _vFilledBuffers.add(0, b);

        m_headersSent = true;
    }

    /***************************************************************************
     * When data is first arriving, the decision to commit the response body is
     * based on the number of bytes received.
     **************************************************************************/
    private boolean isSufficientDataAvailable()
    {
        // Example: with 3000 bytes in the write buffer and two queued buffers of 4096 bytes, the
        // total is 11192, which is at least 8192, so the response commits.
        int totSize = 0;
        if (this._receiverStream._currentWriteBuffer != null)
            totSize += this._receiverStream._currentWriteBuffer._nIdxNextFree;

        for (int i = 0; i < _vFilledBuffers.size(); i++)
        {
            Buffer b = (Buffer) _vFilledBuffers.get(i);
            totSize += b._nIdxNextFree;
        }

        if (totSize >= this.m_responseBufferSize)
            return true;
        else
        {
            return false;
        }

    }

    /**
     * Grab the next buffer if there is one.
     *
     * @param list
     *            temporary reference to the expected "pool" of buffers
     *
     * @return null if the pool is empty, the Buffer otherwise
     */
    Buffer acquireBufferFromList_NoWait(LinkedList list)
    {
        Buffer buffRet = null;
        synchronized (list)
        {
            if (!list.isEmpty())
            {
                buffRet = (Buffer) list.removeFirst();
            }
        }
        return buffRet;
    }

    /**
     * This is called by the writer to mark the end of the generated stream. It
     * commits the response if that has not happened yet and wakes up waiting
     * readers so they can detect the end of the stream.
     */
    public void markEndOfReceiverStream()
    {
        synchronized (_vFilledBuffers)
        {
            // The headers must be produced before the end is marked, or a reader could see end of
            // stream without ever getting them; they go into the list under its lock, as in
            // commitIfAble.
            if (!m_response.isCommitted())
            {
                forceCommit();
            }
            // The flag is set before notifyAll so that woken readers see the end and stop waiting.
            m_entireStreamRead = true;

            _vFilledBuffers.notifyAll();
        }

    } // markEndOfReceiverStream

    /** Getter for the receiver stream the writer writes to */
    public BufferedReceiverStream getOutputStream()
    {
        return _receiverStream;

    }

    /***************************************************************************
     * Reads a single byte.
     *
     * @return The byte read (0-255) or -1 at the end of the stream.
     **************************************************************************/
    public int read() throws java.io.IOException
    {
        // The single-byte read goes through the bulk path and masks with 0xff so that a byte value
        // of -1 is not confused with end of stream.
        byte[] b = new byte[1];
        int read = read(b, 0, 1);

        if (read == -1)
            return read;
        else
            return b[0] & 0xff;
    }

    /***************************************************************************
     * Reads bytes from the current filled buffer, acquiring a new one (waiting
     * if necessary) when there is none. At most the data remaining in the
     * current buffer is returned. A buffer that has been read completely is
     * recycled.
     *
     * @param outBytes
     *            Fill this array
     * @param len
     *            Expected length
     *
     * @return Number of acutal bytes read, or -1 at the end of the stream.
     **************************************************************************/
    public int read(byte[] outBytes, int outOffset, int len)
            throws java.io.IOException{
        Buffer buff = null;

        int retBytesReturned = 0;
        int nMaxToRead;
        int nIdxNextUnread;
        int nRemainingInBuffer;
        int nAmountToMove;
        try
        {
            if (_currentReadBuffer == null)
            {
                _currentReadBuffer = acquireFilledBuffer();
            }

            buff = _currentReadBuffer;

            if (buff == null)
            {
                perfLastRead();
                return -1;
            }

            nMaxToRead = len;
            nIdxNextUnread = buff._nIdxLastRead + 1;
            // Example: with _nIdxLastRead 99 and _nIdxNextFree 150, reading starts at index 100
            // and 50 bytes remain.
            nRemainingInBuffer = buff._nIdxNextFree - nIdxNextUnread;
            nAmountToMove = nMaxToRead;

            // At most the rest of the current buffer is returned; the next call moves on to the
            // next buffer.
            if (nAmountToMove > nRemainingInBuffer)
                nAmountToMove = nRemainingInBuffer;

            System.arraycopy(
                    buff._bytes,
                    nIdxNextUnread,
                    outBytes,
                    outOffset,
                    nAmountToMove);

            retBytesReturned = nAmountToMove;
            buff._nIdxLastRead += nAmountToMove;

            // Release the current buffer for reuse if all data has been read
            // from it.
            if ((buff._nIdxLastRead + 1) >= buff._nIdxNextFree)
            {
                releaseEmptyBuffer(buff);
                _currentReadBuffer = null;
            }
        }
        catch (Exception ex){
            throw new CCLRuntimeException(ex, "reading multiple chars");
        }

        // A return of 0 can happen when len is 0.
        if (retBytesReturned == 0)
        {
            perfLastRead();
        }

        LogControl.GetInstance().logResponseBufferRead(
                outBytes, outOffset, retBytesReturned);

        return retBytesReturned;

    }

    private void perfLastRead()
    {
    }

    /**
     * Not supported.
     *
     */
    public long skip(long n)
    {
        throw new CCLRuntimeException(
                "This method not yet supported for a BufferedInputOutputStream");
    }

    /**
     * Always returns 0.
     *
     */
    public int available()
    {
        return 0;
    }

    /**
     * Marking is not supported.
     */
    public boolean markSupported()
    {
        return false;
    }

    /**
     * Not supported.
     */
    public void mark(int readAheadLimit)
    {
        throw new CCLRuntimeException(
                "This method not supported for this type of InputStream");
    }

    /**
     * Not supported.
     */
    public void reset()
    {
        throw new CCLRuntimeException(
                "This method not supported for this type of InputStream");
    }

    /**
     * Closes the stream. Recycles the current read buffer and closes the
     * receiver stream.
     */
    public void close() throws java.io.IOException
    {

        // Only the buffer being read is recycled; buffers still queued in the filled list are not
        // returned to the pool.
        if (_currentReadBuffer != null)
        {
            releaseEmptyBuffer(_currentReadBuffer);
            _currentReadBuffer = null;
        }

        _receiverStream.close();

    }

}
