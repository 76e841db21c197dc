/*
 * Stand-in for the maker's logging library, which can't be had: a log4j 1.2 logger whose levels
 * are also asked for by number. Configure the parent category (such as Trace.DISPATCHERJSP), not
 * the categories this code logs to, so that log4j leaves their creation to getLogger here.
 */
package com.norbevia.indications;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggerFactory;

public class LogTypedLogger extends Logger
{
    private static final LoggerFactory FACTORY = new LoggerFactory()
    {
        public Logger makeNewLoggerInstance(String name)
        {
            return new LogTypedLogger(name);
        }
    };

    protected LogTypedLogger(String name)
    {
        super(name);
    }

    public static Logger getLogger(String name)
    {
        return Logger.getLogger(name, FACTORY);
    }

    /** Whether a message of this log4j level number (20000 is INFO) is logged. */
    public boolean isEnabled(int level)
    {
        return isEnabledFor(Level.toLevel(level));
    }
}
