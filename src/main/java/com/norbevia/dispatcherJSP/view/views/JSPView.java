/*
 * Renders a request by dispatching it to a precompiled JSP page through JspcDispatcher.
 * doInitialize requires the parameters, a JSP path and a ServletConfig, and throws if any is
 * missing. getContext looks up the page object for that path. doRender checks that the context is
 * a JspcPageBase, then hands it to dispatch together with the stored config, servlet context,
 * request, response and path. Initialization must come before rendering, because getContext and
 * dispatch both read the stored path.
 */
package com.norbevia.dispatcherJSP.view.views;

import com.norbevia.ccl4j.diagnostics.CCLCheck;
import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.dispatcherJSP.jspc.JspcDispatcher;
import com.norbevia.dispatcherJSP.jspc.JspcPageBase;
import com.norbevia.dispatcherJSP.util.RuntimeInitializationParameters;
import com.norbevia.dispatcherJSP.view.AbstractView;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JSPView extends AbstractView
{
	private		String 				m_jspPath			= null;

	private		ServletConfig 		m_servletConfig 	= null;
	private 	ServletContext 		m_servletContext 	= null;

	/**
	 * Unlike the other two values, a null ServletContext is accepted and is passed to dispatch as
	 * is.
	 */
	protected void doInitialize(RuntimeInitializationParameters initializationParams)
    {
    	if (initializationParams == null)					
    		throw new CCLRuntimeException("JSPView doInitialize: Expecting a 'JSP Parameter Arraylist'");

    	m_jspPath = initializationParams.m_jspSourcePath;
    	if (m_jspPath == null)								
    		throw new CCLRuntimeException("JSPView doInitialize: Expecting a non-null 'JSP Path'");

    	m_servletConfig = initializationParams.m_servletConfig;
    	if (m_servletConfig == null)								
    		throw new CCLRuntimeException("JSPView doInitialize: Expecting a non-null 'ServletConfig");
    	
    	m_servletContext = initializationParams.m_servletContext;
	}
	
	
	
	protected void doRender(Object context, HttpServletRequest request, HttpServletResponse response, String pid) throws IOException
	{
		// A missing response or pid ends rendering quietly with nothing written, while a null
		// request is still passed on.
		if ((response == null) || (pid == null)) return;

		JspcPageBase jspcPage = getJspcPageBaseFromContext(context);

		try 
        {
    		 JspcDispatcher.dispatch(jspcPage, m_servletConfig, m_servletContext, request, response, m_jspPath);
        }
        catch (Exception e) 
        {
            throw new CCLRuntimeException(e, "dispatching to jsp='"+m_jspPath+"', pid='"+pid+"'");
        }
	}
    
	protected Object getContext(HttpServletRequest request, HttpServletResponse response, String pid)
	{
		return JspcDispatcher.getJspcPage(m_jspPath);
	}

	/**
	 * render does not call this; it reuses the same context check and lets the page object commit
	 * the response.
	 */
	protected void commitResponse(Object context, HttpServletRequest request, HttpServletResponse response) 
	{
		JspcPageBase jspcPage = getJspcPageBaseFromContext(context);
		jspcPage.commitResponse();
	}
	
	/**
	 * Casts the opaque context from getContext back to the page type; any other non-null object
	 * raises an exception that names the value received.
	 */
	private final JspcPageBase getJspcPageBaseFromContext(Object context)
	{
		CCLCheck.nonNull(context);
		JspcPageBase jspcPage = null;
		if (context instanceof JspcPageBase) 	{ jspcPage = (JspcPageBase)context; }
		else 				 					{ throw new CCLRuntimeException("JSPView requires JspcPageBase object as context, but recieved '"+context + "'"); }		
		return jspcPage;
	}

	public final String getJSPPath() 			{ return m_jspPath; }
	public final ServletConfig getServletConfig()		{ return m_servletConfig; }
	public final ServletContext getServletContext()		{ return m_servletContext; }

}
