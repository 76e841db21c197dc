package com.norbevia.dispatcherJSP.servlet;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.ccl4j.util.CCLEnumerationWrapper;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Set;

import javax.naming.directory.DirContext;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

/**
 * Minimal ServletContext for running outside a container. Attributes, version, server info,
 * context name, real paths and request dispatchers work; most other operations throw
 * UnsupportedOperationException, so callers must not expect full container behaviour.
 */
public class StandaloneServletContext implements ServletContext
{
  //
  // Attributes bound to this servlet context
  //
  private HashMap m_attributes = new HashMap();

  // Base path used to resolve real paths
  private String m_basePath = null;

  //
  // Used to define the default servlet server info
  //
  // NOTE: cannot be null
  //
  private String m_serverInfo = "unknown";

  //
  // Used to define the servlet context name
  //
  private String m_servletContextName = "unknown";


  /**
   * These initial values are overwritten by the constructor, so every instance reports version
   * 2.3, not 2.2.
   */
  private int m_majorVersion = 2;
  private int m_minorVersion = 2;

  //
  // Passed on to the request dispatchers created by this context
  //
  private ServletConfig m_servletConfig = null;

  /**
   *
   *
   * Construct this class such that it has the appropriate base url
   *
   * @param aBasePath - the root dir of the application - required parameter -
   *                   CANNOT be null
   * @param aServerInfo - the server info, the default is kept if null
   * @param aServletContextName - the servlet context name, the default is kept if null
   * @param aServletConfig - the servlet config - required parameter -
   *                   CANNOT be null
   *
   * @exception java.lang.IllegalArgumentException if aBasePath or aServletConfig is null
   */
  public StandaloneServletContext(String aBasePath, String aServerInfo, String aServletContextName, ServletConfig aServletConfig)
  {
    // Both checks come before any field is set, so a rejected call leaves no partly built context.
    if ((aBasePath==null) || (aServletConfig==null))
      throw new IllegalArgumentException("Null parameter.");

    // Every getRealPath result is resolved against this base, so it fixes where the relative paths
    // of the application land.
    m_basePath = aBasePath;

    //
    // Server Info - default kept if null
    //
    if (aServerInfo!=null) m_serverInfo = aServerInfo;

    //
    // Servlet Context Name - default kept if null
    //
    if (aServletContextName!=null) m_servletContextName = aServletContextName;

    //
    // Set default version info
    //
    m_majorVersion = 2;
    // Reported through getMinorVersion; callers that branch on the servlet API level see 2.3.
    m_minorVersion = 3;

    //
    // Cache off the servlet config object, it is needed for initializing
    //   the StandaloneRequestDispatcher class.
    //
    m_servletConfig = aServletConfig;
  }

  /**
   *  <code>getAttribute</code> returns the named attribute as an Object,
   *  or null if no attribute of the given name exists.
   *
   *  <p>
   *  Attribute names should follow the same convention as package names.
   *  The package names java.*, javax.*, and sun.* are reserved.
   *
   *  @param aKey         a {@link java.lang.String} specifying the name
   *                      of the attribute
   *
   *  @return             an {@link java.lang.Object} containing the value
   *                      of the attribute, or null if the attribute does
   *                      not exist
   *
   *  @see  javax.servlet.ServletContext#setAttribute
   */
  public Object getAttribute(String aKey)
  {
    // Every access to the attribute map locks the map itself, since HashMap is not thread safe and
    // the context is shared between requests.
    synchronized (m_attributes)
    {
      return m_attributes.get(aKey);
    }
  }

  /**
   *  <code>getAttributeNames</code> returns an Enumeration containing
   *  the attribute names available within this servlet context. Use the
   *  {@link #getAttribute} method with an attribute name to get the value
   *  of an attribute.
   *
   *  @return             an Enumeration containing the attribute names
   *
   *  @see  javax.servlet.ServletContext#getAttribute
   */
  public Enumeration getAttributeNames()
  {
    synchronized (m_attributes)
    {
      // The wrapper is built from a copy of the key set, taken under the lock, so another thread
      // may set or remove attributes while it is iterated.
      return new CCLEnumerationWrapper(new ArrayList(m_attributes.keySet()));
    }
  }

  /**
   *  Return the servlet context that corresponds to the given URI.
   *
   *  NOT supported
   *
   */
  public ServletContext getContext(String uri)
  {
    // Cross-context lookups are refused outright rather than returning null.
    throw
      new UnsupportedOperationException("This method is not supported by the ALP StandaloneServletContext");
  }

  /**
   *  Returns the value of the named context-wide initialization parameter.
   *
   *  NOT supported
   *
   */
  public String getInitParameter(String name)
  {
    throw
      new UnsupportedOperationException("This method is not supported by the ALP StandaloneServletContext");
  }

  /**
   *  Returns the names of the init parameters associated with this
   *  servlet context.
   *
   *  NOT supported
   *
   */
  public Enumeration getInitParameterNames()
  {
    throw
      new UnsupportedOperationException("This method is not supported by the ALP StandaloneServletContext");
  }

  /**
   *  Returns what major version of the Java Servlet API this servlet
   *  container implements. This is the 2 in 2.3, for instance.
   *
   *  @return             an int
   */
  public int getMajorVersion()
  {
    return m_majorVersion;
  }

  /**
   *  Returns what minor version of the Java Servlet API this servlet
   *  container implements. This is the 3 in 2.3, for instance.
   *
   *  @return             an int
   */
  public int getMinorVersion()
  {
    return m_minorVersion;
  }

  /**
   *  <code>getMimeType</code> returns the mime type of the specified file,
   *  or null if the file name is null or has no extension. The mime type
   *  itself is looked up through {@link #findMimeMapping}.
   *
   *  @param aFile        a {@link java.lang.String} containing the
   *                      filename we want the mime type of
   *
   *  @return             a {@link java.lang.String} specifying the file's
   *                      mime type
   *
   *  @see  javax.servlet.ServletContext
   */
  public String getMimeType(String aFile)
  {
    // A null name, a name with no dot, and a name ending in a dot (such as "file.") all give null
    // without consulting the mapping.
    if (aFile==null) return null;

    int index = aFile.lastIndexOf(".");
    if (index<0) return null;

    // Only the text after the last dot is used, so "a.tar.gz" looks up "gz".
    String key = aFile.substring(index+1);
    if (key.length()<1) return null;

    // findMimeMapping always throws, so any name that has an extension ends in
    // UnsupportedOperationException rather than a type.
    return findMimeMapping(key);
  }

  /**
   *  Not supported
   *
   */
  public RequestDispatcher getNamedDispatcher(String name)
  {
    // Named dispatchers are not available; callers go through getRequestDispatcher instead.
    throw new UnsupportedOperationException("This method is not supported by the ALP StandaloneServletContext. Use getRequestDispatcher(null)");
  }

  /**
   *  <code>getRealPath</code> returns the absolute path of the given
   *  path resolved against the base path of this context.
   *
   *  @param path         a {@link java.lang.String} specifying a virtual
   *                      path
   *
   *  @return             a {@link java.lang.String} specifying the real
   *                      path
   */
  public String getRealPath(String path)
  {
    // A null path resolves to the base directory itself, and an absolute path is still treated as
    // a child of the base. For example, base "/app" with "x/y.jsp" gives "/app/x/y.jsp".
    return new File(m_basePath, path).getAbsolutePath();
  }

  /**
   *  Returns a RequestDispatcher object that acts as a wrapper for
   *  the resource located at the given path.
   *
   *  @exception CCLRuntimeException if the path is null
   */
  public RequestDispatcher getRequestDispatcher(String aPath)
  {
    //
    // Check for invalid arguments
    //
    if (aPath==null) throw new CCLRuntimeException("The 'JSP path' parameter must be specified.");

    //
    // Return the appropriate request dispatcher
    //
    return new StandaloneRequestDispatcher(m_servletConfig, this, aPath);
  }

  /**
   *  Returns a URL to the resource that is mapped to a specified path.
   *
   *  NOT supported
   *
   */
  public URL getResource(String path) throws MalformedURLException
  {
    throw new UnsupportedOperationException("This method is not supported by the ALP StandaloneServletContext");
  }

  /**
   *  Returns the resource located at the named path as an InputStream
   *  object.
   *
   *  NOT supported
   *
   */
  public InputStream getResourceAsStream(String path)
  {
    throw new UnsupportedOperationException("This method is not supported by the ALP StandaloneServletContext");
  }

  /**
   *  Returns a Set containing the paths to the resources in the web
   *  application whose longest sub-path matches the supplied path argument.
   *
   *  NOTE: not supported here
   *
   */
  public Set getResourcePaths(String path)
  {
    throw new UnsupportedOperationException("This method is not supported by the ALP StandaloneServletContext");
  }

  /**
   *  Returns a Set containing the paths of the resources contained in
   *  the supplied resources DirContext.
   *
   *  NOTE: not supported here
   *
   *  @exception java.lang.UnsupportedOperationException always
   */
  private Set getResourcePathsInternal (DirContext aResources, String aPath)
  {
    throw new UnsupportedOperationException("This method is not supported by the ALP StandaloneServletContext");
  }

  /**
   *  <code>getServerInfo</code> returns the name and version of the
   *  servlet container on which the servlet is running.
   *
   *  @return             a {@link java.lang.String} with the server info
   *
   *  @see  javax.servlet.ServletContext
   */
  public String getServerInfo()
  {
    return m_serverInfo;
  }

  /**
   *  Not supported.
   *
   *  @deprecated As of Java Servlet Development Kit 2.1, with no replacement.
   */
  public Servlet getServlet(String name)
  {
    throw new UnsupportedOperationException("This method is not supported by the ALP StandaloneServletContext");
  }

  /**
   *  Returns the servlet context name
   *
   */
  public String getServletContextName()
  {
    return m_servletContextName;
  }

  /**
   *  Not supported.
   *
   *  @deprecated As of Java Servlet Development Kit 2.1, with no replacement.
   */
  public Enumeration getServletNames()
  {
    throw new UnsupportedOperationException("This method is not supported by the ALP StandaloneServletContext");
  }

  /**
   *  Not supported.
   *
   *  @deprecated As of Java Servlet Development Kit 2.1, with no replacement.
   */
  public Enumeration getServlets()
  {
    throw new UnsupportedOperationException("This method is not supported by the ALP StandaloneServletContext");
  }

  /**
   *  Not supported; logging is not hooked up.
   */
  public void log(String message)
  {
    // Every log overload throws, so any code that logs through the servlet context fails at the
    // first call.
    throw new UnsupportedOperationException("Need to hook this up to IPF logging");
  }

  /**
   *  Not supported; logging is not hooked up.
   */
  private void internalLog(String message)
  {
    throw new UnsupportedOperationException("Need to hook this up to IPF logging");
  }

  /**
   *  Not supported; logging is not hooked up.
   */
  public void log(Exception exception, String message)
  {
    throw new UnsupportedOperationException("Need to hook this up to IPF logging");
  }

  /**
   *  Not supported; logging is not hooked up.
   */
  private void internalLog(Exception exception, String message)
  {
    throw new UnsupportedOperationException("Need to hook this up to IPF logging");
  }

  /**
   *  Not supported; logging is not hooked up.
   */
  public void log(String message, Throwable throwable)
  {
    throw new UnsupportedOperationException("Need to hook this up to IPF logging");
  }

  /**
   *  Not supported; logging is not hooked up.
   */
  private void internalLog(String message, Throwable throwable)
  {
    throw new UnsupportedOperationException("Need to hook this up to IPF logging");
  }

  /**
   *  <code>removeAttribute</code> removes the attribute with the given
   *  name from the servlet context. After removal, subsequent calls
   *  to {@link #getAttribute} to retrieve the attribute's value will
   *  return null.
   *
   *  @param aKey         a {@link java.lang.String} specifying the name
   *                      of the attribute to remove
   *
   */
  public void removeAttribute(String aKey)
  {
    synchronized (m_attributes)
    {
      m_attributes.remove(aKey);
    }
  }

  /**
   *  <code>setAttribute</code> binds an object to a given attribute
   *  name in this servlet context. If the name specified is already
   *  used for an attribute, this method will replace the attribute
   *  with the new attribute.
   *
   *  <p>
   *  If a null value is passed, the effect is the same as calling
   *  {@link #removeAttribute}.
   *
   *  @param aKey         a {@link java.lang.String} specifying the name
   *                      of the attribute
   *
   *  @param aValue       an {@link java.lang.Object} representing the
   *                      attribute to be bound
   *
   *  @exception java.lang.IllegalArgumentException if aKey is null
   */
  public void setAttribute(String aKey, Object aValue)
  {
    // A null name is rejected before the null-value check, so setAttribute(null, null) throws
    // instead of silently doing nothing.
    if (aKey==null)
      throw new IllegalArgumentException("Attribute name cannot be null");

    // A null value removes the name instead of storing null, so getAttribute never returns a
    // stored null.
    if (aValue==null)
    {
      removeAttribute(aKey);
      return;
    }

    synchronized (m_attributes)
    {
      m_attributes.put(aKey, aValue);
    }
  }

  /**
   *  <code>clearAttributes</code> removes all of the
   *  named attributes attached to this servlet context.
   */
  public void clearAttributes()
  {
    // Not part of ServletContext; it lets the owner empty the context so it can be reused.
    synchronized (m_attributes)
    {
      m_attributes.clear();
    }
  }

  /**
   *  Not supported.
   */
  public String findMimeMapping(String aMapName)
  {
    // Always throws, including from getMimeType, and the message carries the requested extension.
    throw new UnsupportedOperationException("Need to return the MIME mapping for ("+aMapName+")");
  }
}
