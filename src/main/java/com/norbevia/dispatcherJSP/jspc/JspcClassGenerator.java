package com.norbevia.dispatcherJSP.jspc;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.dispatcherJSP.control.settings.ControlSettings;
import com.norbevia.dispatcherJSP.dynclass.DynClass;
import com.norbevia.dispatcherJSP.dynclass.DynClassGenerator;
import com.norbevia.dispatcherJSP.dynclass.DynClassLoader;
import com.norbevia.dispatcherJSP.exceptions.DynamicException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Vector;

public class JspcClassGenerator extends DynClassGenerator
{
    /**
     * Whether class static fields have been initialized yet (first time).
     */
    private static boolean _bClassInitDone = false;

    /**
     * Whether JSPC dynamic compile is enabled or disabled (boolean flag).
     */
    private static boolean _bJSPCCompileEnabled = false;

    /**
     * Whether instance fields have been initialized.
     */
    private boolean _bInstanceInitDone = false;

    /**
     * Absolute path of server root Dirpath.
     */
    private String m_sRootDirpath;

    /**
     * Absolute path of the web application root folder (e.g., "c:/../.../dispatcherJSP").
     */
    private String _sWebappRootDirpath;

    /**
     * Length of jspc class package root string e.g., "com.norbevia.something.jspc" would be length 25.
     * The class names built here have no package root, so it stays 0.
     */
    private int _nJSPCClassPackageRoot_length;

    /**
     * Absolute path for JSP JSPF root. ("...<server-root>/JSP/JSP")
     */
    private String _s_JSP_RootDirpath;

    /**
     * Absolute path for Java intermediary files ("<JSPF-root>/JSP/JAVA")
     */
    private String _s_JSPJava_RootDirpath;

    /**
     * Absolute path for Java classes ("<JSPF-root>/JSP/CLASSES")
     */
    private String _s_JSPCClasses_RootDirpath;

    /**
     * Member field to hold java compiler class.
     */
    private static Class _clsJavaCompiler = null;

    /**
     * Classpath String.
     */
    private String _sClasspath = null;

    /**
     * Prefix for JSPC class names.
     * (Just as a class name is non prefixed like "com.norbevia..." so is a JSPC class named "jspc:/com/norbevia/...")
     */
    private static final String JSPC_PREFIX = "jspc:/";
    /**
     * Used to strip the prefix: "jspc:/com/x/page.jsp" becomes "com/x/page.jsp".
     */
    private static final int JSPC_PREFIX_LEN = JSPC_PREFIX.length();


    /**
     * A ClassGenerator knows how to generate classes of it's own type and how to build a ClassLoader
     * for dealing with them.
     */
    public JspcClassGenerator ( ClassLoader clParent )
    {
        super(clParent);
    }

    public DynClassLoader getNewDynClassLoader()
    {
        DynClassLoader dclRet = null;

        try
        {
            /*
             * Yes, set up the JspcClassLoader.
             */
            File fClassesDir = new File(_s_JSPCClasses_RootDirpath);
            // The classes root is the only URL this loader searches; compiled JSPC classes are
            // written there by compileJSPJava().
            URL url = fClassesDir.toURL();
            URL[] vURL = new URL[1];
            vURL[0] = url;

            dclRet = new JspcClassLoader(vURL, _clParent);
        }
        catch (Exception ex)
        {
            throw new CCLRuntimeException(ex, "getting dynclassloader for '" + _s_JSPCClasses_RootDirpath + "'");
        }

        return dclRet;
    }

    //
    // Static initializer (and helper methods)
    //

    /**
     * Initialize the class.
     */
    public static void initialize(String sClassesRootDirpath,
                                  String sCMMRootDirpath,
                                  boolean bSupportDynamicReload)
    {
        /*
         * If init already done, just return.
         */
        if (_bClassInitDone)
        {
            return;
        }

        // The flag is set before any work, so a failed initialization is never retried; later
        // calls just return.
        _bClassInitDone = true;

        try
        {
            /*
             * Do compile initialization (if we are in dynamic development mode).
             */
            if (bSupportDynamicReload)
            {
                // Compiling stays disabled unless the compiler class is actually found, so a
                // failed lookup leaves buildDynClass() refusing to compile.
                _bJSPCCompileEnabled = false;

                /*
                 * Find Java compiler class.
                 */
                String sJavacClassname = "com.sun.tools.javac.Main";
                try { _clsJavaCompiler = Class.forName(sJavacClassname);    }
                catch (Exception ex)
                {
                    throw new CCLRuntimeException(ex, "ERROR: JSPC dynamic compile: could not find Java compiler class '" + sJavacClassname + "' (put JRE's 'tool.jar' file onto classpath)");
                }

                /*
                 * Set JSPC compile enabled now that we've found the Java compiler.
                 */
                _bJSPCCompileEnabled = true;
            }
        }
        catch (Throwable th)
        {
            throw new CCLRuntimeException(th, "initializing JspcClassGenerator");
        }
    }

    /**
     * Set server root Dirpath. Absolute path of the norbevia://root/ folder on the server.
     */
    public void setRootDirpath(String sRootDirpath)
    {
        m_sRootDirpath = sRootDirpath;
    }

    /**
     * Set root folder of the web application (dispatcherJSP) on this filesystem (e.g., "c:/.../dispatcherJSP").
     */
    public void setWebappRootDirpath(String sWebappRootDirpath)
    {
        _sWebappRootDirpath = sWebappRootDirpath;
    }

    /**
     * Set absolute path for JSP JSPF root.
     * ("..../<server-root>/JSP/JSP")
     */
    public void setJSPRootDirpath(String sJSPRootDirpath)
    {
        _s_JSP_RootDirpath = sJSPRootDirpath;
    }

    /**
     * Set absolute path for Java intermediary files ("<server-root>/JSP/JAVA")
     */
    public void setJSPJavaRootDirpath(String sJSPJavaRootDirpath)
    {
        _s_JSPJava_RootDirpath = sJSPJavaRootDirpath;
    }

    /**
     * Set absolute path for Java classes ("<server-root>/JSP/CLASSES")
     */
    public void setJSPCClassesRootDirpath(String sJSPCClassesRootDirpath)
    {
        _s_JSPCClasses_RootDirpath = sJSPCClassesRootDirpath;
    }

    //
    // Instance methods.
    //

    /**
     * Convert a possible jspc name (e.g., "jspc:/com/norbevia/somepackage101/filename.jsp") into
     * a java class name (e.g., "com.norbevia.somepackage101.filename_jsp").
     * For JSPC class where does not start with jspc:, then just return the name as is (we assume
     * it is already the base java classname).
     */
    public String getJavaClassName(String sName)
    {
        String sRet = null;

        // Names without the prefix pass through unchanged as plain Java class names.
        if (sName.startsWith(JSPC_PREFIX))
        {
            sRet = getClassname(sName);
        }
        else
        {
            sRet = sName;
        }

        return sRet;
    }

    /**
     * Returns the class that is the result of dynamically compiling the JSP named by
     * "sName_param", reusing "dc_param" when one is given.
     */
    public DynClass buildDynClass(String sName_param, DynClass dc_param)
    {
        /*
         * Initialize return values.
         */
        DynClass dcRet = dc_param;

        // This runs before the instance setup below, so it relies on _nJSPCClassPackageRoot_length
        // as it stands at this point.
        String sJspcName = getCanonicalName(sName_param);

        /**
         * Initialize Generator instance fields.
         */
        synchronized (this)
        {
            if (!_bInstanceInitDone)
            {
                // Directories and the compile classpath are set up once, on the first build by
                // this generator; a concurrent build waits until they are ready.
                initializeGeneratorInstance();
            }
        }

        try
        {
            String sJSPFilepath = _s_JSP_RootDirpath + "/" +  stripPrefix(sJspcName);

            /*
             * If JSPC compile not enabled, that is an error (we shouldn't
             * be here).
             */
            if (!_bJSPCCompileEnabled)
            {
                throw new CCLRuntimeException("Attempt to compile JSPC when disabled");
            }

            /*
             * Determine if we need to compile the JSP.
             */
            String sJSPPackage = getPackageRoot(sJspcName);

            String sJSPJavaFilepath = _s_JSPJava_RootDirpath + "/" + getFileClassnameRoot(sJspcName) + ".java";

            String sJSPCClassFilepath = _s_JSPCClasses_RootDirpath + "/" + getFileClassname(sJspcName) + ".class";

            String sClassName = getClassnameBase(sJspcName);

            boolean bNeedsCompile = true;
            // An up-to-date check happens only when no DynClass was passed in. A passed-in class
            // always goes on to be recompiled.
            if (dcRet == null)
            {
                dcRet = new DynClass(this, _clParent, sJspcName);

                try
                {
                    // A ClassNotFoundException here means there is no compiled class yet; it is
                    // caught below and the compile goes ahead.
                    dcRet.loadClass(); // fails if not yet compiled

                    // The timestamp comes from the .class file, so a missing class file throws
                    // DynamicException and ends the whole build.
                    long nJSPLastModified = getFileLastModifiedTime(sJSPCClassFilepath);
                    dcRet.setTimestamp(nJSPLastModified);

                    ArrayList vDependsOnFiles = new ArrayList();
                    vDependsOnFiles.add(sJSPFilepath);

                    if (dcRet != null)
                    {
                        vDependsOnFiles = getDependsOnFiles(dcRet, vDependsOnFiles);
                        dcRet.setDependsOnFiles(vDependsOnFiles);

                        /* does the class know if it needs a rebuild? */
                        if (dcRet.needsRebuild())
                        {
                            /* yes --- true by default */
                        }
                        else
                        {
                            /* class is up to date --- no */
                            bNeedsCompile = false;
                        }
                    }
                }
                catch (ClassNotFoundException cnfex)
                {
                    /*
                     * Expected exception (if class has yet to be compiled).
                     */
                }
            }

            /*
             * If already compiled, we are done with this Dynamic compile; return.
             */
            if (!bNeedsCompile)
            {
                // The loaded, current class is returned without touching the Java or class output
                // directories.
                return dcRet;
            }

            // Compiles through the same generator run one at a time, since they share the output
            // directories.
            synchronized (this)
            {
                /*
                 * Compile JSPF source.
                 */
                try
                {
                    /**
                     * Delete intermediary Java source file if exists
                     */
                    File fJSPJava = new File(sJSPJavaFilepath);
                    // The old generated source is removed so that the existence check in
                    // compileJSPJava() only passes if the JSP step wrote a fresh file.
                    if (fJSPJava.exists())
                    {
                        fJSPJava.delete();
                    }

                    // The order matters: the JSP becomes Java source under the JAVA root, and that
                    // source then becomes a class under the CLASSES root.
                    compileJSP(sJSPFilepath, sClassName, sJSPPackage);
                    compileJSPJava(sJSPJavaFilepath);
                }
                catch (Exception ex)
                {
                    throw new CCLRuntimeException(ex, "dynamically compiling JSPC file " + sJspcName);
                }
            }

            /*
             * Load compiled class.
             */
            try
            {
                dcRet.loadClass();

                long nJSPLastModified = getFileLastModifiedTime(sJSPCClassFilepath);
                dcRet.setTimestamp(nJSPLastModified);
            }
            catch (Exception ex)
            {
                throw new CCLRuntimeException(ex, "loading dynamically compiling JSPC class " + sJspcName);
            }

            // The dependency list always starts with the JSP itself, followed by the files the
            // class reports as included.
            ArrayList vDependsOnFiles = new ArrayList();
            vDependsOnFiles.add(sJSPFilepath);

            /*
             * Trigger a get of dependant files for "feedback".
             */
            if (dcRet != null)
            {
                vDependsOnFiles = getDependsOnFiles(dcRet, vDependsOnFiles);
                dcRet.setDependsOnFiles(vDependsOnFiles);
            }
        }
        catch (Exception ex)
        {
            throw new CCLRuntimeException(ex, "loading class '" + sJspcName + "'.");
        }

        return dcRet;
    }

    /**
     * Get list of files that this JSPC class depends on.
     */
    private ArrayList getDependsOnFiles(DynClass dc, ArrayList vFiles)
    {
        ArrayList vRet = vFiles;

        Vector vFilepaths = null;

        Class cls = dc.getClassObject();

        if (cls != null)
        {
            Method methGetFiles = null;
            try
            {
                // Every generated JSPC class must declare a getIncludes() method with no
                // parameters; its absence is treated as an error.
                methGetFiles = cls.getDeclaredMethod("getIncludes", null);
            }
            catch (Exception ex)
            {
                throw new CCLRuntimeException(ex, "getting included files from JSPC class");
            }

             /* Execute getIncludes() static method on JSPC class. */
             Object obj;
             try
             {
                 Object[] vParms = new Object[0];
                 // The method is invoked with a null target, so getIncludes() must be static.
                 obj = methGetFiles.invoke(null, vParms);
                 vFilepaths = (Vector)obj;
             }
             catch (Exception ex)
             {
                 throw new CCLRuntimeException(ex, "executing getIncludedFilepaths method on JSPC class");
             }

             /*
              * (Add Filepaths to Vector).
              */
             for (int i = 0;  vFilepaths != null && i < vFilepaths.size();  i++)
             {
                 String sTail = (String)vFilepaths.elementAt(i);
                 // Each path is appended to the JSP root with no separator, so include paths are
                 // expected to start with "/".
                 String sFilepath = _s_JSP_RootDirpath + sTail;
                 vRet.add(sFilepath);
             }
        }

        return vRet;
    }

    private static long getFileLastModifiedTime(String sFilepath)
    {
        long nRet = 0l;

        ensureFilepathExists(sFilepath);

        File f = new File(sFilepath);
        nRet = f.lastModified();

        return nRet;
    }

    /**
     * Get the canonical name (i.e., explicitly jspc prefixed) for the JSPC file name.
     */
    private String getCanonicalName(String sName)
    {
        String sRet = sName;

        /**
         * If not already canonically named, make it such.
         */
        if (!sRet.startsWith(JSPC_PREFIX))
        {
            /**
             * Prefix non-JSPC-prefixed class name with jspc:/
             */
            StringBuffer sb = new StringBuffer(200);
            sb.append(JSPC_PREFIX);
            // This skips the package root plus one separator, if there is a root, and drops the
            // trailing four characters. With a root length of 25,
            // "com.norbevia.something.jspc.pkg.page_jsp" yields "pkg.page" and then
            // "jspc:/pkg/page.jsp"; with no root, "pkg.page_jsp" yields the same.
            int nSkip = (_nJSPCClassPackageRoot_length > 0) ? _nJSPCClassPackageRoot_length + 1 : 0;
            String sTemp = sRet.substring(nSkip, sRet.length() - 4);
            sTemp = sTemp.replace('.', '/');
            sb.append(sTemp);
            sb.append(".jsp");

            sRet = sb.toString();
        }

        return sRet;
    }

    private String getClassname(String sName)
    {
        return getClassnameRoot(sName);
    }

    private String getFileClassname(String sName)
    {
        String sRet = getClassname(sName);

        // change package dots to Dirpath slashes.
        sRet = sRet.replace('.','/');

        return sRet;
    }

    private static String stripPrefix(String sName)
    {
        String sRet = sName;
        if (sName.startsWith(JSPC_PREFIX))
        {
            sRet = sName.substring(JSPC_PREFIX_LEN);
        }
        return sRet;
    }

    private static String getClassnameRoot(String sName)
    {
        String sRet = stripPrefix(sName);

        // Example: "jspc:/com/x/page.jsp" gives "com/x/page_jsp" here and then "com.x.page_jsp". A
        // name with no ".jsp" keeps its whole tail.
        int nIdx = sRet.indexOf(".jsp");
        if (nIdx > -1)
        {
            sRet = sRet.substring(0, nIdx);
            sRet += "_jsp";
        }

        // change package slashes to Java package dots.
        sRet = sRet.replace('/','.');

        return sRet;
    }

    private static String getClassnameBase(String sName)
    {
        String sRet = getClassnameRoot(sName);

        // "com.x.page_jsp" gives the simple name "page_jsp" that is passed to the JSP compiler.
        int nIdx = sRet.lastIndexOf(".");
        if (nIdx > -1)
        {
            sRet = sRet.substring(nIdx + 1);
        }

        return sRet;
    }

    private static String getFileClassnameRoot(String sName)
    {
        String sRet = getClassnameRoot(sName);

        // change package dots to Dirpath slashes.
        sRet = sRet.replace('.','/');

        return sRet;
    }

    private static String getPackageRoot(String sName)
    {
        String sRet = getClassnameRoot(sName);

        int nIdx = sRet.lastIndexOf(".");
        // The class name must contain at least one dot; "com.x.page_jsp" gives the package
        // "com.x".
        sRet = sRet.substring(0, nIdx);

        return sRet;
    }

    /**
     * Get the URL "root" (i.e., the Filepath to the JSPF file) from a classname.
     */
    public static String getURLRoot(String sName)
    {
        String sRet = getFileClassnameRoot(sName);
       
        int nIdx = sRet.lastIndexOf("/");
        // The path must contain a "/"; "com/x/page_jsp" gives "com/x".
        sRet = sRet.substring(0, nIdx);

        return sRet;
    }

    /**
     * Compile a JSPF file into a JSPJavaClass).
     */
    private void compileJSP(String sJSPFilepath, String sClassname, String sPackage)
    {
        // A missing JSP file fails here with DynamicException before the JSP compiler is loaded.
        ensureFilepathExists(sJSPFilepath);

        String sVerbosity = "-v2";

        try
        {
            /*
             * Set up parameters to compile webapp JSP to Java class.
             */
            Vector vParms = new Vector();

            vParms.add(sVerbosity);

            vParms.add("-d");
            vParms.add(_s_JSPJava_RootDirpath);

            vParms.add("-uriroot");
            vParms.add(_s_JSP_RootDirpath);

            vParms.add("-p");
            vParms.add(sPackage);

            vParms.add(sJSPFilepath);

            String[] aParms = new String[vParms.size()];
            for (int i = 0; i < vParms.size(); i++)
            {
                aParms[i] = (String)vParms.get(i);
            }

            try{

	    	Class alpJasper = null;
	    	Object jasper = null;
	    	Method m;

	    	// The JSP compiler is loaded by name through reflection, so its class is needed only
	    	// when a compile actually happens.
	    	alpJasper =
	    	      Class.forName("com.norbevia.dispatcherJSP.jspc.jasper.ALPJasper");

	    	jasper = alpJasper.newInstance();
	    	Class[] classes = new Class[1];
	    	classes[0] = aParms.getClass();
	    	m = alpJasper.getMethod("setArgs", classes);
		Object[] arguments = new Object[1];
		arguments[0] = aParms;
		m.invoke(jasper, arguments);
	    	Method executeMethod = alpJasper.getMethod("execute", null);

            	// A failure inside the JSP compiler arrives as InvocationTargetException; its
            	// cause is unwrapped so the reported error shows the real problem.
            	executeMethod.invoke(jasper, null);

             }
			 catch (InvocationTargetException e){
                    Throwable e1 = e.getTargetException();
                    e1.printStackTrace();
                    throw new DynamicException("Error attempting to compile JSP: " +
		      sJSPFilepath, e1);
	     }
	     catch (Exception e){
                    System.out.println(e.getMessage());
		    e.printStackTrace();
                    throw new DynamicException("Error attempting to compile JSP: " +
		      sJSPFilepath, e);
	     }

        }
        catch (Exception ex)
        {
            throw new DynamicException("Error attempting to compile JSP: " + sJSPFilepath, ex);
        }
    }

    /**
     * Compile a JSPF-generated JSPC-Java file into a JSPC-CLASS.
     */
    private void compileJSPJava(String sJSPCJavaFilepath)
    {
        // This also confirms that the JSP step produced the Java file, since the previous copy was
        // deleted before that step.
        ensureFilepathExists(sJSPCJavaFilepath);

        int nRC = 0;

        try
        {
            /*
             * Set up parameters to compile JSPC-Java to JSPC Class.
             */
            Vector vParms = new Vector();

            /*
             * Make debuggable.
             */
            vParms.add("-g");

            vParms.add("-d");
            vParms.add(_s_JSPCClasses_RootDirpath);

            vParms.add("-classpath");
            vParms.add(_sClasspath);

            vParms.add(sJSPCJavaFilepath);

            String[] aParms = new String[vParms.size()];
            for (int i = 0; i < vParms.size(); i++)
            {
                aParms[i] = (String)vParms.get(i);
            }

            /*
             * Invoke compile method.
             */
            Class[] aParmTypes = { aParms.getClass(), PrintWriter.class };

            /* create instance of compiler */
            Object javac = _clsJavaCompiler.newInstance();

            /* set up stream for error message collection */
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            PrintWriter          javacOutput = new PrintWriter(outStream);

            /* invoke */
            Method methMain = _clsJavaCompiler.getMethod("compile", aParmTypes);
            Object[] aParmList = new Object[2];
            aParmList[0] = aParms;
            aParmList[1] = javacOutput;
            // The compiler's compile(String[], PrintWriter) returns an Integer, where 0 means
            // success. Any other value raises an error carrying the collected compiler output.
            Object objRC = methMain.invoke(javac, aParmList);
            Integer intRC = (Integer)objRC;
            nRC = intRC.intValue();

            if (nRC != 0)
            {
                throw new CCLRuntimeException("Java compile error: \r\n" + outStream.toString());
            }
        }
        catch (Exception ex)
        {
            throw new CCLRuntimeException(ex, "compiling JSPC-Java file '" + sJSPCJavaFilepath + "'");
        }
    }

    /**
     * Initialize stuff that only needs to be initialized the first time this generator is
     * utilized by a component.
     */
    private void initializeGeneratorInstance()
    {
        // The flag is set first, so a failure below is not retried on later builds.
        _bInstanceInitDone = true;

        /*
         * Make sure Dirpath directories exist (create them if not).
         */
        makeDir(_s_JSPJava_RootDirpath);
        makeDir(_s_JSPCClasses_RootDirpath);

        buildClasspath();
    }

    private void makeDir(String sDirpath)
    {
        File fDir = new File(sDirpath);

        if (!fDir.exists())
        {
            fDir.mkdirs();
        }
        else if (!fDir.isDirectory())
        {
            throw new CCLRuntimeException("JSPC dynamic compile: root dir is not a directory: '" + sDirpath + "'");
        }
    }

    /**
     * Build the classpath string to use for compiles.
     */
    private void buildClasspath()
    {
        StringBuffer sb = new StringBuffer(2000);

        /*
         * Add servletruntime class dirpath to classpath.
         */
        String servletJar =
            ControlSettings.getProperty(ControlSettings.JAR_WITH_SERVLET_CLASSES,
            					"/tomcat4.1.27/common/lib/servlet.jar");
        sb.append(m_sRootDirpath).append(servletJar);
        sb.append(File.pathSeparator);

        /*
         * Add classes-root to classpath.
         */
        sb.append(_s_JSPCClasses_RootDirpath).append(File.pathSeparator);

        /*
         * Add webapp classes directory to classpath.
         */
        sb.append(_sWebappRootDirpath).append("/WEB-INF/classes");

        /*
         * Add each jar file under webapp lib to classpath.
         */
        String sWebappLibDirpath = _sWebappRootDirpath + "/WEB-INF/lib";
        addDirToClasspathToSB(sb, sWebappLibDirpath);

        this._sClasspath = sb.toString();
    }

    private void addDirToClasspathToSB(StringBuffer sb, String sDirpath)
    {
        // The webapp lib directory must exist and be a directory, or setup fails with
        // DynamicException.
        ensureFilepathExists(sDirpath, true);

        /*
         * Get listing of files under directory.
         */
        File fWebappLib = new File(sDirpath);
        String[] vFiles = fWebappLib.list();

        /*
         * Consider incorporating each Filepath.
         */
        for (int nIdx = 0;  nIdx < vFiles.length;  nIdx++)
        {
            String sFilename = vFiles[nIdx];

            // Only files ending in ".jar" directly under the directory are added; subdirectories
            // are not searched.
            if (sFilename.endsWith(".jar"))
            {
                if (sb.length() > 0)
                {
                    sb.append(File.pathSeparator);
                }

                sb.append(sDirpath);
                sb.append("/");
                sb.append(sFilename);
            }
        }
    }

    private static void ensureFilepathExists(String sFilepath)
    {
        ensureFilepathExists(sFilepath, false);
    }

    private static void ensureFilepathExists(String sFilepath, boolean bIsDirectory)
    {
        File f = new File(sFilepath);
        if (!f.exists())
        {
            throw new DynamicException("JSPC compile: file does not exist: " + sFilepath);
        }

        if (bIsDirectory && !f.isDirectory())
        {
            throw new DynamicException("JSPC compile: path must be a directory: " + sFilepath);
        }
    }
}
