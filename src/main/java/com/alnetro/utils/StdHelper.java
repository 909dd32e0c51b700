/*
 * Each write helper wraps the given stream in a new little-endian writer, and each read helper
 * wraps System.in in a new reader. The wrappers keep no state, so calls one after another read and
 * write a single continuous byte stream. readInt turns the end of input into InterruptedException,
 * and readBytes, readString and the discard helpers pass it on, so callers can tell a closed stdin
 * from other IO failures.
 */
package com.alnetro.utils;

import com.google.common.io.LittleEndianDataInputStream;
import com.google.common.io.LittleEndianDataOutputStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/**
 * The runtime side of the wire format: every integer is a 64-bit little-endian long, and a byte
 * array or a UTF-8 string is its length as such a long, then its bytes. Reads take exactly the
 * bytes they need from System.in, unbuffered, since the protocol reads chunk commands from the same
 * stream.
 */
public class StdHelper {

  /**
   * Write an integer as a 64-bit little-endian long.
   * @param value The value to write
   * @param out The stream to write to
   */
  public static void outputInt(long value, PrintStream out) throws IOException {
    // The wrapper is never closed, because closing it would close out as well.
    new LittleEndianDataOutputStream(out).writeLong(value);
  }

  /**
   * Write a byte array as its length, then its bytes.
   * @param data The bytes to write
   * @param out The stream to write to
   */
  public static void outputBytes(byte[] data, PrintStream out) throws IOException {
    // The length takes 8 bytes even though an array length fits in an int. For example, "hi" goes
    // out as the long 2 and then two bytes, 10 bytes in all.
    outputInt(data.length, out);
    out.write(data, 0, data.length);
  }

  /**
   * Write a string as its UTF-8 bytes with their length.
   * @param value The string to write
   * @param out The stream to write to
   */
  public static void outputString(String value, PrintStream out) throws IOException {
    outputBytes(value.getBytes(StandardCharsets.UTF_8), out);
  }

  /**
   * @return The next 64-bit little-endian long of standard input
   * @throws InterruptedException when standard input ends before it
   */
  public static long readInt() throws IOException, InterruptedException {
    try {
      return new LittleEndianDataInputStream(System.in).readLong();
    } catch (EOFException e) {
      throw new InterruptedException("standard input ended");
    }
  }

  /**
   * @return The next byte array of standard input
   */
  public static byte[] readBytes() throws IOException, InterruptedException {
    // A length above the int range throws ArithmeticException. Input that ends partway through the
    // bytes gives EOFException from readFully, not InterruptedException.
    byte[] data = new byte[Math.toIntExact(readInt())];
    new LittleEndianDataInputStream(System.in).readFully(data);
    return data;
  }

  /**
   * @return The next UTF-8 string of standard input
   */
  public static String readString() throws IOException, InterruptedException {
    return new String(readBytes(), StandardCharsets.UTF_8);
  }

  /**
   * Read a long of standard input and drop it.
   */
  public static void discardLong() throws IOException, InterruptedException {
    readInt();
  }

  /**
   * Read a string of standard input and drop it.
   */
  public static void discardString() throws IOException, InterruptedException {
    readBytes();
  }
}
