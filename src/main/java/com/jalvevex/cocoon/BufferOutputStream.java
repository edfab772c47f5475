package com.jalvevex.cocoon;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

/**
 * Buffers all output written to the output stream.
 */

public class BufferOutputStream extends ServletOutputStream {

  /**
   * Holds every byte written; nothing goes to the real response from this stream, and getData
   * returns a copy of all of it.
   */
  private ByteArrayOutputStream bytes = new ByteArrayOutputStream();

  public void write(byte[] b, int off, int len) throws IOException {
    bytes.write(b, off, len);
  }

  public void write(int b) throws IOException {
    bytes.write(b);
  }

  public void flush() throws IOException {
    bytes.flush();
  }

  public void close() throws IOException {
    bytes.close();
  }

  public byte[] getData() throws IOException {
    // Force the flush, so the data is complete
    bytes.flush();
    return bytes.toByteArray();
  }

  public boolean isReady() {
    // Written to memory, so always ready
    return true;
  }

  /**
   * isReady always returns true, so there is never a pending write to report and the listener is
   * dropped.
   */
  public void setWriteListener(WriteListener writeListener) {
  }

}
