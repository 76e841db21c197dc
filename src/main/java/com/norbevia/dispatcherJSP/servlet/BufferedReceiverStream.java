package com.norbevia.dispatcherJSP.servlet;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The stream a response writes to. It fills Buffers and passes them on to its
 * BufferedIOResponseStream, whose reader may run on another thread.
 */
public class BufferedReceiverStream extends OutputStream
{
    private final BufferedIOResponseStream m_ioStream;

    /** The buffer being filled; null until the next write needs one. */
    Buffer _currentWriteBuffer = null;

    BufferedReceiverStream(BufferedIOResponseStream ioStream)
    {
        m_ioStream = ioStream;
    }

    public void write(int b) throws IOException
    {
        write(new byte[] { (byte) b }, 0, 1);
    }

    /**
     * Full buffers are passed on at once; the response commits as soon as enough bytes are
     * buffered.
     */
    public synchronized void write(byte[] bytes, int offset, int len) throws IOException
    {
        while (len > 0)
        {
            if (_currentWriteBuffer == null)
                _currentWriteBuffer = m_ioStream.acquireEmptyBuffer();
            Buffer buff = _currentWriteBuffer;
            int nAmount = Math.min(len, buff._bytes.length - buff._nIdxNextFree);
            System.arraycopy(bytes, offset, buff._bytes, buff._nIdxNextFree, nAmount);
            buff._nIdxNextFree += nAmount;
            offset += nAmount;
            len -= nAmount;
            if (buff._nIdxNextFree == buff._bytes.length)
                passOnCurrentBuffer();
        }
        m_ioStream.commitIfAble();
    }

    /**
     * Once committed, what is buffered goes to the reader; before that it waits for the commit.
     */
    public synchronized void flush()
    {
        if (m_ioStream.m_response.isCommitted())
            passOnCurrentBuffer();
        else
            m_ioStream.commitIfAble();
    }

    public void close()
    {
        flush();
    }

    /** Drops what is written but not yet committed. */
    synchronized void resetUncommitted()
    {
        if (m_ioStream.m_response.isCommitted())
            return;
        synchronized (m_ioStream._vFilledBuffers)
        {
            while (!m_ioStream._vFilledBuffers.isEmpty())
                m_ioStream.releaseEmptyBuffer((Buffer) m_ioStream._vFilledBuffers.removeFirst());
        }
        if (_currentWriteBuffer != null)
            _currentWriteBuffer.reset();
    }

    /** Commits the response now, with whatever is buffered. */
    synchronized void commit()
    {
        m_ioStream.setResponseBufferSize(0);
        m_ioStream.commitIfAble();
    }

    private void passOnCurrentBuffer()
    {
        if (_currentWriteBuffer != null && _currentWriteBuffer._nIdxNextFree > 0)
        {
            m_ioStream.releaseFilledBuffer(_currentWriteBuffer);
            _currentWriteBuffer = null;
        }
    }
}
