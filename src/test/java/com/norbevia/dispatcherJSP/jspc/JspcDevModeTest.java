/*
 * Drives a dev-mode driver whose pages compile when first requested, and checks compile, reuse and
 * recompile through class-file times and rendered text. setUp wipes the page, generated Java and
 * class directories, copies the fixtures plus four copies of page.jsp, then builds one driver
 * shared by every test. A test changes a file by writing it with a modification time well past its
 * class file's, so the source is clearly newer.
 */
package com.norbevia.dispatcherJSP.jspc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.norbevia.dispatcherJSP.TestHost;
import com.norbevia.dispatcherJSP.api.DispatcherJSPDriver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Dev mode (src/test/dev/dispatcherJSP.properties): pages under target/webapp/devpages are
 * compiled on demand. Each test has its own page, so the tests do not depend on their order.
 */
public class JspcDevModeTest
{
    /**
     * The webapp root comes from the test.webapp system property; new File throws
     * NullPointerException if it is unset.
     */
    private static final File WEBAPP = new File(System.getProperty("test.webapp"));
    private static final File PAGES = new File(WEBAPP, "devpages");
    private static DispatcherJSPDriver driver;

    @BeforeClass
    public static void setUp() throws Exception
    {
        // Clearing earlier output first means each page's first request really compiles.
        for (String dir : new String[] { "devpages", "_1_jsp_java/devpages", "_3_jspc_classes/devpages" })
            delete(new File(WEBAPP, dir).toPath());
        Path fixtures = new File("src/test/jspc/devpages").toPath();
        PAGES.mkdirs();
        try (Stream<Path> files = Files.list(fixtures))
        {
            // The cast lets a for-each loop walk the stream, which try-with-resources closes.
            for (Path f : (Iterable<Path>) files::iterator)
                Files.copy(f, PAGES.toPath().resolve(f.getFileName()));
        }
        // Four copies of one source give the tests identical pages under distinct class names.
        for (String name : new String[] { "first", "same", "edited", "plain" })
            Files.copy(fixtures.resolve("page.jsp"), PAGES.toPath().resolve(name + ".jsp"));
        TestHost.TestApplication app = new TestHost.TestApplication(new File(PAGES, "master.xml").getPath());
        app.errorCode = 0; // failures are rethrown from service
        driver = TestHost.newDriver(app, WEBAPP.getPath());
    }

    @Test
    public void compilesPageOnFirstRequest() throws Exception
    {
        assertEquals("Page v1 x", render("first"));
        assertTrue(new File(WEBAPP, "_1_jsp_java/devpages/first_jsp.java").isFile());
        assertTrue(classFile("first").isFile());
    }

    @Test
    public void doesNotRecompileUnchangedPage() throws Exception
    {
        render("same");
        // A marker time that a new compile would overwrite.
        long marker = (classFile("same").lastModified() / 1000 + 10) * 1000;
        assertTrue(classFile("same").setLastModified(marker));
        assertEquals("Page v1 x", render("same"));
        // An unchanged time shows the second request reused the class.
        assertEquals(marker, classFile("same").lastModified());
    }

    @Test
    public void recompilesAfterJspChanges() throws Exception
    {
        assertEquals("Page v1 x", render("edited"));
        long compiled = classFile("edited").lastModified();
        // The new source is dated 5 s after the class so it reads as newer.
        write("edited.jsp", "Page v2 <%= request.getParameter(\"name\") %>", compiled + 5000);
        assertEquals("Page v2 x", render("edited"));
        assertNotEquals(compiled, classFile("edited").lastModified());
    }

    @Test
    public void recompilesAfterIncludedFileChanges() throws Exception
    {
        assertEquals("before part v1 after", render("included"));
        // Only the included fragment changes; the page must recompile because a file it includes
        // is newer.
        write("part.jspf", "part v2", classFile("included").lastModified() + 5000);
        assertEquals("before part v2 after", render("included"));
    }

    @Test
    public void buildsAPageNamedByItsJavaClass()
    {
        // The class generator is asked directly for a class by its Java name, with no request; the
        // loaded class keeps that name.
        assertEquals("devpages.plain_jsp", JspcControl._jspcClassGenerator.buildDynClass("devpages.plain_jsp", null).getClassObject().getName());
    }

    @Test
    public void jspsWithErrorsFailNamingThem() throws Exception
    {
        // Jasper rejects the JSP itself.
        assertTrue(failure("bad").contains("devpages/bad.jsp"));
        // The JSP translates, but javac rejects the Java: its report is in the error too.
        String javaError = failure("javaError");
        assertTrue(javaError, javaError.contains("devpages/javaError.jsp"));
        assertTrue(javaError, javaError.contains("undefinedVariable"));
    }

    /** The messages of the cause chain of the request's failure. */
    private static String failure(String pid)
    {
        // Any Exception is accepted, so the checks rest only on the cause-chain text.
        return TestHost.causes(assertThrows(Exception.class, () -> TestHost.send(driver, "pid", pid)));
    }

    /** The body of the page's response. */
    private static String render(String pid) throws Exception
    {
        String response = TestHost.response(TestHost.send(driver, "pid", pid, "name", "x"));
        // Trimmed, so whitespace the page source leaves around its output does not matter.
        return response.substring(response.indexOf("\r\n\r\n") + 4).trim();
    }

    private static File classFile(String page)
    {
        return new File(WEBAPP, "_3_jspc_classes/devpages/" + page + "_jsp.class");
    }

    private static void write(String name, String content, long lastModified) throws IOException
    {
        File f = new File(PAGES, name);
        Files.write(f.toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
        // The assertion makes a failed time change show up here rather than as a missed recompile.
        assertTrue(f.setLastModified(lastModified));
    }

    private static void delete(Path dir) throws IOException
    {
        if (!Files.exists(dir))
            return;
        try (Stream<Path> paths = Files.walk(dir))
        {
            // Reverse order lists children before their parents, so each directory is already
            // empty when deleted.
            paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }
}
