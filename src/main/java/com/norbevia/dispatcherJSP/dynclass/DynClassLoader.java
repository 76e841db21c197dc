package com.norbevia.dispatcherJSP.dynclass;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads dynamically built classes; a new one is made for each load, so that a rebuilt class
 * replaces the old one.
 */
public class DynClassLoader extends URLClassLoader
{
    public DynClassLoader(URL[] urls, ClassLoader parent)
    {
        super(urls, parent);
    }
}
