/*
 * Applies metadata exported alongside a file to the asset, and its component, being imported. The
 * file-based entry point reads both an NXRM 2 and an NXRM 3 attributes file, at paths derived from
 * the upload and source directory, and either may be null. NXRM 2 attributes win and only set
 * asset timestamps. Otherwise NXRM 3 attributes replace the asset's attributes, set timestamps and
 * creator fields, then fill empty component attributes and associate existing tags. A
 * post-processor chosen by the repository's format runs last in every case. Changes are saved
 * through the caller's StorageTx, and only when something was set.
 */
package com.telralix.nexus.exportimport.orient.internal.importtask;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.nexus.exportimport.ObjectMapperProvider;
import com.telralix.nexus.exportimport.model.AssetFileAttributes;
import com.telralix.nexus.exportimport.model.AssetFileAttributesNX2;
import com.telralix.nexus.tags.service.TagService;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.joda.time.DateTime;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.importtask.ImportPostProcessor;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.Component;
import org.sonatype.nexus.repository.storage.StorageTx;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.telralix.nexus.exportimport.RepositoryImportHelper.toAttributePath;
import static com.telralix.nexus.exportimport.RepositoryImportHelper.toNxrm2AttributePath;
import static java.util.Objects.nonNull;
import static org.sonatype.nexus.logging.task.TaskLoggingMarkers.TASK_LOG_ONLY;

@Named
@Singleton
public class OrientImportAttributesService
    extends ComponentSupport
{
  /**
   * Key whose value is kept from the existing asset when the imported asset attributes lack it.
   */
  private static final String CHECKSUM_ATTRIBUTE = "checksum";

  private final ObjectMapper objectMapper;

  private final TagService tagService;

  /**
   * Keyed by the repository format's string form; formats with no entry get no post-processing.
   */
  private final Map<String, ImportPostProcessor> importAdditionalAttributeProcessors;

  @Inject
  public OrientImportAttributesService(
      final TagService tagService,
      final ObjectMapperProvider objectMapperProvider,
      final Map<String, ImportPostProcessor> importAdditionalAttributeProcessors)
  {
    this.tagService = checkNotNull(tagService);
    this.importAdditionalAttributeProcessors = checkNotNull(importAdditionalAttributeProcessors);
    // The mapper is obtained once here and reused for every attributes file read.
    this.objectMapper = checkNotNull(objectMapperProvider).get();
  }

  public void importAttributes(final String sourceDirectory,
                               final File currentUpload,
                               final Asset asset,
                               final Repository repository,
                               final StorageTx tx)
  {
    // Both files are read even though at most one is applied; each comes back null when missing or
    // unreadable.
    AssetFileAttributesNX2 importFileAttributesNx2 = getImportFileAttributesNx2(currentUpload, sourceDirectory);

    AssetFileAttributes importFileAttributesNx3 = getImportFileAttributesNx3(currentUpload, sourceDirectory);

    importAttributes(importFileAttributesNx3, importFileAttributesNx2, asset, repository, tx);
  }

  public void importAttributes(@Nullable final AssetFileAttributes importFileAttributesNx3,
                               @Nullable final AssetFileAttributesNX2 importFileAttributesNx2,
                               final Asset asset,
                               final Repository repository,
                               final StorageTx tx)
  {
    // When both attribute sets are present, the NXRM 3 one is ignored entirely; when neither is,
    // only post-processing runs.
    if (importFileAttributesNx2 != null) {
      updateAsset(importFileAttributesNx2, asset, tx);
    } else if (importFileAttributesNx3 != null) {
      updateAssetAndComponent(importFileAttributesNx3, asset, repository, tx);
    }

    ImportPostProcessor importPostProcessor = importAdditionalAttributeProcessors.get(repository.getFormat().toString());
    if (importPostProcessor != null) {
      importPostProcessor.attributePostProcessing(asset, tx, repository);
    }
  }

  private static String getValidSourceDirectory(String sourceDirectory) {
    // Makes the directory prefix end with the separator: on Unix "/data/import" becomes
    // "/data/import/", while "/data/import/" is left unchanged.
    return sourceDirectory.endsWith(File.separator) ? sourceDirectory : (sourceDirectory + File.separator);
  }

  public AssetFileAttributes getImportFileAttributesNx3(final File file, final String sourceDirectory) {
    String validSourceDirectory = getValidSourceDirectory(sourceDirectory);
    File attributesFile = new File(toAttributePath(file.getAbsolutePath(), validSourceDirectory));
    // A missing file yields null, which importAttributes treats as having no NXRM 3 attributes.
    if (!attributesFile.exists()) {
      return null;
    }
    try {
      return objectMapper.readValue(attributesFile, AssetFileAttributes.class);
    }
    catch (IOException e) {
      // The stack trace is logged only at debug level; otherwise just the message. A parse failure
      // returns null, so the import continues without these attributes instead of failing.
      if (log.isDebugEnabled()) {
        log.error(TASK_LOG_ONLY, "error reading NXRM 3 attributes file {}", attributesFile.getAbsolutePath(), e);
      }
      else {
        log.error(TASK_LOG_ONLY, "error reading NXRM 3 attributes file {}: {}", attributesFile.getAbsolutePath(),
            e.getMessage());
      }
    }
    return null;
  }

  public AssetFileAttributesNX2 getImportFileAttributesNx2(final File file, final String sourceDirectory) {
    String validSourceDirectory = getValidSourceDirectory(sourceDirectory);
    File attributesFile = new File(toNxrm2AttributePath(file.getAbsolutePath(), validSourceDirectory));
    if (!attributesFile.exists()) {
      return null;
    }
    try {
      return objectMapper.readValue(attributesFile, AssetFileAttributesNX2.class);

    }
    catch (IOException e) {
      if (log.isDebugEnabled()) {
        log.error(TASK_LOG_ONLY, "error reading NXRM 2 attributes file {}", attributesFile.getAbsolutePath(), e);
      }
      else {
        log.error(TASK_LOG_ONLY, "error reading NXRM 2 attributes file {}: {}", attributesFile.getAbsolutePath(),
            e.getMessage());
      }
    }
    return null;
  }

  private void updateAsset(final AssetFileAttributesNX2 importFileAttributesNX2,
                           final Asset asset,
                           final StorageTx storageTx)
  {
    // Tracks whether any timestamp was set, so saveAsset is called only when the NXRM 2 file
    // supplied at least one.
    boolean touched = false;
    NestedAttributesMap contentAttributes = asset.attributes().child("content");

    if (importFileAttributesNX2.getCreated() != null) {
      asset.blobCreated(new DateTime(importFileAttributesNX2.getCreated()));
      touched = true;
    }

    if (importFileAttributesNX2.getModified() != null) {
      asset.blobUpdated(new DateTime(importFileAttributesNX2.getModified()));
      // The same modified value sets both the blob-updated time and the content last_modified
      // attribute.
      contentAttributes.set("last_modified", new Date(importFileAttributesNX2.getModified()));
      touched = true;
    }

    if (importFileAttributesNX2.getLastRequested() != null) {
      asset.lastDownloaded(new DateTime(importFileAttributesNX2.getLastRequested()));
      touched = true;
    }

    if (touched) {
      storageTx.saveAsset(asset);
    }
  }

  private void updateAssetAndComponent(final AssetFileAttributes importFileAttributes,
                                       final Asset asset,
                                       final Repository repository,
                                       final StorageTx tx)
  {
    boolean assetTouched = false;
    Map<String, Object> assetAttributes = importFileAttributes.getAssetAttributes();
    if (assetAttributes != null) {
      // The imported map replaces the asset's attributes rather than merging into them; only the
      // checksum is carried over from the old ones.
      asset.attributes(getAssetAttributes(asset, assetAttributes));
      assetTouched = true;
    }
    else {
      log.warn(TASK_LOG_ONLY, "Not applying asset attributes, they could not be located.");
    }

    if (importFileAttributes.getCreatedTimestamp() != null) {
      asset.blobCreated(new DateTime(importFileAttributes.getCreatedTimestamp()));
      assetTouched = true;
    }
    if (importFileAttributes.getLastUpdatedTimestamp() != null) {
      asset.blobUpdated(new DateTime(importFileAttributes.getLastUpdatedTimestamp()));
      assetTouched = true;
    }

    if (importFileAttributes.getLastDownloadedTimestamp() != null) {
      asset.lastDownloaded(new DateTime(importFileAttributes.getLastDownloadedTimestamp()));
      assetTouched = true;
    }

    if (nonNull(importFileAttributes.getCreatedBy())) {
      asset.createdBy(importFileAttributes.getCreatedBy());
      assetTouched = true;
    }

    if (nonNull(importFileAttributes.getCreatedByIP())) {
      asset.createdByIp(importFileAttributes.getCreatedByIP());
      assetTouched = true;
    }

    // The asset is saved before the component work, so its changes are persisted even when the
    // component lookup below returns early.
    if (assetTouched) {
      tx.saveAsset(asset);
    }

    if (asset.componentId() != null) {
      Component component = tx.findComponent(asset.componentId());
      if (component == null) {
        log.debug(TASK_LOG_ONLY, "Component related to the asset with EntityId {} not found", asset.componentId());
        return;
      }

      Map<String, Object> componentAttributes = importFileAttributes.getComponentAttributes();

      if (componentAttributes != null) {
        NestedAttributesMap attrMap = new NestedAttributesMap("attributes", componentAttributes);
        // Imported component attributes are applied only when the component has none, so existing
        // attributes are never overwritten.
        if (component.attributes().size() == 0) {
          component.attributes(attrMap);
          tx.saveComponent(component);
        }
      }
      else {
        log.debug(TASK_LOG_ONLY, "Not applying component attributes for this component, they could not be located.");
      }

      List<String> componentTags = importFileAttributes.getComponentTags();
      // A null tag list skips association; an empty list associates nothing.
      if (componentTags != null) {
        log.debug(TASK_LOG_ONLY, "Found {} tags associated to component {}", componentTags.size(), component);
        componentTags.forEach(tag -> {
          // Tags must already exist in the tag service; unknown names are logged and skipped,
          // while known ones are associated with the component by its entity id.
          if (tagService.get(tag) == null) {
            log.error("{} is assigned a tag that is not yet created {}, skipping assignment",
                importFileAttributes.getAssetName(), tag);
          }
          else {
            log.debug(TASK_LOG_ONLY, "Found tag {}, associating to component {}", tag, component);
            tagService.associateById(tag, repository, component.getEntityMetadata().getId());
          }
        });
      }
      else {
        log.debug(TASK_LOG_ONLY,
            "Not applying component tag associations for this asset, they could not be located.");
      }
    }
    else {
      log.debug(TASK_LOG_ONLY, "Asset {} did not have a componentId", asset.name());
    }
  }

  private NestedAttributesMap getAssetAttributes(final Asset asset, final Map<String, Object> assetAttributes) {
    // Keep the asset's existing checksum when the imported attributes carry none
    if (assetAttributes.get(CHECKSUM_ATTRIBUTE) == null) {
      // The existing attributes are null-checked before reading the checksum.
      Object checksum = asset.attributes() == null ? null : asset.attributes().get(CHECKSUM_ATTRIBUTE);
      if (checksum != null) {
        // The checksum is written into the imported map itself.
        assetAttributes.put(CHECKSUM_ATTRIBUTE, checksum);
      }
    }
    // Wrapped under the key "attributes", as the component attributes are.
    return new NestedAttributesMap("attributes", assetAttributes);
  }
}
