package com.norbevia.dispatcherJSP.servlet;

/**
 * One block of response bytes passed from the writer thread to the reader of a
 * BufferedIOResponseStream.
 */
final class Buffer
{
    final int _nId;

    byte[] _bytes = new byte[BufferedIOResponseStream.DEFAULT_BUFFER_SIZE];

    /** Index of the next byte to write; also the number of bytes held. */
    int _nIdxNextFree = 0;

    /** Index of the last byte read, -1 before the first read. */
    int _nIdxLastRead = -1;

    Buffer(BufferedIOResponseStream stream)
    {
        _nId = stream.getNextBufferId();
    }

    void reset()
    {
        _nIdxNextFree = 0;
        _nIdxLastRead = -1;
    }
}
