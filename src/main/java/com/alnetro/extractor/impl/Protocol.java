/*
 * Runs the stdin/stdout batch protocol between a runtime and an Extractor. runExtractFileProtocol
 * reads one command id per batch: for the data command it reads an extract header, opens the
 * extractor's stream and either pushes it whole or serves chunk requests on a seekable stream;
 * every other id goes to runListPartitionsIteration, which writes one frame per file or partition,
 * then the cookie, extra metadata and a stream-end frame. While the extractor runs, System.out
 * points at stderr so its prints stay out of the protocol stream. Each batch closes by sending how
 * many batches remain.
 */
package com.alnetro.extractor.impl;

import com.google.common.io.LittleEndianDataInputStream;
import com.google.common.io.LittleEndianDataOutputStream;
import com.alnetro.config.PartitionInfo;
import com.alnetro.extractor.exposed.Extractor;
import com.alnetro.extractor.exposed.PositionedReadable;
import com.alnetro.utils.CloseableIterable;
import com.alnetro.utils.StdHelper;

import java.io.InputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Optional;

public class Protocol {
  // Frame types written to the output stream.

  private static final long SourcePartitionFrame = 1;
  /**
   * Ends a listing batch and is always followed by the count of batches left.
   */
  private static final long StreamEnd = 2;

  // Followed by the cookie bytes
  private static final long Cookie = 3;

  /**
   * Prefixes each length-counted data chunk, the seekability header and the size reply on seekable
   * streams.
   */
  private static final long BeginFrame = 6;

  private static final long EndOfBatchPartition = 7;
  private static final long HasMoreMetadata = 8;

  // Command ids read from the input stream.
  public static final int CMD_METADATA_NORMAL = 0;
  /**
   * The only command id that extracts data; every other value is treated as a listing request.
   */
  public static final int CMD_GET_DATA = 1;
  public static final int CMD_METADATA_INFER = 2;
  public static final int CMD_METADATA_SIMULATE = 3;
  public static final int CMD_METADATA_RESCAN = 4;

  /**
   * Files take precedence: partitions are listed only when makeListFilesIterator returns null. A
   * failure while iterating goes to exitOnException rather than propagating.
   */
  private static void runListPartitionsIteration(Extractor extractor, int commandId, long batchesLeftovers) throws Exception {
    PartitionInfo bpi = new PartitionInfo();
    readListFilesHeader(bpi);
    bpi.commandId = commandId;
    // Captured before the redirect so protocol frames still reach the real stdout, and restored in
    // finally even if the extractor throws.
    PrintStream realOut = System.out;
    try {
      System.setOut(System.err);
      Iterable<String> files = extractor.makeListFilesIterator(bpi);
      if (files != null) {
        try (CloseableIterable<String> iterable = CloseableIterable.wrap(files)) {
          for (String file : iterable) {
              outputFile(file, realOut);
            }
        } catch (Exception e) {
          ExtractorDriver.exitOnException("listing files", e);
        }
      } else {
        Iterable<Extractor.Partition> partitions = extractor.makeListPartitionsIterator(bpi);
        try (CloseableIterable<Extractor.Partition> iterable = CloseableIterable.wrap(partitions)) {
          for (Extractor.Partition partition : iterable) {
              outputPartition(partition, realOut);
            }
        } catch (Exception e) {
          ExtractorDriver.exitOnException("listing partitions", e);
        }
      }
      // The cookie and metadata are fetched after iteration, so they can reflect state the
      // extractor built while listing.
      byte[] cookie;
      if ((cookie = extractor.getCookie()) != null) {
        StdHelper.outputInt(Cookie, realOut);
        StdHelper.outputBytes(cookie, realOut);
      }

      Optional<Long> mayHaveMore = extractor.getExtraMetadata();
      if (mayHaveMore.isPresent()) {
        StdHelper.outputInt(HasMoreMetadata, realOut);
        StdHelper.outputInt(mayHaveMore.get(), realOut);
      }

      // signals that a batch is successful, however minimal and uninteresting it is
      StdHelper.outputInt(StreamEnd, realOut);
      // Listing batches report the same remaining count that the loop assigned to this batch.
      StdHelper.outputInt(batchesLeftovers, realOut);
      realOut.flush();
    } finally {
      System.setOut(realOut);
    }
  }


  /**
   * Sends 8192-byte-or-smaller frames until read returns -1, then closes the stream itself.
   * Callers therefore drop their reference so it is not closed a second time. Short reads are sent
   * as-is, with their actual length.
   */
  private static void streamWholeFile(InputStream fileInputStream, PrintStream realOut, int batchesLeftovers) throws Exception {
    byte[] buffer = new byte[8192];
    while (true) {
        int size = fileInputStream.read(buffer);
        
        // End of stream
        if (size == -1) { 
          fileInputStream.close();
          StdHelper.outputInt(EndOfBatchPartition, realOut);
          StdHelper.outputInt(batchesLeftovers, realOut);
          realOut.flush();
          return;
        } 

        StdHelper.outputInt(BeginFrame, realOut);
        StdHelper.outputInt(size, realOut);
        // Only the first size bytes are valid; the rest of the buffer may hold data from an
        // earlier read.
        realOut.write(buffer, 0, size);
      }
  }

  public static void logMessage(String msg) {
    System.err.printf(
      "%s %s%n",
      new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS").format(new Date()),
      msg
    );
  }

  /**
   * The loop ends after maxBatches batches, or earlier when readInt throws InterruptedException at
   * end of input. The ChunkCommand object is reused across batches and chunk requests.
   */
  public static void runExtractFileProtocol(Extractor extractor, CommandLineArgs cmdLineArgs) throws Exception {
    // Each iteration of this protocol is a batch
    LittleEndianDataInputStream din = new LittleEndianDataInputStream(System.in);
    ChunkCommand chunkCommand = new ChunkCommand();

    // Counts down so each batch reports what remains: with maxBatches 3 the batches report 2, 1,
    // then 0.
    for (int batchesLeftovers = cmdLineArgs.getMaxBatches() - 1; batchesLeftovers >= 0; --batchesLeftovers) {
      if (cmdLineArgs.getDebugLogging()) logMessage("New batch starting. Remaining:" + batchesLeftovers);
    
      long commandId;
      try {
        commandId = StdHelper.readInt();
      } catch (InterruptedException e) {
        System.err.println("Hit EOF. Exiting.");
        return;
      }

      // For CMD_GET_DATA, only one file is read. For everything else,
      // exhaust the iterator.
      if (commandId != CMD_GET_DATA) {
        runListPartitionsIteration(extractor, (int)commandId, batchesLeftovers);
        continue;
      }

      PartitionInfo bpi = new PartitionInfo();
      readExtractFileHeader(bpi);
      
      InputStream fileInputStream = null;

      PrintStream realOut = System.out;
      try {
        System.setOut(System.err); // Allow extractor output to spill somewhere
        LittleEndianDataOutputStream dout = new LittleEndianDataOutputStream(realOut);
        fileInputStream = extractor.extractFile(bpi);
        assert fileInputStream != null;

        // Only PositionedReadable streams get the interactive chunk loop; the boolean tells the
        // peer which mode follows.
        boolean isSeekable = fileInputStream instanceof PositionedReadable;
        // Tell the user if it is seekable
        dout.writeLong(BeginFrame);
        dout.writeLong(SourcePartitionFrame);
        dout.writeBoolean(isSeekable);
        dout.flush();
        
        // If it is not seekable, just push the whole stream
        if (!isSeekable) {
          // The whole-file path also writes the end-of-partition frame, so the batch is complete
          // here.
          streamWholeFile(fileInputStream, realOut, batchesLeftovers);
          fileInputStream = null;
          continue;
        }
        
        // Cast to a seekable stream
        PositionedReadable prs = (PositionedReadable) fileInputStream;
        // Serves requests in arrival order until an exit or get-all command ends the batch.
        while (true) {
          chunkCommand.read(din);
          switch (chunkCommand.type) {
            case ChunkCommand.ChunkCommand: {
              // A fresh buffer of exactly chunk_size bytes is filled at chunk_offset and sent
              // whole.
              byte[] data = new byte[chunkCommand.chunk_size];
              prs.readAt(chunkCommand.chunk_offset, data);
              dout.writeLong(BeginFrame);
              dout.writeLong(chunkCommand.chunk_size);
              dout.write(data, 0, chunkCommand.chunk_size);
              break;
            }
            // The reply reuses the HasMoreMetadata id as its tag, followed by the stream length.
            case ChunkCommand.SizeCommand: {
              dout.writeLong(BeginFrame);
              dout.writeLong(HasMoreMetadata);
              dout.writeLong(prs.size());

              break;
            }
            case ChunkCommand.GetAllCommand:
              streamWholeFile(prs, realOut, batchesLeftovers);
              // streamWholeFile has already closed the stream.
              fileInputStream = null; // it's now closed.
              break;
            case ChunkCommand.ExitCommand: {
              // End of the batch, with the number of batches left.
              dout.writeLong(EndOfBatchPartition);
              dout.writeLong(batchesLeftovers);

              break;
            }
          }
          dout.flush();
          if (chunkCommand.type == ChunkCommand.ExitCommand || chunkCommand.type == ChunkCommand.GetAllCommand) break;
        }
      } finally {
        // Null here means the stream was already closed by streamWholeFile or was never opened.
        if (fileInputStream != null) {
          fileInputStream.close();
        }
        System.setOut(realOut);
      }
    }
  }

  /**
   * Field order is fixed: name, lowest, highest and future offsets, then extraArgs.
   */
  private static void outputPartition(Extractor.Partition partition, PrintStream out)
      throws Exception {
    StdHelper.outputInt(SourcePartitionFrame, out);
    StdHelper.outputString(partition.name, out);
    StdHelper.outputInt(partition.lowestAvailableOffset, out);
    StdHelper.outputInt(partition.highestAvailableOffset, out);
    StdHelper.outputInt(partition.futureAvailableOffset, out);
    StdHelper.outputString(partition.extraArgs, out);
  }

  private static void outputFile(String file, PrintStream out) throws Exception {
    // A file becomes a partition with offsets 0, 1 and 1 and empty extraArgs.
    outputPartition(new Extractor.Partition(file, 0, 1), out);
  }

  /**
   * Fields must be read in exactly this order, including the skipped long, or every later field
   * would be misread.
   */
  private static void readListFilesHeader(PartitionInfo bpi) throws Exception {
    bpi.setConnectionString(StdHelper.readString());
    bpi.setConfig(StdHelper.readString());
    bpi.setCredentials(StdHelper.readString());
    bpi.setCookie(StdHelper.readBytes());
    StdHelper.discardLong();
    bpi.setHandle(StdHelper.readString());
    // A zero sync id becomes an empty OptionalLong; any non-zero value for the commit flag means
    // true.
    bpi.setSyncId(StdHelper.readInt());
    bpi.m_willCommitMetadata = StdHelper.readInt() != 0;
  }

  /**
   * An extract header is a listing header followed by file name, start and end offsets and one
   * skipped string.
   */
  private static void readExtractFileHeader(PartitionInfo bpi) throws Exception {
    readListFilesHeader(bpi);
    bpi.setFileName(StdHelper.readString());
    bpi.startOffset = StdHelper.readInt();
    bpi.endOffset = StdHelper.readInt();
    StdHelper.discardString();
  }

  private static class ChunkCommand {
    private final static byte SizeCommand = 0;
    private final static byte ChunkCommand = 1;
    private final static byte GetAllCommand = 2;
    private final static byte ExitCommand = 3;
    byte type;
    int chunk_offset;
    int chunk_size;

    /**
     * Offset and size follow only for a chunk request; for other types they keep their values from
     * an earlier request.
     */
    void read (LittleEndianDataInputStream in) throws Exception {
      type = in.readByte();

      assert type == SizeCommand || type == ChunkCommand || type == GetAllCommand || type == ExitCommand;
      if (type == ChunkCommand) {
        long chunk_offset_long = in.readLong();
        // The longs must fit in a non-negative int before narrowing, since array sizes and readAt
        // offsets here are ints.
        assert ((chunk_offset_long >= 0) && (chunk_offset_long <= Integer.MAX_VALUE));
        long  chunk_size_long = in.readLong();
        assert ((chunk_size_long >= 0) && (chunk_size_long <= Integer.MAX_VALUE));
        chunk_offset = (int) chunk_offset_long;
        chunk_size = (int) chunk_size_long;
      }
    }
  }


}
