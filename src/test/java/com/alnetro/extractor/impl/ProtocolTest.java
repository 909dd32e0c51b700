/*
 * Tests Protocol.runExtractFileProtocol by writing little-endian commands into a buffer,
 * installing that buffer as System.in, capturing System.out and then checking the decoded frames
 * in order. The Recording extractors keep the PartitionInfo they were given, so a test can check
 * how the header was parsed. System.in and System.out are global, so each test swaps them and
 * restores them afterwards. The last two tests go through ExtractorDriver.main: one in this JVM,
 * where the run succeeds, and one in a child process, because a failure calls System.exit.
 */
package com.alnetro.extractor.impl;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnetro.config.PartitionInfo;
import com.alnetro.extractor.exposed.Extractor;
import com.alnetro.extractor.exposed.PositionedReadable;
import com.google.common.io.LittleEndianDataInputStream;
import com.google.common.io.LittleEndianDataOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ProtocolTest {
  private final InputStream m_savedIn = System.in;
  private final PrintStream m_savedOut = System.out;
  private final ByteArrayOutputStream m_commandBytes = new ByteArrayOutputStream();
  /**
   * Commands are staged here, and redirect copies them to stdin. Anything written after redirect
   * is not seen.
   */
  private final LittleEndianDataOutputStream m_commands =
      new LittleEndianDataOutputStream(m_commandBytes);

  @AfterEach
  void restoreStandardStreams() {
    System.setIn(m_savedIn);
    System.setOut(m_savedOut);
  }

  /** An extractor that keeps what the protocol handed it last and returns what the test set. */
  private static class Recording implements Extractor {
    PartitionInfo m_info;
    Iterable<String> m_files;
    Iterable<Partition> m_partitions;
    InputStream m_stream;

    @Override
    public Iterable<String> makeListFilesIterator(PartitionInfo pcai) {
      m_info = pcai;
      return m_files;
    }

    @Override
    public Iterable<Partition> makeListPartitionsIterator(PartitionInfo pcai) {
      return m_partitions;
    }

    @Override
    public InputStream extractFile(PartitionInfo pcai) {
      m_info = pcai;
      return m_stream;
    }
  }

  /** Started by name through ExtractorDriver.main: lists nothing and records its close. */
  public static class Empty extends Recording {
    /**
     * This field is static because the driver builds its own instance by reflection, so the test
     * can reach it only through the class. The test resets it before each run.
     */
    static boolean s_closed;

    public Empty() {
      m_files = List.of();
    }

    @Override
    public void close() {
      s_closed = true;
    }
  }

  /** Started by name in a child process: its file listing fails while it is iterated. */
  public static class FailingListing extends Recording {
    public FailingListing() {
      // The lambda is the Iterable's iterator(), so the exception is thrown when the protocol
      // starts iterating, not when makeListFilesIterator returns.
      m_files = () -> {
        throw new IllegalStateException("source is gone");
      };
    }
  }

  private static class Bytes extends PositionedReadable {
    private final byte[] m_bytes;
    private int m_position;

    Bytes(String text) {
      m_bytes = text.getBytes(UTF_8);
    }

    @Override
    public int read() {
      return m_position < m_bytes.length ? m_bytes[m_position++] & 0xff : -1;
    }

    @Override
    public void readAt(long offset, byte[] data) {
      // The offset is cast to int, and a range past the end makes arraycopy throw
      // IndexOutOfBoundsException.
      System.arraycopy(m_bytes, (int) offset, data, 0, data.length);
    }

    @Override
    public long size() {
      return m_bytes.length;
    }
  }

  private void writeString(String value) throws Exception {
    byte[] data = value.getBytes(UTF_8);
    m_commands.writeLong(data.length);
    m_commands.write(data);
  }

  /** A command id and the listing header that the runtime sends after it. */
  private void writeHeader(long commandId) throws Exception {
    m_commands.writeLong(commandId);
    // These values come back in order as the PartitionInfo fields that the first test checks:
    // connection string, config, credentials and cookie, then handle and sync id 42. The 99 is not
    // checked, and the final 1 shows up as willCommitMetadata being true.
    writeString("conn");
    writeString("config");
    writeString("credentials");
    writeString("cookie");
    m_commands.writeLong(99);
    writeString("handle");
    m_commands.writeLong(42);
    m_commands.writeLong(1);
  }

  private void writeDataHeader(String fileName, long endOffset) throws Exception {
    writeHeader(Protocol.CMD_GET_DATA);
    // A data batch adds the file name, start offset 0, the end offset that extractFile sees as
    // endOffset, and one more string.
    writeString(fileName);
    m_commands.writeLong(0);
    m_commands.writeLong(endOffset);
    writeString("dropped");
  }

  private final ByteArrayOutputStream m_frames = new ByteArrayOutputStream();

  /** Hands the commands written so far to stdin and catches what is written to stdout. */
  private void redirect() {
    System.setIn(new ByteArrayInputStream(m_commandBytes.toByteArray()));
    System.setOut(new PrintStream(m_frames));
  }

  private LittleEndianDataInputStream frames() {
    return new LittleEndianDataInputStream(new ByteArrayInputStream(m_frames.toByteArray()));
  }

  private LittleEndianDataInputStream run(Extractor extractor, String maxBatches) throws Exception {
    redirect();
    Protocol.runExtractFileProtocol(
        extractor, new CommandLineArgs(new String[] {"unused", "--max-batches", maxBatches}));
    return frames();
  }

  private static String readString(LittleEndianDataInputStream in) throws Exception {
    byte[] data = new byte[(int) in.readLong()];
    in.readFully(data);
    return new String(data, UTF_8);
  }

  private static void assertPartition(LittleEndianDataInputStream in, String name, long low,
      long high, long future, String extraArgs) throws Exception {
    // A partition frame is the id 1, then the name, three offsets and the extra-arguments string.
    assertEquals(1, in.readLong());
    assertEquals(name, readString(in));
    assertEquals(low, in.readLong());
    assertEquals(high, in.readLong());
    assertEquals(future, in.readLong());
    assertEquals(extraArgs, readString(in));
  }

  private static void assertFrames(LittleEndianDataInputStream in, long... expected)
      throws Exception {
    for (long value : expected) {
      assertEquals(value, in.readLong());
    }
  }

  private static void assertData(LittleEndianDataInputStream in, String text) throws Exception {
    // A data frame is the id 6, then a length and the bytes. text.length() equals the byte count
    // only for ASCII, which every caller here uses.
    assertFrames(in, 6, text.length());
    byte[] data = new byte[text.length()];
    in.readFully(data);
    assertEquals(text, new String(data, UTF_8));
  }

  @Test
  void listingFilesSendsPartitionsThenCookieAndMetadataThenStreamEnd() throws Exception {
    // This is a one-element array because the local class can only capture effectively final
    // variables.
    boolean[] closed = {false};
    class ClosingList implements Iterable<String>, Closeable {
      @Override
      public Iterator<String> iterator() {
        return List.of("a.csv", "b.csv").iterator();
      }

      @Override
      public void close() {
        closed[0] = true;
      }
    }
    Recording extractor = new Recording() {
      @Override
      public byte[] getCookie() {
        return "next".getBytes(UTF_8);
      }

      @Override
      public Optional<Long> getExtraMetadata() {
        return Optional.of(5L);
      }
    };
    extractor.m_files = new ClosingList();
    writeHeader(Protocol.CMD_METADATA_NORMAL);

    LittleEndianDataInputStream out = run(extractor, "2");

    PartitionInfo info = extractor.m_info;
    assertEquals("conn", info.getConnectionString());
    assertEquals("config", info.getConfig());
    assertEquals("credentials", info.getCredentials());
    assertArrayEquals("cookie".getBytes(UTF_8), info.getCookie());
    assertEquals("handle", info.getHandle());
    assertEquals(OptionalLong.of(42), info.m_syncId);
    assertTrue(info.m_willCommitMetadata);
    assertPartition(out, "a.csv", 0, 1, 1, "");
    assertPartition(out, "b.csv", 0, 1, 1, "");
    assertFrames(out, 3);
    assertEquals("next", readString(out));
    // Frame 8 carries the extra metadata 5. Frame 2 is the stream end, and its 1 is the number of
    // batches left: 2 allowed minus this one.
    assertFrames(out, 8, 5, 2, 1);
    assertEquals(0, out.available());
    assertTrue(closed[0]);
  }

  @Test
  void listingPartitionsWhenNoFileList() throws Exception {
    Recording extractor = new Recording();
    extractor.m_partitions = List.of(new Extractor.Partition("p", 3, 7, 9, "x"));
    writeHeader(Protocol.CMD_METADATA_RESCAN);

    LittleEndianDataInputStream out = run(extractor, "1");

    assertEquals(Protocol.CMD_METADATA_RESCAN, extractor.m_info.commandId);
    assertPartition(out, "p", 3, 7, 9, "x");
    // This is the stream end with 0 batches left, since the limit is 1. This extractor sends no
    // cookie or metadata frame before it.
    assertFrames(out, 2, 0);
    assertEquals(0, out.available());
    // Equal partitions are one key in a set.
    assertEquals(1, new HashSet<>(List.of(new Extractor.Partition("p", 3, 7),
        new Extractor.Partition("p", 3, 7))).size());
  }

  @Test
  void plainStreamIsPushedWhole() throws Exception {
    Recording extractor = new Recording();
    extractor.m_stream = new ByteArrayInputStream("hello".getBytes(UTF_8));
    writeDataHeader("f.txt", 5);

    LittleEndianDataInputStream out = run(extractor, "1");

    assertEquals("f.txt", extractor.m_info.getFileName());
    assertEquals(5, extractor.m_info.endOffset);
    // The byte after 6 and 1 is 0 here and 1 for the PositionedReadable below. With 0, the stream
    // is pushed as one data frame, and then 7 ends the batch with 0 batches left.
    assertFrames(out, 6, 1);
    assertEquals(0, out.readByte());
    assertData(out, "hello");
    assertFrames(out, 7, 0);
    assertEquals(0, out.available());
  }

  @Test
  void positionedReadableAnswersSizeChunkExitAndGetAll() throws Exception {
    Recording extractor = new Recording() {
      @Override
      public InputStream extractFile(PartitionInfo pcai) {
        return new Bytes("hello");
      }
    };
    writeDataHeader("f.txt", 5);
    // These commands follow the first header: 0 asks for the size, 1 with offset 2 and length 3
    // asks for a chunk, and 3 ends the batch. The second batch sends 2 to get the whole stream.
    m_commands.writeByte(0);
    m_commands.writeByte(1);
    m_commands.writeLong(2);
    m_commands.writeLong(3);
    m_commands.writeByte(3);
    writeDataHeader("f.txt", 5);
    m_commands.writeByte(2);

    LittleEndianDataInputStream out = run(extractor, "2");

    assertFrames(out, 6, 1);
    assertEquals(1, out.readByte());
    // The size is 5. "llo" is bytes 2 to 4 of "hello", which is the chunk at offset 2 with length
    // 3.
    assertFrames(out, 6, 8, 5);
    assertData(out, "llo");
    assertFrames(out, 7, 1, 6, 1);
    assertEquals(1, out.readByte());
    assertData(out, "hello");
    assertFrames(out, 7, 0);
    assertEquals(0, out.available());
  }

  @Test
  void batchesCountDownUntilInputEndsThenTheDriverClosesTheExtractor() throws Exception {
    writeHeader(Protocol.CMD_METADATA_NORMAL);
    writeHeader(Protocol.CMD_METADATA_NORMAL);
    redirect();
    Empty.s_closed = false;

    // Only two headers are staged against a limit of 3. After the second batch, stdin runs out,
    // and main returns normally after closing the extractor.
    ExtractorDriver.main(new String[] {Empty.class.getName(), "--max-batches", "3"});

    LittleEndianDataInputStream out = frames();
    // Empty lists nothing, so each batch answers with only a stream end: 2 batches left after the
    // first and 1 after the second.
    assertFrames(out, 2, 2, 2, 1);
    assertEquals(0, out.available());
    assertTrue(Empty.s_closed);
  }

  @Test
  void failingListingEndsTheProcessWithNonZeroStatus() throws Exception {
    // This runs a child JVM with the same java binary and class path, because the failure path
    // calls System.exit, which would end the test run.
    Process driver = new ProcessBuilder(
        System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
        "-cp", System.getProperty("java.class.path"),
        ExtractorDriver.class.getName(), FailingListing.class.getName()).start();
    writeHeader(Protocol.CMD_METADATA_NORMAL);
    try (OutputStream in = driver.getOutputStream()) {
      in.write(m_commandBytes.toByteArray());
    }

    assertNotEquals(0, driver.waitFor());
    // The test checks the message as well as the status, so it knows the failure came from the
    // listing.
    assertTrue(new String(driver.getErrorStream().readAllBytes(), UTF_8)
        .contains("Failed listing files"));
  }
}
