package com.norbevia.dispatcherJSP.dispatcher;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.util.URLEncoderDecoder;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.Cookie;

import org.dom4j.Element;

/**
 * Turns a bus MessageContext into the servlet-style parameter map.
 */
public class MessageContextWrapper{
    protected MessageContext _messageContext = null;
    protected BIBusEnvelope _clonedBiBusEnvelope = null;

    public MessageContextWrapper(MessageContext messageContext) throws CloneNotSupportedException{
        if (messageContext == null)
            throw new IllegalArgumentException("Null parameter.");
        _messageContext = messageContext;
        // Fails with a NullPointerException if "request.envelope" is absent. The clone is kept for
        // getBIBusEnvelope, but the parameter map reads the live envelope.
        _clonedBiBusEnvelope = (BIBusEnvelope) ((BIBusEnvelope)_messageContext.getProperty("request.envelope")).clone();
    }

    /**
     * Builds a map of parameters from the BIBusEnvelope ('request.envelope' key)
     * of the MessageContext that was passed into the constructor.
     * @return A map of parameter names to String[] values that represent the
     * URL like parameter set for this request/message context.
     */
    public Map messageContextToParameterMap(){
        if (_messageContext == null)
            return new HashMap();
        BIBusEnvelope biBusEnvelope = (BIBusEnvelope)_messageContext.getProperty("request.envelope");

        return biBusEnvelopeToParameterMap(biBusEnvelope);
    }

    public BIBusEnvelope getBIBusEnvelope(){
        return _clonedBiBusEnvelope;
    }

    public void addSetCookieServlet(Cookie cookie) {
        /*
         * calls BIBusEnvelope.addSetCookieServlet
         * to save any cookies from application
         */
        BIBusEnvelope biBusEnvelope = (BIBusEnvelope)_messageContext.getProperty("response.envelope");
		if (biBusEnvelope != null) {
			// Locks the envelope so cookies added from several threads do not overlap.
			synchronized(biBusEnvelope) {
				biBusEnvelope.addSetCookieServlet(cookie);
			}
		}
    }

    private Map biBusEnvelopeToParameterMap(BIBusEnvelope biBusEnvelope){
        // Create a context from the request envelope
        HashMap parameterMap = new HashMap(12);
        if (biBusEnvelope == null){
            return parameterMap;
        }
        // gets the form fields element...
        Element fieldsElement = biBusEnvelope.getFormFieldVars();
        // gets the fields...
        List fieldList = fieldsElement.elements();
        Iterator fieldIterator = fieldList.iterator();
        Element fieldElement = null;
        Element textElement = null;
        String value = null;
        Object prevObjectValue = null;
        HashMap arrayParameterMap = null;
        ArrayList valueList = null;
        boolean haveArrayParams = false;

        while(fieldIterator.hasNext())
        {
            fieldElement = (Element)fieldIterator.next();
            textElement = fieldElement.element("name");
            // only process valid name parameters
            if (textElement == null){
                continue;
            }
            String name = textElement.getText();
            try {
                // Names are stored URL-encoded, so a name "a b" becomes the key "a+b".
                name = URLEncoderDecoder.encode(name, "UTF-8");
            }
            catch (UnsupportedEncodingException ex){
                // do nothing. If we can't support UTF-8, then we don't support anything
            }
            textElement = fieldElement.element("value");
            if( textElement != null )
            {
                value = textElement.getText();
            }
            else
            {
                value = null;
            }
            // Are we dealing with a single or array parameter?
            prevObjectValue = parameterMap.put(name, new String[]{value});
            if (prevObjectValue != null) {
                if (arrayParameterMap == null) {
                    // The first time we have encountered an array parameter, create a
                    // hash map that will allow us to easily map parameter key names since
                    // there are multiple entries with that same name.
                    arrayParameterMap = new HashMap(5);
                    haveArrayParams = true;
                }
                // Collect all values of a repeated name in an ArrayList; the
                // main parameter map entry is replaced after the loop.
                valueList = (ArrayList)arrayParameterMap.get(name);
                if (valueList == null) {
                    valueList = new ArrayList(25);
                    String[] prevArrayValue = (String [])prevObjectValue;
                    // The first value comes back out of the array that has just been replaced, so
                    // the order stays as it was received.
                    valueList.add(prevArrayValue[0]);
                    valueList.add(value);
                    arrayParameterMap.put(name, valueList);
                }
                else {
                    valueList.add(value);
                }
            }
        }
        // If neccessary, make a second pass over the arrayParameterMap and convert
        // the values contained in the ArrayLists into String[]
        if (haveArrayParams) {
            Set keySet = arrayParameterMap.keySet();
            Iterator iter = keySet.iterator();
            String name = null;
            String[] valueArray = null;
            while( iter.hasNext() ) {
                name = (String)iter.next();
                valueList = (ArrayList)arrayParameterMap.get(name);
                valueArray = new String[valueList.size()];
                parameterMap.put(name, (String[])valueList.toArray(valueArray));
            }
        }
        return parameterMap;
    }
}
