/*
 * Checks before an import that the destination repository's blob store can hold the files still to
 * be imported from a source. It walks the source tree and adds up the lengths of files that the
 * import helper deems importable. Files that the import delta file service reports as already
 * imported are left out, judged by their attributes path under .nexus and their last-updated
 * timestamp. The sum is compared with the blob store's available space unless the store reports
 * itself unlimited. Unlike the export check, IO failures are rethrown unchecked rather than
 * counted as a pass.
 */
package com.telralix.nexus.exportimport.internal.importtask;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.sonatype.nexus.common.text.UnitFormatter.formatStorage;
import static org.sonatype.nexus.logging.task.TaskLoggingMarkers.TASK_LOG_ONLY;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileVisitResult;
import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.api.BlobStoreMetrics;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.storage.StorageFacet;

/**
 * {@link ImportValidation} that checks that the repository has enough available space.
 */
@Named
@Singleton
public class DiskSpaceValidation
    extends ComponentSupport
    implements ImportValidation
{
  private final boolean enabled;

  private final ImportDeltaFileService importDeltaFileService;

  /**
   * Comes from nexus.import.skipartifactorymetadata, which defaults to true, and feeds the
   * helper's importability test, so skipped files add nothing to the requirement.
   */
  private final boolean skipArtifactoryMetadata;

  @Inject
  public DiskSpaceValidation(
      @Named("${nexus.exportimport.checkDiskSpace:-true}") final boolean enabled,
      final ImportDeltaFileService importDeltaFileService,
      @Named("${nexus.import.skipartifactorymetadata:-true}") final boolean skipArtifactoryMetadata)
  {
    this.enabled = enabled;
    this.importDeltaFileService = checkNotNull(importDeltaFileService);
    this.skipArtifactoryMetadata = skipArtifactoryMetadata;
  }

  @Override
  public boolean check(final RepositoryImportSource source, final Repository repository) {
    if (!enabled) {
      return true;
    }
    try {
      long bytesRequired = totalBytesRequired(source);
      log.debug(TASK_LOG_ONLY, "Import from {} requires {}", repository.getName(), formatStorage(bytesRequired));
      // Example: 1,000 bytes required against a limited store with 800 available fails; an
      // unlimited store passes whatever space it reports.
      if (repositoryHasAvailable(repository, bytesRequired)) {
        return true;
      }
      log.error(TASK_LOG_ONLY,
          "Destination repository {} doesn't have enough space to import content from {} ({} available, {} required)",
          repository.getName(), source, formatStorage(bytesAvailable(repository)), formatStorage(bytesRequired));
    }
    catch (final IOException e) {
      // Failures while walking the source end the validation with an unchecked exception instead
      // of a boolean result.
      throw new UncheckedIOException(e);
    }
    return false;
  }

  private long totalBytesRequired(final RepositoryImportSource source)
      throws IOException
  {
    // AtomicLong lets the walk callback add to a total that the lambda captures, since a lambda
    // cannot reassign a local.
    final AtomicLong bytesRequired = new AtomicLong();
    source.walk(input -> {
      try {
        final File file = input.toAbsolutePath().toFile();

        // Path relative to the source root, used to find the matching attributes file under the
        // .nexus folder of that root.
        String filePath = RepositoryImportHelper.parseFilePath(file.getAbsolutePath(), source.path());
        File attributes = new File(source.path(), ".nexus/" + filePath);

        if (RepositoryImportHelper.isFileImportable(file, skipArtifactoryMetadata) &&
            !importDeltaFileService.isAlreadyInDeltaFile(
                file,
                attributes,
                RepositoryImportHelper.getLastUpdatedTimestamp(file))) {

          bytesRequired.addAndGet(file.length());
        }

        // Every visited file continues the walk; the callback never prunes or stops it.
        return FileVisitResult.CONTINUE;
      }
      catch (final IOException e) {
        // Checked IO errors inside the callback are wrapped so they can leave the lambda.
        throw new UncheckedIOException(e);
      }
    });
    return bytesRequired.longValue();
  }

  private boolean repositoryHasAvailable(final Repository repository, final long bytesRequired) {
    BlobStore blobstore = repository.facet(StorageFacet.class).blobStore();
    BlobStoreMetrics metrics = blobstore.getMetrics();
    // Equal available space and requirement pass, as does any store reporting unlimited space.
    if (!metrics.isUnlimited() && metrics.getAvailableSpace() < bytesRequired) {
      return false;
    }
    return true;
  }

  private long bytesAvailable(final Repository repository) {
    BlobStore blobstore = repository.facet(StorageFacet.class).blobStore();
    return blobstore.getMetrics().getAvailableSpace();
  }
}
