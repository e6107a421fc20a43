/*
 * Applies an attributes file from an import source to the asset being imported, supporting an
 * older NXRM 2 layout and the NXRM 3 JSON that the export side writes. Both candidate files are
 * read first. If the NXRM 2 file parses, it wins and only the asset's timestamps change. Otherwise
 * the NXRM 3 file restores the asset's attributes and times, fills in component attributes when
 * the component has none, and re-associates tags that already exist. Every change goes through the
 * caller's storage transaction. A missing file is skipped and an unreadable one is logged, so the
 * upload itself proceeds either way.
 */
package com.telralix.nexus.exportimport.internal.importtask;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.telralix.nexus.exportimport.internal.importtask.RepositoryImportHelper.toAttributePath;
import static com.telralix.nexus.exportimport.internal.importtask.RepositoryImportHelper.toNxrm2AttributePath;
import static org.sonatype.nexus.logging.task.TaskLoggingMarkers.TASK_LOG_ONLY;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.nexus.exportimport.ObjectMapperProvider;
import com.telralix.nexus.exportimport.internal.importtask.model.AssetFileAttributesNX2;
import com.telralix.nexus.exportimport.model.AssetFileAttributes;
import com.telralix.nexus.tags.service.TagService;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.joda.time.DateTime;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.Component;
import org.sonatype.nexus.repository.storage.StorageTx;

/**
 * Handles importing an asset's attributes.
 */

@Named
@Singleton
public class ImportAttributesService
    extends ComponentSupport
{
  /**
   * Key of the asset attribute kept from the existing asset when the imported map lacks it.
   */
  private static final String CHECKSUM_ATTRIBUTE = "checksum";

  private final ObjectMapper objectMapper;

  private final TagService tagService;

  @Inject
  public ImportAttributesService(
      final TagService tagService,
      final ObjectMapperProvider objectMapperProvider
  )
  {
    this.tagService = checkNotNull(tagService);
    // Uses the same provider as the export service, so the NXRM 3 file deserializes into the model
    // it was written from.
    this.objectMapper = checkNotNull(objectMapperProvider).get();
  }

  /**
   * Reads the asset's attributes file if one exists and applies any values to the asset being uploaded.
   *
   * @param asset The asset to update
   * @param repository The repository that contains the asset
   * @param tx The tx to make the changes committed to storage
   */
  public void importAttributes(
      final String sourceDirectory,
      final File currentUpload,
      final Asset asset,
      final Repository repository,
      final StorageTx tx)
  {
    // Normalises the directory so both path helpers receive it in one form; for example, /data/src
    // and /data/src/ both become /data/src/.
    String validSourceDirectory = sourceDirectory.endsWith(File.separator)
        ? sourceDirectory
        : sourceDirectory + File.separator;

    // Both files are parsed even though at most one is applied, and each read failure is logged
    // separately.
    AssetFileAttributesNX2 importFileAttributesNx2 = getImportFileAttributesNx2(currentUpload, validSourceDirectory);
    AssetFileAttributes importFileAttributesNx3 = getImportFileAttributesNx3(currentUpload, validSourceDirectory);

    // NXRM 2 attributes take precedence, and the NXRM 3 file is ignored whenever the NXRM 2 file
    // parsed; if neither parsed, the asset is left untouched.
    if (importFileAttributesNx2 != null) {
      updateAsset(importFileAttributesNx2, asset, tx);
    }
    else if (importFileAttributesNx3 != null) {
      updateAssetAndComponent(importFileAttributesNx3, asset, repository, tx);
    }
  }

  private AssetFileAttributes getImportFileAttributesNx3(final File currentUpload, final String sourceDirectory) {
    File attributesFile = new File(toAttributePath(currentUpload.getAbsolutePath(), sourceDirectory));
    // A missing file yields null quietly; a file that exists but fails to parse is logged and also
    // yields null.
    if (attributesFile.exists()) {
      try {
        return objectMapper.readValue(attributesFile, AssetFileAttributes.class);
      }
      catch (final IOException e) {
        if (log.isDebugEnabled()) {
          log.error(TASK_LOG_ONLY, "error reading NXRM 3 attributes file {}", attributesFile.getAbsolutePath(), e);
        }
        else {
          log.error(TASK_LOG_ONLY, "error reading NXRM 3 attributes file {}: {}",
              attributesFile.getAbsolutePath(), e.getMessage());
        }
      }
    }

    return null;
  }

  private AssetFileAttributesNX2 getImportFileAttributesNx2(final File currentUpload, final String sourceDirectory) {
    File attributesFile = new File(toNxrm2AttributePath(currentUpload.getAbsolutePath(), sourceDirectory));
    if (attributesFile.exists()) {
      try {
        return objectMapper.readValue(attributesFile, AssetFileAttributesNX2.class);
      }
      catch (final IOException e) {
        if (log.isDebugEnabled()) {
          log.error(TASK_LOG_ONLY, "error reading NXRM 2 attributes file {}", attributesFile.getAbsolutePath(), e);
        }
        else {
          log.error(TASK_LOG_ONLY, "error reading NXRM 2 attributes file {}: {}",
              attributesFile.getAbsolutePath(), e.getMessage());
        }
      }
    }

    return null;
  }

  private void updateAsset(
      final AssetFileAttributesNX2 importFileAttributesNX2,
      final Asset asset,
      final StorageTx storageTx)
  {
    boolean touched = false;

    // current blob attributes
    NestedAttributesMap contentAttributes = asset.attributes().child("content");

    if (importFileAttributesNX2.getCreated() != null) {
      asset.blobCreated(new DateTime(importFileAttributesNX2.getCreated()));
      touched = true;
    }
    if (importFileAttributesNX2.getModified() != null) {
      // The modified value feeds both a DateTime and a java.util.Date, so it is treated as epoch
      // milliseconds.
      asset.blobUpdated(new DateTime(importFileAttributesNX2.getModified()));
      contentAttributes.set("last_modified", new Date(importFileAttributesNX2.getModified()));
      touched = true;
    }
    if (importFileAttributesNX2.getLastRequested() != null) {
      asset.lastDownloaded(new DateTime(importFileAttributesNX2.getLastRequested()));
      touched = true;
    }

    // Saves only when at least one timestamp was present, so a file with none causes no write.
    if (touched) {
      storageTx.saveAsset(asset);
    }
  }

  private void updateAssetAndComponent(
      final AssetFileAttributes importFileAttributes,
      final Asset asset,
      final Repository repository,
      final StorageTx tx)
  {
    boolean assetTouched = false;

    // The imported map replaces the asset's whole attribute map, except that an existing checksum
    // survives when the import carries none.
    if (importFileAttributes.getAssetAttributes() != null) {
      NestedAttributesMap assetAttributes = getAssetAttributes(asset, importFileAttributes.getAssetAttributes());
      asset.attributes(assetAttributes);
      assetTouched = true;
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

    // The asset is saved before the component step, so the early return for a missing component
    // does not lose these changes.
    if (assetTouched) {
      tx.saveAsset(asset);
    }

    if (asset.componentId() != null) {

      Component component = tx.findComponent(asset.componentId());
      if (component == null) {
        log.debug(TASK_LOG_ONLY, "Component related to the asset with EntityId {} not found", asset.componentId());
        return;
      }

      NestedAttributesMap componentAttributes = new NestedAttributesMap(
          "attributes",
          importFileAttributes.getComponentAttributes()
      );

      // Example: a component with an empty attribute map takes the exported map and is saved; a
      // component holding any key keeps its own attributes and is not saved here.
      if (component.attributes().size() == 0) {
        component.attributes(componentAttributes);
        tx.saveComponent(component);
      }

      //Check and restore component tags from import
      log.debug(TASK_LOG_ONLY, "Found {} tags associated to component {}", importFileAttributes.getComponentTags()
          .size(), component);
      // Tags are matched by name and must already exist; an unknown name is logged and skipped,
      // while the remaining tags are still associated.
      importFileAttributes.getComponentTags().forEach(tag -> {
        if (tagService.get(tag) == null) {
          log.error(
              "{} is assigned a tag that is not yet created {}, skipping assignment",
              importFileAttributes.getAssetName(),
              tag);
          return;
        }
        log.debug(TASK_LOG_ONLY, "Found tag {}, associating to component {}", tag, component);
        // Links the tag to the component's entity id within the given repository.
        tagService.associateById(tag, repository, component.getEntityMetadata().getId());
      });
    }
    else {
      log.debug(TASK_LOG_ONLY, "Asset {} did not have a componentId", asset.name());
    }
  }

  /**
   * Retains the asset's existing checksum attribute if it is not being imported.
   */
  private NestedAttributesMap getAssetAttributes(final Asset asset, final Map<String, Object> assetAttributes) {
    // Example: imported attributes without a checksum key, for an asset that has one, gain the
    // asset's existing checksum value; an imported checksum always wins. The value is put into the
    // imported map itself before it is wrapped.
    if (assetAttributes.get(CHECKSUM_ATTRIBUTE) == null) {
      // An asset with a null attribute map is treated as having no checksum.
      Object checksum = asset.attributes() == null ? null : asset.attributes().get(CHECKSUM_ATTRIBUTE);
      if (checksum != null) {
        assetAttributes.put(CHECKSUM_ATTRIBUTE, checksum);
      }
    }

    return new NestedAttributesMap("attributes", assetAttributes);
  }

}
