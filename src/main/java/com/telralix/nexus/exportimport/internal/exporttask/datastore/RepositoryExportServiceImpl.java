/*
 * Writes each asset of a repository into a target directory, with its attribute file in a parallel
 * .nexus folder. walkAssets browses the assets page by page and hands each page to walkPage, which
 * returns false to stop the whole walk once the stop supplier reports cancellation. For every
 * asset, walkPage derives a file name, which a per-format filter may rewrite. It then skips
 * recently used, already exported or filter-rejected assets before writing the blob and then the
 * attributes. The inherited exportBlob writes the blob, and getBlob here serves the base class's
 * blob lookups.
 */
package com.telralix.nexus.exportimport.internal.exporttask.datastore;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.bootstrap.entrypoint.exportimport.ExportImportFeature;
import com.telralix.nexus.exportimport.datastore.ExportAttributesService;
import com.telralix.nexus.exportimport.internal.FilenameUtil;
import com.telralix.nexus.exportimport.internal.exporttask.ExportDeltaFileService;
import com.telralix.nexus.exportimport.internal.exporttask.ExportTagsService;
import com.telralix.nexus.exportimport.internal.exporttask.ExportValidation;
import com.telralix.nexus.exportimport.internal.exporttask.InstanceDetailsExportService;
import com.telralix.nexus.exportimport.internal.exporttask.RepositoryExportServiceSupport;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.io.File;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiPredicate;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.joda.time.DateTime;
import org.sonatype.licensing.feature.LicenseFeatureVerifier;
import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobRef;
import org.sonatype.nexus.common.entity.Continuation;
import org.sonatype.nexus.common.time.DateHelper;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.AssetBlob;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.fluent.FluentAssets;
import org.sonatype.nexus.repository.export.ExportAssetFilter;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.sonatype.nexus.logging.task.TaskLoggingMarkers.TASK_LOG_ONLY;

@ConditionalOnEdition(pro = true)
@Component
@Singleton
public class RepositoryExportServiceImpl
    extends RepositoryExportServiceSupport
{
  private final ExportAttributesService exportAttributesService;

  private final ExportDeltaFileService exportDeltaFileService;

  private final int pageSize;

  /**
   * Optional per-format hooks, keyed by the repository format's string form. A format without an
   * entry keeps the asset path unchanged and skips nothing extra.
   */
  private final Map<String, ExportAssetFilter> exportAssetFilters;

  private final FilenameUtil filenameUtil;

  @Inject
  public RepositoryExportServiceImpl(
      final LicenseFeatureVerifier licenseFeatureVerifier,
      final ExportImportFeature exportImportFeature,
      final ExportAttributesService exportAttributesService,
      final InstanceDetailsExportService instanceDetailsExportService,
      final RepositoryManager repositoryManager,
      final ExportDeltaFileService exportDeltaFileService,
      final List<ExportValidation> exportValidations,
      @Value("${nexus.export.assetPageSize:1000}") final int pageSize,
      final ExportTagsService exportTagsService,
      final Map<String, ExportAssetFilter> exportAssetFilters,
      final FilenameUtil filenameUtil)
  {
    super(licenseFeatureVerifier, exportImportFeature, repositoryManager, exportDeltaFileService,
        instanceDetailsExportService, exportValidations, exportTagsService);

    this.exportDeltaFileService = checkNotNull(exportDeltaFileService);
    this.exportAttributesService = checkNotNull(exportAttributesService);
    this.pageSize = pageSize;
    this.exportAssetFilters = exportAssetFilters;
    this.filenameUtil = checkNotNull(filenameUtil);
  }

  @Override
  protected void walkAssets(
      final Repository repository,
      final String targetDirectory,
      final BooleanSupplier shouldStopFunction,
      final BiPredicate<OffsetDateTime, OffsetDateTime> notRecentlyUsedFilter)
  {
    File baseDirectory = new File(targetDirectory);

    FluentAssets assets = repository.facet(ContentFacet.class).assets();
    Continuation<FluentAsset> nextPage = assets.browse(pageSize, null);

    // The empty-page test comes first, so walkPage never runs on an empty page. A false from
    // walkPage ends the loop without fetching another page.
    while (!nextPage.isEmpty() && walkPage(repository, nextPage, baseDirectory, shouldStopFunction, convert(notRecentlyUsedFilter))) {
      nextPage = assets.browse(pageSize, nextPage.nextContinuationToken());
    }
  }

  private boolean walkPage(
      final Repository repository,
      final Continuation<FluentAsset> assets,
      final File baseDirectory,
      final BooleanSupplier shouldStopFunction,
      final Predicate<FluentAsset> notRecentlyUsedFilter)
  {
    for (FluentAsset asset : assets) {
      // Cancellation is checked before each asset, so after a stop request at most the asset
      // already in progress finishes.
      if (shouldStopFunction.getAsBoolean()) {
        log.info(TASK_LOG_ONLY, "Task cancelled, stopping processing");
        return false;
      }

      String repositoryFormat = repository.getFormat().toString();

      ExportAssetFilter exportAssetFilter = exportAssetFilters.get(repositoryFormat);

      String exportAssetPath = asset.path();
      if (exportAssetFilter != null) {
        exportAssetPath = exportAssetFilter.getAssetExportPath(asset);
      }

      log.debug(TASK_LOG_ONLY, "Asset Export Path: {}", exportAssetPath);
      // The filename helper turns the export path into a relative file name. That same name places
      // the blob at baseDirectory/name and its attributes at baseDirectory/.nexus/name.
      String validFilename = filenameUtil.assetNameToFilePath(exportAssetPath);
      File target = new File(baseDirectory, validFilename);
      File attributes = new File(baseDirectory, ".nexus/" + validFilename);

      // The supplied filter returns true for assets that may be exported. A false result leaves
      // the asset for a later run.
      if (!notRecentlyUsedFilter.test(asset)) {
        log.debug(TASK_LOG_ONLY, "Asset {} recently used skipping.", exportAssetPath);
        continue;
      }
      // The target, the attribute file and the blob's creation time in milliseconds (or the
      // current time without a blob) are checked against the delta file of earlier runs.
      if (exportDeltaFileService.isAlreadyInDeltaFile(target, attributes, lastUpdated(asset).getMillis())) {
        log.debug(TASK_LOG_ONLY, "Skipping {} as it has already been exported.", target);
        continue;
      }
      if (exportAssetFilter != null && exportAssetFilter.shouldSkipAsset(asset)) {
        log.debug(TASK_LOG_ONLY, "Skipping {}.", exportAssetPath);
        continue;
      }
      // An asset without a blob writes no file here but still reaches attribute export below,
      // unless the filter skips its attributes.
      exportAsset(repository, asset, target, attributes);
      if (exportAssetFilter != null && exportAssetFilter.shouldSkipAttributes(asset)) {
        log.debug(TASK_LOG_ONLY, "Skipping Attribute {}.", exportAssetPath);
        continue;
      }
      exportAttributesService.exportAttributes(attributes, asset);
    }

    return true;
  }

  /**
   * Writes the blob, if any, through the inherited exportBlob. It passes the asset's own path
   * rather than the filter-mapped export path, and the blob's creation time as a Joda DateTime.
   */
  private void exportAsset(
      final Repository repository,
      final FluentAsset asset,
      final File target,
      final File attributes)
  {
    asset.blob()
        .ifPresent(blob -> exportBlob(repository, target, attributes, blob.blobRef(), asset.path(),
            DateHelper.toDateTime(blob.blobCreated())));
  }

  /**
   * Supplies the base class with blobs looked up through the repository's content facet. The
   * result is empty when the reference resolves to nothing.
   */
  @Override
  protected Optional<Blob> getBlob(final Repository repository, final BlobRef blobRef) {
    return repository.facet(ContentFacet.class).blobs().blob(blobRef);
  }

  /**
   * Adapts the timestamp filter to assets. The first argument is the blob's creation time and the
   * second the last download time, and each is null when absent, so the filter must accept nulls.
   */
  private Predicate<FluentAsset> convert(final BiPredicate<OffsetDateTime, OffsetDateTime> notRecentlyUsedFilter) {
    return asset -> notRecentlyUsedFilter.test(asset.blob().map(AssetBlob::blobCreated).orElse(null), asset.lastDownloaded().orElse(null));
  }

  /**
   * Same rule as the disk-space estimate: the blob's creation time, or now when there is no blob.
   */
  private DateTime lastUpdated(final Asset asset) {
    return asset.blob()
        .map(AssetBlob::blobCreated)
        .map(DateHelper::toDateTime)
        .orElseGet(DateTime::new);
  }
}
