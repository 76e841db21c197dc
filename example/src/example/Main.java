/*
 * Drives the dispatcher without a servlet container. It builds a driver around ExampleApplication,
 * then for each of four pids packs form fields and headers into a MessageContext and calls
 * service. It prints the status code, the boundary and the body of the first attachment. The
 * driver is disposed after the last request.
 */
package example;

import com.norbevia.dispatcherJSP.api.DispatcherJSPDriver;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;

import java.io.InputStream;
import java.util.Iterator;

import javax.mail.internet.InternetHeaders;

import org.dom4j.Element;

/**
 * Does the bus host's part: creates a driver for the example application, sends it one request
 * per page and prints what comes back.
 */
public class Main
{
    public static void main(String[] args) throws Exception
    {
        DispatcherJSPDriver driver = DispatcherJSPDriver.GetNewDispatcherDriver(
                new ExampleApplication("example/webapp/pagemap/master.xml"),
                "localhost", 8080, "example/webapp", "example host", "example");

        send(driver, new String[] { "pid", "hello", "name", "World" });
        send(driver, new String[] { "pid", "withFile" });
        send(driver, new String[] { "pid", "withPage", "name", "included page" });
        send(driver, new String[] { "pid", "broken" });

        driver.dispose();
    }

    private static void send(DispatcherJSPDriver driver, String[] fields) throws Exception
    {
        BIBusEnvelope envelope = new BIBusEnvelope();
        // fields alternates name and value, so it must have even length, or fields[i + 1] throws
        // ArrayIndexOutOfBoundsException. Each pair becomes a <field> element with <name> and
        // <value> children.
        for (int i = 0; i < fields.length; i += 2)
        {
            Element field = envelope.getFormFieldVars().addElement("field");
            field.addElement("name").setText(fields[i]);
            field.addElement("value").setText(fields[i + 1]);
        }
        InternetHeaders headers = new InternetHeaders();
        headers.addHeader("Cookie", "visitor=example");
        headers.addHeader("User-Agent", "example host");

        MessageContext context = new MessageContext();
        context.setProperty("request.envelope", envelope);
        context.setProperty("request.headers", headers);

        // fields[1] is the pid's value because every caller puts the "pid" pair first.
        System.out.println("=== pid " + fields[1]);
        driver.service(context);
        System.out.println("response.status_code: " + context.getProperty("response.status_code"));
        System.out.println("response.boundary: " + context.getProperty("response.boundary"));
        // Only the first attachment is read. It is decoded as ISO-8859-1, which maps each byte to
        // exactly one character.
        InputStream in = (InputStream) ((Iterator) context.getProperty("response.attachments")).next();
        System.out.println(new String(in.readAllBytes(), "ISO-8859-1"));
        in.close();
    }
}
