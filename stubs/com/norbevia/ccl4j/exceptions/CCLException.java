/*
 * Stand-in for the maker's shared library ccl4j, which can't be had: the checked exception of
 * its libraries, with the constructor this code calls.
 */
package com.norbevia.ccl4j.exceptions;

public class CCLException extends Exception
{
    public CCLException(String message)
    {
        super(message);
    }
}
