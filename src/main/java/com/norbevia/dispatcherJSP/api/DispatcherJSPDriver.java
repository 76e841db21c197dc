package com.norbevia.dispatcherJSP.api;

import com.norbevia.ccl4j.exceptions.CCLException;
import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.dispatcherJSP.dispatcher.DispatcherAlpDriver;
import com.norbevia.dispatcherJSP.logging.LogControl;
import com.norbevia.pogo.pdk.MessageContext;

/**
 * Entry point for the dispatcher JSP. A driver is created and initialized through
 * GetNewDispatcherDriver, serves requests through service() and is released with dispose().
 */

public abstract class DispatcherJSPDriver  
{
    /**
     * Builds the concrete driver, DispatcherAlpDriver, and initializes it before returning, so
     * callers never receive a half-built driver.
     */
    public static DispatcherJSPDriver GetNewDispatcherDriver( IApplication application,
                                                         String sHost, int nPort, String sBasePath,
                                                         String sServerInfo, String sServletContextName)
                                                               throws CCLException
    {
        try
        {
            DispatcherAlpDriver driver = new DispatcherAlpDriver(application,
                                                    sHost, nPort, sBasePath,
                                                    sServerInfo, sServletContextName);
            driver.initialize();
            return driver;
        }
        catch( Throwable t )
        {
            // Any failure, including an Error, is logged and then rethrown as an unchecked
            // CCLRuntimeException with the original as its cause.
            LogControl.GetInstance().logException(t);
            throw new CCLRuntimeException(t, "Error occured initiaizing dispathcerJSP");
        }
    }

    /**
     * Services the request. This should be implemented to act analgous to HttpServlet or similar 
     * class's service method. The request will be processed and a response will be generated
     * based on the type of driver.
     * 
     * @param requestObject the MessageContext representing the specifics of the request.
     */
    public abstract void service(MessageContext requestObject);
    
    /**
     * Implement this method in a way that will free up any objects allocated by this driver, as
     * well as reset the internal objects so that the driver can be reused. 
     */
    public abstract void dispose();
    
}
