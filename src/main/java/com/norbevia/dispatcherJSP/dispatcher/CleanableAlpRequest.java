/*
 * Extends RunnableAlpRequest so that close() follows every run in a finally block, whether the run
 * returns normally or throws.
 */
package com.norbevia.dispatcherJSP.dispatcher;

import com.norbevia.dispatcherJSP.servlet.BufferedIOResponseStream;
import com.norbevia.dispatcherJSP.servlet.StandaloneHttpServletRequest;
import com.norbevia.dispatcherJSP.servlet.StandaloneHttpServletResponse;

/**
 * The request DispatcherAlpDriver runs: once a run is over, it closes the response stream.
 */
class CleanableAlpRequest extends RunnableAlpRequest
{
    public CleanableAlpRequest(DispatcherAlpDriver dispatcherAlpDriver,
                               StandaloneHttpServletRequest request,
                               StandaloneHttpServletResponse response,
                               BufferedIOResponseStream inputStream,
                               String sParentThreadName)
    {
        super(dispatcherAlpDriver, request, response, inputStream, sParentThreadName);
    }

    public void run()
    {
        try
        {
            super.run();
        }
        finally
        {
            // This runs even when super.run() throws, and that exception still propagates
            // afterwards. If close() itself throws, its exception replaces the one from run.
            close();
        }
    }
}
