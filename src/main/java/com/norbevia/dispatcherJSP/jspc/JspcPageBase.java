package com.norbevia.dispatcherJSP.jspc;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.dispatcherJSP.dispatcher.DispatcherAlpDriver;
import com.norbevia.dispatcherJSP.servlet.StandaloneHttpServletResponse;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

/**
 * Holds the per-request JSP implicit objects that generated page code uses from _jspService.
 */
public class JspcPageBase extends JspcPage 
{
	/**
	 * Clears the per-request state so that a request's objects are not left on this instance.
	 */
	public void resetInstance_base() 
	{
		_jspxFactory = null;
		
		pageContext= null;
		session= null;
		application= null;
		config= null;
		out= null;
		byteWriter=null;
		page= this;
		_jspx_out= null;
		exception= null;
		
		_bCloseOutputStreamOnExit = true;
		_request = null;
		_response= null;
	}
	public void setRequestAndResponse(HttpServletRequest request, HttpServletResponse response) 
	{
		_request = request;
		_response= response;
	}
	

	/**
	 * Sets the request and the implicit objects. The writer must be a JspcWriterImpl, otherwise
	 * the cast throws, and out, _jspx_out and byteWriter all refer to it.
	 */
	protected void prepForService_base(HttpServletRequest request, HttpServletResponse response, JspWriter out_param) 
	{
		_request = request;
		_response= response;
		
		boolean bAutoFlush = true;
		_jspxFactory = new JspcFactoryImpl();
		pageContext = _jspxFactory.getPageContext(this, request, response,
	        "/alp/jsp/core/errorRedirect.jsp", true, BUFFER_SIZE, bAutoFlush);
		application = pageContext.getServletContext();
		config      = pageContext.getServletConfig();
		session     = pageContext.getSession();		
    
        if(out_param != null)
        {
        	out    = (JspcWriterImpl)out_param;
        }
        else
        { 
        	out    = (JspcWriterImpl)pageContext.getOut();
        }
        _jspx_out = out;
	    byteWriter = out;
	    // Non-null only when this page runs as an error page for an earlier exception.
	    exception = (Throwable)request.getAttribute("javax.servlet.jsp.jspException"); 
	}

	public void renderPage()
	{
		try
		{
			_jspService(_request,_response);			
		}
		catch(Exception e)
		{
			throw new CCLRuntimeException(e, "rendering page");
		}
	}
    
	protected void prepForService(HttpServletRequest request, HttpServletResponse response, JspWriter out_param){}
    
	public void commitResponse()
	{
		try
		{
			// Works only for StandaloneHttpServletResponse; any other response fails the cast and
			// is wrapped as a commit error.
			StandaloneHttpServletResponse sahr = (StandaloneHttpServletResponse)_response;
			sahr.commitResponse();
		}
		catch(Exception ex)
		{
			throw new CCLRuntimeException(ex, "committing response");
		}
	}
    
    
	/**
         * The factory used to obtain the PageContext.
         */
        protected JspFactory                    _jspxFactory                     = null;
        /**
         * The PageContext for the current request.
         * @see javax.servlet.jsp.JspFactory
         * @see javax.servlet.jsp.PageContext
         */
        protected    PageContext         pageContext         =  null;
        /**
         * This is a session context object that is obtained from the PageContext
         *
         */
        protected    HttpSession         session             =  null;
        /**
         * This is an application context object and is obtained from the PageContext
         *
         */
        protected    ServletContext      application         =  null;
        /**
         * This is an servlet config object and is obtained from the Page Context.
         *
         */
        protected    ServletConfig       config                      =  null;
        /**
         * This is a JSPWriter object that is the toplevel out object and is obtained
         * from the Page Context.
         *
         */
        protected    JspcWriterImpl              out                 =  null;
        /**
         * This is the same writer as the toplevel out object.
         *
         */
        protected    JspcWriterImpl              byteWriter                 =  null;        
        /**
         * The Page object is simply the "this" pointer.
         * This is a Servlet Object
         */
        protected    java.lang.Object    page                        =  this;
//Checkstyle: MemberName off
        protected    JspWriter     _jspx_out                   =  null;
//Checkstyle: MemberName on
        /**
         * The Exception object is an uncaught runtime exception that causes
         * an Error Page to be invoked. It is obtained from the request attribute
         * javax.servlet.jsp.jspException.
         */
        protected    Throwable             exception           =  null;
        
        protected boolean _bCloseOutputStreamOnExit = true;
        
        public static final int BUFFER_SIZE = DispatcherAlpDriver.RESPONSE_BUFFER_SIZE;
        protected HttpServletRequest _request = null;
        protected HttpServletResponse _response= null;
        
}
