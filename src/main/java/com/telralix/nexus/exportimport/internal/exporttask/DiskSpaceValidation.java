/*
 * Decides whether one repository's export may proceed by comparing the bytes still to be written
 * with the free space reported for the target directory. The requirement comes from browsing the
 * repository's assets inside a database transaction. Only assets that the delta file service does
 * not report as already exported are summed, judged by their content path, their attributes path
 * and their last-updated time. A disabled flag or an IOException lets the export go ahead, while a
 * shortfall is logged and rejected.
 */
package com.telralix.nexus.exportimport.internal.exporttask;

import static com.google.common.base.Preconditions.checkNotNull;
import static java.util.stream.StreamSupport.stream;
import static org.sonatype.nexus.common.text.UnitFormatter.formatStorage;
import static org.sonatype.nexus.logging.task.TaskLoggingMarkers.TASK_LOG_ONLY;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.BucketEntityAdapter;
import org.sonatype.nexus.repository.storage.StorageFacet;
import org.sonatype.nexus.repository.storage.StorageTx;
import org.sonatype.nexus.transaction.Transactional;
import org.sonatype.nexus.transaction.UnitOfWork;

@Named
@Singleton
public class DiskSpaceValidation
    extends ComponentSupport
    implements ExportValidation
{
  /**
   * Comes from the nexus.exportimport.checkDiskSpace property, which defaults to true; when false,
   * every check passes without reading storage or the disk.
   */
  private final boolean enabled;

  private final BucketEntityAdapter bucketEntityAdapter;

  private final DiskService diskService;

  private final ExportDeltaFileService exportDeltaFileService;

  @Inject
  public DiskSpaceValidation(
      @Named("${nexus.exportimport.checkDiskSpace:-true}") final boolean enabled,
      final BucketEntityAdapter bucketEntityAdapter,
      final DiskService diskService,
      final ExportDeltaFileService exportDeltaFileService)
  {
    this.enabled = enabled;
    this.bucketEntityAdapter = checkNotNull(bucketEntityAdapter);
    this.diskService = checkNotNull(diskService);
    this.exportDeltaFileService = checkNotNull(exportDeltaFileService);
  }

  @Override
  public boolean check(final String targetDirectory, final Repository repository) {
    if (!enabled) {
      return true;
    }
    try {
      // Example: unexported assets of 100, 200 and 300 bytes require 600; with 500 bytes available
      // the error is logged and false returned, while 600 or more passes because equality is
      // enough.
      long bytesRequired = totalBytesRequired(targetDirectory, repository);
      log.debug(TASK_LOG_ONLY, "Export to {} requires {}", targetDirectory, formatStorage(bytesRequired));
      long bytesAvailable = diskService.availableBytes(targetDirectory);
      if (bytesAvailable >= bytesRequired) {
        return true;
      }
      log.error(TASK_LOG_ONLY,
          "Destination {} doesn't have enough space to export content from repository {} ({} available, {} required)",
          targetDirectory, repository.getName(), formatStorage(bytesAvailable), formatStorage(bytesRequired));
    }
    catch (final IOException e) {
      // The stack trace is recorded only with debug logging; otherwise only the exception message
      // is logged.
      if (log.isDebugEnabled()) {
        log.error(TASK_LOG_ONLY, "Unable to calculate available disk space.", e);
      }
      else {
        log.error(TASK_LOG_ONLY, "Unable to calculate available disk space '{}'.", e.getMessage());
      }
      // An unknown amount of free space does not block the export; the check counts as passed.
      return true;
    }
    // Reached only after the not-enough-space error has been logged.
    return false;
  }

  // Sums the sizes of all assets in the repository that have not been exported yet
  private long totalBytesRequired(String targetDirectory, Repository repository) {
    // Wraps the work in a unit of work on the repository's storage transaction supplier, so that
    // UnitOfWork.currentTx() inside the lambda returns that transaction; the browse must finish
    // before call returns.
    return Transactional.operation.withDb(
        repository.facet(StorageFacet.class).txSupplier()
    ).call(() -> {
      StorageTx tx = UnitOfWork.currentTx();
      // Browses only the bucket found by the repository's name.
      Iterable<Asset> assets = tx.browseAssets(
          bucketEntityAdapter.read(
              tx.getDb(),
              repository.getName())
      );
      // The stream is sequential, and each asset is checked against the delta file before its size
      // is added to the long total.
      return stream(assets.spliterator(), false).filter(asset -> !isAssetAlreadyExported(targetDirectory, asset))
          .map(Asset::requireSize).mapToLong(Long::longValue).sum();
    });
  }

  private boolean isAssetAlreadyExported(final String targetDirectory, final Asset asset) {
    final File assetFile = new File(targetDirectory, asset.name());

    // The attributes copy sits under a .nexus folder in the target; for example, asset org/foo.jar
    // maps to target/.nexus/org/foo.jar.
    final File attributesFile = new File(new File(targetDirectory, ".nexus"), asset.name());

    return exportDeltaFileService.isAlreadyInDeltaFile(
        assetFile,
        attributesFile,
        asset.requireLastUpdated().getMillis());
  }
}
