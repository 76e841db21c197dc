package com.norbevia.dispatcherJSP.util;

import com.norbevia.dispatcherJSP.servlet.StandaloneHttpServletRequest;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * This class is a collection of common utilities for retrieving information
 * from HTTP servlet requests and responses.
 */
public class WebUtil {
    

    ///////////////////////////////////////////////////////////////////////////
    // Constants for converting XML tags and elements
    public static String XML_EMPTY = "_empty_";
    /**
     * These constants are public and not final, so any caller can change how every later encoding
     * looks.
     */
    public static String XML_BLANK = "_";     //should XML_EMPTY be underscore instead?
    public static String XML_NULL = "_null_";
    public static String XML_INVALID = "_invalid_";
    
    public static String XML_AMP = "&amp;";
    public static String XML_LT = "&lt;";
    public static String XML_GT = "&gt;";
    public static String XML_EQ = "eq";
    public static String XML_QUOT = "&quot;";
    public static String XML_APOS = "&apos;";
    public static String XML_PLUS = "_plus_";
    
    
    /**
     * This is set through setOldServletAPI and read on every call to requestToSB.
     */
    private static boolean _isOldServletAPI = false;
    
    public static void setOldServletAPI(boolean state)
    {
        _isOldServletAPI = state;
    }

   
    /**
     * Writes the request object data to System.out for debugging purposes.
     * @param request  the HttpServletRequest object.
     */
    public static void debugRequest(HttpServletRequest request) {
        // Output goes to standard output, not to any logger, and passes through the same masking
        // as requestToString.
        System.out.println("Request Parameters:" + SystemUtil.lineSeparator + requestToString(request));
    }
   
    
    public static String requestToString(HttpServletRequest request) {
        // 1000 is only an initial capacity. The buffer grows as needed.
        StringBuffer sb = new StringBuffer(1000);
        requestToSB(sb, 0, true, request);
        return sb.toString();
    }
    
    public static void requestToSB(StringBuffer sb, int nIndent, boolean bNewLine, HttpServletRequest request) {
        // Attributes are shown by default.
        requestToSB(sb, nIndent, bNewLine, true, request);
    }

    public static void requestToSB(StringBuffer sb, int nIndent, boolean bNewLine, boolean bShowAttributes, HttpServletRequest request) {
        
        if (request == null) {
            // A null request writes a marker and returns, so the caller's buffer never stays
            // unchanged without notice.
            sb.append("<null Request>");
            return;
        }
 
        String queryString = null;

        queryString = request.getQueryString();      
        StringUtils.indentToSB(sb, nIndent, true);
        // The query string is masked with no name, so only values after "ticket", "passport",
        // "password" or "pwd" become "xxx". A null query string makes the masking step return
        // null, and valueToSB then prints "<null>".
        StringUtils.valueToSB(sb, "QUERY_STRING", StringUtils.getSafeCRNParamVal(queryString, null));
       
        
        Map paramMap = null;
 
        // This flag is static and shared by every caller. When it is set, paramMap stays null, so
        // neither parameters nor attributes are printed, not just the parameters.
        if ( !_isOldServletAPI ) {
            paramMap = request.getParameterMap();
        } else {
            sb.append("<Cannot get the parameter map under Servlet API 2.2.>");
        }
        
        if ( paramMap != null ) {
            Enumeration attributes = request.getAttributeNames();
            boolean bHasParams = false;
            boolean bHasAttributes = false;
        
            // paramMap is known to be non-null here. The size test tells an empty map apart from
            // one with entries.
            if ( paramMap != null && paramMap.size() > 0 ) {
                bHasParams = true;
            }
            
            if (attributes != null && attributes.hasMoreElements()) {
                bHasAttributes = true;
            }
                     
            // With neither parameters nor attributes, only this marker is written, and no trailing
            // CR LF.
            if (!bHasParams && !bHasAttributes) {
                sb.append("<Request has no parameters and no attributes>");
            }
            else {
                if (bHasParams) {
                    StringUtils.indentToSB(sb, nIndent, true);
                    sb.append("Parameters = ");
                    // The whole parameter map is rendered to text first and then masked as one
                    // string. Masking depends on the rendered form keeping names like "password"
                    // in front of their values.
                    String params = Maps.mapToString(paramMap, bNewLine);
                    String secureParams = StringUtils.getSafeCRNParamVal(params, null);
                    sb.append(secureParams);
                }
                
                if (bHasAttributes) {
                    // A new indented line is started only when the parameters section came before.
                    if (bHasParams)
                        StringUtils.indentToSB(sb, nIndent, true);
                    if (bShowAttributes) {
                        String name = null;
                        ArrayList names = new ArrayList(20);
                        ArrayList values = new ArrayList(20);
                        sb.append("Attributes = ");
                        while (attributes.hasMoreElements()) {
                            name = (String) attributes.nextElement();
                            names.add(name);
                            // Each attribute is masked by its name as well as its value. Any
                            // attribute whose name contains one of the masked words prints as
                            // "xxx".
                            String val = StringUtils.getSafeCRNParamVal(request.getAttribute(name), name);
                            // A null result means masking threw, for example on a null attribute
                            // value. In that case the raw attribute is stored, so names and values
                            // stay the same length for nameValueArraysToSB.
                            if (val != null)
                                values.add(val);
                            else
                                values.add(request.getAttribute(name));
                        }
                        // Attribute lines are indented one level deeper than the headings written
                        // with nIndent.
                        Arrays.nameValueArraysToSB(sb, names.toArray(), values.toArray(), true, true, nIndent + 1);
                    }
                    else {
                        sb.append("Attributes not shown as dictated by a parameter");
                    }
                }
                // CR LF is appended whatever the platform, unlike indentToSB, which uses
                // SystemUtil.lineSeparator.
                if ( bNewLine )
                	sb.append( "\r\n" );
            }
        }
    }
    
    /**
     * Intended to take a query string and modify one or more of its parameters.
     * The modification itself is not implemented.
     * 
     * @param request The HTTP servlet request containing the query string to modify
     * @param replaceParameters the list of query parameter names
     * @param newParameters the list of values, as defined by the replaceParameters array
     * 
     * @return the original query string if there is nothing to modify, otherwise null.
     */
    public static String getModifiedQueryString(HttpServletRequest request, String[] replaceParameters, String[] newParameters) {
        if ( request == null ) {
            return "";
        }
 
        String queryString = request.getQueryString();
        
        // If any of the arrays are null, just return the original query string straight up
        if ((replaceParameters == null) || (newParameters == null)) {
            return queryString;
        }

        int replaceCount = replaceParameters.length;
        
        if (replaceCount == 0) {
            return queryString;
        }
        
        int newCount = newParameters.length;

        if (replaceCount != newCount) {
            throw new IllegalArgumentException("parameter array size mismatch");
        }
        
        // The array sizes are checked before this test, so a size mismatch throws even when the
        // query string is empty.
        if ( queryString == null || queryString.trim().length()==0 ) {
            return queryString;
        }

        // Modifying the query string is not implemented.
        return null;
    }
    
  
    /**
     * Retrieves the list of headers that were in the original request.
     * 
     * @param request the HttpServletRequest object.
     * 
     * @return the items (printable name-value pairs) found in the header,
     *         separated by the system line separtor.
     */
    public static String headersToString(HttpServletRequest request) {
        if (request == null) {
            return "<null Request - no headers>";
        }

        // Only headers with a non-null value are counted, so a request whose headers all return
        // null reports "<no headers>".
        int count = 0;
        String name = null;
        StringBuffer buf = new StringBuffer(2000);

        // For each header entry, retrieve and append both the name and value.

        Enumeration headers = request.getHeaderNames();
        // getHeaderNames may return null, for example when the container does not allow header
        // access.
        if (headers != null) {
           while (headers.hasMoreElements()) {
              name = (String) headers.nextElement();
              if (request.getHeader(name) != null) {
                 buf.append("Request Header (");
                 buf.append(name);
                 buf.append(") is (");
                 buf.append(request.getHeader(name));
                 buf.append(")");
                 buf.append(SystemUtil.lineSeparator);
                 ++count;
              }
           }
        }

        if (count == 0) {
           return "<no headers>";
        }

        return buf.toString();
    }
    
    
    /**
     * Convert a map to a query string.  The map's keys are property and value names, 
     * and its map values are the corresponding values.  The keys and values are (potentially)
     * url encoded before returning.
     * 
     * @param parameterMap a map of the values to encode into the query string.
     * @return the query string built from the map.
     */    
    public static String mapToQueryString( Map parameterMap ) {
        // Encoding and its exact rules are left to StandaloneHttpServletRequest.
        return StandaloneHttpServletRequest.mapToQueryString( parameterMap );
    }

    /**
     * Convert a query string into a map.   The map's keys are property and value names, 
     * and its map values are the corresponding values.  The keys and values are url decoded
     * before being stored in the map.  The string 'queryString' must have the syntax:
     * 
     * key1=v1&key2=v2 ...
     * 
     * @param queryString the query string used as the basis to build a parameter map.
     * @return the parameter map corresponding to the input query string parameters.
     */    
    public static Map queryStringToMap( String queryString ) {
        // A null encoding is handed on as is. Its meaning is decided by queryStringToParameterMap.
        return StandaloneHttpServletRequest.queryStringToParameterMap(queryString, null);
    }

    /**
     * Convert a query string into a map.   The map's keys are property and value names, 
     * and its map values are the corresponding values.  The keys and values are url decoded
     * before being stored in the map.  The string 'queryString' must have the syntax:
     * 
     * key1=v1&key2=v2 ...
     * 
     * @param queryString the query string used as the basis to build a parameter map.
     * @param encoding the character encoding to use.
     * @return the parameter map corresponding to the input query string parameters.
     */    
    public static Map queryStringToMap( String queryString, String encoding )  {
        return StandaloneHttpServletRequest.queryStringToParameterMap( queryString, encoding );
    }
        
    /**
     * Remove an attribute from a URL
     * 
     * @param URL the URL to remove the attribute from
     * @param attrName the name of the attribute to remove
     * 
     * No URL decoding is expected, the URL supplied should be an already decoded
     * version of a URL.  The URL returned will also have the attribute in question
     * removed in an already decoded form.
     * 
     * @return the given URL but with the attribute removed.
     */
    public static String removeURLAttribute(String URL, String attrName) {

        //first we verify if the string exists
        int posStart = URL.indexOf("&" + attrName + "=");
        // Only a name preceded by '&' is found, so an attribute right after '?' is never matched.
        // The whole name is matched up to its '=': "&id=" does not match "&idx=".
        if ( posStart < 0)
            // it's not present, then we will just return the URL
            return URL;

        // we will assume that we have a position (some of the below)
        // if at least the posStart check pass
        int posEnd = URL.indexOf('&',posStart + 2);

        // Everything before the '&' is kept, so the separator in front of the removed attribute
        // goes with it.
        String returnURL = URL.substring(0,posStart);
        if ( posEnd >= 0 )
            returnURL += URL.substring(posEnd);
       
        return returnURL;
        
        // No encoding/decoding is necessary because everything was
        // assumed to be in its decoded form.
    }
    
    /**
     * Get the value of a URL attribute
     * 
     * @param URL the URL to get the attribute from
     * @param attrName the name of the attribute to get
     * 
     * The value found is URL decoded before being returned.
     * 
     * @return the value of the given attribute or null if the attribute cannot be found
     */
    public static String getURLAttribute(String URL, String attrName) {

        //first we verify if the string exists
        int posStart = URL.indexOf("&" + attrName + "=");
        // The same '&'-prefixed match of the whole name applies here as in removeURLAttribute.
        if ( posStart < 0)
            // it's not present, then we will just return null
            return null;

        // from now on we only get the "=" to get the value
        posStart = URL.indexOf('=', posStart + 1);

        if ( posStart < 0 )
            // it's not present then the attribute was incomplete
            return null;
        
            // we will assume that we have a position (some of the below)
        // if at least the posStart check pass
        int posEnd = URL.indexOf('&',posStart + 1);

        // With no following '&', the value runs to the end of the URL.
        if ( posEnd < 0 )
        	posEnd = URL.length();
        	
        // The value starts just after '=' and excludes the next '&'.
        String returnVal =URL.substring(posStart + 1, posEnd);
        
        // The single-argument decode uses the platform default encoding, and '+' decodes to a
        // space.
        return URLDecoder.decode(returnVal);
    }

    
    ///////////////////////////////////////////////////////////////////////////
    // XML Encoding/Decoding
    
    /*
     * Encoding of XML tags: '_' is kept, '+' becomes "_plus_", ':' and
     * whitespace become "_", '=' becomes "eq", and any other character that is
     * not a letter or digit (or a first character that is not a letter)
     * becomes "_invalid_".  A null tag becomes "_null_", an empty one "_".
     * 
     * Encoding of XML values: '&', '<', '>', '"' and '\'' are replaced by their
     * entity references.
     */
    
    /**
     * Encodes a string into XML data.   The method will encode all non-XML
     * data (i.e. &, < >, etc) into a suitable representation.
     * 
     * @param inData
     *            the data to encode
     */
    public static String xmlEncode(String inData) {
        return xmlEncode(inData, false);
    }

    /**
     * Encodes a string into XML data.   The method will encode all non-XML
     * data (i.e. &, < >, etc) into a suitable representation.
     * 
     * @param inData
     *            the data to encode.
     * @param isTag
     *            True if the method is to encode the input data as an XML tag. 
     *            False if it is to encode it as an attribute value.
     */
    public static String xmlEncode(String inData, boolean isTag) {
        // For values (isTag false), null and empty input are returned unchanged. Only tags get the
        // "_null_" and "_" markers.
        if (inData == null) {
            return  ((isTag) ? XML_NULL : inData);
        }

        int length = inData.length();
        if (length == 0) {
            return  ((isTag) ? XML_BLANK : inData);
        }

        // Twice the input length is only an initial capacity. Entity references can grow the
        // buffer further.
        StringBuffer buffer = new StringBuffer(2 * length);

        char[] chars = inData.toCharArray();

        for (int i = 0; i < length; ++i) {
            char chr = chars[i];

            // The order of these checks matters. '_', '+', ':', '=' and whitespace are handled
            // before the first-character rule, so a leading '+' becomes "_plus_", not "_invalid_".
            // For example, "1a b" encodes as "_invalid_a_b".
            if (isTag) {
                // BEGIN XML tag
                if (chr == '_') {
                    // Underscores pass through unchanged, so an encoded "_" cannot be told apart
                    // from an original ':' or whitespace.
                    buffer.append(chr);
                } else if (chr == '+') {
                    buffer.append(XML_PLUS);
                } else if (chr == ':') {
                    buffer.append(XML_BLANK);
                } else if (chr == '=') {
                    buffer.append(XML_EQ);
                } else if (Character.isWhitespace(chr)) {
                    buffer.append(XML_BLANK);
                } else if (i == 0 && !Character.isLetter(chr)) { // 1st char can
                                                                 // only be a
                                                                 // letter
                    buffer.append(XML_INVALID);
                } else if (!Character.isLetterOrDigit(chr)) {
                    buffer.append(XML_INVALID);
                } else {
                    buffer.append(chr);
                }
                // END XML tag
            } else {
                // BEGIN XML element
                if (chr == '&') {
                    buffer.append(XML_AMP);
                } else if (chr == '<') {
                    buffer.append(XML_LT);
                } else if (chr == '>') {
                    buffer.append(XML_GT);
                } else if (chr == '"') {
                    buffer.append(XML_QUOT);
                } else if (chr == '\'') {
                    buffer.append(XML_APOS);
                } else {
                    // All other characters, including non-ASCII and control characters, are copied
                    // unchanged.
                    buffer.append(chr);
                }
                // END XML element
            }

        }

        return buffer.toString();

    }
    
    
    public static String cookiesToString(HttpServletRequest request) {
        if (request == null) {
            return "<null Request - no cookies>";
        }

        Cookie cookies[] = request.getCookies();

        // getCookies returns null, not an empty array, when the request has no cookies. An empty
        // array would yield an empty string here.
        if (cookies == null) {
            return "<no cookies>";
        }

        int count = cookies.length;
        // The capacity is a guess of 500 characters per cookie. Zero cookies gives a zero-capacity
        // buffer, which is allowed.
        StringBuffer buf = new StringBuffer(500 * count);

        for (int i = 0; i < count; i++) {
            // Each cookie goes on its own line, so the result always ends with a separator when
            // there is at least one cookie.
            buf.append(cookieToString(cookies[i]));
            buf.append(SystemUtil.lineSeparator);
        }

        return buf.toString();
    }

    public static String cookieToString(Cookie cookie) {
        if (cookie == null) {
            // A null cookie gives a marker instead of throwing, so cookiesToString can print
            // arrays that contain null entries.
            return "<null cookie>";
        }

        StringBuffer buf = new StringBuffer(500);

        buf.append("Cookie: name(");
        buf.append(cookie.getName());
        buf.append(") value(");
        buf.append(cookie.getValue());
        buf.append(") path(");
        buf.append(cookie.getPath());
        buf.append(") domain(");
        // Null path or domain values are printed as "null" by the append and the string
        // concatenation.
        buf.append(cookie.getDomain() + ")");

        return buf.toString();
    }    
}
