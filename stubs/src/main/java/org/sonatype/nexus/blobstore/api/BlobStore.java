// Stand-in for the host's file blob store: keeps each blob as a file in one directory.
package org.sonatype.nexus.blobstore.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import com.google.common.hash.HashCode;

public class BlobStore
{
  private final String name;

  private final Path directory;

  public BlobStore(final String name, final Path directory) {
    this.name = name;
    this.directory = directory;
  }

  public String getName() {
    return name;
  }

  /**
   * Stores the file as a hard link to it.
   */
  public Blob create(final Path sourceFile, final Map<String, String> headers, final long size, final HashCode sha1) {
    // Headers, size and sha1 go unused in this stub, and only the linked file is stored, unlike
    // the host's file blob store, which also records them with the blob.
    String id = UUID.randomUUID().toString();
    try {
      Files.createDirectories(directory);
      Files.createLink(file(id), sourceFile);
    }
    catch (IOException | UnsupportedOperationException e) {
      throw new BlobStoreException("Cannot link " + sourceFile + " into blob store " + name, e);
    }
    return new Blob(id, file(id));
  }

  public Blob create(final InputStream content) {
    String id = UUID.randomUUID().toString();
    try {
      Files.createDirectories(directory);
      Files.copy(content, file(id));
    }
    catch (IOException e) {
      throw new BlobStoreException("Cannot write blob into blob store " + name, e);
    }
    return new Blob(id, file(id));
  }

  public Blob get(final String id) {
    return Files.exists(file(id)) ? new Blob(id, file(id)) : null;
  }

  public boolean deleteHard(final String id) {
    try {
      return Files.deleteIfExists(file(id));
    }
    catch (IOException e) {
      throw new BlobStoreException("Cannot delete blob " + id, e);
    }
  }

  public BlobStoreMetrics getMetrics() {
    try {
      Files.createDirectories(directory);
      return new BlobStoreMetrics(false, Files.getFileStore(directory).getUsableSpace());
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private Path file(final String id) {
    return directory.resolve(id + ".bytes");
  }
}
