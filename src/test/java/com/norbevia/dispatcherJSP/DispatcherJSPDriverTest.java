/*
 * Drives requests through a driver built on a TestApplication and checks how the driver answers:
 * argument checks, retried initialization, error-page handling by the code prepareForErrorPage
 * returns, processRequest returning false, cookies in the response envelope, dispose and tracing.
 * Each test gets a fresh app from the field initializer, because JUnit creates a new instance per
 * test method, so switches one test sets on app do not reach another. Bodies are read by splitting
 * the response attachment at its first blank line.
 */
package com.norbevia.dispatcherJSP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.dispatcherJSP.api.DispatcherJSPDriver;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;

import java.io.StringWriter;

import org.dom4j.Element;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

public class DispatcherJSPDriverTest
{
    /**
     * The pids these tests send (hello, broken, and the default error pid) are resolved through
     * this page map.
     */
    private final TestHost.TestApplication app = new TestHost.TestApplication(TestHost.WEBAPP + "/pagemap/master.xml");

    /** The response body: what follows the header block. */
    private static String body(MessageContext ctx) throws Exception
    {
        String text = TestHost.response(ctx);
        // The header block ends at the first CRLF CRLF; without one the whole text comes back,
        // e.g. a response of "\r\n" has no such pair and is returned unchanged.
        int end = text.indexOf("\r\n\r\n");
        return (end < 0) ? text : text.substring(end + 4);
    }

    @Test
    public void nullArgumentsFail() throws Exception
    {
        // A null application is rejected while the driver is built, and "Invalid parameter" may
        // sit anywhere in the cause chain, not only in the outer message.
        CCLRuntimeException e = assertThrows(CCLRuntimeException.class, () -> TestHost.newDriver(null, TestHost.WEBAPP));
        assertTrue(TestHost.causes(e), TestHost.causes(e).contains("Invalid parameter"));
        DispatcherJSPDriver driver = TestHost.newDriver(app, TestHost.WEBAPP);
        // With tracing on, service(null) fails on a NullPointerException in LogControl instead.
        Logger trace = Logger.getLogger("Trace.DISPATCHERJSP");
        trace.setLevel(Level.OFF);
        try
        {
            e = assertThrows(CCLRuntimeException.class, () -> driver.service(null));
        }
        finally
        {
            // A null level makes the logger take its parent's level again, so later tests trace as
            // before.
            trace.setLevel(null);
        }
        // Unlike the constructor's check, this message belongs to the outer exception itself.
        assertEquals("Null parameter", e.getMessage());
    }

    @Test
    public void failedInitializeIsRetriedByTheNextRequest() throws Exception
    {
        // The one failure is used up by the initialize call during driver construction, so the
        // driver starts uninitialized and the first request's retry succeeds.
        app.initializeFailures = 1;
        DispatcherJSPDriver driver = TestHost.newDriver(app, TestHost.WEBAPP);
        assertFalse(app.initialized);
        MessageContext ctx = TestHost.send(driver, "pid", "hello", "name", "Bob");
        assertTrue(app.initialized);
        assertEquals("Hello Bob", body(ctx));
    }

    @Test
    public void initializeFailingAgainShowsTheErrorPage() throws Exception
    {
        // With two failures the request's retry fails as well; the failure reaches
        // prepareForErrorPage, whose default answer 1 has the error page rendered.
        app.initializeFailures = 2;
        DispatcherJSPDriver driver = TestHost.newDriver(app, TestHost.WEBAPP);
        MessageContext ctx = TestHost.send(driver, "pid", "hello", "name", "Bob");
        assertEquals("Error page", body(ctx));
        assertFalse(app.initialized);
        assertTrue(TestHost.causes(app.lastError), TestHost.causes(app.lastError).contains("application initialize fails"));
    }

    @Test
    public void failingPageShowsTheErrorPageOn1() throws Exception
    {
        DispatcherJSPDriver driver = TestHost.newDriver(app, TestHost.WEBAPP);
        // The broken page throws; with errorCode at its default 1 the driver renders the error
        // pid's page and hands the cause to prepareForErrorPage.
        MessageContext ctx = TestHost.send(driver, "pid", "broken");
        assertEquals("Error page", body(ctx));
        assertTrue(TestHost.causes(app.lastError), TestHost.causes(app.lastError).contains("broken page fails"));
    }

    @Test
    public void failingPageIsLeftToTheApplicationOn2() throws Exception
    {
        // With answer 2 the failure is still reported to the application, but no error page is
        // rendered.
        app.errorCode = 2;
        DispatcherJSPDriver driver = TestHost.newDriver(app, TestHost.WEBAPP);
        MessageContext ctx = TestHost.send(driver, "pid", "broken");
        assertFalse(body(ctx).contains("Error page"));
        assertTrue(TestHost.causes(app.lastError), TestHost.causes(app.lastError).contains("broken page fails"));
    }

    @Test
    public void failingPageIsRethrownOnOtherAnswers() throws Exception
    {
        // An answer other than 1 or 2, here 0, makes service rethrow, wrapping the cause under a
        // message that names the pid.
        app.errorCode = 0;
        DispatcherJSPDriver driver = TestHost.newDriver(app, TestHost.WEBAPP);
        CCLRuntimeException e = assertThrows(CCLRuntimeException.class, () -> TestHost.send(driver, "pid", "broken"));
        assertTrue(TestHost.causes(e), TestHost.causes(e).contains("Exception occured processing pid broken"));
        assertTrue(TestHost.causes(e), TestHost.causes(e).contains("broken page fails"));
    }

    @Test
    public void failingErrorPageIsNotDispatchedAgain() throws Exception
    {
        // When the error pid is the page that fails, the driver does not enter the error path
        // again: lastError stays null, so prepareForErrorPage was never called, and the failure is
        // rethrown.
        app.errorPid = "broken";
        DispatcherJSPDriver driver = TestHost.newDriver(app, TestHost.WEBAPP);
        CCLRuntimeException e = assertThrows(CCLRuntimeException.class, () -> TestHost.send(driver, "pid", "broken"));
        assertTrue(TestHost.causes(e), TestHost.causes(e).contains("broken page fails"));
        assertNull(app.lastError);
    }

    @Test
    public void requestWithoutPidFailsWithoutErrorPage() throws Exception
    {
        DispatcherJSPDriver driver = TestHost.newDriver(app, TestHost.WEBAPP);
        // Without a pid field the request fails before the error path is reached, so lastError
        // stays null.
        CCLRuntimeException e = assertThrows(CCLRuntimeException.class, () -> TestHost.send(driver, "name", "Bob"));
        assertTrue(TestHost.causes(e), TestHost.causes(e).contains("null page id"));
        assertNull(app.lastError);
    }

    @Test
    public void processRequestFalseRunsNoPage() throws Exception
    {
        // processRequest returning false stops the request before any page runs; the status the
        // application set still reaches the context as a string, the attachment holds only the
        // blank line, and endRequest runs once.
        app.processResult = false;
        app.status = 204;
        DispatcherJSPDriver driver = TestHost.newDriver(app, TestHost.WEBAPP);
        MessageContext ctx = TestHost.send(driver, "pid", "hello", "name", "Bob");
        assertEquals("204", ctx.getProperty("response.status_code"));
        assertEquals("\r\n", TestHost.response(ctx));
        assertEquals(1, app.endRequests);
    }

    @Test
    public void pageCookieGoesIntoTheResponseEnvelope() throws Exception
    {
        DispatcherJSPDriver driver = TestHost.newDriver(app, TestHost.WEBAPP);
        // The hello page is given lang=fr and the driver is expected to copy the resulting lang
        // cookie into a setCookie element of the response envelope.
        MessageContext ctx = TestHost.send(driver, "pid", "hello", "name", "Bob", "lang", "fr");
        Element cookie = ((BIBusEnvelope) ctx.getProperty("response.envelope")).getEnvelope().element("setCookie");
        assertEquals("lang", cookie.elementText("name"));
        assertEquals("fr", cookie.elementText("value"));
    }

    @Test
    public void disposeClosesTheApplication() throws Exception
    {
        DispatcherJSPDriver driver = TestHost.newDriver(app, TestHost.WEBAPP);
        assertTrue(app.initialized);
        // dispose reaches the application's close, which clears initialized.
        driver.dispose();
        assertFalse(app.initialized);
    }

    @Test
    public void tracesTheRequestEnvelope() throws Exception
    {
        DispatcherJSPDriver driver = TestHost.newDriver(app, TestHost.WEBAPP);
        Logger trace = Logger.getLogger("Trace.DISPATCHERJSP");
        StringWriter out = new StringWriter();
        // The pattern puts the logger name before the message, so the assertion can tell the
        // envelope was logged by the MESSAGE_CONTEXT child logger.
        WriterAppender appender = new WriterAppender(new PatternLayout("%c %m%n"), out);
        trace.addAppender(appender);
        // The child logger has no level of its own, so it inherits INFO from this one.
        trace.setLevel(Level.INFO);
        try
        {
            TestHost.send(driver, "pid", "hello", "name", "Bob");
        }
        finally
        {
            trace.setLevel(null);
            trace.removeAppender(appender);
        }
        // Fields appear in the order send added them to the envelope.
        assertTrue(out.toString(), out.toString().contains("Trace.DISPATCHERJSP.MESSAGE_CONTEXT <envelope><formFieldVars>"
                + "<field><name>pid</name><value>hello</value></field>"
                + "<field><name>name</name><value>Bob</value></field></formFieldVars></envelope>"));
    }
}
