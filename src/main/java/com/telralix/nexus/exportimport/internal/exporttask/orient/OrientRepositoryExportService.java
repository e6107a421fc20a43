/*
 * Exports a repository's assets to a directory by paging through the asset index keyed by bucket,
 * component and name. walkAssets pulls pages of index entries in turn and hands each one to
 * walkPage, which runs in its own storage transaction and keeps only entries of this repository's
 * bucket. For each asset it resolves an export name through an optional per-format filter. It
 * skips the asset if the delta file already records it, if the filter rejects it, or if it was
 * recently used. Otherwise it writes the blob and then, unless the filter says not to, the
 * attributes JSON. Cancellation is checked before each entry and ends the whole walk.
 */
package com.telralix.nexus.exportimport.internal.exporttask.orient;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.index.OCompositeKey;
import com.orientechnologies.orient.core.index.OIndexCursor;
import com.telralix.nexus.exportimport.internal.ExportImportFeature;
import com.telralix.nexus.exportimport.internal.FilenameUtil;
import com.telralix.nexus.exportimport.internal.exporttask.ExportDeltaFileService;
import com.telralix.nexus.exportimport.internal.exporttask.ExportTagsService;
import com.telralix.nexus.exportimport.internal.exporttask.ExportValidation;
import com.telralix.nexus.exportimport.internal.exporttask.InstanceDetailsExportService;
import com.telralix.nexus.exportimport.internal.exporttask.RepositoryExportServiceSupport;

import java.io.File;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiPredicate;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.annotation.Nullable;
import javax.annotation.Priority;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.joda.time.DateTime;
import org.sonatype.licensing.feature.LicenseFeatureVerifier;
import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobRef;
import org.sonatype.nexus.common.entity.EntityId;
import org.sonatype.nexus.common.time.DateHelper;
import org.sonatype.nexus.logging.task.TaskLoggingMarkers;
import org.sonatype.nexus.orient.entity.AttachedEntityHelper;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.filter.export.OrientExportAssetFilter;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.AssetEntityAdapter;
import org.sonatype.nexus.repository.storage.AssetStore;
import org.sonatype.nexus.repository.storage.BucketStore;
import org.sonatype.nexus.repository.storage.StorageFacet;
import org.sonatype.nexus.repository.storage.StorageTx;

/**
 * RepositoryExportService implementation for orientdatabase.
 */
@Named
@Singleton
@Priority(Integer.MAX_VALUE)
public class OrientRepositoryExportService
    extends RepositoryExportServiceSupport
{
  private final OrientExportAttributesService exportAttributesService;
  private final ExportDeltaFileService exportDeltaFileService;
  private final AssetStore assetStore;
  private final BucketStore bucketStore;
  /**
   * Number of index entries read per page, 1000 unless the nexus.export.assetPageSize property
   * sets it. Each page is handled in one transaction.
   */
  private final int pageSize;
  /**
   * Filters keyed by repository format name. A format with no entry exports every asset under its
   * own name and always writes attributes.
   */
  private final Map<String, OrientExportAssetFilter> exportAssetFilters;
  private final FilenameUtil filenameUtil;

  @Inject
  public OrientRepositoryExportService(
      final LicenseFeatureVerifier licenseFeatureVerifier,
      final ExportImportFeature exportImportFeature,
      final OrientExportAttributesService exportAttributesService,
      final InstanceDetailsExportService instanceDetailsExportService,
      final RepositoryManager repositoryManager,
      final ExportDeltaFileService exportDeltaFileService,
      final List<ExportValidation> exportValidations,
      final AssetStore assetStore,
      final BucketStore bucketStore,
      @Named("${nexus.export.assetPageSize:-1000}") final int pageSize,
      final ExportTagsService exportTagsService,
      final Map<String, OrientExportAssetFilter> exportAssetFilters,
      final FilenameUtil filenameUtil)
  {
    // The delta-file service is passed to the superclass and also kept here for the per-asset skip
    // check in walkPage.
    super(licenseFeatureVerifier, exportImportFeature, repositoryManager, exportDeltaFileService,
        instanceDetailsExportService, exportValidations, exportTagsService);

    this.exportDeltaFileService = Preconditions.checkNotNull(exportDeltaFileService);
    this.exportAttributesService = Preconditions.checkNotNull(exportAttributesService);
    this.assetStore = Preconditions.checkNotNull(assetStore);
    this.bucketStore = Preconditions.checkNotNull(bucketStore);
    this.pageSize = pageSize;
    this.exportAssetFilters = exportAssetFilters;
    this.filenameUtil = Preconditions.checkNotNull(filenameUtil);
  }

  @Override
  protected void walkAssets(final Repository repository,
                      final String targetDirectory,
                      final BooleanSupplier shouldStopFunction,
                      final BiPredicate<OffsetDateTime, OffsetDateTime> notRecentlyUsedFilter)
  {
    File baseDirectory = new File(targetDirectory);
    // Record id of this repository's bucket, compared against the first key part of each index
    // entry.
    ORID bucketId = AttachedEntityHelper.id(bucketStore.read(repository.getName()));

    // The cursor is opened without a key range, so its pages can hold entries of other buckets,
    // and those are filtered out in walkPage.
    OIndexCursor cursor = assetStore.getIndex(AssetEntityAdapter.I_BUCKET_COMPONENT_NAME).cursor();
    List<Map.Entry<OCompositeKey, EntityId>> nextPage = assetStore.getNextPage(cursor, pageSize);
    // Stops on an empty page or when walkPage returns false after cancellation. For example, 2,500
    // entries with a page size of 1000 yield pages of 1000, 1000 and 500, and the empty page that
    // follows ends the loop.
    while (!Iterables.isEmpty(nextPage) &&
        walkPage(nextPage, repository, bucketId, baseDirectory, shouldStopFunction, convert(notRecentlyUsedFilter))) {
      nextPage = assetStore.getNextPage(cursor, pageSize);
    }
  }

  private boolean walkPage(
      final List<Map.Entry<OCompositeKey, EntityId>> page,
      final Repository repository,
      final ORID bucketId,
      final File baseDirectory,
      final BooleanSupplier shouldStopFunction,
      final Predicate<Asset> notRecentlyUsedFilter)
  {
    // Try-with-resources closes the page's transaction on every exit, including the early return
    // on cancellation.
    try (StorageTx storageTx = repository.facet(StorageFacet.class).txSupplier().get()) {
      // The transaction is begun once per page and handed to the attributes service for its
      // component lookups.
      storageTx.begin();
      for (Map.Entry<OCompositeKey, EntityId> indexEntry : page) {
        // Checked before each entry, so cancellation takes effect within one asset. Returning
        // false also ends the page loop in walkAssets.
        if (shouldStopFunction.getAsBoolean()) {
          log.info(TaskLoggingMarkers.TASK_LOG_ONLY, "Task cancelled, stopping processing");
          return false;
        }

        // Key part 0 is the bucket id of the composite index key, and entries belonging to other
        // repositories are skipped.
        if (!bucketId.equals(indexEntry.getKey().getKeys().get(0))) {
          log.trace(TaskLoggingMarkers.TASK_LOG_ONLY, "Skipping {} as it does not belong to the repository bucket",
              indexEntry.getValue());
          continue;
        }

        // The asset may have been deleted since its index entry was read, so a null result is
        // skipped rather than treated as an error.
        Asset asset = assetStore.getById(indexEntry.getValue());

        if (asset == null) {
          log.info(TaskLoggingMarkers.TASK_LOG_ONLY, "Skipping assetId {} as it was not found in the database",
              indexEntry.getValue());
          continue;
        }

        String repositoryFormat = repository.getFormat().toString();
        OrientExportAssetFilter exportAssetFilter = exportAssetFilters.get(repositoryFormat);

        log.debug("Exporting Asset: {}", asset);

        // Without a filter an asset named a/b.jar keeps that name, while a filter may supply a
        // different export name.
        String exportAssetName = asset.name();
        if (exportAssetFilter != null) {
          exportAssetName = exportAssetFilter.getAssetExportName(asset);
        }
        String validFilename = filenameUtil.assetNameToFilePath(exportAssetName);
        File target = new File(baseDirectory, validFilename);
        // Both files share the converted name v: the blob goes to base/v and its attributes to
        // base/.nexus/v.
        File attributes = new File(baseDirectory, ".nexus/" + validFilename);

        // The delta check runs before the filter and recency checks, using the asset's
        // last-updated time in milliseconds.
        if (exportDeltaFileService.isAlreadyInDeltaFile(target, attributes, asset.lastUpdated().getMillis())) {
          log.debug(TaskLoggingMarkers.TASK_LOG_ONLY, "Skipping {} as it has already been exported.", target);
          continue;
        }

        if (exportAssetFilter != null && exportAssetFilter.shouldSkipAsset(asset)) {
          if (log.isDebugEnabled()) {
            log.debug(TaskLoggingMarkers.TASK_LOG_ONLY, "Skipping {}.", asset.name());
          }
          continue;
        }

        // The converted filter receives the asset's blob-updated and last-downloaded times. A
        // false result means the asset is left out as recently used.
        if (!notRecentlyUsedFilter.test(asset)) {
          log.debug(TaskLoggingMarkers.TASK_LOG_ONLY, "Asset {} recently used skipping.", asset.name());
          continue;
        }

        // The blob is written before the attributes, so a filter that skips attributes still
        // exports the content.
        exportAsset(repository, asset, target, attributes);

        if (exportAssetFilter != null && exportAssetFilter.shouldSkipAttributes(asset)) {
          if (log.isDebugEnabled()) {
            log.debug(TaskLoggingMarkers.TASK_LOG_ONLY, "Skipping Attributes {}.", asset.name());
          }
          continue;
        }
        exportAttributesService.exportAttributes(attributes, asset, storageTx);
      }
    }
    // Reached only when the whole page was walked without cancellation, telling walkAssets to
    // fetch the next page.
    return true;
  }

  private void exportAsset(
      final Repository repository,
      final Asset asset,
      final File target,
      final File attributes)
  {
    exportBlob(repository, target, attributes, asset.blobRef(), asset.name(), asset.lastUpdated());
  }

  @Override
  protected Optional<Blob> getBlob(final Repository repository, final BlobRef blobRef) {
    // Reads from the repository's own blob store and gives an empty Optional when the store
    // returns null for the blob id.
    return Optional.ofNullable(repository.facet(StorageFacet.class).blobStore().get(blobRef.getBlobId()));
  }

  private Predicate<Asset> convert(final BiPredicate<OffsetDateTime, OffsetDateTime> notRecentlyUsedFilter) {
    // Adapts the time-based filter to assets by converting both Joda times, with null times passed
    // on as null.
    return asset -> notRecentlyUsedFilter.test(convert(asset.blobUpdated()), convert(asset.lastDownloaded()));
  }

  @Nullable
  private static OffsetDateTime convert(@Nullable final DateTime date) {
    // A null input gives null, and otherwise DateHelper converts the Joda time to an
    // OffsetDateTime.
    return Optional.ofNullable(date).map(DateHelper::toOffsetDateTime).orElse(null);
  }
}
