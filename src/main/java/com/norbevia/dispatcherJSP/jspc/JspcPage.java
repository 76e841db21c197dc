/*
 * Base JspPage that only holds per-page state: servlet config, context, page URL, URL root and an
 * include flag. Its lifecycle and service methods do nothing, so output comes from a subclass's
 * _jspService, which JspcPageBase.renderPage calls.
 */
package com.norbevia.dispatcherJSP.jspc;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspPage;

public class JspcPage implements JspPage 
{
	private ServletConfig 	_config  = null;
	private ServletContext   _context = null;
	private String 	        _sPageURLRoot = null;
	private	String		    _sPageURL = null;
	private boolean _bIsIncluded = false;
	
	
	public long getVersion()                {return 0;}
	public void jspInit(){}

	/**
	 * The one-argument form leaves the context null; JspcDispatcher.dispatch uses the two-argument
	 * form.
	 */
	public void init(ServletConfig servletconfig) 
	{
		init(servletconfig,null);
	}
    
	public void init(ServletConfig servletconfig, ServletContext context) 
	{
		_config = servletconfig;
		_context = context;
	}
    public void setIsIncluded(boolean b)
    {
    	_bIsIncluded = b;
    }
	
	
	public ServletConfig getServletConfig() 
	{return _config;}
	
	public ServletContext getServletContext() 
	{return _context;}
	
	public void setPageURLRoot(String s){_sPageURLRoot = s;}
	public String getPageURLRoot(){return _sPageURLRoot;}
	
	public void setPageURL(String s){_sPageURL = s;}
	public String getPageURL(){return _sPageURL;}

	public String getServletInfo() 
	{
		String sInfo = null;
		return sInfo;
	}
	public void destroy() 
	{
	}
	public void jspDestroy(){}

	/**
	 * Does nothing; requests are rendered through _jspService instead.
	 */
	public void service(ServletRequest request, ServletResponse response){}

	public void _jspService(HttpServletRequest request, HttpServletResponse response)
		throws IOException, ServletException {}
	
}
