/*
 * Estimates the bytes an export of one repository will still write, for the inherited disk-space
 * check. It pages through the repository's assets with continuation tokens, drops each asset the
 * base class reports as already exported under the target directory, and sums the sizes of the
 * remaining blobs.
 */
package com.telralix.nexus.exportimport.internal.exporttask.datastore;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.exportimport.internal.FilenameUtil;
import com.telralix.nexus.exportimport.internal.exporttask.DiskService;
import com.telralix.nexus.exportimport.internal.exporttask.DiskSpaceExportValidationSupport;
import com.telralix.nexus.exportimport.internal.exporttask.ExportDeltaFileService;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Optional;

import org.joda.time.DateTime;
import org.sonatype.nexus.common.entity.Continuation;
import org.sonatype.nexus.common.time.DateHelper;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.AssetBlob;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.fluent.FluentAssets;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@ConditionalOnEdition(pro = true)
@Component
@Singleton
public class DiskSpaceExportValidation
    extends DiskSpaceExportValidationSupport
{
  /**
   * Number of assets fetched per browse call; configurable, with a default of 1000.
   */
  private final int assetPageSize;

  private final FilenameUtil filenameUtil;

  @Inject
  public DiskSpaceExportValidation(
      @Value("${nexus.exportimport.checkDiskSpace:true}") final boolean enabled,
      @Value("${nexus.export.assetPageSize:1000}") final int assetPageSize,
      final DiskService diskService,
      final ExportDeltaFileService exportDeltaFileService,
      final FilenameUtil filenameUtil)
  {
    super(enabled, diskService, exportDeltaFileService);
    this.assetPageSize = assetPageSize;
    this.filenameUtil = filenameUtil;
  }

  @Override
  protected long totalBytesRequired(final String targetDirectory, final Repository repository) {
    FluentAssets assets = repository.facet(ContentFacet.class).assets();

    // A null token starts at the first page, and the loop stops at the first empty page, so a
    // repository with no assets needs 0 bytes.
    Continuation<FluentAsset> nextPage = assets.browse(assetPageSize, null);

    long total = 0;

    while (!nextPage.isEmpty()) {
      // The export check runs before the blob check, so an asset without a blob is still looked up
      // but adds nothing. Example: blobs of 10 and 20 bytes, with the 20-byte one already
      // exported, add 10.
      total += nextPage.stream()
          .filter(asset -> !isAssetAlreadyExported(targetDirectory, filenameUtil.assetNameToFilePath(asset.path()),
              lastUpdated(asset)))
          .map(Asset::blob)
          .filter(Optional::isPresent)
          .map(Optional::get)
          .mapToLong(AssetBlob::blobSize)
          .sum();

      nextPage = assets.browse(assetPageSize, nextPage.nextContinuationToken());
    }
    return total;
  }

  /**
   * Timestamp compared against earlier exports: the blob's creation time, or the current time when
   * there is no blob.
   */
  private DateTime lastUpdated(final Asset asset) {
    return asset.blob()
        .map(AssetBlob::blobCreated)
        .map(DateHelper::toDateTime)
        .orElseGet(DateTime::new);
  }
}
