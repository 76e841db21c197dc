package com.norbevia.dispatcherJSP.jspc;

import javax.servlet.ServletResponse;

import org.apache.jasper.runtime.JspWriterImpl;

/**
 * The JspWriter of a JSPC page: buffers the page's output and writes it to the response's writer.
 */
public class JspcWriterImpl extends JspWriterImpl
{
    public JspcWriterImpl(ServletResponse response, int bufferSize, boolean autoFlush)
    {
        super(response, bufferSize, autoFlush);
    }
}
