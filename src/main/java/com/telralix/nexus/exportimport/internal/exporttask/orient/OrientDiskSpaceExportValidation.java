/*
 * Works out how many bytes an export of one repository still needs, so that the inherited
 * disk-space validation can compare it with the space available. It opens a database transaction
 * on the repository's storage and browses every asset in the repository's bucket. Assets for which
 * isAssetAlreadyExported returns true for the target directory are dropped, and the sizes of the
 * rest are summed. The enabled flag, disk service and delta-file service go straight to the
 * superclass.
 */
package com.telralix.nexus.exportimport.internal.exporttask.orient;

import com.google.common.base.Preconditions;
import com.telralix.nexus.exportimport.internal.exporttask.DiskService;
import com.telralix.nexus.exportimport.internal.exporttask.DiskSpaceExportValidationSupport;
import com.telralix.nexus.exportimport.internal.exporttask.ExportDeltaFileService;

import java.util.Objects;
import java.util.stream.StreamSupport;

import javax.annotation.Priority;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.BucketEntityAdapter;
import org.sonatype.nexus.repository.storage.StorageFacet;
import org.sonatype.nexus.repository.storage.StorageTx;
import org.sonatype.nexus.transaction.Transactional;
import org.sonatype.nexus.transaction.UnitOfWork;

/**
 * Component to determine the free disk space in the export directory and block the export if insufficient space
 */
@Named
@Singleton
@Priority(Integer.MAX_VALUE)
public class OrientDiskSpaceExportValidation
    extends DiskSpaceExportValidationSupport
{
  /**
   * Reads the repository's bucket record, whose assets are then browsed.
   */
  private final BucketEntityAdapter bucketEntityAdapter;

  @Inject
  public OrientDiskSpaceExportValidation(
      @Named("${nexus.exportimport.checkDiskSpace:-true}") final boolean enabled,
      final BucketEntityAdapter bucketEntityAdapter,
      final DiskService diskService,
      final ExportDeltaFileService exportDeltaFileService)
  {
    super(enabled, diskService, exportDeltaFileService);
    this.bucketEntityAdapter = Preconditions.checkNotNull(bucketEntityAdapter);
  }

  @Override
  protected long totalBytesRequired(final String targetDirectory, final Repository repository) {
    // withDb runs the lambda inside a transaction from the storage facet's supplier, which is why
    // UnitOfWork.currentTx() below returns a usable transaction.
    return Transactional.operation.withDb(repository.facet(StorageFacet.class).txSupplier()).call(
        () -> {
          StorageTx tx = UnitOfWork.currentTx();
          // The bucket is found by repository name, so this relies on the bucket having the same
          // name as the repository.
          Iterable<Asset> assets = tx.browseAssets(bucketEntityAdapter.read(tx.getDb(), repository.getName()));

          // Assets with a null size add nothing. For example, unexported assets of sizes 100, null
          // and 50 give 150, and an empty bucket gives 0.
          return StreamSupport.stream(assets.spliterator(), false)
              .filter((Asset asset) -> !isAssetAlreadyExported(targetDirectory, asset.name(), asset.requireLastUpdated()))
              .map(Asset::size)
              .filter(Objects::nonNull)
              .mapToLong(Long::longValue)
              .sum();
        });
  }
}
