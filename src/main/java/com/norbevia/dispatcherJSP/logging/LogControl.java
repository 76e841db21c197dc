/*
 * Writes dispatcher trace output through one shared instance that holds a logger per trace
 * category. Each log method first checks whether its category is enabled at INFO, and only then
 * builds the text. The text comes from the request envelope XML, the servlet request, a slice of a
 * response buffer, or an exception and its causes.
 */
package com.norbevia.dispatcherJSP.logging;

import com.norbevia.dispatcherJSP.util.WebUtil;
import com.norbevia.indications.LogTypedLogger;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Level;
import org.dom4j.Element;

/**
 * Singleton.
 */
public class LogControl
{
   private static String CATEGORY_MESSAGECONTEXTLOGGER = "Trace.DISPATCHERJSP.MESSAGE_CONTEXT";
   private static String CATEGORY_SERVLETREQUESTLOGGER = "Trace.DISPATCHERJSP.REQUEST_RESPONSE";
   private static String CATEGORY_READBUFFER_RESPONSE = "Trace.DISPATCHERJSP.BUFFERIORESPONSE";
   private static String CATEGORY_EXCEPTIONS = "Trace.DISPATCHERJSP.EXCEPTIONS";
   private static String CATEGORY_REQUEST_EXECUTION = "Trace.DISPATCHERJSP.REQUESTEXECUTION";
 

   
  
   
   /**
    * Each logger is looked up once, when the single instance is built, and cast to LogTypedLogger.
    */
   private LogTypedLogger m_messageContextLogger = (LogTypedLogger)LogTypedLogger.getLogger(CATEGORY_MESSAGECONTEXTLOGGER);
   private LogTypedLogger m_servletRequestLogger = (LogTypedLogger)LogTypedLogger.getLogger(CATEGORY_SERVLETREQUESTLOGGER);
   private LogTypedLogger m_responseBufferLogger = (LogTypedLogger)LogTypedLogger.getLogger(CATEGORY_READBUFFER_RESPONSE);
   private LogTypedLogger m_exceptionsLogger = (LogTypedLogger)LogTypedLogger.getLogger(CATEGORY_EXCEPTIONS);
   private LogTypedLogger m_requestExecutionLogger = (LogTypedLogger)LogTypedLogger.getLogger(CATEGORY_REQUEST_EXECUTION);
  
   
   private static LogControl S_LOG_CONTROL = null;
 

   /**
    * Creates the instance on a call that finds it still null, and otherwise returns the stored
    * one.
    */
   public static LogControl GetInstance ()
   {
      if (S_LOG_CONTROL == null)
         S_LOG_CONTROL = new LogControl ();
      return S_LOG_CONTROL;
   }
   
   private LogControl ()
   {
     
   }

   public final void logMessageContext (MessageContext context)
   {
      // The message text is built only when the category is enabled at INFO, so a disabled
      // category costs no serialization.
      if (m_messageContextLogger.isEnabled(Level.INFO_INT))
      {
         BIBusEnvelope requestEnvelope = (BIBusEnvelope) context.getProperty("request.envelope");
         Element envelope = requestEnvelope.getEnvelope();
         m_messageContextLogger.log(Level.INFO, envelope.asXML());
      }
   }
   
   public final void logHttpServletRequest (HttpServletRequest request)
   {
      if (m_servletRequestLogger.isEnabled(Level.INFO_INT))
      {
         String repr = WebUtil.requestToString(request);
         m_servletRequestLogger.log(Level.INFO, repr);
      }
   }
   
   public final void logResponseBufferRead (byte [] buffer, int startIndex, int length)
   {
      if (m_responseBufferLogger.isEnabled(Level.INFO_INT))
      {
         // Decodes length bytes from startIndex with the platform default charset; for example,
         // startIndex 4 and length 10 logs bytes 4 through 13.
         String text = new String (buffer, startIndex, length);
         m_responseBufferLogger.log(Level.INFO, text);
      }
   }
         
   public final void logException (Throwable th)
   {
      if (m_exceptionsLogger.isEnabled(Level.INFO_INT))
      {
         // 1024 is only the starting capacity, and the buffer grows as frames are appended.
         StringBuffer trace = new StringBuffer(1024);
         // Walks the cause chain outward to inward, so each cause's message and frames follow its
         // wrapper's. A null message appends "null", and a null th logs an empty string.
         for (Throwable current = th; current != null; current = current.getCause())
         {
            trace.append(current.getMessage());
            trace.append("\n");
            StackTraceElement[] stack = current.getStackTrace();
            for (int i = 0; i < stack.length; i++)
            {
               trace.append(stack[i].toString());
               trace.append("\n");
            }
         }
         m_exceptionsLogger.log(Level.INFO, trace.toString());
      }
   }
}
