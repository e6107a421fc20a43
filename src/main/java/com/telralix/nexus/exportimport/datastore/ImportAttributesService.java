/*
 * Reapplies exported attributes to an asset during import. For an uploaded file it looks for an
 * NX2 attributes file under .nexus/attributes and an NX3 one under .nexus in the source directory.
 * It reads each with the shared mapper, and a missing or unreadable file becomes null. NX2 data,
 * when present, updates only the asset timestamps. Otherwise NX3 data updates timestamps and
 * component tag associations. Afterwards a post-processor chosen by repository format runs whether
 * or not any attributes were found. All timestamps are stored in UTC.
 */
package com.telralix.nexus.exportimport.datastore;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.exportimport.ObjectMapperProvider;
import com.telralix.nexus.exportimport.RepositoryImportHelper;
import com.telralix.nexus.exportimport.model.AssetFileAttributes;
import com.telralix.nexus.exportimport.model.AssetFileAttributesNX2;
import com.telralix.nexus.tags.service.TagService;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.QualifierUtil;
import org.sonatype.nexus.logging.task.TaskLoggingMarkers;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.importtask.ImportPostProcessor;
import org.sonatype.nexus.repository.content.store.InternalIds;
import org.springframework.stereotype.Component;

@ConditionalOnEdition(pro = true)
@Component
@Singleton
public class ImportAttributesService
    extends ComponentSupport
{
  private final ObjectMapper objectMapper;

  private final TagService tagService;

  /**
   * Built from the injected processors and looked up by the repository format's string form.
   */
  private final Map<String, ImportPostProcessor> importAdditionalAttributeProcessors;

  @Inject
  public ImportAttributesService(
      final TagService tagService,
      final ObjectMapperProvider objectMapperProvider,
      final List<ImportPostProcessor> importAdditionalAttributeProcessorsList)
  {
    this.tagService = Preconditions.checkNotNull(tagService);
    this.importAdditionalAttributeProcessors =
        QualifierUtil.buildQualifierBeanMap(Preconditions.checkNotNull(importAdditionalAttributeProcessorsList));
    this.objectMapper = Preconditions.checkNotNull(objectMapperProvider).get();
  }

  public void importAttributes(
      @Nullable final AssetFileAttributes importFileAttributesNx3,
      @Nullable final AssetFileAttributesNX2 importFileAttributesNx2,
      final Asset asset,
      final Repository repository)
  {
    // Wraps the plain Asset through the repository's content facet so the fluent setters can
    // update the stored asset.
    final FluentAsset fluentAsset = repository.facet(ContentFacet.class).assets().with(asset);

    // NXRM 2 attributes take precedence over NXRM 3 attributes
    if (importFileAttributesNx2 != null) {
      updateAsset(importFileAttributesNx2, fluentAsset);
    }
    else if (importFileAttributesNx3 != null) {
      updateAssetAndComponent(importFileAttributesNx3, fluentAsset, repository);
    }

    // This runs even when neither attributes file existed; formats without a processor skip this
    // step.
    final ImportPostProcessor importPostProcessor =
        importAdditionalAttributeProcessors.get(repository.getFormat().toString());

    if (importPostProcessor != null) {
      importPostProcessor.attributePostProcessing(repository, asset);
    }
  }

  public void importAttributes(
      final String sourceDirectory,
      final File currentUpload,
      final Asset asset,
      final Repository repository)
  {
    // Both files are read even though NX2 wins, so an unreadable NX3 file is still logged when NX2
    // data is used.
    AssetFileAttributesNX2 importFileAttributesNx2 = getImportFileAttributesNx2(currentUpload, sourceDirectory);
    AssetFileAttributes importFileAttributesNx3 = getImportFileAttributesNx3(currentUpload, sourceDirectory);
    importAttributes(importFileAttributesNx3, importFileAttributesNx2, asset, repository);
  }

  public AssetFileAttributes getImportFileAttributesNx3(final File file, final String sourceDirectory) {
    // A trailing separator is appended when missing, e.g. "/data/export" becomes "/data/export/".
    final String validSourceDirectory = getValidSourceDirectory(sourceDirectory);
    // For "/data/export/a/b.jar" this resolves to "/data/export/.nexus/a/b.jar". A file outside
    // the source directory makes the helper throw ValidationError, which is not caught here.
    final File attributesFile =
        new File(RepositoryImportHelper.toAttributePath(file.getAbsolutePath(), validSourceDirectory));

    if (attributesFile.exists()) {
      try {
        return objectMapper.readValue(attributesFile, AssetFileAttributes.class);
      }
      catch (IOException e) {
        // Both branches log at error level; only with debug enabled is the stack trace included.
        if (log.isDebugEnabled()) {
          log.error(TaskLoggingMarkers.TASK_LOG_ONLY, "error reading NXRM 3 attributes file {}",
              attributesFile.getAbsolutePath(), e);
        }
        else {
          log.error(TaskLoggingMarkers.TASK_LOG_ONLY, "error reading NXRM 3 attributes file {}: {}",
              attributesFile.getAbsolutePath(), e.getMessage());
        }
      }
    }

    // Null means no usable NX3 data, either because the file is absent or because reading it
    // failed.
    return null;
  }

  public AssetFileAttributesNX2 getImportFileAttributesNx2(final File file, final String sourceDirectory) {
    final String validSourceDirectory = getValidSourceDirectory(sourceDirectory);
    final File attributesFile =
        new File(RepositoryImportHelper.toNxrm2AttributePath(file.getAbsolutePath(), validSourceDirectory));

    if (attributesFile.exists()) {
      try {
        return objectMapper.readValue(attributesFile, AssetFileAttributesNX2.class);
      }
      catch (IOException e) {
        if (log.isDebugEnabled()) {
          log.error(TaskLoggingMarkers.TASK_LOG_ONLY, "error reading NXRM 2 attributes file {}",
              attributesFile.getAbsolutePath(), e);
        }
        else {
          log.error(TaskLoggingMarkers.TASK_LOG_ONLY, "error reading NXRM 2 attributes file {}: {}",
              attributesFile.getAbsolutePath(), e.getMessage());
        }
      }
    }

    return null;
  }

  /**
   * NX2 created maps to created, modified to blobCreated and lastRequested to lastDownloaded; a
   * null field leaves the asset's value unchanged.
   */
  private void updateAsset(
      final AssetFileAttributesNX2 importFileAttributesNX2,
      final FluentAsset asset)
  {
    if (importFileAttributesNX2.getCreated() != null) {
      asset.created(toOffsetDateTime(importFileAttributesNX2.getCreated()));
    }
    if (importFileAttributesNX2.getModified() != null) {
      asset.blobCreated(toOffsetDateTime(importFileAttributesNX2.getModified()));
    }
    if (importFileAttributesNX2.getLastRequested() != null) {
      asset.lastDownloaded(toOffsetDateTime(importFileAttributesNX2.getLastRequested()));
    }
  }

  protected void updateAssetAndComponent(
      final AssetFileAttributes importFileAttributes,
      final FluentAsset asset,
      final Repository repository)
  {
    if (importFileAttributes.getCreatedTimestamp() != null) {
      asset.created(toOffsetDateTime(importFileAttributes.getCreatedTimestamp()));
    }
    if (importFileAttributes.getLastUpdatedTimestamp() != null) {
      // This mirrors the export, which wrote the blob creation time as lastUpdatedTimestamp.
      asset.blobCreated(toOffsetDateTime(importFileAttributes.getLastUpdatedTimestamp()));
    }
    if (importFileAttributes.getLastDownloadedTimestamp() != null) {
      asset.lastDownloaded(toOffsetDateTime(importFileAttributes.getLastDownloadedTimestamp()));
    }

    final Optional<org.sonatype.nexus.repository.content.Component> assetComponent = asset.component();

    if (assetComponent.isPresent()) {
      final org.sonatype.nexus.repository.content.Component component = assetComponent.get();

      List<String> componentTags = importFileAttributes.getComponentTags();

      // A null list means the file had no tags field; the export always writes at least an empty
      // list.
      if (componentTags != null) {
        log.debug(TaskLoggingMarkers.TASK_LOG_ONLY, "Found {} tags associated to component {}",
            componentTags.size(), component);

        componentTags.forEach(tag -> {
          // Only tags that already exist are associated; unknown names are logged and skipped,
          // never created.
          if (tagService.get(tag) == null) {
            log.error("{} is assigned a tag that is not yet created {}, skipping assignment",
              importFileAttributes.getAssetName(), tag);
          }
          else {
            log.debug(TaskLoggingMarkers.TASK_LOG_ONLY, "Found tag {}, associating to component {}", tag, component);
            // The association is made by tag name against the component's external id, derived
            // from its internal id.
            tagService.associateById(tag, repository,
                InternalIds.toExternalId(InternalIds.internalComponentId(component)));
          }
        });
      }
      else {
        log.debug(TaskLoggingMarkers.TASK_LOG_ONLY,
            "Not applying component tag associations for this asset, they could not be located.");
      }
    }
    else {
      log.debug(TaskLoggingMarkers.TASK_LOG_ONLY, "Asset {} did not have a componentId", asset.path());
    }
  }

  private OffsetDateTime toOffsetDateTime(final Date date) {
    return OffsetDateTime.ofInstant(date.toInstant(), ZoneOffset.UTC);
  }

  private OffsetDateTime toOffsetDateTime(final Long date) {
    // The Long overload reads the value as epoch milliseconds.
    return OffsetDateTime.ofInstant(Instant.ofEpochMilli(date), ZoneOffset.UTC);
  }

  private static String getValidSourceDirectory(final String sourceDirectory) {
    // File.separator is platform-specific, so on Windows a backslash is appended.
    return sourceDirectory.endsWith(File.separator) ? sourceDirectory : sourceDirectory + File.separator;
  }
}
