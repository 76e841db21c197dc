package com.norbevia.dispatcherJSP.control.settings;

import java.util.ResourceBundle;

/**
 * Settings read once from the "dispatcherJSP" resource bundle. A missing bundle or key gives the
 * default.
 */
public class ControlSettings
{
    ////////////////////////////////////////////////////////////////////////
    // Properties are read from a resource bundle keyed by strings.
    // Static variables below can be used to retrieve each property
    ////////////////////////////////////////////////////////////////////////

    // Resource Bundle methods and variables
    private static String JPF_RUNTIME_PROPFILE = "dispatcherJSP";
    
    // JSPC property: dispatcherJSP.dev.jspc.dynamic
    // Whether to compile and execute jspcs dynamically.
    // Default value: false.  
    public static final String PROP_EXECUTE_DYNAMIC_JSPCS = "dispatcherJSP.dev.jspc.dynamic";
    /**
     * These static fields initialize in textual order, so loadResourceBundle runs before
     * JPF_RESOURCE_BUNDLE and S_BUNDLE_LOADED are given their initializers below. Those
     * initializers then reset both fields, so the next lookup loads the bundle again.
     */
    private static boolean g_bExecuteDynamicJSPCs = getBooleanProperty(PROP_EXECUTE_DYNAMIC_JSPCS);
    
    // JSPC property: dispatcherJSP.dev.jspc.compile_always
    // Whether jsps are always compiled.
    // Default value: false.
    public static final String PROP_COMPILE_ALWAYS_JSPC = "dispatcherJSP.dev.jspc.compile_always";
    private static boolean g_bCompileAlwaysJSPCs = getBooleanProperty(PROP_COMPILE_ALWAYS_JSPC);

    // JSPC property: dispatcherJSP.dev.pagemap.dynamic
    // true if the page map should be dynamically reloaded at run time.
    // Default value: false.
    public static final String PROP_PAGEMAP_DYNAMIC_RELOAD = "dispatcherJSP.dev.pagemap.dynamic";
    private static boolean g_bPageMapDynamicReload = getBooleanProperty(PROP_PAGEMAP_DYNAMIC_RELOAD);
    
    // Service properties
    private static boolean S_BUNDLE_LOADED = false;
    private static ResourceBundle JPF_RESOURCE_BUNDLE = null;

    // Buffer timeout properties
    public static final String PROP_BUFFER_NEVER_TIMEOUT = "dispatcherJSP.never_timeout";
    private static boolean g_bBufferNeverTimeout = getBooleanProperty(PROP_BUFFER_NEVER_TIMEOUT);
    public static final String PROP_BUFFER_TIMEOUT = "dispatcherJSP.buffer_timeout";
    private static int g_bufferTimeout = getIntegerProperty(PROP_BUFFER_TIMEOUT);

    // ==========================
    // Constants
    // ==========================
    public final static String  JAR_WITH_SERVLET_CLASSES = "dispatcherJSP.dev.jscp.servletClassesJar";


    /**
     * The flag is set before loading, so a bundle that fails to load is never retried.
     */
    static synchronized void loadResourceBundle()
    {
        if (!S_BUNDLE_LOADED){

            S_BUNDLE_LOADED = true;

            try {
                JPF_RESOURCE_BUNDLE = ResourceBundle.getBundle(JPF_RUNTIME_PROPFILE);
            }
            catch (Throwable ex){
                // do nothing
            }
            
        }
    }

    public static String getProperty(String sKey){
        return getProperty(sKey, null);
    }

    public static String getProperty(String sKey, String sDefault){

        String sRet = sDefault;
        loadResourceBundle();
        
        if (JPF_RESOURCE_BUNDLE != null){
            try {
                sRet = JPF_RESOURCE_BUNDLE.getString(sKey);
            }
            catch (Exception ex){
                // do nothing
            }
        }
        // Values are trimmed, so " true " and " 5 " both parse.
        if (sRet != null)
            sRet = sRet.trim();
        return sRet;
    }

    /**
     * Get a property and if it is not there also look for a numbered entry.
     * The non-numbered key is only tried when the specified index == 0.
     */
    public static String getPropertyNumbered(String sKey, int nIdx){

        String sRet = null;
        // For index 0 the plain key wins, with "key.0" as the fallback. Other indexes only look up
        // "key.N", for example "key.2".
        if (nIdx == 0){
            sRet = getProperty(sKey);       // attempt to fetch non-numbered key
        }
        if (sRet == null){
            String sKeyNum = sKey+"." + Integer.toString(nIdx);
            sRet = getProperty(sKeyNum);    // attempt to fetch numbered key
        }
        return sRet;
    }

    public static boolean getBooleanProperty(String sKey){
        return(getBooleanProperty(sKey, false));
    }

    public static boolean getBooleanProperty(String sKey, boolean bDefault){
        boolean bRet = bDefault;
        String s = getProperty(sKey);
        if (s != null){
            s = s.trim();
            // Only "true" (in any case) or "1" count as true; any other value gives false, even
            // when bDefault is true.
            if (s.equalsIgnoreCase("true") || s.equals("1"))	//$NON-NLS-1$
                bRet = true;
        }
        return bRet;
    }
    
    private static int getIntegerProperty(String name) {
        // A missing or non-numeric value gives 0, which callers treat as "use the default".
        int nRet = 0;
        String s = getProperty(name);
        if (s != null) {
            s = s.trim();
            try {
                nRet = Integer.parseInt(s);
            }
            catch (NumberFormatException ex) {
            }
        }
        return nRet;
    }

    public static final boolean getExecuteDynamicJSPCs()
    {
        return g_bExecuteDynamicJSPCs;
    }
    
    public static final boolean getCompileAlwaysJSPC()
    {
        return g_bCompileAlwaysJSPCs;
    }
    
    public static final String getSourceRootDirJSPCNumbered(int index)
    {
        String sRet = null;
        try
        {
            sRet = getPropertyNumbered("dispatcherJSP.dev.jspc.source_root_dir", index); //$NON-NLS-1$
        }
        catch (Exception e)
        {
            // Any failure is treated as if the property does not exist.
            sRet = null;
        }
        return sRet;
    }
    
    public static final boolean getPageMapDynamicReload()
    {
        return g_bPageMapDynamicReload;
    }
    
    public static final boolean getBufferNeverTimeout()
    {
        return g_bBufferNeverTimeout;
    }
    
    public static final int getBufferTimeout()
    {
        return g_bufferTimeout;
    }

}
