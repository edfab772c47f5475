/*
 * Stand-in for Cocoon 1.x, which no registry serves: only the members
 * this project calls. It styles the producer's document with the
 * stylesheet its <?xml-stylesheet?> names, using the JDK's XSLT.
 */
package org.apache.cocoon;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.net.URL;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.cocoon.framework.Status;
import org.apache.cocoon.producer.AbstractProducer;

/**
 * Serves the producer's document, styled, and keeps the last output of
 * each path for as long as the producer reports no change.
 */
public class Cocoon extends HttpServlet {

  private AbstractProducer producer;
  private Hashtable<String, Page> pages = new Hashtable<>();

  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    try {
      producer = (AbstractProducer)Class.forName(config.getInitParameter("producer"))
          .getDeclaredConstructor().newInstance();
    } catch (Exception e) {
      throw new ServletException("Could not create producer", e);
    }
    if (producer instanceof Status) {
      log(((Status)producer).getStatus());
    }
  }

  public void service(HttpServletRequest request,
                      HttpServletResponse response) throws IOException, ServletException {
    String path = (String)request.getAttribute("javax.servlet.include.servlet_path");
    if (path == null) {
      path = request.getServletPath();
    }

    Page page = pages.get(path);
    if (page == null || producer.hasChanged(request)) {
      page = style(request);
      pages.put(path, page);
    }

    response.setContentType(page.type);
    response.setCharacterEncoding(page.encoding);
    response.getOutputStream().write(page.body);
  }

  private Page style(HttpServletRequest request) throws ServletException {
    try {
      StringWriter xml = new StringWriter();
      producer.getStream(request).transferTo(xml);

      // The stylesheet's href is resolved against the page's own path
      TransformerFactory factory = TransformerFactory.newInstance();
      Source stylesheet = factory.getAssociatedStylesheet(
          new StreamSource(new StringReader(xml.toString()), "file:" + producer.getPath(request)),
          null, null, null);

      Transformer transformer;
      if (stylesheet == null) {
        transformer = factory.newTransformer();
      } else {
        URL url = getServletContext().getResource(new URI(stylesheet.getSystemId()).getPath());
        transformer = factory.newTransformer(new StreamSource(url.toString()));
      }

      ByteArrayOutputStream body = new ByteArrayOutputStream();
      transformer.transform(new StreamSource(new StringReader(xml.toString())), new StreamResult(body));

      Page page = new Page();
      page.type     = transformer.getOutputProperty(OutputKeys.MEDIA_TYPE);
      page.encoding = transformer.getOutputProperty(OutputKeys.ENCODING);
      page.body     = body.toByteArray();
      return page;
    } catch (Exception e) {
      throw new ServletException("Could not style " + producer.getPath(request), e);
    }
  }

  private static class Page {
    String type;
    String encoding;
    byte[] body;
  }

}
