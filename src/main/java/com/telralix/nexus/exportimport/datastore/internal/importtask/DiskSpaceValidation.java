/*
 * Rejects an import that does not use hard links when the destination repository's blob store
 * lacks room for the content still to be imported. check adds up the sizes of importable source
 * files that the delta file does not already record. It then compares that total with the blob
 * store metrics, and an unlimited store always counts as enough. The enabled flag, read from
 * nexus.exportimport.checkDiskSpace with a default of true, turns the whole check off. Hard-link
 * imports also pass without a walk, and I/O failures during the walk are rethrown unchecked.
 */
package com.telralix.nexus.exportimport.datastore.internal.importtask;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.exportimport.internal.importtask.ImportDeltaFileService;
import com.telralix.nexus.exportimport.internal.importtask.ImportValidation;
import com.telralix.nexus.exportimport.internal.importtask.RepositoryImportSource;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileVisitResult;
import java.util.concurrent.atomic.AtomicLong;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.blobstore.api.BlobStoreMetrics;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.telralix.nexus.exportimport.RepositoryImportHelper.getLastUpdatedTimestamp;
import static com.telralix.nexus.exportimport.RepositoryImportHelper.isFileImportable;
import static com.telralix.nexus.exportimport.RepositoryImportHelper.parseFilePath;
import static org.sonatype.nexus.common.text.UnitFormatter.formatStorage;
import static org.sonatype.nexus.logging.task.TaskLoggingMarkers.TASK_LOG_ONLY;

/**
 * Verifies sufficient disk space is available before importing.
 */
@ConditionalOnEdition(pro = true)
@Component
@Singleton
public class DiskSpaceValidation
    extends ComponentSupport
    implements ImportValidation
{
  /**
   * When false, check returns true without walking the source at all.
   */
  private final boolean enabled;

  private final ImportDeltaFileService importDeltaFileService;

  /**
   * Passed to isFileImportable so that the size total counts the same files the import itself
   * would take.
   */
  private final boolean skipArtifactoryMetadata;

  @Inject
  public DiskSpaceValidation(
      @Value("${nexus.exportimport.checkDiskSpace:true}") final boolean enabled,
      final ImportDeltaFileService importDeltaFileService,
      @Value("${nexus.import.skipartifactorymetadata:true}") boolean skipArtifactoryMetadata)
  {
    this.enabled = enabled;
    this.importDeltaFileService = checkNotNull(importDeltaFileService);
    this.skipArtifactoryMetadata = skipArtifactoryMetadata;
  }

  /**
   * Returns true to let the import proceed and false to block it; a failure while reading the
   * source is rethrown unchecked rather than treated as a pass.
   */
  @Override
  public boolean check(final RepositoryImportSource source, final Repository repository, final boolean hardLinkEnabled) {
    if (!enabled) {
      return true;
    }

    if (hardLinkEnabled) {
      // disk space is not checked when importing via hard links
      return true;
    }

    try {
      long bytesRequired = totalBytesRequired(source);
      log.debug(TASK_LOG_ONLY, "Import from {} requires {}", repository.getName(), formatStorage(bytesRequired));

      // For example, three 10 MB files, one of them already in the delta file, need 20 MB; with 15
      // MB available on a limited store this branch fails and false is returned.
      if (repositoryHasAvailable(repository, bytesRequired)) {
        return true;
      }
      else {
        log.error(TASK_LOG_ONLY,
            "Destination repository {} doesn't have enough space to import content from {} ({} available, {} required)",
            repository.getName(), source, formatStorage(bytesAvailable(repository)), formatStorage(bytesRequired));
        return false;
      }
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * Walks the whole source; the AtomicLong is a mutable holder the lambda can update, since
   * captured locals must be effectively final.
   */
  private long totalBytesRequired(final RepositoryImportSource source) throws IOException {
    final AtomicLong bytesRequired = new AtomicLong();

    source.walk(input -> {
      try {
        File file = input.toAbsolutePath().toFile();
        String filePath = parseFilePath(file.getAbsolutePath(), source.path());
        // The attributes file sits under the source's .nexus directory at the same relative path,
        // and it goes with the file's timestamp so the delta lookup matches what the import
        // records.
        File attributes = new File(source.path(), ".nexus/" + filePath);

        if (isFileImportable(file, skipArtifactoryMetadata) && !importDeltaFileService
            .isAlreadyInDeltaFile(file, attributes, getLastUpdatedTimestamp(file))) {
          // Uses the on-disk length of each counted file, so the total is the raw byte size of the
          // source files.
          bytesRequired.addAndGet(file.length());
        }
        return FileVisitResult.CONTINUE;
      }
      catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    });

    return bytesRequired.longValue();
  }

  private boolean repositoryHasAvailable(final Repository repository, final long bytesRequired) {
    // An unlimited store passes whatever the size; otherwise equality counts as enough, so a store
    // with exactly the required bytes free passes.
    BlobStoreMetrics metrics = repository.facet(ContentFacet.class).blobs().getMetrics();
    return metrics.isUnlimited() || metrics.getAvailableSpace() >= bytesRequired;
  }

  private long bytesAvailable(final Repository repository) {
    return repository.facet(ContentFacet.class).blobs().getMetrics().getAvailableSpace();
  }
}
