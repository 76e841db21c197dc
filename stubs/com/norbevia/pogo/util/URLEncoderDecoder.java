/*
 * Stand-in for the messaging bus's pogo library, which can't be had: URL encoding, handed on to
 * java.net.
 */
package com.norbevia.pogo.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class URLEncoderDecoder
{
    public static String encode(String s, String encoding) throws UnsupportedEncodingException
    {
        return URLEncoder.encode(s, encoding);
    }
}
