/*
 * Stand-in for Cocoon 1.x, which no registry serves: only the members
 * this project calls.
 */
package org.apache.cocoon.producer;

import java.io.Reader;

import javax.servlet.http.HttpServletRequest;

/**
 * Supplies the XML document that Cocoon styles for a request.
 */
public abstract class AbstractProducer {

  public abstract Reader getStream(HttpServletRequest request) throws Exception;

  public abstract String getPath(HttpServletRequest request);

  public abstract boolean hasChanged(Object context);

}
