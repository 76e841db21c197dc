/*
 * Stand-in for the maker's shared library ccl4j, which can't be had: the argument checks this
 * code calls.
 */
package com.norbevia.ccl4j.diagnostics;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;

public final class CCLCheck
{
    /** Fails when the object is null. */
    public static void nonNull(Object obj)
    {
        if (obj == null)
            throw new CCLRuntimeException("Unexpected null value");
    }

    /** A null or empty string is bad. */
    public static boolean isBadString(String s)
    {
        return s == null || s.length() == 0;
    }
}
