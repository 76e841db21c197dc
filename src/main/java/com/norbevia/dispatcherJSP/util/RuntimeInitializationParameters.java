package com.norbevia.dispatcherJSP.util;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

/**
 * What a view is initialized with; the view manager fills it from the page map.
 */
public class RuntimeInitializationParameters
{
    /**
     * Public fields, all null until the view manager fills them.
     */
    public String m_className = null;
    public String m_pid = null;
    public String m_jspSourcePath = null;
    public ServletConfig m_servletConfig = null;
    public ServletContext m_servletContext = null;
}
