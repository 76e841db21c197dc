package com.norbevia.dispatcherJSP.exceptions;

/**
 * A failure in building or loading a dynamically compiled class.
 */
public class DynamicException extends RuntimeException
{
    public DynamicException(String message)
    {
        super(message);
    }

    public DynamicException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
