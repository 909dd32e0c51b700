// A stand-in for the data runtime, the host program that starts the extractor driver and speaks
// Protocol's binary protocol with it; the real runtime is not part of this project. It uses the
// JDK alone:
//
//   java stubs/DataRuntime.java CONNECTION_STRING CONFIG BATCH... -- DRIVER_COMMAND...
//
// A BATCH is "list" (a listing, command id 0) or "get:FILE" (a data batch for FILE, command id 1).
// It sends them in order, prints each frame the driver sends back as a line, closes the driver's
// stdin and prints the driver's exit status.

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class DataRuntime {
  private static final int CHUNK_SIZE = 4096;
  private static DataInputStream s_frames;
  private static DataOutputStream s_commands;
  private static byte[] s_cookie = new byte[0];
  /** The highest offset of each listed partition, sent as a data batch's end offset. */
  private static final Map<String, Long> s_highestOffsets = new HashMap<>();

  public static void main(String[] args) throws Exception {
    int split = Arrays.asList(args).indexOf("--");
    Process driver = new ProcessBuilder(Arrays.copyOfRange(args, split + 1, args.length))
        .redirectError(ProcessBuilder.Redirect.INHERIT).start();
    s_frames = new DataInputStream(driver.getInputStream());
    s_commands = new DataOutputStream(new BufferedOutputStream(driver.getOutputStream()));
    try {
      for (String batch : Arrays.copyOfRange(args, 2, split)) {
        boolean listing = batch.equals("list");
        writeLong(listing ? 0 : 1);
        writeString(args[0]);
        writeString(args[1]);
        writeString("");
        writeBytes(s_cookie);
        writeLong(0);
        writeString("");
        writeLong(0);
        writeLong(0);
        if (listing) {
          s_commands.flush();
          readListing();
        } else {
          String file = batch.substring("get:".length());
          writeString(file);
          writeLong(0);
          writeLong(s_highestOffsets.getOrDefault(file, 0L));
          writeString("");
          s_commands.flush();
          readData();
        }
      }
    } catch (EOFException e) {
      System.out.println("the driver's output ended");
    }
    s_commands.close();
    System.out.println("exit status " + driver.waitFor());
  }

  private static void readListing() throws IOException {
    while (true) {
      long frame = readLong();
      if (frame == 1) {
        String name = readString();
        long lowest = readLong();
        long highest = readLong();
        s_highestOffsets.put(name, highest);
        System.out.printf("partition %s offsets %d %d %d extra args '%s'%n",
            name, lowest, highest, readLong(), readString());
      } else if (frame == 3) {
        s_cookie = readBytes();
        System.out.println("cookie " + new String(s_cookie, StandardCharsets.UTF_8));
      } else if (frame == 8) {
        System.out.println("extra metadata " + readLong());
      } else {
        expect(2, frame);
        System.out.println("stream end, batches left " + readLong());
        return;
      }
    }
  }

  private static void readData() throws IOException {
    expect(6, readLong());
    expect(1, readLong());
    boolean seekable = s_frames.readBoolean();
    System.out.println("seekable " + seekable);
    if (!seekable) {
      long frame;
      while ((frame = readLong()) == 6) {
        printData();
      }
      expect(7, frame);
    } else {
      s_commands.writeByte(0);
      s_commands.flush();
      expect(6, readLong());
      expect(8, readLong());
      long size = readLong();
      System.out.println("size " + size);
      for (long offset = 0; offset < size; offset += CHUNK_SIZE) {
        s_commands.writeByte(1);
        writeLong(offset);
        writeLong(Math.min(CHUNK_SIZE, size - offset));
        s_commands.flush();
        expect(6, readLong());
        printData();
      }
      s_commands.writeByte(3);
      s_commands.flush();
      expect(7, readLong());
    }
    System.out.println("end of batch, batches left " + readLong());
  }

  private static void printData() throws IOException {
    byte[] data = readBytes();
    System.out.println("data " + data.length + " bytes: " + new String(data, StandardCharsets.UTF_8));
  }

  private static void expect(long wanted, long frame) throws IOException {
    if (frame != wanted) {
      throw new IOException("expected frame " + wanted + ", got " + frame);
    }
  }

  // The wire format: 64-bit little-endian longs; bytes and UTF-8 strings after their length.

  private static long readLong() throws IOException {
    return Long.reverseBytes(s_frames.readLong());
  }

  private static byte[] readBytes() throws IOException {
    byte[] data = new byte[(int) readLong()];
    s_frames.readFully(data);
    return data;
  }

  private static String readString() throws IOException {
    return new String(readBytes(), StandardCharsets.UTF_8);
  }

  private static void writeLong(long value) throws IOException {
    s_commands.writeLong(Long.reverseBytes(value));
  }

  private static void writeBytes(byte[] data) throws IOException {
    writeLong(data.length);
    s_commands.write(data);
  }

  private static void writeString(String value) throws IOException {
    writeBytes(value.getBytes(StandardCharsets.UTF_8));
  }
}
