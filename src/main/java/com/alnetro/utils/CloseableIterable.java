/*
 * Lets a plain Iterable be used in try-with-resources. The wrapper hands out the source's
 * iterators and passes close on to the source only when the source is itself Closeable.
 */
package com.alnetro.utils;

import java.io.Closeable;
import java.io.IOException;
import java.util.Iterator;

/**
 * An iterable that releases its resources, such as sockets or file handles, when closed.
 */
public interface CloseableIterable<T> extends Iterable<T>, Closeable {

  /**
   * Wrap an iterable whose close, if it has one, is called when the wrapper is closed.
   * @param iterable The iterable to wrap
   * @return A closeable iterable over the same items
   */
  static <T> CloseableIterable<T> wrap(Iterable<T> iterable) {
    return new CloseableIterable<T>() {
      @Override
      public Iterator<T> iterator() {
        return iterable.iterator();
      }

      @Override
      public void close() throws IOException {
        // For a source that is not Closeable, close does nothing.
        if (iterable instanceof Closeable) {
          ((Closeable) iterable).close();
        }
      }
    };
  }
}
