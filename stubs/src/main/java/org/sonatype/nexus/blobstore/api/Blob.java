// Stand-in for the host's blob store: a blob kept as one file.
package org.sonatype.nexus.blobstore.api;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

public class Blob
{
  private final String id;

  private final Path file;

  public Blob(final String id, final Path file) {
    this.id = id;
    this.file = file;
  }

  public String getId() {
    return id;
  }

  public InputStream getInputStream() {
    try {
      return Files.newInputStream(file);
    }
    catch (IOException e) {
      throw new BlobStoreException("Cannot read blob " + id, e);
    }
  }
}
