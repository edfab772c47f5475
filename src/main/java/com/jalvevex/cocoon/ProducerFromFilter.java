package com.jalvevex.cocoon;

import java.io.Reader;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

import org.apache.cocoon.framework.Status;
import org.apache.cocoon.producer.AbstractProducer;

/**
 * This producer uses the buffered response from the filter instead of a file.
 * As the file path may have changed (if "forward" was used), the original
 * file path is extracted from the request in "getPath".
 * <P>
 * The last modified date captured by the filter is recorded per path, so
 * this producer can report whether the content has changed.
 */
public class ProducerFromFilter extends AbstractProducer implements Status {

  /**
   * Keyed by BASEPATH. Each getStream overwrites that path's timestamp, so hasChanged compares
   * against the copy served last.
   */
  private Hashtable timestampMap = new Hashtable();


  public Reader getStream(HttpServletRequest request) throws Exception {
    BufferResponse bufferResponse = getBuffer(request);
    timestampMap.put(getPath(request), new Long(bufferResponse.getLastModified()));
    return bufferResponse.getReader();
  }


  public String getPath(HttpServletRequest request) {
    return (String)request.getAttribute(CocoonFilter.BASEPATH);
  }


  /**
   * The context must be the request carrying the BUFFER and BASEPATH attributes.
   */
  public boolean hasChanged(Object context) { 
    HttpServletRequest httpServletRequest = (HttpServletRequest)context;

    BufferResponse bufferResponse = null;
    boolean        hasChanged     = true;

    // A path never served through getStream counts as changed.
    if (timestampMap.containsKey(getPath(httpServletRequest))) {
      bufferResponse = getBuffer(httpServletRequest);
      long previous  = ((Long)timestampMap.get(getPath(httpServletRequest))).longValue();

      // A zero on either side counts as changed, so content without a date is never treated as
      // unchanged.
      if (previous == 0 || bufferResponse.getLastModified() == 0) {
        hasChanged = true;
      } else if (previous == bufferResponse.getLastModified()) {
        hasChanged = false;
      } else {
        hasChanged = true;
      }
    } else {
      hasChanged = true;
    }

    return hasChanged;
  }


  public String getStatus() {
    return "Producer from javax.servlet.Filter";
  }


  private BufferResponse getBuffer(HttpServletRequest request) {
    return (BufferResponse)request.getAttribute(CocoonFilter.BUFFER);
  }

}
