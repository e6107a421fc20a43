package com.telralix.nexus.exportimport.internal.exporttask;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Singleton;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.springframework.stereotype.Component;

@ConditionalOnEdition(pro = true)
@Component
@Singleton
public class DiskService
{
  /**
   * @return bytes available for use on the disk that contains the given path
   */
  public long availableBytes(final String path) throws IOException {
    return availableBytes(new File(path));
  }

  /**
   * @return bytes available for use on the disk that contains the given file
   */
  public long availableBytes(final File file) throws IOException {
    // Reports usable space on the file store that holds the path. The path must exist, otherwise
    // getFileStore throws an IOException.
    return Files.getFileStore(file.toPath()).getUsableSpace();
  }
}
