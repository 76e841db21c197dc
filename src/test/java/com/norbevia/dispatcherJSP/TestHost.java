/*
 * Stands in for the bus host: TestApplication's public fields let a test choose how initialize,
 * processRequest and prepareForErrorPage answer and record what the driver did, newDriver builds a
 * driver on such an application, send packs form fields into a MessageContext and runs service on
 * it, and response and causes read back what came out.
 */
package com.norbevia.dispatcherJSP;

import com.norbevia.dispatcherJSP.api.DispatcherJSPDriver;
import com.norbevia.dispatcherJSP.api.IApplication;
import com.norbevia.dispatcherJSP.api.IPageManager;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;

import java.io.InputStream;
import java.util.Iterator;

import javax.mail.internet.InternetHeaders;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Element;

/**
 * Does the bus host's part in tests: an application whose answers a test sets, and requests sent
 * through a driver as the bus sends them.
 */
public class TestHost
{
    /**
     * All fields are public so a test sets answers before building the driver and reads results
     * afterwards.
     */
    public static class TestApplication implements IApplication
    {
        public String pageMapPath;
        /**
         * How many initialize calls still throw; each throwing call uses one up.
         */
        public int initializeFailures = 0;
        public boolean initialized = false;
        /**
         * Kept from the latest initialize call even when that call throws, so tests can query the
         * page manager.
         */
        public IPageManager pageManager;
        public boolean processResult = true;
        /**
         * Zero means processRequest leaves the response status alone.
         */
        public int status = 0;
        public String errorPid = "error";
        /**
         * Returned from prepareForErrorPage; the driver tests show 1 renders the error page, 2
         * leaves the response to the application, and 0 makes service rethrow.
         */
        public int errorCode = 1;
        /**
         * Set only by prepareForErrorPage, so null means the driver never took the error path.
         */
        public Throwable lastError;
        /**
         * Counts endRequest calls, so a test can check the driver ended a request exactly once.
         */
        public int endRequests = 0;

        public TestApplication(String pageMapPath)
        {
            this.pageMapPath = pageMapPath;
        }

        public String getPageMapPath()                       { return pageMapPath; }
        public boolean isInitialized()                       { return initialized; }
        public void startRequest(HttpServletRequest request)  { }
        public void endRequest(HttpServletRequest request)    { endRequests++; }
        public void close()                                  { initialized = false; }
        public String getErrorPageID(HttpServletRequest request) { return errorPid; }

        public void initialize(IPageManager pageManager)
        {
            // Stored before the failure check, so a failing call still leaves the manager in
            // place.
            this.pageManager = pageManager;
            if (initializeFailures > 0)
            {
                initializeFailures--;
                throw new IllegalStateException("application initialize fails");
            }
            initialized = true;
        }

        public boolean processRequest(HttpServletRequest request, HttpServletResponse response)
        {
            if (status != 0)
                response.setStatus(status);
            return processResult;
        }

        public int prepareForErrorPage(String pid, Throwable t, HttpServletRequest request, HttpServletResponse response)
        {
            lastError = t;
            return errorCode;
        }
    }

    /** The webapp of the tests that run precompiled pages. */
    public static final String WEBAPP = "src/test/webapp";

    public static DispatcherJSPDriver newDriver(IApplication application, String basePath) throws Exception
    {
        // Host, port and both names are fixed; only the application and base path vary between
        // tests.
        return DispatcherJSPDriver.GetNewDispatcherDriver(application, "localhost", 8080, basePath, "test host", "test");
    }

    /** Sends a request with these form fields, given as name, value, name, value... */
    public static MessageContext send(DispatcherJSPDriver driver, String... fields) throws Exception
    {
        BIBusEnvelope envelope = new BIBusEnvelope();
        // Fields come in pairs; an odd count makes fields[i + 1] run past the end and throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i += 2)
        {
            Element field = envelope.getFormFieldVars().addElement("field");
            field.addElement("name").setText(fields[i]);
            field.addElement("value").setText(fields[i + 1]);
        }
        InternetHeaders headers = new InternetHeaders();
        // Every request sent here carries this one cookie header.
        headers.addHeader("Cookie", "visitor=test");
        MessageContext context = new MessageContext();
        context.setProperty("request.envelope", envelope);
        context.setProperty("request.headers", headers);
        // An empty response envelope is supplied up front for the driver to fill, e.g. with
        // setCookie elements.
        context.setProperty("response.envelope", new BIBusEnvelope());
        driver.service(context);
        return context;
    }

    /** The messages of t and its causes, outermost first, one a line. */
    public static String causes(Throwable t)
    {
        StringBuilder sb = new StringBuilder();
        // A null message shows as "null" on its line, since append converts it.
        for (; t != null; t = t.getCause())
            sb.append(t.getMessage()).append('\n');
        return sb.toString();
    }

    /** The attachment the bus gets, read to its end: the header block, then the body. */
    public static String response(MessageContext context) throws Exception
    {
        // Only the first attachment is read, and its stream is closed afterwards.
        Iterator attachments = (Iterator) context.getProperty("response.attachments");
        try (InputStream in = (InputStream) attachments.next())
        {
            // ISO-8859-1 maps each byte to one char, so header bytes and the CRLF separators come
            // through unchanged.
            return new String(in.readAllBytes(), "ISO-8859-1");
        }
    }
}
