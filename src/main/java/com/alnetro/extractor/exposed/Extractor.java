package com.alnetro.extractor.exposed;

import com.alnetro.config.PartitionInfo;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.Optional;

/**
 * The protocol calls makeListFilesIterator first. A stream from extractFile that implements
 * PositionedReadable is read in chunks on request; any other stream is pushed whole.
 */
public interface Extractor extends Closeable {

  /**
   * Class that represents a partition of data within a data source, such as a offsets range of a
   * file. Also contains any extra arguments for the extractor.
   */
  public static class Partition {
    public final String name;
    public final long lowestAvailableOffset;
    public final long highestAvailableOffset;
    public final long futureAvailableOffset;
    public final String extraArgs;

    public Partition(
        String name,
        long lowestAvailableOffset,
        long highestUnavailableOffset,
        long futureHighestUnavailableOffset,
        String extraArgs) {
      this.name = name;
      this.lowestAvailableOffset = lowestAvailableOffset;
      // The third argument is stored as highestAvailableOffset and the fourth as
      // futureAvailableOffset, whatever the parameter names say.
      this.highestAvailableOffset = highestUnavailableOffset;
      this.futureAvailableOffset = futureHighestUnavailableOffset;
      this.extraArgs = extraArgs;
    }

    public Partition(
        String name,
        long lowestAvailableOffset,
        long highestUnavailableOffset,
        long futureHighestUnavailableOffset) {
      // extraArgs defaults to "" rather than null, so callers of the shorter constructors get a
      // non-null value.
      this(name, lowestAvailableOffset, highestUnavailableOffset, futureHighestUnavailableOffset, "");
    }

    public Partition(
        String name,
        long lowestAvailableOffset,
        long highestUnavailableOffset) {
      // The future offset copies the highest one, so Partition("f", 0, 1) has offsets 0, 1 and 1.
      this(name, lowestAvailableOffset, highestUnavailableOffset, highestUnavailableOffset);
    }

    @Override
    public boolean equals(Object obj) {
      if (obj == null) {
        return false;
      } else if (obj.getClass() != this.getClass()) {
        // Requires an exact class match, so a subclass instance never equals a plain Partition.
        return false;
      } else {
        Partition other = (Partition)(obj);
        // All five fields must match; extraArgs may be null on either side.
        return other.name.equals(this.name)
               && other.lowestAvailableOffset == this.lowestAvailableOffset
               && other.highestAvailableOffset == this.highestAvailableOffset
               && other.futureAvailableOffset == this.futureAvailableOffset
               && Objects.equals(other.extraArgs, this.extraArgs);
      }
    }

    @Override
    public int hashCode() {
      return Objects.hash(name, lowestAvailableOffset, highestAvailableOffset, futureAvailableOffset, extraArgs);
    }
  }

  /*
  The iterable objects returned by the methods in the Extractor class should implement a
  closeable interface so that it is possible to release any resources acquired by the iterable,
  for example sockets, file handles, etc. By default however extractors cannot be assumed to do so,
  so any object wrapped must extend the Closeable interface. The `CloseableIterable.wrap` will
  provide such an object should you need to create it.
  An example of how to use this is:

  try (CloseableIterable<String> closeable = CloseableIterable.wrap(extractor.makeListFilesIterator(pcai))) {
    for (String item : closeable) {
      ...
    }
  }
  */

  /**
   * Return an iterable of string objects that represent files in the data source.
   */
  Iterable<String> makeListFilesIterator(PartitionInfo pcai) throws Exception;

  /**
   * Return an iterable that represent partitions in the data source
   */
  default Iterable<Partition> makeListPartitionsIterator(PartitionInfo pcai) throws Exception {
    // The protocol calls this only when makeListFilesIterator returned null, so extractors that
    // list files need not override it.
    return null;
  }

  /**
   * Return an InputStream that will read the data contained in the file.  A Partition object includes the start offset
   * that needs to be read in the pcai argument, such that the caller can seek to that point
   * to begin reading. The end offset is not included since it is possible to read a file up
   * until the end and the caller will stop calling read() once
   * end - start bytes have been pushed.
   */
  InputStream extractFile(PartitionInfo pcai) throws Exception;
  
  /**
   * Returns the cookie from the latest batch for use in the command execution
   * @return The cookie in the form of a byte array
   */
  default byte[] getCookie() throws Exception { return null; }

  /**
   * Returns additional metadata for the use of the runtime for some functionality
   * @return The metadata value that you would like to the runtime.
   */
  default Optional<Long> getExtraMetadata() throws Exception { return Optional.empty(); }

  /**
   * This method is invoked before the data runtime discards the Extractor object. It should be used to clean up
   * any remaining resources (i.e. files and connections)
   * @throws IOException
   */
  @Override
  default void close() throws IOException {}
}
