/*
 * Stand-in for Cocoon 1.x, which no registry serves: only the members
 * this project calls.
 */
package org.apache.cocoon.framework;

/**
 * A part that can describe itself for the servlet log.
 */
public interface Status {

  String getStatus();

}
