/*
 * Hosts an IApplication behind servlet-style requests. initialize() stores the application and
 * context, sets up JSP compilation and the page map, then tries to initialize the application;
 * service() passes each request to the application and then renders the JSP view that the page map
 * returns for the request's pid. Application initialization may fail without failing initialize():
 * the _initialized flag records success, and service() retries it before processing a request. A
 * request failure can be routed to the application's error page, and endRequest runs in a finally
 * block whenever an application is set. dispose() closes the application and the page map and
 * clears the state, so initialize() must run again before reuse.
 */
package com.norbevia.dispatcherJSP.control;

import com.norbevia.ccl4j.exceptions.CCLException;
import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.dispatcherJSP.api.IApplication;
import com.norbevia.dispatcherJSP.control.settings.ControlSettings;
import com.norbevia.dispatcherJSP.jspc.JspcControl;
import com.norbevia.dispatcherJSP.logging.LogControl;
import com.norbevia.dispatcherJSP.pagemap.manager.PageMapObjectManager;
import com.norbevia.dispatcherJSP.view.views.JSPView;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * initialize and recoverableInitialize are synchronized on the instance, while service,
 * executePage and getView are not.
 */
public class DispatcherJSP
{
	//Page ID will be set to this when a view has finished.
    public static final String ID_REQUEST_COMPLETE  = "alp.request.done";
    /**
     * Request attribute name under which DispatcherAlpDriver stores the original message context.
     */
    public static final String ID_MSG_CONTEXT       = "bibus.context";
    /**
     * service() stores this instance on every request under this attribute name.
     */
    public static final String ID_DISPATCHER_JSP = "DispatcherJSP";
    /**
     * Request parameter naming the page to render; service() reads it only after the application
     * has processed the request.
     */
    public static final String PARAM_PAGE_ID      = "pid";
    
    // private members
    private ServletContext _servletContext = null;
    /**
     * Real filesystem path of the web root, from getRealPath("/"); passed to both JSP compilation
     * setup and page map loading.
     */
    private String m_basePath = null;

    // The application to be hosted by Alp.
    private IApplication _application = null;
    
    /**
     * Created in initialize() and set to null by dispose(); getView() throws while it is null.
     */
    private PageMapObjectManager _pageMapObjectManager = null;
    
    /**
     * True only after the application has initialized successfully; dispose() clears it.
     */
    private boolean _initialized = false;
    
    private static ControlSettings g_controlSettings = new ControlSettings();
    
    // constructor
    // ---------------------------------------------------------------------------------------
    public DispatcherJSP()
	{
    }
    
    // public methods
    // ---------------------------------------------------------------------------------------
    public synchronized void initialize(IApplication application,
    		                            ServletConfig config,
                                        ServletContext context) throws CCLException
	{
    	// All three arguments are required, and the context is dereferenced at once to get the
    	// real path.
    	if (application == null || config == null || context == null)
    		throw new CCLRuntimeException("Null parameter passed to Alp initialize");
    	
        _application = application;
        _servletContext = context;
        
        m_basePath = _servletContext.getRealPath("/");

        // JspcControl is checked through static calls, so only the first dispatcher that finds it
        // uninitialized passes its base path and the dynamic-JSPC setting.
        if (!JspcControl.isInitialized())
            JspcControl.initialize(m_basePath, ControlSettings.getExecuteDynamicJSPCs());

        String pageMapPath = _application.getPageMapPath();
        
        _pageMapObjectManager = new PageMapObjectManager();
        
        // The page map must exist before recoverableInitialize, because the application is
        // initialized with this manager.
        _pageMapObjectManager.initialize(pageMapPath, ControlSettings.getPageMapDynamicReload(), config, context, m_basePath);
        
        // The failure is swallowed, so initialize() returns with the page map ready while
        // _initialized stays false.
        try {
            recoverableInitialize();
        }
        catch (Exception ex) {
            // Initialization is retried on the next request.
        }
	}
    
    /**
     * Returns at once after a success. Any Throwable from the application's initialize, Errors
     * included, is rethrown wrapped in a CCLRuntimeException, and _initialized stays false.
     */
    protected synchronized void recoverableInitialize() throws Exception
    {
        if (_initialized)
            return;
        
        Throwable initThrowable = null;
        try {
            // If the app has not been intialized by Alp, do it here.
            if (!_application.isInitialized())
                _application.initialize(_pageMapObjectManager);
        }
        catch (Throwable t) {
            initThrowable = t;
        }
        finally {
            if (initThrowable != null)
                throw new CCLRuntimeException(initThrowable, "Initializing the application");
        }
        
        _initialized = true;
    }
    
    public void service ( HttpServletRequest request, HttpServletResponse response ) 
    {
        // Starts as an empty string rather than null, so a failure before the pid parameter is
        // read still reaches the error-page branch below with pid "".
        String pid = "";
        
        try
        {
            LogControl.GetInstance().logHttpServletRequest(request);

            request.setAttribute( ID_DISPATCHER_JSP, this );
            
            _pageMapObjectManager.reloadIfNecessary();
            
            _application.startRequest(request);
            
            if (!_initialized) {
                // Retry a previously failed initialization.
                Throwable initThrowable = null;
                
                try {
                    recoverableInitialize();
                }
                catch (Throwable t) {
                    initThrowable = t;
                }
                
                // The flag, not the caught Throwable, decides; the cause is attached when there is
                // one.
                if (!_initialized)
                    throw new CCLRuntimeException(initThrowable, "attempting to recover from previous initialization failure. Requested pid (" + pid + ")");
            }
            
            // A false result means the application handled the request itself: no page is
            // rendered, and endRequest still runs in the finally block.
            boolean applicationProcessedOk = _application.processRequest(request, response);
            
            if (!applicationProcessedOk)
                return;
            
            pid = request.getParameter(PARAM_PAGE_ID);
        
            if (pid == null)
                throw new CCLRuntimeException("Attempting to execute a page with a null page id (pid)");
            
            executePage ( pid, request, response );
        }
        catch (Throwable t)
        {
            // Example: page "home" throws and the error page is "err". prepareForErrorPage then
            // returns a code: 1 clears the uncommitted buffer and renders "err"; 2 counts as
            // handled with nothing rendered; any other code, or a response that is already
            // committed, rethrows.
            String appErrorPid = _application.getErrorPageID(request);
            boolean handled = false;
            if (pid != null)
            {
            	// the error page itself is not dispatched again if it was the failing page.
            	if (appErrorPid != null && !pid.equals(appErrorPid))
            	{
            		int processingCode = _application.prepareForErrorPage(pid, t, request, response);
            		if (processingCode == 1)
            		{
            			if (!response.isCommitted())
            			{
            				// Discards the failed page's partial output so the error page starts
            				// with an empty body; this is possible only because nothing has been
            				// committed.
            				response.resetBuffer();
            				executePage(appErrorPid, request, response);
            				handled = true;
            			}
            		}
            		else if (processingCode == 2)
            			handled = true;
            	}
            }

            // Unhandled failures propagate wrapped with the pid; handled ones are only logged.
            if (!handled)
                throw new CCLRuntimeException(t, "Exception occured processing pid " + pid);
            
            LogControl.GetInstance().logException(t);
        }
        finally
        {
        	if (_application != null)
        		_application.endRequest(request);
        }
    }

    /**
     * The completion attribute is set in finally, so it is recorded both when the view renders and
     * when it throws.
     */
    public void executePage ( String pid, HttpServletRequest request, HttpServletResponse response )
    {
        try
        {
            if ( (null != pid ) && ( request != null ) && (response != null))
            {
                executeView( request, response, pid );
            }
            else
            {
                throw new CCLRuntimeException("Null request, response, or page id");
            }
        }
        finally
        {
            request.setAttribute( ID_REQUEST_COMPLETE, pid );
        }
    }

    private void executeView ( HttpServletRequest request, HttpServletResponse response, String pid )
    {
        JSPView view = null;
    
        if ((null == request) || (null == response))
            return;
           
        view = getView( request, pid );
        if ( null == view )
        {
            // for some dispatches we may have other views that do not exist yet.
            // in that case just return silently...
            return;
        }

        try
        {
            // Any render failure, Errors included, is wrapped with the pid and the view; service()
            // then applies its error-page handling to it.
            view.render( request, response, pid );            
        }
        catch ( Throwable t )
        {
        	throw new CCLRuntimeException(t, "dispatching to pid '" + pid + "', view '" + view );
        }
    }

    /**
     * Delegates to the page map manager, so it fails before initialize() and after dispose().
     */
    final JSPView getView(HttpServletRequest request, String pid)
    {
    	if (_pageMapObjectManager == null)
    		throw new CCLRuntimeException("Attempting to get PageMapObjectManager when it has not yet been set");
    	return _pageMapObjectManager.getView(request, pid);
    }
    
    private static void throwPageNotFoundException(HttpServletRequest request,
                                                   HttpServletResponse response)
                                                        throws CCLRuntimeException
    {
        String sContext = request.getContextPath();
        String sURI = request.getRequestURI();
        String sPID = request.getParameter(PARAM_PAGE_ID);
        throw new CCLRuntimeException("Specified PID could not be found in the pagemap. URI='" +
                sURI + "'  PID='" + sPID + "' Context Path='" + sContext + "'");
    }
    
    public final IApplication getApplication()
    {
        return _application;
    }
    
    public final boolean isInitialized()
    {
        return _initialized;
    }
    
    /**
     * After this, a new initialize() call rebuilds the page map and retries application
     * initialization.
     */
    public final void dispose()
    {
        if (_application != null)
        	_application.close();
        _application = null;
        if (_pageMapObjectManager != null)
        {
        	_pageMapObjectManager.close();
        	_pageMapObjectManager = null;
        }
        _servletContext = null;
        _initialized = false;
    }
}
