/*
 * Applies exported metadata back onto an asset during a repository import. For each uploaded file,
 * importAttributes looks for an NX2 and an NX3 attributes file whose locations are derived from
 * the upload path and source directory, and parses each with the shared Jackson mapper. It applies
 * the NX2 data if that parsed, otherwise the NX3 data. Only the NX3 data carries component tag
 * names, and each name is linked to the asset's component only when a tag of that name already
 * exists. Last, a post-processor registered for the repository's format, if there is one, gets to
 * do further work.
 */
package com.telralix.nexus.exportimport.datastore.internal.importtask;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.nexus.exportimport.ObjectMapperProvider;
import com.telralix.nexus.exportimport.model.AssetFileAttributes;
import com.telralix.nexus.exportimport.model.AssetFileAttributesNX2;
import com.telralix.nexus.tags.service.TagService;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.Component;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.importtask.ImportPostProcessor;
import org.sonatype.nexus.repository.content.store.InternalIds;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.telralix.nexus.exportimport.RepositoryImportHelper.toAttributePath;
import static com.telralix.nexus.exportimport.RepositoryImportHelper.toNxrm2AttributePath;
import static org.sonatype.nexus.logging.task.TaskLoggingMarkers.TASK_LOG_ONLY;

/**
 * Handles importing/applying attributes from .attributes file following export/import.
 */
@Named
@Singleton
public class ImportAttributesService
    extends ComponentSupport
{
  /**
   * Shared Jackson mapper from the provider, used to read both attribute file formats.
   */
  private final ObjectMapper objectMapper;

  /**
   * Used to check that a tag name exists and to link existing tags to components.
   */
  private final TagService tagService;

  /**
   * Post-processors keyed by repository format name; importAttributes looks one up with the
   * format's toString() value and skips the step when none is registered.
   */
  private final Map<String, ImportPostProcessor> importAdditionalAttributeProcessors;

  @Inject
  public ImportAttributesService(
      final TagService tagService,
      final ObjectMapperProvider objectMapperProvider,
      final Map<String, ImportPostProcessor> importAdditionalAttributeProcessors)
  {
    // Each dependency is null-checked here, so a missing binding fails at construction rather than
    // partway through an import.
    this.tagService = checkNotNull(tagService);
    this.importAdditionalAttributeProcessors = checkNotNull(importAdditionalAttributeProcessors);
    this.objectMapper = checkNotNull(objectMapperProvider).get();
  }

  /**
   * Imports the attributes from the import file, update {@link Asset} with the details. Updates the {@link Component}
   * associated to the {@param asset} if it has tags contained in the import file.
   */
  public void importAttributes(
      final String sourceDirectory,
      final File currentUpload,
      final Asset asset,
      final Repository repository)
  {
    // Wraps the asset in a fluent view from the repository's content facet so its timestamps can
    // be set through it.
    FluentAsset fluentAsset = repository.facet(ContentFacet.class).assets().with(asset);
    // The path helpers always receive a directory ending in the platform separator; on Unix, for
    // example, "/data/export" becomes "/data/export/" and "/data/export/" stays as it is.
    String validSourceDirectory =
        sourceDirectory.endsWith(File.separator) ? sourceDirectory : sourceDirectory + File.separator;
    // Both files are read on every call even though at most one is applied; a missing or
    // unreadable file yields null.
    AssetFileAttributesNX2 importFileAttributesNx2 = getImportFileAttributesNx2(currentUpload, validSourceDirectory);
    AssetFileAttributes importFileAttributesNx3 = getImportFileAttributesNx3(currentUpload, validSourceDirectory);
    // NX2 data wins when both files parse. If neither parses, the asset is left unchanged, but the
    // post-processor below still runs.
    if (importFileAttributesNx2 != null) {
      updateAsset(importFileAttributesNx2, fluentAsset);
    }
    else if (importFileAttributesNx3 != null) {
      updateAssetAndComponent(importFileAttributesNx3, fluentAsset, repository);
    }

    // Runs whichever attributes file, if any, was applied.
    ImportPostProcessor importPostProcessor = importAdditionalAttributeProcessors.get(repository.getFormat().toString());
    if (importPostProcessor != null){
      importPostProcessor.attributePostProcessing(repository, asset);
    }
  }

  private AssetFileAttributes getImportFileAttributesNx3(
      final File file,
      final String sourceDirectory)
  {
    // The location comes from toAttributePath, applied to the upload's absolute path and the
    // separator-terminated source directory.
    File attributesFile = new File(toAttributePath(file.getAbsolutePath(), sourceDirectory));
    // A missing file is not an error; null just means there is nothing to apply.
    if (attributesFile.exists()) {
      try {
        return objectMapper.readValue(attributesFile, AssetFileAttributes.class);
      }
      catch (IOException e) {
        // When the log level is set at DEBUG, log a stack trace with the error too
        if (log.isDebugEnabled()) {
          log.error(TASK_LOG_ONLY, "error reading NXRM 3 attributes file {}", attributesFile.getAbsolutePath(), e);
        }
        else {
          log.error(TASK_LOG_ONLY, "error reading NXRM 3 attributes file {}: {}", attributesFile.getAbsolutePath(),
              e.getMessage());
        }
        // Parse failures are logged to the task log and swallowed, so one bad file does not stop
        // the import and the caller falls through to the other format.
        return null;
      }
    }
    return null;
  }

  private AssetFileAttributesNX2 getImportFileAttributesNx2(final File file, final String sourceDirectory) {
    // Same lookup as the NX3 reader, but using the NX2 path helper and model class.
    File attributesFile = new File(toNxrm2AttributePath(file.getAbsolutePath(), sourceDirectory));
    if (attributesFile.exists()) {
      try {
        return objectMapper.readValue(attributesFile, AssetFileAttributesNX2.class);
      }
      catch (IOException e) {
        // When the log level is set at DEBUG, log a stack trace with the error too
        if (log.isDebugEnabled()) {
          log.error(TASK_LOG_ONLY, "error reading NXRM 2 attributes file {}", attributesFile.getAbsolutePath(), e);
        }
        else {
          log.error(TASK_LOG_ONLY, "error reading NXRM 2 attributes file {}: {}", attributesFile.getAbsolutePath(),
              e.getMessage());
        }
        return null;
      }
    }
    return null;
  }

  private void updateAsset(final AssetFileAttributesNX2 importFileAttributesNX2, final FluentAsset asset) {
    // Each timestamp is applied only when present, so absent fields keep the asset's current
    // value; the NX2 modified time is stored as the blob creation time.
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

  /**
   * Applies NX3 timestamps the same way updateAsset does, with the last-updated time stored as
   * blob creation time, then links the component tags.
   */
  protected void updateAssetAndComponent(
      final AssetFileAttributes importFileAttributes,
      final FluentAsset asset,
      final Repository repository)
  {
    if (importFileAttributes.getCreatedTimestamp() != null) {
      asset.created(toOffsetDateTime(importFileAttributes.getCreatedTimestamp()));
    }
    if (importFileAttributes.getLastUpdatedTimestamp() != null) {
      asset.blobCreated(toOffsetDateTime(importFileAttributes.getLastUpdatedTimestamp()));
    }
    if (importFileAttributes.getLastDownloadedTimestamp() != null) {
      asset.lastDownloaded(toOffsetDateTime(importFileAttributes.getLastDownloadedTimestamp()));
    }

    // Tags are linked only through a component; an asset without one gets its timestamps but no
    // tags.
    Optional<Component> assetComponent = asset.component();
    if (assetComponent.isPresent()) {
      Component component = assetComponent.get();
      List<String> componentTags = importFileAttributes.getComponentTags();
      if (componentTags != null) {
        log.debug(TASK_LOG_ONLY, "Found {} tags associated to component {}", componentTags.size(), component);
        componentTags.forEach(tag -> {
          // A name the tag service does not know is logged and skipped, so import never creates
          // tags; the remaining names are still processed.
          if (tagService.get(tag) == null) {
            log.error("{} is assigned a tag that is not yet created {}, skipping assignment",
                importFileAttributes.getAssetName(), tag);
          } else {
            log.debug(TASK_LOG_ONLY, "Found tag {}, associating to component {}", tag, component);
            // The association uses the component's external id, derived from its internal id.
            tagService.associateById(tag,
                repository,
                InternalIds.toExternalId(InternalIds.internalComponentId(component)));
          }
        });
      }
      else {
        log.debug(TASK_LOG_ONLY, "Not applying component tag associations for this asset, they could not be located.");
      }
    }
    else {
      log.debug(TASK_LOG_ONLY, "Asset {} did not have a componentId", asset.path());
    }
  }

  /**
   * Both converters pin the result to UTC, keeping the instant.
   */
  private OffsetDateTime toOffsetDateTime(final Date date) {
    return OffsetDateTime.ofInstant(date.toInstant(), ZoneOffset.UTC);
  }

  /**
   * Input is epoch milliseconds; for example 0 gives 1970-01-01T00:00Z. A null Long would fail on
   * unboxing, which the callers prevent by null-checking first.
   */
  private OffsetDateTime toOffsetDateTime(final Long date) {
    return OffsetDateTime.ofInstant(Instant.ofEpochMilli(date), ZoneOffset.UTC);
  }
}
