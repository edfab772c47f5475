/*
 * Starts one Jetty server on the loopback interface for all tests, holding the project's web app
 * at the root and a second context whose filter names a Cocoon servlet that does not exist. Each
 * test sends GET requests to ItemsServlet through the filter and checks the reply: XML styled to
 * HTML, other content types passed through unchanged, output reused while Last-Modified stays the
 * same, a 500 from the broken context, and the class path built from a web app's WEB-INF/lib.
 */
package com.jalvevex.cocoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the filter and the Cocoon servlet as the project's web.xml joins
 * them, in Jetty, with ItemsServlet as the XML source.
 */
public class CocoonFilterTest {

  /**
   * Started once per class, so the servlets and any output they keep live across all test methods.
   */
  private static Server server;

  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  @BeforeClass
  public static void start() throws Exception {
    // Only the filter and ItemsServlet are added here, so "none" names no servlet in this context.
    ServletContextHandler misconfigured = new ServletContextHandler();
    misconfigured.setContextPath("/misconfigured");
    misconfigured.addFilter(CocoonFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST))
        .setInitParameter("cocoon-servlet", "none");
    misconfigured.addServlet(ItemsServlet.class, "/items");

    // The collection sends "/misconfigured/..." to the second context and every other path to the
    // web app at "/".
    server = start(new ContextHandlerCollection(webapp("src/test/webapp"), misconfigured));
  }

  @AfterClass
  public static void stop() throws Exception {
    server.stop();
  }

  @Test
  public void stylesXml() throws Exception {
    HttpURLConnection connection = get("/items?item=apples&item=pears");
    String page = read(connection.getInputStream());

    // startsWith allows a charset parameter after the media type.
    assertTrue(connection.getContentType().startsWith("text/html"));
    assertTrue(page.contains("<li>apples</li>"));
    assertTrue(page.contains("<li>pears</li>"));
  }

  @Test
  public void passesOtherContentUnchanged() throws Exception {
    HttpURLConnection connection = get("/items?type=text/plain&item=apples");
    String expected = "<?xml version=\"1.0\"?>\n"
        + "<?xml-stylesheet href=\"items.xsl\" type=\"text/xsl\"?>\n"
        + "<items><item>apples</item></items>\n";

    assertEquals(expected, read(connection.getInputStream()));
    // The body is ASCII, so its character count equals the byte count sent as Content-Length.
    assertEquals(expected.length(), connection.getContentLengthLong());
  }

  @Test
  public void keepsOutputWhileLastModifiedIsUnchanged() throws Exception {
    // Both requests at modified=1000 return "first" because the time did not change; 2000 brings
    // "second"; with no "modified" parameter the servlet reports -1, and each such request is
    // expected to be styled afresh.
    assertTrue(page("/items?modified=1000&item=first").contains("first"));
    assertTrue(page("/items?modified=1000&item=second").contains("first"));
    assertTrue(page("/items?modified=2000&item=second").contains("second"));
    assertTrue(page("/items?item=third").contains("third"));
    assertTrue(page("/items?item=fourth").contains("fourth"));
  }

  @Test
  public void reportsMissingCocoonServlet() throws Exception {
    HttpURLConnection connection = get("/misconfigured/items");

    assertEquals(500, connection.getResponseCode());
    // HttpURLConnection throws from getInputStream on a 500, so the body is read from the error
    // stream.
    assertTrue(read(connection.getErrorStream()).contains("Could not locate Cocoon servlet"));
  }

  @Test
  public void setsClasspathFromTheWebapp() throws Exception {
    // Only WEB-INF/lib/a.jar exists under the temporary root; WEB-INF/classes is never created.
    File lib = temp.newFolder("WEB-INF", "lib");
    File jar = new File(lib, "a.jar");
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
      out.putNextEntry(new ZipEntry("a"));
    }
    WebAppContext webapp = webapp(temp.getRoot().getPath());
    Server other = start(webapp);

    // Clearing the property first means any value read afterwards was set by the "cocoon" servlet;
    // getServlet starts it if it has not started yet.
    String classpath = System.clearProperty("java.class.path");
    try {
      webapp.getServletHandler().getServlet("cocoon").getServlet();
      List<String> entries = Arrays.asList(System.getProperty("java.class.path").split(File.pathSeparator));

      assertTrue(entries.contains(jar.getCanonicalPath()));
      assertFalse(entries.contains(new File(temp.getRoot(), "WEB-INF/classes").getCanonicalPath()));
    } finally {
      // The property is JVM-wide, so it is restored for later tests.
      System.setProperty("java.class.path", classpath);
      other.stop();
    }
  }

  private static WebAppContext webapp(String resourceBase) {
    WebAppContext webapp = new WebAppContext(resourceBase, "/");
    // Every web app uses the project's own web.xml, whatever its resource base.
    webapp.setDescriptor("src/main/webapp/WEB-INF/web.xml");
    webapp.addServlet(ItemsServlet.class, "/items");
    return webapp;
  }

  private static Server start(Handler handler) throws Exception {
    // Port 0 lets the system pick a free port, which getURI then reports.
    Server started = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
    started.setHandler(handler);
    started.start();
    return started;
  }

  private static HttpURLConnection get(String path) throws Exception {
    return (HttpURLConnection)server.getURI().resolve(path).toURL().openConnection();
  }

  private static String page(String path) throws Exception {
    return read(get(path).getInputStream());
  }

  private static String read(InputStream in) throws Exception {
    try (in) {
      return new String(in.readAllBytes(), "UTF-8");
    }
  }

}
