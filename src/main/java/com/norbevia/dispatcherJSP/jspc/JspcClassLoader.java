package com.norbevia.dispatcherJSP.jspc;

import com.norbevia.dispatcherJSP.dynclass.DynClassLoader;

import java.net.URL;

/**
 * Loads JSPC page classes compiled at run time.
 */
public class JspcClassLoader extends DynClassLoader
{
    public JspcClassLoader(URL[] urls, ClassLoader parent)
    {
        super(urls, parent);
    }
}
