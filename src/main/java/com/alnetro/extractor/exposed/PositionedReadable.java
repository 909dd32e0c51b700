package com.alnetro.extractor.exposed;

import java.io.IOException;
import java.io.InputStream;

/**
 * A stream that an extractor may return from extractFile so that the runtime reads it in chunks at
 * the offsets it asks for, rather than having the whole stream pushed.
 */
public abstract class PositionedReadable extends InputStream {

  /**
   * Fill data with the bytes of the stream that start at offset.
   * @param offset The offset of the first byte to read
   * @param data The array to fill, whole
   */
  public abstract void readAt(long offset, byte[] data) throws IOException;

  /**
   * @return The total length of the stream in bytes
   */
  public abstract long size() throws IOException;
}
