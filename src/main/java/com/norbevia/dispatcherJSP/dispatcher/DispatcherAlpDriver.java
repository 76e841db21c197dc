/*
 * Adapts message contexts to the servlet-style DispatcherJSP. For each message, service turns the
 * request envelope into a standalone HTTP request and response pair and hands them, with a
 * buffered response stream, to a started CleanableAlpRequest. It then waits for the response to
 * commit before copying the status and the buffered output onto the message context. initialize()
 * builds the standalone servlet config and context, links them both ways, and creates and
 * initializes the DispatcherJSP; a failure is kept in m_initializeThrowable so the next message
 * retries it. Failures, including the throwable the request object reports, are logged and
 * rethrown wrapped.
 */
package com.norbevia.dispatcherJSP.dispatcher;

import com.norbevia.ccl4j.exceptions.CCLException;
import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.dispatcherJSP.api.DispatcherJSPDriver;
import com.norbevia.dispatcherJSP.api.IApplication;
import com.norbevia.dispatcherJSP.control.DispatcherJSP;
import com.norbevia.dispatcherJSP.control.settings.ControlSettings;
import com.norbevia.dispatcherJSP.logging.LogControl;
import com.norbevia.dispatcherJSP.servlet.BufferedIOResponseStream;
import com.norbevia.dispatcherJSP.servlet.StandaloneHttpServletRequest;
import com.norbevia.dispatcherJSP.servlet.StandaloneHttpServletResponse;
import com.norbevia.dispatcherJSP.servlet.StandaloneServletConfig;
import com.norbevia.dispatcherJSP.servlet.StandaloneServletContext;
import com.norbevia.pogo.pdk.MessageContext;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;

import javax.mail.internet.InternetHeaders;

import org.apache.soap.util.mime.MimeUtils;

/*
 * Driver used for interaction with Common Messaging
 * Middleware (CMM) message contexts.
 */
public class DispatcherAlpDriver extends DispatcherJSPDriver 
{
    public static int RESPONSE_BUFFER_SIZE = 16384;

    /**
     * Both values are read from ControlSettings once, when this class loads, so later changes to
     * the settings are not seen.
     */
    private static boolean _bNeverTimeout = ControlSettings.getBufferNeverTimeout();
    private static int _bufferTimeout = ControlSettings.getBufferTimeout();

    /**
     * Fallback when the configured buffer timeout is zero or negative, which includes a missing or
     * unparsable setting, since ControlSettings returns 0 for those.
     */
    private static final int DEFAULT_WORKTHREADCOMMIT_TIMEOUT = 360000; // 6 minutes

    static int _threadID = 1;
    
    /**
     * A message has no URL, so path info, protocol and servlet path are the same constants in
     * every built request.
     */
    private static final String DEFAULT_PATH_INFO = "";
    private static final String DEFAULT_PROTOCOL = "HTTP/1.1";
    private static final String DEFAULT_SERVLET_PATH = "notapplicable";
    
    /**
     * Values from the constructor, passed unchanged into the standalone context and into every
     * built request.
     */
    protected String m_host = null;
    protected int m_port = 0;
    protected String m_basePath = null;
    protected String m_serverInfo = null;
    protected String m_servletContextName = null;
    /**
     * Built by initialize() and shared by every request built afterwards.
     */
    private StandaloneServletConfig m_servletConfig = null;
    private StandaloneServletContext m_servletContext = null;
    
    /**
     * Non-null while the last initialize() failed; serviceThreaded checks it and retries before
     * handling a message.
     */
    private Throwable m_initializeThrowable = null;
    protected DispatcherJSP m_alp = null;
    protected IApplication m_application = null;
    

    /**
     * Only validates and stores the arguments; nothing is built until initialize(), which
     * GetNewDispatcherDriver calls at once. A port of 0 is accepted, and a negative port is
     * rejected.
     */
    public DispatcherAlpDriver(IApplication application,
                                    String sHost, int nPort, String sBasePath,
                                    String sServerInfo, String sServletContextName) throws CCLException
    {
        if ((application == null) || (sHost == null) || (nPort < 0) || (sBasePath == null) ||
                (sServerInfo == null) || (sServletContextName == null))
            throw new CCLRuntimeException("Invalid parameter to StandaloneAlpDriver.");

        m_application = application;
        m_host = sHost;
        m_port = nPort;
        m_basePath = sBasePath;
        m_serverInfo = sServerInfo;
        m_servletContextName = sServletContextName;
    }

    public void initialize()
    {
        try
        {
        	// Create the servlet config and context first, then connect them
        	// with each other.
        	m_servletConfig = new StandaloneServletConfig(getServletName());
            // The context constructor takes the config, so the config must exist first; the back
            // pointer from config to context is set afterwards.
            m_servletContext = new StandaloneServletContext(m_basePath, m_serverInfo, m_servletContextName, m_servletConfig);
            // Bi directional pointer setup, 
            m_servletConfig.setServletContext(m_servletContext);
            
            m_alp = new DispatcherJSP();
            // Application initialization failures are swallowed inside this call, so they do not
            // reach the catch below; DispatcherJSP retries them per request.
            m_alp.initialize(m_application, m_servletConfig, m_servletContext);
        }
        catch (Throwable t)
        {
            m_initializeThrowable = t;
            throw new CCLRuntimeException(t, "initializing StandaloneAlpDriver");
        }

        // Cleared only after full success, so the retry in serviceThreaded stops once everything
        // has been built.
        m_initializeThrowable = null;
    }

    /**
     * Delegates to serviceThreaded; a ClassCastException that escapes it is rewrapped with a
     * message naming the expected MessageContext type.
     */
    @Override
    public final void service(MessageContext requestObject) 
    {
        try
        {
            serviceThreaded( requestObject );
        }
        catch ( ClassCastException e2 )
        {
            throw new CCLRuntimeException(e2, "This implementation of AbstractStandaloneAlpDriver is expecting a MessageContext.");
        }
    }

    /**
     * m_alp.dispose() also closes the application; the driver's own references are dropped
     * afterwards.
     */
    @Override
    public void dispose()
    {
        if (m_alp != null)
        {
            m_alp.dispose();
            m_alp = null;
        }
        m_servletConfig = null;
        m_servletContext = null;
        m_application = null;
    }

    /*
     * The request URI is not supported by this driver.
     */
    public final String getRequestURI()
    {
        // Used, with getContextPath(), as the request URI and context path of every request built
        // by buildRequest.
        return "unsupported";
    }
    
    public final String getContextPath()
    {
        return "unsupported";
    }

    // Servlet names are not supported.
    public String getServletName() { return "unsupported";}

    private void serviceThreaded(MessageContext msgContext)
    {
    	// log the message context
    	LogControl.GetInstance().logMessageContext(msgContext);
    	
        // Checked after logging, so a null context still reaches the logger before this throws.
        if (msgContext == null)
            throw new CCLRuntimeException("Null parameter");

        String threadName;

        try 
        {
            // Retries initialization if the earlier attempt failed; initialize() builds what the
            // failed attempt did not and clears m_initializeThrowable once it succeeds.
            if (m_initializeThrowable != null)
                initialize();

            /* convert the message context into http req and res */
            Thread thrdCurrent = null;
            // The constructor clones the request.envelope property; if that property is missing or
            // not an envelope, construction fails and the catch below wraps the error.
            MessageContextWrapper wrappedMsgCtx = new MessageContextWrapper(msgContext);
            
            // Repeated form field names become multi-value entries: two fields named a with values
            // 1 and 2 give a -> {"1","2"}; names are URL-encoded as UTF-8.
            Map parameterMap = wrappedMsgCtx.messageContextToParameterMap();
            StandaloneHttpServletRequest request = buildRequest(parameterMap);
            // The original message context is stored on the request under ID_MSG_CONTEXT, so it
            // can be reached from the request during dispatch.
            request.setAttribute(DispatcherJSP.ID_MSG_CONTEXT, msgContext);

            InternetHeaders mailHeaders = (InternetHeaders)msgContext.getProperty("request.headers");
            request.addInternetHeaders(mailHeaders);
            
            StandaloneHttpServletResponse response = null;

            // Example: buffer_timeout=30000 waits 30000 ms; a value of 0, or no value, waits
            // 360000 ms; never_timeout=true overrides either with 0.
            long nTimeout = _bufferTimeout;
            if (nTimeout <= 0){
                nTimeout = DEFAULT_WORKTHREADCOMMIT_TIMEOUT;
            }
            
            if (_bNeverTimeout) {
                // Zero means block without timeout.
                nTimeout = 0;
            }
            
            BufferedIOResponseStream inputStream = null;
            try
            {
                // The response is created without a stream and then given the output side of the
                // buffered stream; the buffered stream object itself later becomes the response
                // attachment.
                response = new StandaloneHttpServletResponse(request, null);
                inputStream = new BufferedIOResponseStream(nTimeout, response);
                response.setStream(inputStream.getOutputStream());
            }
            catch(Exception e2)
            {
                throw new CCLRuntimeException(e2, "setting up streams");
            }

            // Run the request on a work thread.
            thrdCurrent = Thread.currentThread();
            threadName = thrdCurrent.getName();
            RunnableAlpRequest alpRequest = new CleanableAlpRequest(this, request, response, inputStream, threadName);
            alpRequest.start();

            // Wait until the response is committed or the wait times out.
            long nTimeoutWaitStartMillis = System.currentTimeMillis();
            boolean bCommitted = false;
            
            try
            {
                // Blocks the calling thread. When the wait ends without a commit, bCommitted is
                // false: no attachments are set, but the status is still copied.
                bCommitted = response.waitForCommit(nTimeout);
            }
            catch( InterruptedException ie )
            {
                // Elapsed time is measured from just before the wait, for the error message.
                long nTimeoutWaitMillis = System.currentTimeMillis() - nTimeoutWaitStartMillis;
                throw new CCLRuntimeException( "Timed out after waiting " + nTimeoutWaitMillis + " milliseconds work thread"); 
            }

            int responseStatus = response.getStatus();
            // The status is stored as a decimal string, so 200 becomes "200", whether or not the
            // response was committed.
            msgContext.setProperty("response.status_code",Integer.toString(responseStatus)); 
                        
            // create the MIME multi part response attachments
            // Also, only set the boundary if there is something to be sent back
            if (bCommitted){
                // A one-element list: the buffered stream is the only attachment, and it is handed
                // over as an iterator.
                ArrayList responseList = new ArrayList(1);
                responseList.add(inputStream);
                msgContext.setProperty("response.attachments", responseList.iterator());
                // set a unique value as the boundary for the mime multipart
                msgContext.setProperty("response.boundary", MimeUtils.getUniqueValue());
            }
            
            // Rethrow exception details if necessary. Rethrow whatever comes through.
            Throwable runThrowable = alpRequest.getRunThrowable();
            // The run failure is rethrown only after the message context has been filled in, so
            // the status and attachments are set even when the request failed.
            if( runThrowable != null )
            {
                throw runThrowable;
            }
        }
        catch(Throwable t)
        {
            // Every failure from this method, including those thrown above, is logged here once
            // and wrapped.
            LogControl.GetInstance().logException(t);
            throw new CCLRuntimeException(t, "CMM request driver executing threaded request");
        }


    } 

    /**
     * Protected, so a subclass can change how requests are built; the host, port and base path
     * come from the constructor, and the config and context from initialize().
     */
    protected StandaloneHttpServletRequest buildRequest(Map parameterMap){
        return new StandaloneHttpServletRequest( m_host, m_port,
                                                 getRequestURI(), getContextPath(),
                                                 m_basePath, DEFAULT_SERVLET_PATH, DEFAULT_PATH_INFO,
                                                 DEFAULT_PROTOCOL, parameterMap,
                                                 m_servletConfig, m_servletContext);
    }

    protected void closeResponseStream(StandaloneHttpServletResponse response){
        // clean up the response
        if (response == null)
            return;
        // A response whose stream was never set has nothing to close.
        OutputStream outputStream = response.getStream();
        if (outputStream == null){
            return;
        }
        try {
            outputStream.close();
        }
        catch (Exception e){
            // Close failures are printed and not rethrown, so cleanup cannot fail the caller.
            e.printStackTrace();
        }
    }
}
