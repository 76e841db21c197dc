package com.norbevia.dispatcherJSP.jspc.jasper;

import com.norbevia.dispatcherJSP.exceptions.DynamicException;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.jasper.JspC;

/**
 * Translates a JSP to Java with Jasper's JspC and makes the result the page class that JSPC
 * loads: in exactly the package given with -p, extending JspcPageBase, with a static
 * getIncludes() that returns the Vector of the files it includes.
 *
 * The arguments are JspC's: -v2 -d <java root> -uriroot <jsp root> -p <package> <jsp file>.
 */
public class ALPJasper
{
    private static final String PAGE_BASE = "com.norbevia.dispatcherJSP.jspc.JspcPageBase";

    private String[] m_args = null;

    public void setArgs(String[] args)
    {
        m_args = args;
    }

    public void execute() throws Exception
    {
        String sJavaRoot = null;
        String sUriRoot = null;
        String sPackage = null;
        for (int i = 0; i < m_args.length - 1; i++)
        {
            if (m_args[i].equals("-d"))
                sJavaRoot = m_args[++i];
            else if (m_args[i].equals("-uriroot"))
                sUriRoot = m_args[++i];
            else if (m_args[i].equals("-p"))
                sPackage = m_args[++i];
        }
        String sJSPFilepath = m_args[m_args.length - 1];

        // JspC's own argument parsing is not public.
        JspC jspc = new JspC();
        Method methSetArgs = JspC.class.getDeclaredMethod("setArgs", new Class[] { String[].class });
        methSetArgs.setAccessible(true);
        methSetArgs.invoke(jspc, new Object[] { m_args });
        try
        {
            jspc.execute();
        }
        catch (Exception ex)
        {
            throw new DynamicException("Jasper could not translate JSP " + sJSPFilepath, ex);
        }

        // JspC writes the Java beside the JSP's path under the java root.
        String sRoot = new File(sUriRoot).getCanonicalPath();
        String sJSP = new File(sJSPFilepath).getCanonicalPath();
        String sRelative = sJSP.substring(sRoot.length(), sJSP.length() - ".jsp".length());
        File fJava = new File(sJavaRoot, sRelative + "_jsp.java");
        if (!fJava.exists())
            throw new DynamicException("Jasper wrote no Java for JSP " + sJSPFilepath + " (" + fJava + ")");

        // JspC 4.1 appends the JSP's folder to the package given with -p.
        String sJava = new String(Files.readAllBytes(fJava.toPath()), StandardCharsets.UTF_8);
        sJava = replaceOnce(sJava, "(?m)^package [\\w.]+;", "package " + sPackage + ";", sJSPFilepath);
        sJava = replaceOnce(sJava, "extends HttpJspBase", "extends " + PAGE_BASE, sJSPFilepath);
        sJava = replaceOnce(sJava, "public java\\.util\\.List getIncludes\\(\\)",
                "public static java.util.Vector getIncludes()", sJSPFilepath);
        Files.write(fJava.toPath(), sJava.getBytes(StandardCharsets.UTF_8));
    }

    private static String replaceOnce(String sJava, String sRegex, String sReplacement, String sJSPFilepath)
    {
        Matcher m = Pattern.compile(sRegex).matcher(sJava);
        if (!m.find())
            throw new DynamicException("Unexpected Jasper output for JSP " + sJSPFilepath + ": no " + sRegex);
        return m.replaceFirst(Matcher.quoteReplacement(sReplacement));
    }
}
