package com.norbevia.dispatcherJSP.dispatcher;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.dispatcherJSP.logging.LogControl;
import com.norbevia.dispatcherJSP.servlet.BufferedIOResponseStream;
import com.norbevia.dispatcherJSP.servlet.StandaloneHttpServletRequest;
import com.norbevia.dispatcherJSP.servlet.StandaloneHttpServletResponse;

/**
 * Runnable Alp Request class. A request into the ALP; in its own thread.
 */
class RunnableAlpRequest implements Runnable
{
    /**
     * Stand alone Dispatcher driver to run ALP request. 
     */
    private final DispatcherAlpDriver m_dispatcherAlpDriver;

    /** Request object for ALP. */
    protected StandaloneHttpServletRequest  m_request  = null;
    /** Response object for ALP. */
    protected StandaloneHttpServletResponse m_response = null;

    /** stream into which ALP message is placed. */
    protected BufferedIOResponseStream m_inputStream = null;

    /** parent thread name. */
    protected String m_sParentThreadName = null;

    /** Exception that occurred during execution thread. */
    protected Throwable m_runThrowable = null;

    /** Thread of execution for this request into the ALP. */
    protected Thread m_requestThread = null;

    /**
     * Constructor.
     *
     * @param dispatcherAlpDriver driver that runs the ALP request.
     * @param request            request object for the ALP.
     * @param response           response object for the ALP.
     * @param inputStream        for message IPC.
     * @param sParentThreadName of thread on whose behalf ALP is being executed.
     */
    public RunnableAlpRequest(DispatcherAlpDriver dispatcherAlpDriver,
                              StandaloneHttpServletRequest request,
                              StandaloneHttpServletResponse response,
                              BufferedIOResponseStream inputStream,
                              String sParentThreadName)
    {
        // The driver is kept so that run() can reach its ALP service and close() can hand the
        // response back to it.
        m_dispatcherAlpDriver = dispatcherAlpDriver;
        init(request, response, inputStream, sParentThreadName);
    }

    private void init(StandaloneHttpServletRequest request,
                      StandaloneHttpServletResponse response,
                      BufferedIOResponseStream inputStream,
                      String sParentThreadName)
    {
        // All three objects are used unguarded later, including in the run() error path, so a null
        // is rejected here rather than failing inside the worker thread. A null parent thread name
        // is allowed.
        if(request == null || response == null || inputStream == null)
        {
            throw new CCLRuntimeException("Null parameter.");
        }

        m_request  = request;
        m_response = response;

        m_inputStream = inputStream;

        m_sParentThreadName = sParentThreadName;
    }

    /**
     * Start request processing. Fire off request processing in a new thread of execution.
     */
    public void start()
    {
        /*
         * choose a unique name for our new thread.
         */
        String sNewThreadName = "ExecuteThread-" + DispatcherAlpDriver._threadID++;

        // A parent name replaces the numbered name, but the shared counter has still been
        // advanced. Two requests for the same parent get the same thread name.
        if (m_sParentThreadName != null)
        {
            sNewThreadName = m_sParentThreadName + "-ALPDriver";
        }

        /**
         * Create the thread that runs the request.
         */
        m_requestThread = new Thread(this,sNewThreadName);

        /**
         * Start thread to execute the request.
         */ 
        m_requestThread.start();
    }

    /**
     * All logical ALP work is "closed off".
     * Extract the data written by the ALP into it's locally allocated buffer.
     */
    public void close()
    {
        // The response goes back to the driver for closing. The stream is not marked ended here;
        // that happens only in run().
        this.m_dispatcherAlpDriver.closeResponseStream(m_response);
    }

    /**
     * Run method. Does work of processing the ALP request into the ALP forked execution thread.
     */
    public void run()
    {
        // This is cleared at the start of each run, so getRunThrowable() reports only the outcome
        // of the latest execution.
        m_runThrowable = null;

        try
        {
            /**
             * Make an ALP request; put the results in the input buffer which
             * will be read from the "app server".
             */
            this.m_dispatcherAlpDriver.m_alp.service(m_request,m_response);

            /**
             * Clean up and close off response & stream.
             */
            m_response.finishResponse();

            // The end of the receiver stream is marked after finishResponse(), so the output it
            // flushes reaches the reader; if finishing throws, the catch below marks the end.
            m_inputStream.markEndOfReceiverStream();
        }
        catch(Throwable th)
        {
            // Any Throwable, including Errors raised by the ALP, is logged and wrapped so the
            // caller can fetch it after the thread ends. It is not rethrown out of the thread.
            LogControl.GetInstance().logException(th);

            m_runThrowable = new CCLRuntimeException(th, "in standalone ALP driver thread");

            try
            {
                if(!m_response.isCommitted())
                {
                    // shouldn't ever get in here
                }

                // Recovery finishes the response first and then marks the stream end, as the
                // normal path does.
                m_response.finishResponse();
                m_inputStream.markEndOfReceiverStream();
            }
            catch (Exception ioex)
            {
                // A failure while recovering is only printed. The original wrapped exception stays
                // as the run result.
                new CCLRuntimeException(ioex, "recovering from ALP thread exception").printStackTrace();
            }
            finally
            {
                // The stream end is marked again even if recovery threw, so the reader side is
                // never left waiting.
                m_inputStream.markEndOfReceiverStream(); // just in case
            }
        }
    }

    /**
     * Returns null if the last run completed normally or has not run yet. Otherwise it returns a
     * CCLRuntimeException wrapping the failure.
     */
    public Throwable getRunThrowable()
    {
        return m_runThrowable;
    }
}
