/*
 * Lists the regular files directly inside the folder that the connection string names, sorted by
 * name, and opens one of them for reading at any offset. The list is built in full while the
 * directory stream is open, and that stream is closed before the list is returned. extractFile
 * opens getFileName under the same folder, and read, readAt, size and close all work on that one
 * RandomAccessFile.
 */
import com.alnetro.config.PartitionInfo;
import com.alnetro.extractor.exposed.Extractor;
import com.alnetro.extractor.exposed.PositionedReadable;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * An example extractor: lists the files of the folder that the connection string names, and
 * returns the one that the runtime asks for as a PositionedReadable.
 */
public class DirectoryExtractor implements Extractor {

  @Override
  public Iterable<String> makeListFilesIterator(PartitionInfo pcai) throws IOException {
    try (Stream<Path> files = Files.list(Path.of(pcai.getConnectionString()))) {
      // Subfolders and other entries that are not regular files are left out, and sorting gives
      // the same order on every call.
      return files.filter(Files::isRegularFile).map(file -> file.getFileName().toString())
          .sorted().collect(Collectors.toList());
    }
  }

  @Override
  public PositionedReadable extractFile(PartitionInfo pcai) throws IOException {
    RandomAccessFile file =
        new RandomAccessFile(Path.of(pcai.getConnectionString(), pcai.getFileName()).toFile(), "r");
    return new PositionedReadable() {
      @Override
      public int read() throws IOException {
        return file.read();
      }

      @Override
      public void readAt(long offset, byte[] data) throws IOException {
        // Leaves the position of read() where it was.
        long position = file.getFilePointer();
        file.seek(offset);
        file.readFully(data);
        file.seek(position);
      }

      @Override
      public long size() throws IOException {
        return file.length();
      }

      @Override
      public void close() throws IOException {
        file.close();
      }
    };
  }
}
