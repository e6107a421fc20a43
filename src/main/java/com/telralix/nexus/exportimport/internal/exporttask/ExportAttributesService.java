/*
 * Writes one JSON attributes file per asset. The file holds the asset's name, its attribute map
 * and its blob-created, blob-updated and last-downloaded times. When the asset's component can be
 * found in the caller's transaction, it also holds the component's attributes and tag names. The
 * caller supplies the open storage transaction and the file location. A write failure is logged
 * and not thrown, so the surrounding export continues without that file.
 */
package com.telralix.nexus.exportimport.internal.exporttask;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.sonatype.nexus.logging.task.TaskLoggingMarkers.TASK_LOG_ONLY;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.nexus.exportimport.ObjectMapperProvider;
import com.telralix.nexus.exportimport.model.AssetFileAttributes;
import com.telralix.nexus.tags.service.TagService;
import com.telralix.nexus.tags.storage.Tag;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.Component;
import org.sonatype.nexus.repository.storage.StorageTx;

/**
 * Handles exporting the asset's attributes to json format.
 */
@Named
@Singleton
public class ExportAttributesService
    extends ComponentSupport
{
  private final TagService tagService;

  private final ObjectMapper objectMapper;

  @Inject
  public ExportAttributesService(final ObjectMapperProvider objectMapperProvider, final TagService tagService) {
    this.tagService = checkNotNull(tagService);
    // Uses the same provider that the import service uses to read these files back.
    this.objectMapper = checkNotNull(objectMapperProvider).get();
  }

  public void exportAttributes(final File attributesFile, final Asset asset, final StorageTx tx) {
    final AssetFileAttributes exportAttributes = new AssetFileAttributes();
    exportAttributes.setAssetName(asset.name());
    exportAttributes.setAssetAttributes(asset.attributes().backing());
    // Starts as an empty list, so the model always has a tag list even without a component; it is
    // replaced only when a component is found.
    exportAttributes.setComponentTags(new ArrayList<>());

    // Each timestamp is copied only when present; a missing one leaves that model field unset.
    DateTime dateTime = asset.blobCreated();
    if (dateTime != null) {
      exportAttributes.setCreatedTimestamp(dateTime.toDate());
    }

    dateTime = asset.blobUpdated();
    if (dateTime != null) {
      exportAttributes.setLastUpdatedTimestamp(dateTime.toDate());
    }

    dateTime = asset.lastDownloaded();
    if (dateTime != null) {
      exportAttributes.setLastDownloadedTimestamp(dateTime.toDate());
    }

    // See if there is a component id on the assets and export any related tags
    if (asset.componentId() != null) {
      Component component = tx.findComponent(asset.componentId());
      // A component id that resolves to nothing is only logged; the file is still written with the
      // asset data and the empty tag list.
      if (component == null) {
        log.debug(TASK_LOG_ONLY, "Component related to the asset with EntityId {} not found", asset.componentId());
      }
      else {
        exportAttributes.setComponentAttributes(component.attributes().backing());
        Set<Tag> tags = tagService.getTagsFromComponent(component);
        // Only the tag names are kept, and the import side later looks tags up by these names.
        List<String> exportTags = tags.stream().map(tag -> tag.name()).collect(Collectors.toList());
        exportAttributes.setComponentTags(exportTags);
      }
    }

    try {
      // Parent directories are created first because the attributes path may nest folders that do
      // not exist yet.
      Files.createDirectories(attributesFile.getParentFile().toPath());
      FileUtils.writeStringToFile(attributesFile, objectMapper.writeValueAsString(exportAttributes));

    }
    catch (final IOException e) {
      // Passing the exception as the last argument records its stack trace; the method then
      // returns normally.
      log.error(TASK_LOG_ONLY, "Could not write properties to file {}", attributesFile.getAbsolutePath(), e);
    }
  }
}
