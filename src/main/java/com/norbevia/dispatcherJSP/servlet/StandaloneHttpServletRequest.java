/*
 * Presents a fixed set of values as an HttpServletRequest so a servlet or page can run without a
 * container. The constructor fixes the server, path and parameter data, addInternetHeaders appends
 * headers, and the getters read them back. Parameters live in a caller-supplied map of String[]
 * values. Headers are kept in an ordered list of name/value pairs that is searched without regard
 * to case, and attributes sit in a map that is locked on itself. cloneWithParameters builds a
 * sibling request that keeps config and context but swaps the parameter map, and the two static
 * methods convert between that map shape and an encoded query string.
 */
package com.norbevia.dispatcherJSP.servlet;

import com.norbevia.dispatcherJSP.util.DateUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.Principal;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;

import javax.mail.Header;
import javax.mail.internet.InternetHeaders;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * HttpServletRequest built from a bus request: its form fields are the parameters and its
 * headers the request headers. There is no request body and no session.
 */
public class StandaloneHttpServletRequest implements HttpServletRequest
{
    /**
     * Every Java platform must support UTF-8, so with this name the catch blocks below are reached
     * only when queryStringToParameterMap is given another encoding.
     */
    private static final String DEFAULT_ENCODING = "UTF-8";

    private String m_host;
    private int m_port;
    private String m_requestURI;
    private String m_contextPath;
    private String m_basePath;
    private String m_servletPath;
    private String m_pathInfo;
    private String m_protocol;
    private ServletConfig m_servletConfig;
    private ServletContext m_servletContext;
    /**
     * Null until setCharacterEncoding is called. Only getCharacterEncoding and cloneWithParameters
     * read it, so parameter decoding never depends on it.
     */
    private String m_characterEncoding = null;

    /** Parameter name to String[] of its values. */
    private Map m_parameters;

    /**
     * Every access locks on this map itself, and cloneWithParameters copies it under the same lock
     * so a concurrent setAttribute cannot disturb the copy.
     */
    private HashMap m_attributes = new HashMap();

    /** Headers in the order received, each a String[] { name, value }. */
    private ArrayList m_headers = new ArrayList();

    public StandaloneHttpServletRequest(String host, int port, String requestURI, String contextPath,
                                        String basePath, String servletPath, String pathInfo,
                                        String protocol, Map parameterMap,
                                        ServletConfig servletConfig, ServletContext servletContext)
    {
        // Each argument is stored as given. The parameter map is kept by reference, so later
        // changes the caller makes to it show through getParameter and getQueryString.
        m_host = host;
        m_port = port;
        m_requestURI = requestURI;
        m_contextPath = contextPath;
        m_basePath = basePath;
        m_servletPath = servletPath;
        m_pathInfo = pathInfo;
        m_protocol = protocol;
        m_parameters = parameterMap;
        m_servletConfig = servletConfig;
        m_servletContext = servletContext;
    }

    /** The same request, with these parameters in place of its own. */
    public StandaloneHttpServletRequest cloneWithParameters(HashMap parameters)
    {
        // Config, context and every path field stay the same references; only the parameter map
        // differs.
        StandaloneHttpServletRequest clone = new StandaloneHttpServletRequest(m_host, m_port,
                m_requestURI, m_contextPath, m_basePath, m_servletPath, m_pathInfo, m_protocol,
                parameters, m_servletConfig, m_servletContext);
        // The clone reports the same charset as the source.
        clone.m_characterEncoding = m_characterEncoding;
        // A new list, so headers added to either request later do not appear in the other. The
        // String[] pairs inside are shared, but nothing here modifies them.
        clone.m_headers = new ArrayList(m_headers);
        // Locking while copying gives the clone a consistent snapshot, and its own map keeps later
        // attributes per request.
        synchronized (m_attributes)
        {
            clone.m_attributes = new HashMap(m_attributes);
        }
        return clone;
    }

    /** Adds the bus request's headers; null adds none. */
    public void addInternetHeaders(InternetHeaders headers)
    {
        if (headers == null)
            return;
        // Headers are appended in the enumeration's order, so getHeader returns the first value
        // the enumeration gave for a name.
        Enumeration e = headers.getAllHeaders();
        while (e.hasMoreElements())
        {
            Header header = (Header) e.nextElement();
            // Entries are appended, never merged: a repeated name becomes another entry that
            // getHeaders returns in turn.
            m_headers.add(new String[] { header.getName(), header.getValue() });
        }
    }

    // Parameters
    // ---------------------------------------------------------------------------------------

    public String getParameter(String name)
    {
        // An empty array counts as absent, so both cases return null; otherwise the first value
        // wins.
        String[] values = getParameterValues(name);
        return (values == null || values.length == 0) ? null : values[0];
    }

    public Enumeration getParameterNames()
    {
        // Order is the map's own key iteration order.
        return Collections.enumeration(m_parameters.keySet());
    }

    public String[] getParameterValues(String name)
    {
        // The cast expects every value to be a String[], as queryStringToParameterMap produces.
        // The stored array itself is returned.
        return (String[]) m_parameters.get(name);
    }

    public Map getParameterMap()
    {
        // The wrapper blocks put and remove, but the String[] values it hands out are the live
        // arrays.
        return Collections.unmodifiableMap(m_parameters);
    }

    /** The parameters as a query string, or null when there are none. */
    public String getQueryString()
    {
        // Rebuilt on every call, so {name=[Ann]} gives name=Ann, while an empty map gives null
        // rather than an empty string.
        return m_parameters.isEmpty() ? null : mapToQueryString(m_parameters);
    }

    /**
     * URL-encodes the map as name=value pairs joined by '&'; a String[] value gives one pair per
     * element.
     */
    public static String mapToQueryString(Map parameterMap)
    {
        StringBuffer sb = new StringBuffer(200);
        try
        {
            Iterator iter = parameterMap.entrySet().iterator();
            while (iter.hasNext())
            {
                Map.Entry entry = (Map.Entry) iter.next();
                // Each key is encoded once and reused for each of its values.
                String name = URLEncoder.encode(String.valueOf(entry.getKey()), DEFAULT_ENCODING);
                Object value = entry.getValue();
                // A non-array value, including null, is wrapped as a single element, so a map of
                // plain Strings works too.
                Object[] values = (value instanceof Object[]) ? (Object[]) value : new Object[] { value };
                for (int i = 0; i < values.length; i++)
                {
                    // The '&' goes only between pairs, never at the start or end.
                    if (sb.length() > 0)
                        sb.append('&');
                    sb.append(name).append('=');
                    // A null element yields just name=. For example {a=["x y", null]} becomes
                    // a=x+y&a=.
                    if (values[i] != null)
                        sb.append(URLEncoder.encode(values[i].toString(), DEFAULT_ENCODING));
                }
            }
        }
        catch (UnsupportedEncodingException ex)
        {
            // With UTF-8 this is not reached. It is rethrown unchecked so the signature declares
            // no checked exception.
            throw new IllegalStateException(ex.toString());
        }
        return sb.toString();
    }

    /**
     * Decodes "k1=v1&k2=v2..." into a map of String[]; a name that repeats gets all its values in
     * order. A null encoding means UTF-8.
     */
    public static Map queryStringToParameterMap(String queryString, String encoding)
    {
        // A fresh map is returned even for null or empty input, so callers never receive null.
        HashMap map = new HashMap();
        if (queryString == null || queryString.length() == 0)
            return map;
        if (encoding == null)
            encoding = DEFAULT_ENCODING;
        try
        {
            // The split happens before decoding, so an encoded %26 inside a value stays part of
            // that value.
            String[] pairs = queryString.split("&");
            for (int i = 0; i < pairs.length; i++)
            {
                // Empty segments from && or a trailing & are skipped.
                if (pairs[i].length() == 0)
                    continue;
                // Only the first '=' separates name from value, so a=b=c gives a=["b=c"].
                int nIdx = pairs[i].indexOf('=');
                String name = URLDecoder.decode((nIdx < 0) ? pairs[i] : pairs[i].substring(0, nIdx), encoding);
                // A bare name with no '=' gets an empty string as its value, not null.
                String value = (nIdx < 0) ? "" : URLDecoder.decode(pairs[i].substring(nIdx + 1), encoding);
                String[] old = (String[]) map.get(name);
                // Each repeat of a name grows the array by one and copies the old values across,
                // so x=1&x=2 gives x=["1","2"] in input order.
                String[] values = new String[(old == null) ? 1 : old.length + 1];
                if (old != null)
                    System.arraycopy(old, 0, values, 0, old.length);
                values[values.length - 1] = value;
                map.put(name, values);
            }
        }
        catch (UnsupportedEncodingException ex)
        {
            // The checked exception becomes an unchecked one that names the encoding.
            throw new IllegalArgumentException("Unsupported encoding: " + encoding);
        }
        return map;
    }

    // Attributes
    // ---------------------------------------------------------------------------------------

    public Object getAttribute(String name)
    {
        synchronized (m_attributes)
        {
            return m_attributes.get(name);
        }
    }

    public Enumeration getAttributeNames()
    {
        synchronized (m_attributes)
        {
            // The keys are copied into a new list under the lock, so the enumeration stays valid
            // if attributes change while it is being read.
            return Collections.enumeration(new ArrayList(m_attributes.keySet()));
        }
    }

    /** A null value removes the attribute. */
    public void setAttribute(String name, Object value)
    {
        synchronized (m_attributes)
        {
            // A null value removes the attribute, so setAttribute(name, null) behaves like
            // removeAttribute.
            if (value == null)
                m_attributes.remove(name);
            else
                m_attributes.put(name, value);
        }
    }

    public void removeAttribute(String name)
    {
        synchronized (m_attributes)
        {
            m_attributes.remove(name);
        }
    }

    // Headers and cookies
    // ---------------------------------------------------------------------------------------

    public String getHeader(String name)
    {
        Enumeration e = getHeaders(name);
        // Gives the first match in received order, or null when no header matches.
        return e.hasMoreElements() ? (String) e.nextElement() : null;
    }

    public Enumeration getHeaders(String name)
    {
        ArrayList values = new ArrayList();
        for (int i = 0; i < m_headers.size(); i++)
        {
            String[] header = (String[]) m_headers.get(i);
            // Names match without regard to case, so content-type finds a stored Content-Type.
            if (header[0].equalsIgnoreCase(name))
                values.add(header[1]);
        }
        return Collections.enumeration(values);
    }

    public Enumeration getHeaderNames()
    {
        // Repeated names are dropped while first-seen order is kept. The match is case-sensitive
        // here, so Accept and accept both appear.
        LinkedHashSet names = new LinkedHashSet();
        for (int i = 0; i < m_headers.size(); i++)
            names.add(((String[]) m_headers.get(i))[0]);
        return Collections.enumeration(names);
    }

    /** -1 when the header is absent. */
    public int getIntHeader(String name)
    {
        String value = getHeader(name);
        // The value is trimmed before parsing. A non-numeric value throws NumberFormatException
        // from Integer.parseInt.
        return (value == null) ? -1 : Integer.parseInt(value.trim());
    }

    /**
     * -1 when the header is absent; a date in none of the HTTP date formats is an
     * IllegalArgumentException.
     */
    public long getDateHeader(String name)
    {
        String value = getHeader(name);
        if (value == null)
            return -1;
        // The formats are tried in this order and the first that parses wins. They are shared
        // static objects and DateFormat is not thread-safe, so each is locked while in use.
        DateFormat[] formats = { DateUtils.rfc1123Format, DateUtils.rfc1036Format, DateUtils.asctimeFormat };
        for (int i = 0; i < formats.length; i++)
        {
            try
            {
                synchronized (formats[i])
                {
                    // Returning inside the block releases the lock. A ParseException moves on to
                    // the next format.
                    return formats[i].parse(value.trim()).getTime();
                }
            }
            catch (java.text.ParseException ex)
            {
                // try the next format
            }
        }
        // Reached only when all three formats reject the value.
        throw new IllegalArgumentException("Header " + name + " is not a date: " + value);
    }

    /** The cookies of the Cookie headers, or null when there are none. */
    public Cookie[] getCookies()
    {
        ArrayList cookies = new ArrayList();
        Enumeration e = getHeaders("Cookie");
        while (e.hasMoreElements())
        {
            // One header may carry several cookies separated by ';' or ','. For example, a=1;
            // b="x" gives cookies a=1 and b=x.
            String[] pairs = ((String) e.nextElement()).split("[;,]");
            for (int i = 0; i < pairs.length; i++)
            {
                String pair = pairs[i].trim();
                int nIdx = pair.indexOf('=');
                // This skips segments with no '=', segments with an empty name, and $-prefixed
                // attributes such as $Path or $Version.
                if (nIdx <= 0 || pair.startsWith("$"))
                    continue;
                String value = pair.substring(nIdx + 1).trim();
                // One pair of surrounding quotes is stripped. The length check keeps a lone quote
                // character as it is.
                if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\""))
                    value = value.substring(1, value.length() - 1);
                cookies.add(new Cookie(pair.substring(0, nIdx).trim(), value));
            }
        }
        // Returns null rather than an empty array when no cookie was found.
        return cookies.isEmpty() ? null : (Cookie[]) cookies.toArray(new Cookie[cookies.size()]);
    }

    // Paths and the server
    // ---------------------------------------------------------------------------------------

    public RequestDispatcher getRequestDispatcher(String path)
    {
        // Dispatch and real-path lookups are delegated to the servlet context given at
        // construction.
        return m_servletContext.getRequestDispatcher(path);
    }

    public String getRealPath(String path)
    {
        return m_servletContext.getRealPath(path);
    }

    public String getPathTranslated()
    {
        // The path info is resolved against the base path on the local file system, so base
        // /srv/app with path info /page gives /srv/app/page. Null path info gives null.
        return (m_pathInfo == null) ? null : new File(m_basePath, m_pathInfo).getAbsolutePath();
    }

    public String getContextPath()       { return m_contextPath; }
    public String getRequestURI()        { return m_requestURI; }
    public String getServletPath()       { return m_servletPath; }
    public String getPathInfo()          { return m_pathInfo; }
    public String getProtocol()          { return m_protocol; }
    public String getServerName()        { return m_host; }
    public int getServerPort()           { return m_port; }
    /**
     * Scheme, security and method are fixed, so the request always reports itself as a plain http
     * GET.
     */
    public String getScheme()            { return "http"; }
    public boolean isSecure()            { return false; }
    public String getMethod()            { return "GET"; }

    public StringBuffer getRequestURL()
    {
        return new StringBuffer(getScheme()).append("://").append(m_host).append(':').append(m_port).append(m_requestURI);
    }

    public String getCharacterEncoding() { return m_characterEncoding; }

    /**
     * The value is only recorded; parameters are already decoded and are not decoded again.
     */
    public void setCharacterEncoding(String encoding) { m_characterEncoding = encoding; }

    /**
     * Read from the received headers, so this is null unless a Content-Type header was added.
     */
    public String getContentType()       { return getHeader("Content-Type"); }

    /** There is no body. */
    public int getContentLength()        { return -1; }

    public ServletInputStream getInputStream()
    {
        // No body exists to read; getReader fails the same way.
        throw new UnsupportedOperationException("This method is not supported by the ALP StandaloneHttpServletRequest");
    }

    public BufferedReader getReader()
    {
        throw new UnsupportedOperationException("This method is not supported by the ALP StandaloneHttpServletRequest");
    }

    /**
     * No client connection exists, so the remote address and host are null.
     */
    public String getRemoteAddr()        { return null; }
    public String getRemoteHost()        { return null; }

    /**
     * Comes from the JVM default locale; no Accept-Language header is consulted.
     */
    public Locale getLocale()            { return Locale.getDefault(); }

    public Enumeration getLocales()
    {
        // A one-element enumeration holding that same locale.
        return Collections.enumeration(Collections.singletonList(getLocale()));
    }

    // No authentication and no sessions
    // ---------------------------------------------------------------------------------------

    public String getAuthType()                        { return null; }
    /**
     * No user is ever authenticated, so identity queries return null or false.
     */
    public String getRemoteUser()                      { return null; }
    public boolean isUserInRole(String role)           { return false; }
    public Principal getUserPrincipal()                { return null; }
    public String getRequestedSessionId()              { return null; }
    /**
     * Returns null even when create is true, so a page must not rely on a session existing.
     */
    public HttpSession getSession(boolean create)      { return null; }
    public HttpSession getSession()                    { return null; }
    public boolean isRequestedSessionIdValid()         { return false; }
    public boolean isRequestedSessionIdFromCookie()    { return false; }
    public boolean isRequestedSessionIdFromURL()       { return false; }
    public boolean isRequestedSessionIdFromUrl()       { return false; }
}
