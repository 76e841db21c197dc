/*
 * Stand-in for the maker's shared library ccl4j, which can't be had: the literal replace this
 * code calls.
 */
package com.norbevia.ccl4j.util;

public final class CCLStringUtils
{
    /** Replaces every occurrence of the literal oldStr in str with newStr. */
    public static String replaceAll(String str, String oldStr, String newStr)
    {
        if (str == null || oldStr == null || oldStr.length() == 0 || newStr == null)
            return str;
        return str.replace(oldStr, newStr);
    }
}
