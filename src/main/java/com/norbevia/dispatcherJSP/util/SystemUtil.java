/*
 * Platform file and line separators, read once when the class loads.
 */
package com.norbevia.dispatcherJSP.util;

import java.io.File;

public class SystemUtil
{
    public static final String FILE_SEPARATOR = File.separator;

    public static final String lineSeparator = System.getProperty("line.separator");
}
