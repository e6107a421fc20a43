/*
 * Checks, before an import, whether the destination repository's blob store has room for the
 * source files that would actually be imported. When checking is enabled and hard links are not in
 * use, check walks the source and sums the sizes of files that pass isFileImportable and are not
 * already recorded in the delta file. It then compares that sum with the blob store's available
 * space, and passes outright if the metrics report unlimited space. An IOException from the walk
 * surfaces as an UncheckedIOException.
 */
package com.telralix.nexus.exportimport.orient.internal.importtask;

import com.telralix.nexus.exportimport.internal.importtask.ImportDeltaFileService;
import com.telralix.nexus.exportimport.internal.importtask.ImportValidation;
import com.telralix.nexus.exportimport.internal.importtask.RepositoryImportSource;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Priority;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.api.BlobStoreMetrics;
import org.sonatype.nexus.common.text.UnitFormatter;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.storage.StorageFacet;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.telralix.nexus.exportimport.RepositoryImportHelper.getLastUpdatedTimestamp;
import static com.telralix.nexus.exportimport.RepositoryImportHelper.isFileImportable;
import static com.telralix.nexus.exportimport.RepositoryImportHelper.parseFilePath;
import static java.nio.file.FileVisitResult.CONTINUE;
import static org.sonatype.nexus.logging.task.TaskLoggingMarkers.TASK_LOG_ONLY;

/**
 * Validates that the repository has space to import files
 * No validation is performed if the passed in parameter {@code enabled} is false
 */
@Named
@Singleton
@Priority(Integer.MAX_VALUE)
public class OrientDiskSpaceValidation extends ComponentSupport implements ImportValidation
{
  /**
   * When false, check passes every import without walking the source; injected from
   * nexus.exportimport.checkDiskSpace, defaulting to true.
   */
  private final boolean enabled;

  private final ImportDeltaFileService importDeltaFileService;

  /**
   * Passed to isFileImportable when deciding which files count toward the required size; defaults
   * to true.
   */
  private final boolean skipArtifactoryMetadata;

  @Inject
  public OrientDiskSpaceValidation(
      @Named("${nexus.exportimport.checkDiskSpace:-true}") final boolean enabled,
      final ImportDeltaFileService importDeltaFileService,
      @Named("${nexus.import.skipartifactorymetadata:-true}") final boolean skipArtifactoryMetadata)
  {
    this.enabled = enabled;
    this.importDeltaFileService = checkNotNull(importDeltaFileService);
    this.skipArtifactoryMetadata = skipArtifactoryMetadata;
  }

  @Override
  public boolean check(final RepositoryImportSource source, final Repository repository, final boolean hardLinkEnabled) {
    // Disabled checking and hard-link imports both pass at once, so no source walk or blob store
    // lookup happens.
    if (!enabled || hardLinkEnabled) {
      return true;
    }

    try {
      long bytesRequired = totalBytesRequired(source);

      log.debug(TASK_LOG_ONLY, "Import from {} requires {}",
          repository.getName(),
          UnitFormatter.formatStorage(bytesRequired));

      if (repositoryHasAvailable(repository, bytesRequired)) {
        return true;
      }

      // Available space is read from the metrics again for this message rather than reused from
      // repositoryHasAvailable.
      log.error(TASK_LOG_ONLY,
          "Destination repository {} doesn't have enough space to import content from {} ({} available, {} required)",
          repository.getName(),
          source,
          UnitFormatter.formatStorage(bytesAvailable(repository)),
          UnitFormatter.formatStorage(bytesRequired));

      return false;
    }
    catch (IOException e) {
      // Rethrown unchecked so check keeps its boolean signature.
      throw new UncheckedIOException(e);
    }
  }

  private long totalBytesRequired(final RepositoryImportSource source) throws IOException {
    // An AtomicLong is used because the lambda cannot assign to a captured local variable.
    AtomicLong bytesRequired = new AtomicLong();
    source.walk(input -> {
      try {
        File file = input.toAbsolutePath().toFile();
        String filePath = parseFilePath(file.getAbsolutePath(), source.path());
        // The attributes file is looked up under the source's .nexus directory at the file's
        // parsed path and passed with the file's last-updated timestamp, so files already recorded
        // in the delta file are not counted again.
        File attributes = new File(source.path(), ".nexus/" + filePath);
        if (isFileImportable(file, skipArtifactoryMetadata) && (!importDeltaFileService.isAlreadyInDeltaFile(file,
            attributes,
            getLastUpdatedTimestamp(file)))) {
          // Two new files of 3 MB and 5 MB add up to 8 MB required.
          bytesRequired.addAndGet(file.length());
        }
      }
      catch (IOException e) {
        // Wrapped so the IOException can leave the lambda; it ends the walk and propagates out of
        // check, whose catch only handles checked IOException.
        throw new UncheckedIOException(e);
      }

      // Every entry is visited; the walk does not stop early once the sum exceeds the available
      // space.
      return CONTINUE;
    });
    return bytesRequired.longValue();
  }

  private boolean repositoryHasAvailable(final Repository repository, final long bytesRequired) {
    BlobStore blobstore = repository.facet(StorageFacet.class).blobStore();
    BlobStoreMetrics metrics = blobstore.getMetrics();

    // Unlimited stores pass whatever the required size, without reading available space.
    if (metrics.isUnlimited()) {
      return true;
    }

    // Equality passes: 8 MB required with exactly 8 MB available returns true.
    return metrics.getAvailableSpace() >= bytesRequired;
  }

  private long bytesAvailable(final Repository repository) {
    BlobStore blobstore = repository.facet(StorageFacet.class).blobStore();
    return blobstore.getMetrics().getAvailableSpace();
  }
}
