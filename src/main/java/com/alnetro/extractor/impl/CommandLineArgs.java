/*
 * Reads the driver's arguments once, from left to right. The two options are matched exactly, and
 * every other argument is taken as the extractor class name, so when there are several such
 * arguments the last one wins.
 */
package com.alnetro.extractor.impl;

/**
 * The driver's command line: the extractor's class name, then the options --max-batches N
 * (default 1) and --debug-logging.
 */
public class CommandLineArgs {
  private String m_extractorClassName;
  private int m_maxBatches = 1;
  private boolean m_debugLogging;

  /**
   * Parse the driver's command line.
   * @param args The arguments the driver was started with
   */
  public CommandLineArgs(String[] args) {
    for (int i = 0; i < args.length; i++) {
      switch (args[i]) {
        case "--max-batches":
          // The ++i takes the next argument as the value and skips over it. A missing value throws
          // ArrayIndexOutOfBoundsException, and a value that is not a number throws
          // NumberFormatException.
          m_maxBatches = Integer.parseInt(args[++i]);
          break;
        case "--debug-logging":
          m_debugLogging = true;
          break;
        default:
          m_extractorClassName = args[i];
      }
    }
    if (m_extractorClassName == null) {
      throw new IllegalArgumentException(
          "usage: ExtractorDriver EXTRACTOR_CLASS [--max-batches N] [--debug-logging]");
    }
  }

  /**
   * @return The class name of the user's extractor
   */
  public String getExtractorClassName() {
    return m_extractorClassName;
  }

  /**
   * @return How many batches the driver runs at most
   */
  public int getMaxBatches() {
    return m_maxBatches;
  }

  /**
   * @return Whether each batch start is logged to stderr
   */
  public boolean getDebugLogging() {
    return m_debugLogging;
  }
}
