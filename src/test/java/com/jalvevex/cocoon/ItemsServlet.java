package com.jalvevex.cocoon;

import java.io.IOException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * An XML source to try the filter with: writes the "item" parameters as a
 * page styled by items.xsl, declared text/xml unless "type" names another
 * content type. A "modified" parameter is reported as its Last-Modified.
 */
@WebServlet("/items")
public class ItemsServlet extends HttpServlet {

  protected long getLastModified(HttpServletRequest request) {
    String modified = request.getParameter("modified");
    // -1 means no Last-Modified to HttpServlet. A non-numeric value throws NumberFormatException.
    return modified == null ? -1 : Long.parseLong(modified);
  }

  protected void doGet(HttpServletRequest request,
                       HttpServletResponse response) throws IOException {
    String   type  = request.getParameter("type");
    String[] items = request.getParameterValues("item");

    StringBuilder page = new StringBuilder("<?xml version=\"1.0\"?>\n"
        + "<?xml-stylesheet href=\"items.xsl\" type=\"text/xsl\"?>\n<items>");
    // Without any "item" parameter the page lists apples and pears.
    for (String item : items == null ? new String[] {"apples", "pears"} : items) {
      page.append("<item>").append(item).append("</item>");
    }
    // The length set below counts these ASCII bytes, so it matches the body exactly.
    byte[] body = page.append("</items>\n").toString().getBytes("US-ASCII");

    response.setContentType(type == null ? "text/xml" : type);
    response.setContentLength(body.length);
    response.getOutputStream().write(body);
  }

}
