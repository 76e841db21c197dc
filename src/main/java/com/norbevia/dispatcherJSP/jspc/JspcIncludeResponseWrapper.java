/*
 * Wraps a response for page includes so that text written through getWriter goes into the
 * including page's JspWriter; getOutputStream always throws IllegalStateException.
 */
package com.norbevia.dispatcherJSP.jspc;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.servlet.jsp.JspWriter;

public class JspcIncludeResponseWrapper extends HttpServletResponseWrapper
{
	PrintWriter m_printWriter;
	/**
	 * The PrintWriter is built once here, so every getWriter call returns the same writer over
	 * jspWriter.
	 */
	public JspcIncludeResponseWrapper(ServletResponse response, JspWriter jspWriter)
	{
		super((HttpServletResponse)response);
		m_printWriter = new PrintWriter(jspWriter);
	}
	
	public PrintWriter getWriter() 
	throws IOException 
	{ 
		return m_printWriter; 
	} 
 
	public ServletOutputStream getOutputStream() 
	throws IOException 
	{ 
		throw new IllegalStateException();
	} 

}
