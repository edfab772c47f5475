/*
 * Buffers the whole response from the rest of the chain, then checks whether the result is XML. If
 * it is, and the request has not already been marked as applied, it stores the servlet path, the
 * buffer and a marker as request attributes. It then forwards the request with the real response
 * to the servlet named by the "cocoon-servlet" init parameter.
 */
package com.jalvevex.cocoon;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * A filter for Cocoon, the filter checks the response and if it is an XML
 * file then the CocoonServlet proxy is called to process it.
 */
public class CocoonFilter implements Filter {

  /**
   * Request attribute keys shared with CocoonServlet and ProducerFromFilter, so all three must use
   * these same constants.
   */
  public static final String BUFFER   = "_cocoon_buffer";
  public static final String BASEPATH = "_cocoon_basepath";
  public static final String APPLIED  = "_cocoon_applied";

  private FilterConfig filterConfig;

  public void doFilter(ServletRequest request,
                       ServletResponse response,
                       FilterChain chain) throws IOException, ServletException {

    BufferResponse              bufferResponse = new BufferResponse(response);
    HttpServletRequest     httpServletRequest = (HttpServletRequest)request;

    chain.doFilter(httpServletRequest, bufferResponse);

    //
    // Process through cocoon if an XML file
    //
    if (bufferResponse.isXML() && request.getAttribute(APPLIED) == null) {
      // Saved before forwarding because the forward replaces the request's servlet path, and
      // CocoonServlet reads this value back.
      request.setAttribute(BASEPATH, httpServletRequest.getServletPath());
      request.setAttribute(BUFFER, bufferResponse);
      request.setAttribute(APPLIED, Boolean.TRUE);

      // The unwrapped response is passed, so the forwarded servlet writes to the client rather
      // than into the buffer.
      cocoonDispatcher().forward(httpServletRequest, response);
    }
  }

  public void init(FilterConfig filterConfig) {
    setFilterConfig(filterConfig);
  }

  public FilterConfig getFilterConfig() {
    return filterConfig;
  }

  public void setFilterConfig(FilterConfig filterConfig) {
    this.filterConfig = filterConfig;
  }

  private RequestDispatcher cocoonDispatcher() throws ServletException {
    // Yields null when the init parameter is absent or names no servlet, which the check below
    // turns into a ServletException.
    RequestDispatcher rd = filterConfig.getServletContext().getNamedDispatcher(filterConfig.getInitParameter("cocoon-servlet"));
    if (rd == null) {
      throw new ServletException("Could not locate Cocoon servlet (check cocoon-servlet init param)");
    }
    return rd;
  }

}
