/*
 * Stand-in for the messaging bus's plug-in kit, which can't be had: the request and response
 * envelope, a dom4j element holding the form fields and the cookies a plug-in sets.
 */
package com.norbevia.pogo.pdk;

import javax.servlet.http.Cookie;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class BIBusEnvelope implements Cloneable
{
    private Element m_envelope;

    public BIBusEnvelope()
    {
        m_envelope = DocumentHelper.createElement("envelope");
        m_envelope.addElement("formFieldVars");
    }

    public Element getEnvelope()
    {
        return m_envelope;
    }

    /** The form fields: each child element holds a <name> and a <value>. */
    public Element getFormFieldVars()
    {
        return m_envelope.element("formFieldVars");
    }

    public Object clone() throws CloneNotSupportedException
    {
        BIBusEnvelope copy = (BIBusEnvelope) super.clone();
        copy.m_envelope = m_envelope.createCopy();
        return copy;
    }

    /** Records a cookie that the servlet sets, for the bus to hand on to the client. */
    public void addSetCookieServlet(Cookie cookie)
    {
        Element elem = m_envelope.addElement("setCookie");
        elem.addElement("name").setText(cookie.getName());
        elem.addElement("value").setText(cookie.getValue() == null ? "" : cookie.getValue());
        if (cookie.getPath() != null)
            elem.addElement("path").setText(cookie.getPath());
        if (cookie.getDomain() != null)
            elem.addElement("domain").setText(cookie.getDomain());
        elem.addElement("maxAge").setText(Integer.toString(cookie.getMaxAge()));
    }
}
