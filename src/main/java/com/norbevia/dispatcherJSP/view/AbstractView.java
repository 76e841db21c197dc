/*
 * Base class for views that are initialized once and then rendered for each request. initialize
 * copies the class name and pid from the parameters, runs the subclass hook doInitialize, then
 * sets the class path. render first gets a per-request context from getContext and then passes it
 * to doRender. A failure in either step is wrapped in a CCLRuntimeException that names that step.
 */
package com.norbevia.dispatcherJSP.view;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.dispatcherJSP.util.RuntimeInitializationParameters;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AbstractView 
{
	protected String 	m_className = null;
	protected String	m_classPath = null;
	protected String 	m_pid = null;

	/**
	 * With null parameters the field copies are skipped, but doInitialize still runs and receives
	 * null, so each subclass decides whether null is acceptable.
	 */
	public void initialize(RuntimeInitializationParameters initializationParams)
    {
		if (initializationParams != null)
		{
			m_className = initializationParams.m_className;
			m_pid       = initializationParams.m_pid;
		}
		
		doInitialize(initializationParams);
		
		if (initializationParams != null)
		{
			try 
			{
				m_classPath = initializationParams.m_className;
			} 
			catch (IndexOutOfBoundsException e) 		{ }
			catch (ClassCastException e) 				{ throw new CCLRuntimeException(e, "View initialize: Expecting a 'classPath' of type 'String'"); }
		}
	}
	
	protected void doInitialize(RuntimeInitializationParameters initializationParams) //do nothing in base class
	{
	}
	 
	public void render(HttpServletRequest request, HttpServletResponse response, String pid)
	{
		Object context = null;
		try
		{
			context = getContext(request, response, pid);
		}
		catch(Exception e)
		{
			throw new CCLRuntimeException(e, "Obtaining view context");
		}

		// Separate try blocks let the wrapped message tell context failures apart from render
		// failures; an IOException from doRender is wrapped too.
		try
		{
			doRender(context, request, response, pid);
		}
		catch(Exception e)
		{
			throw new CCLRuntimeException(e, "calling doRender method of the view class '"+m_className + "' for pid '"+pid+"'");
		}
	}
	
	protected abstract void doRender(Object context, HttpServletRequest request, HttpServletResponse response, String pid) throws IOException;

	/**
	 * The default context is null; subclasses that need per-request state override this.
	 */
	protected Object getContext(HttpServletRequest request, HttpServletResponse response, String pid)
	{
		return null;
	}
	
	/**
	 * A null header leaves the response content type as it was.
	 */
	protected void setResponseContentType(Object context, HttpServletResponse response, String sHeader)
	{
		if (sHeader != null)	 
			response.setContentType(sHeader);
	}

	
	/**
	 * With null parameters both fields stay null, so this yields "null - (null)".
	 */
	public String toString() 
	{
		return m_className + " - (" + m_classPath +")";
	}
}
