/*
 * Runs a JSPC page for a request and supports includes. dispatch takes a page instance, fetching
 * one from JspcControl when none is given. It gives the page the servlet config, context, URL and
 * URL root, prepares its request, response and writer, then renders it. include either
 * re-dispatches a '?'-prefixed query through the request's DispatcherJSP, with parameters parsed
 * by getParametersFromString, or copies a file under the servlet context straight to the response
 * writer.
 */
package com.norbevia.dispatcherJSP.jspc;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.dispatcherJSP.control.DispatcherJSP;
import com.norbevia.dispatcherJSP.servlet.StandaloneHttpServletRequest;

import java.io.FileReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;

public class JspcDispatcher
{
	public static JspcPageBase getJspcPage(String url)
	{	
		return JspcControl.getJspcPageForURL(url);
	}
	
	public static void dispatch(JspcPageBase jspcPage,
			          ServletConfig        servletConfig,
			          ServletContext       servletContext,
			          HttpServletRequest   request,
			          HttpServletResponse  response,
			          String url)
	{ 
		 // These checks run before the try, so they reach the caller as a plain
		 // IllegalArgumentException; a null jspcPage is allowed.
		 if (servletConfig == null || servletContext == null || request == null || response == null || url == null
		         )
		 	 {
		         throw new IllegalArgumentException("Null parameter.");
		 	 } 
		 		else 
		 	{	 
		        try 
		        {
		            if (jspcPage == null) 
		            {	                	
		            	jspcPage = getJspcPage(url);
		            }

		            // The order matters: prepForService_base stores the request and response that
		            // renderPage later passes to _jspService, and with a null writer it takes the
		            // page context's writer; prepForService is the subclass hook that runs after
		            // it.
		            jspcPage.init(servletConfig, servletContext);
		            jspcPage.setPageURL(url);
		            jspcPage.setIsIncluded(false);
		            jspcPage.setPageURLRoot(JspcClassGenerator.getURLRoot(url));

		            JspWriter out = null;
		            jspcPage.prepForService_base(request, response, out);
		            jspcPage.prepForService(request, response, out);
		            jspcPage.renderPage();
		        } 
		        catch ( Exception e) 
		        {
		    			throw new CCLRuntimeException(e,"executing JSPC for url '"+url+"'");
		        }
		    }	
	}
    
	public static void include(ServletContext context,
			 HttpServletRequest request,
			 HttpServletResponse response,
			 String sRelativePath)
	{
		try
		{
	    	// With a '?' prefix, indexOf below finds index 0, so all text after it becomes the
	    	// query and the path becomes empty; for example '?pid=7&x=1' yields the parameters pid
	    	// and x.
	    	if(sRelativePath.startsWith("?")) 
	    	{
	    		// must be servlet
	    		DispatcherJSP jspDispatcher = 
	    			(DispatcherJSP)request.getAttribute(DispatcherJSP.ID_DISPATCHER_JSP);
	    		if(request instanceof StandaloneHttpServletRequest)
	    		{
	    			StandaloneHttpServletRequest sa = (StandaloneHttpServletRequest)request;
	    			int nIdx = sRelativePath.indexOf("?");
	    			String sParameters = null;
	    			if(nIdx > -1)
	    			{
	    				sParameters  = sRelativePath.substring(nIdx+1);
	    				sRelativePath = sRelativePath.substring(0,nIdx);
	    			}
	    			
	    			HashMap mParameters = getParametersFromString(sParameters);
	    			StandaloneHttpServletRequest cloned = sa.cloneWithParameters(mParameters);
	    			// The map holds String arrays, so the 'pid' attribute is set to a one-element
	    			// array, not a plain String.
	    			cloned.setAttribute("pid", mParameters.get("pid"));	    			
	    			jspDispatcher.service(cloned, response);
	    		}
	    	} 
	    	else 
	    	{
	    		// must be local file
	            FileReader fr = new FileReader(context.getRealPath(sRelativePath));
	            try
	            {
	                PrintWriter writer = response.getWriter();
	                char[] buffer = new char[1024];
	                int read = -1;
	                // Copies up to 1023 characters per read until end of file; the reader is
	                // closed in finally even if writing fails.
	                while ((read = fr.read(buffer,0,1023)) != -1) 
	                {
	                	writer.write(buffer,0,read);
	                }
	            }
	            finally
	            {
	                fr.close();
	            }
	    	}
		}
		catch(Exception e)
		{
			throw new CCLRuntimeException(e, "Error attempting to include file: "+sRelativePath);
		}
	}
	
	
    /*
     * Fix up the URL to remove .. and . segments
     */
    private static String getNormalizedURL(String sURL)
    {
        String sRet = null;
        
        // break into segments
        ArrayList vSegments = new ArrayList();
        // StringTokenizer skips empty segments from doubled or edge slashes, so the empty end
        // marker added below can never be mistaken for a real segment.
        StringTokenizer st = new StringTokenizer(sURL,"/");
        while(st.hasMoreTokens())
        {
        	String sTok = st.nextToken();
        	vSegments.add(sTok);
        }
        
        // add an end marker
        vSegments.add("");
        
        // go through segments one by one
        StringBuffer sb = new StringBuffer(200);
        int i = 0;
        while(true)
        {
        	String sCurrent   = (String)vSegments.get(i);
        	if(sCurrent.length() == 0)
        	{
	        	// reached end marker, we're finished
        		break;
        	}
        	else
        	{
             	String sNext      = (String)vSegments.get(i+1);
        		// A segment followed by '..' is dropped together with the '..', and one followed
        		// by '.' is kept while the '.' is skipped; for example 'a/b/../c/./d' gives
        		// '/a/c/d', and an empty input gives ''.
        		if(sNext.equals("..") || sNext.equals("."))
        		{
        			if(sNext.equals("."))
        			{
        				// add current segment
        				sb.append("/");
        				sb.append(sCurrent);
        			}
        			i++;
        			i++;
        		}
        		else
        		{
        			sb.append("/");
        			sb.append(sCurrent);
        			i++;
        		}
        	}
     	}
        
        sRet = sb.toString();
        
        return sRet;

    }
    
    private static HashMap getParametersFromString(String s)
    {
    	HashMap mRet = null;
    	
    	// Returns null for null or empty input; otherwise each key maps to a one-element String
    	// array, a repeated key keeps its last value, and nothing is URL-decoded. For example
    	// 'pid=7&x=1' gives pid to {'7'} and x to {'1'}.
    	if(s != null && s.length() > 0)
    	{
    		mRet = new HashMap();
    		
    		// query string has format key=value&key=value...
    		int nIdxStart = 0;
    		int nIdxEqual = -1;
    		int nIdxAmp   = -1;
    		while(true)
    		{
    			nIdxEqual = s.indexOf("=",nIdxStart);
    			String sKey = s.substring(nIdxStart,nIdxEqual);
    			// The value runs from just after '=' to the next '&', or to the end of the string.
    			nIdxAmp = s.indexOf("&",nIdxEqual);
    			String sValue = null;
    			if(nIdxAmp > -1)
    			{
    				sValue = s.substring(nIdxEqual+1,nIdxAmp);
    			}
    			else
    			{	
    				sValue = s.substring(nIdxEqual+1);
    			}
    			String[] vValue = new String[1];
    			vValue[0] = sValue;
    			mRet.put(sKey,vValue);
    			if(nIdxAmp > -1)
    			{
    				nIdxStart = nIdxAmp+1;
    			}
    			else           
    			{
    				break;
    			}
    		}
    	}
    	
    	return mRet;
    }
}
