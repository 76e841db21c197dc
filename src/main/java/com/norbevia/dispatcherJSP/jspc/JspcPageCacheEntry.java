/*
 * Holds, for one page URL, what is needed to make fresh page instances. With dynamic reload on, it
 * keeps a DynClass that the shared JspcClassGenerator rebuilds when needed. Otherwise it loads the
 * precompiled class once, in the constructor. Each createInstance call returns a new page object.
 */
package com.norbevia.dispatcherJSP.jspc;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.dispatcherJSP.dynclass.DynClass;

final class JspcPageCacheEntry 
{
	String  m_sURL;
	String  m_sJspcClassname;
	DynClass       m_dynClass;
	Class   		   m_class;

	
	JspcPageCacheEntry(String sURL)
	{
		m_sURL = sURL;
		
		// This 'jspc:'-prefixed name is the key handed to the generator to build the class or map
		// it to a Java class name.
		m_sJspcClassname = "jspc:"+m_sURL;
		
		// Loading eagerly makes a missing class fail in the constructor, before JspcControl stores
		// the entry.
		if(!JspcControl._bDoDynamicReload)
		{
		    String sClassname = JspcControl._jspcClassGenerator.getJavaClassName(m_sJspcClassname);
			try
			{
				m_class = Class.forName(sClassname);
			}
			catch(Exception ex)
			{
				throw new CCLRuntimeException(ex, "loading JSPC class '"+sClassname+"'");
			}
		}
	}
	
	JspcPageBase createInstance()
    {		
		JspcPageBase retPage = null;
		if(JspcControl._bDoDynamicReload)
		{
	        // check for compile
	        synchronized(this)
	        {
	        	// Starts true so that the first call, with no DynClass yet, always builds one.
	        	boolean bNeedsRebuild = true;
	        	if(m_dynClass != null)
	        	{
	        		bNeedsRebuild = m_dynClass.needsRebuild();
	        		if(JspcControl._bAlwaysCompile && !bNeedsRebuild)
	        		{
	        			// Rebuilding only because always-compile is on.
	        		}
	        		// Always-compile overrides the needsRebuild answer, so the class is rebuilt on
	        		// every request.
	        		if(JspcControl._bAlwaysCompile)
	        		{
	    	        	bNeedsRebuild = true;
	        		}
	        	}
	        	if(bNeedsRebuild)
	        	{
		        	DynClass dcNew = null;
		        	// The current DynClass, or null on the first build, is passed to the generator
		        	// along with the class key.
		        	dcNew = JspcControl._jspcClassGenerator.buildDynClass(m_sJspcClassname,m_dynClass);
		        	m_dynClass = dcNew;
	        	}        	
	        }
			try
			{
				retPage = (JspcPageBase)m_dynClass.newInstance();
			}
			catch(Exception ex)
			{
				throw new CCLRuntimeException(ex, "Could not create instance of dynamically compiled '"+m_sJspcClassname+"'");
			}
		}
		else
		{
			try
			{
				retPage = (JspcPageBase)m_class.newInstance();
			}
			catch(Exception ex)
			{
				throw new CCLRuntimeException(ex, "Could not create instance of '"+m_sJspcClassname+"'");
			}
		}
        return retPage;
    }
	
}
