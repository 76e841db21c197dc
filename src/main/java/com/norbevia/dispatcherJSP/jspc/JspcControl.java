/*
 * Sets up compiling and loading of JSPC pages once per process and hands out page instances by
 * URL. initialize installs a JspcFactoryImpl as the default JspFactory. It then derives the
 * webapp, JSP source, generated-Java and compiled-class directories from the p2pd path and
 * configures the shared JspcClassGenerator. In dynamic-reload mode it refuses to start if a
 * prebuilt page class can already be loaded. getJspcPageForURL keeps one JspcPageCacheEntry per
 * URL and asks it for a new page instance; that entry reads the package-visible flags and
 * generator, so initialize must finish before any page is requested.
 */
package com.norbevia.dispatcherJSP.jspc;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.dispatcherJSP.control.settings.ControlSettings;

import java.io.File;
import java.util.HashMap;

import javax.servlet.jsp.JspFactory;

public final class JspcControl
{
	/**
	 * Set at the very start of initialize, before any work, so a second call returns at once
	 * whether or not the first one succeeded.
	 */
	private static boolean _bInitialized = false;
	/**
	 * True only once initialize has run to its end without throwing, in either reload mode;
	 * getJspcPageForURL refuses every page until then.
	 */
	private static boolean _bDynamicReloadAvailable = false;
	
	/**
	 * Read by JspcPageCacheEntry to choose between building a DynClass for each page and loading a
	 * precompiled class once.
	 */
	static boolean		 _bDoDynamicReload = false;
	/**
	 * Forced false unless dynamic reload is on; when true, every createInstance call rebuilds the
	 * page class.
	 */
	static boolean		 _bAlwaysCompile = false;
	/**
	 * Maps each page URL to its JspcPageCacheEntry; every access here goes through a synchronized
	 * block on the map itself.
	 */
	private static HashMap _mJspcPageCacheEntries = new HashMap(600);
	
	// JspcClassGenerator is used by the JspcPageCacheEntry constructor,
	// so it must be set before any page is requested.
	static JspcClassGenerator _jspcClassGenerator = null;
    
	public static boolean isInitialized()                      
	{
       return _bInitialized;
    }

	public static boolean dynamicReloadIsAvailable()                      
	{
       return _bDynamicReloadAvailable;
    }

	/**
	 * synchronized keeps two first callers from both running the setup, and the flag check inside
	 * turns every later call into a no-op.
	 */
	public synchronized static void initialize(String webAppsP2pd, boolean bDoDynamicReload)
	{
	    if(!_bInitialized)
	    {
	    	_bInitialized = true;
	    	
	    	try
	    	{
	    		// Generated pages take their JspFactory from JspFactory.getDefaultFactory().
	    		JspFactory.setDefaultFactory(new JspcFactoryImpl());

	    		// The loader that defined JspcControl becomes the parent loader of the class
	    		// generator.
	    		Class    cls     = com.norbevia.dispatcherJSP.jspc.JspcControl.class;
	    		ClassLoader clParent = cls.getClassLoader();

	    		_bDoDynamicReload = bDoDynamicReload;
	    		if(_bDoDynamicReload)
	    		{
	        		_bAlwaysCompile = ControlSettings.getCompileAlwaysJSPC();
	    			if(_bAlwaysCompile)
	    			{
	                    System.out.println("JSPC: will recompile on each access (runtime property '" + ControlSettings.PROP_COMPILE_ALWAYS_JSPC + "')");
	    			}
	    		}
	    		else
	    		{
	        		_bAlwaysCompile = false;
	    		}
	    		
	        	// locate platform root dir by climbing .. from directory containing p2pd

	        	String sPlatformRootDirpath = webAppsP2pd+"../..";
	        	File   fPlatformRootDir     = new File(sPlatformRootDirpath);
	        	if(fPlatformRootDir.exists())
	        	{
	        		try
	        		{	        			
	            		// If canonicalizing fails, initialization stops with a
	            		// CCLRuntimeException, which the outer catch wraps once more.
	            		sPlatformRootDirpath = fPlatformRootDir.getCanonicalPath();
	        		}
	        		catch(Exception ex)
	        		{
	        			String sMsg = "ALP: Unexpected problem initializing JspcControl.  platform root dir="+sPlatformRootDirpath;
	                    System.out.println(sMsg);
	                    ex.printStackTrace();
	                    throw new CCLRuntimeException(ex,sMsg);
	        		}
	        	}
	        	
	        	// strip any trailing slash from the p2pd dirpath
	        	String sWebappRootDirpath = null;
	        	// Only one trailing separator is removed; for example '/srv/p2pd/' becomes
	        	// '/srv/p2pd', while '/srv/p2pd' is kept as is.
	        	if(!(webAppsP2pd.endsWith("/"))&&(!(webAppsP2pd.endsWith("\\"))))
	        	{
	        		sWebappRootDirpath = webAppsP2pd;
	        	}
	        	else
	        	{
	        		sWebappRootDirpath = webAppsP2pd.substring(0,webAppsP2pd.length()-1);
	        	}
		    	
		    	// try to find a JSP root directory.  Look for the most appropriate place to find the copy of the JSP files
		    	String sJSPRootDirpath          = null;
		    	// With a webapp root of '/srv/p2pd' this gives '/srv/p2pd/WEB-INF/classes', and
		    	// the root below becomes '/srv/p2pd/../..'.
		    	String sWebappClassesDirpath    = sWebappRootDirpath+"/WEB-INF/classes";
		    	String sRootDirpath             = sWebappRootDirpath+"/../..";

// Numbered settings 0 to 9 are tried in order, and the first path that exists on disk wins; if
// none is set or none exists, the JSP root passed to the generator is null.
for (int i=0; i<10; i++)
{
		        sJSPRootDirpath = ControlSettings.getSourceRootDirJSPCNumbered(i);
				if(sJSPRootDirpath != null)
				{
					File   fTest  = new File(sJSPRootDirpath);
					boolean bUseIt = false;
					if(fTest.exists())
					{
						bUseIt = true;
					}
					if(bUseIt)                       
					{
						break;
					}
					else
					{
						// Clearing here matters: without it, a configured path that does not exist
						// could be kept as the JSP root when no later setting replaces it.
						sJSPRootDirpath = null;
					}
				}
}
                
		    	// this is where we put the java files 
		    	String sJSPJavaRootDirpath = sWebappRootDirpath+"/_1_jsp_java";
		    	
		    	// this is where we put the compiled classes 
		    	String sJSPCClassesRootDirpath = sWebappRootDirpath+"/_3_jspc_classes";
		    	
		    	// initialize the class generator with the webapp classes directory
		    	JspcClassGenerator.initialize(sWebappClassesDirpath,"", _bDoDynamicReload);

		    	// The static initialize above runs first; this instance is then given every
		    	// directory before any cache entry can use it.
		    	_jspcClassGenerator = new JspcClassGenerator(clParent);   
		    	_jspcClassGenerator.setRootDirpath(sRootDirpath);   
		    	_jspcClassGenerator.setWebappRootDirpath(sWebappRootDirpath);   
		    	_jspcClassGenerator.setJSPRootDirpath(sJSPRootDirpath);   
		    	_jspcClassGenerator.setJSPJavaRootDirpath(sJSPJavaRootDirpath);    
		    	_jspcClassGenerator.setJSPCClassesRootDirpath(sJSPCClassesRootDirpath);    
		    	
		    	// With dynamic reload on, prebuilt JSPC classes must not be
		    	// visible to the system class loader
		    	if(_bDoDynamicReload)
		    	{
		    		// check whether the JSPC compiled classes are to be found by
		    		// the system classloader
		    		String sTestJSPClassname = "com.norbevia.cmm.jspc_gen.alp.jsp.navigation.index_jsp";
		    		boolean bClassFound = false;
		    		try
		    		{
		    			// Class.forName resolves through the loader that defined JspcControl;
		    			// finding this one generated page class is taken as proof that precompiled
		    			// pages are on that path.
		    			Class.forName(sTestJSPClassname);
		    			bClassFound = true;
		    		}
		    		catch(ClassNotFoundException ex)
		    		{
		    			// it's OK if we can't find the class in any of the 
		    			// class search locations
		    		}
		    		
		    		if(bClassFound)
		    		{
		    			throw new CCLRuntimeException(
		    				"You are running with dynamic JSPC compile switched on, but the system class loader found class '"+sTestJSPClassname+"'.  "+
		    				"Make sure that there are no JSPC classes in p2pd/WEB-INF/classes and "+
		    				"that p2pd/WEB-INF/lib/NorbeviaCMM_jspc.jar is not present.  " + 
		    				"Make sure you are building with DEVELOPER_BUILD set."
		    			);
		    		}    		
		    	}
		    	// Reached in both modes, so this flag means setup finished; it stays false if
		    	// anything above throws.
		    	_bDynamicReloadAvailable = true;
	    	}
	    	catch(Throwable th)
	    	{
    			System.out.println("=============================================================================================");
    			System.out.println("=============================================================================================");
    			System.out.println("== JSPC dynamic compiling ===================================================================");
    			System.out.println("=============================================================================================");
    			System.out.println("=============================================================================================");
    			System.out.println("======== Failed to initialize:");
    			th.printStackTrace();
    			System.out.println("=============================================================================================");
    			System.out.println("=============================================================================================");
    			System.out.println("=============================================================================================");
    			System.out.println("=============================================================================================");
    			System.out.println("=============================================================================================");
        		// Every failure, including the CCLRuntimeExceptions thrown above, is rethrown
        		// wrapped once more.
        		throw new CCLRuntimeException(th, "initializing JSPC");
	    	}
	    }
    }

	/**
	 * Checks setup and then finds or creates the URL's cache entry under the map lock. It creates
	 * the instance outside that lock, so a slow page build does not block lookups of other URLs;
	 * createInstance locks only its own entry.
	 */
	public static JspcPageBase getJspcPageForURL(String sURL)
	{
        if(!dynamicReloadIsAvailable())
        {
           	System.out.println("=============================================================================================");
           	System.out.println("=============================================================================================");
           	System.out.println("== JSPC dynamic compiling ===================================================================");
           	System.out.println("=============================================================================================");
           	System.out.println("=============================================================================================");
           	System.out.println("======== Attempt to access page when JSCP dynamic compile is disabled.");
           	System.out.println("======== ");
           	System.out.println("======== See error messages written during system startup.");
           	System.out.println("=============================================================================================");
           	System.out.println("=============================================================================================");
           	System.out.println("=============================================================================================");
           	System.out.println("=============================================================================================");
           	System.out.println("=============================================================================================");
        	throw new CCLRuntimeException("attempting to run JSPC page when JSPC dynamic compile is disabled");
        }
        
		try
		{
			JspcPageCacheEntry pageCacheEntry = null;
        	synchronized(_mJspcPageCacheEntries)
        	{
        		pageCacheEntry = _getJspcPageCacheEntry_nosync(sURL);
        		if(pageCacheEntry == null)
        		{
        			// If the constructor throws, for example because a precompiled class cannot be
        			// loaded, nothing is stored, so the next request for this URL tries again.
        			pageCacheEntry = new JspcPageCacheEntry(sURL);
        			_mJspcPageCacheEntries.put(sURL, pageCacheEntry);
        		}
    		}
    		
        	if(pageCacheEntry == null)
        	{
        		throw new CCLRuntimeException("expected pageCacheEntry was <null>");
        	}
        	return pageCacheEntry.createInstance();
	    }
		catch(Throwable th)
        {
        	// Any Throwable, including errors and the null-entry check above, reaches the caller
        	// as a CCLRuntimeException naming the URL.
        	throw new CCLRuntimeException(th, "getting pooled jspc page for '"+sURL+"'");
        }
	}
	
	/**
	 * Returns null for an unknown URL or an entry of another type; the caller must hold the map's
	 * lock.
	 */
	private static JspcPageCacheEntry _getJspcPageCacheEntry_nosync(String sURL)
	{
		// NB: caller is responsible for synchronization
		JspcPageCacheEntry retEntry = null;
		try
		{
			retEntry = (JspcPageCacheEntry)_mJspcPageCacheEntries.get(sURL);
		}
		catch(Exception ex)
		{
			// not there
		}
		return retEntry;
	}
	
}
