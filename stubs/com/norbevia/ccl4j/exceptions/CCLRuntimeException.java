/*
 * Stand-in for the maker's shared library ccl4j, which can't be had: the unchecked exception of
 * its libraries, with the constructors this code calls.
 */
package com.norbevia.ccl4j.exceptions;

public class CCLRuntimeException extends RuntimeException
{
    public CCLRuntimeException(String message)
    {
        super(message);
    }

    public CCLRuntimeException(Throwable cause, String message)
    {
        super(message, cause);
    }
}
