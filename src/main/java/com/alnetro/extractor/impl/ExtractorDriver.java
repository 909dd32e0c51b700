/*
 * Creates the named extractor through its public no-argument constructor, runs the protocol with
 * it and closes it with try-with-resources, so close runs even when the protocol throws. Any
 * exception, whether from bad arguments, a class that cannot be loaded or the protocol, ends in
 * exitOnException.
 */
package com.alnetro.extractor.impl;

import com.alnetro.extractor.exposed.Extractor;

/**
 * The program that the data runtime starts with a user's extractor class. It runs the protocol of
 * Protocol over stdin and stdout, then closes the extractor.
 */
public class ExtractorDriver {

  /**
   * Start the driver.
   * @param args The extractor's class name and the options of CommandLineArgs
   */
  public static void main(String[] args) {
    try {
      CommandLineArgs cmdLineArgs = new CommandLineArgs(args);
      try (Extractor extractor = (Extractor) Class.forName(cmdLineArgs.getExtractorClassName())
          .getConstructor().newInstance()) {
        Protocol.runExtractFileProtocol(extractor, cmdLineArgs);
      }
    } catch (Exception e) {
      exitOnException("running the extractor", e);
    }
  }

  /**
   * Report a failure on stderr and end the process with a non-zero status.
   * @param what What failed
   * @param e The exception it failed with
   */
  public static void exitOnException(String what, Exception e) {
    System.err.println("Failed " + what + ":");
    e.printStackTrace();
    // Status 1 ends the whole JVM, so a caller in the same process never gets control back.
    System.exit(1);
  }
}
