/*
 * Writes one JSON file of an asset's metadata next to its exported content. exportAttributes
 * copies the asset's name, its attributes minus provenance, its blob timestamps, its last-download
 * time and its creator details into an AssetFileAttributes. When the owning component can be found
 * through the given transaction, it also adds that component's attributes and tag names. The
 * result is serialised with the ObjectMapper from the provider, and write failures are logged
 * rather than thrown.
 */
package com.telralix.nexus.exportimport.internal.exporttask.orient;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.telralix.nexus.exportimport.ObjectMapperProvider;
import com.telralix.nexus.exportimport.model.AssetFileAttributes;
import com.telralix.nexus.tags.Tag;
import com.telralix.nexus.tags.orient.OrientTagHelper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.logging.task.TaskLoggingMarkers;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.Component;
import org.sonatype.nexus.repository.storage.StorageTx;

/**
 * Orientdb implementation of the export attributes service.
 */
@Named
@Singleton
public class OrientExportAttributesService
    extends ComponentSupport
{
  private final ObjectMapper objectMapper;

  @Inject
  public OrientExportAttributesService(final ObjectMapperProvider objectMapperProvider)
  {
    // The mapper is fetched once and reused for every file, so its configuration comes entirely
    // from the provider.
    this.objectMapper = Preconditions.checkNotNull(objectMapperProvider).get();
  }

  /**
   * Export the given asset to nexus service import file
   *
   * @param attributesFile nexus service exported asset file
   * @param asset nexus asset
   * @param tx database transaction
   */
  public void exportAttributes(final File attributesFile, final Asset asset, final StorageTx tx) {
    AssetFileAttributes exportAttributes = new AssetFileAttributes();

    exportAttributes.setAssetName(asset.name());
    // removeUnneededAttributes removes keys from the map it is given and returns that same map,
    // not a filtered copy.
    exportAttributes.setAssetAttributes(removeUnneededAttributes(asset.attributes().backing()));
    // Starts with an empty tag list, so the JSON carries a list even when the asset has no
    // component or the component is not found.
    exportAttributes.setComponentTags(new ArrayList<>());
    // Each timestamp is set only when present, so a null Joda time leaves that field unset instead
    // of failing on toDate().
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

    exportAttributes.setCreatedBy(asset.createdBy());
    exportAttributes.setCreatedByIP(asset.createdByIp());

    if (asset.componentId() != null) {
      Component component = tx.findComponent(asset.componentId());

      // A missing component is only logged at debug level, and the asset's own attributes are
      // still written without component data or tags.
      if (component == null) {
        log.debug(TaskLoggingMarkers.TASK_LOG_ONLY, "Component related to the asset with EntityId {} not found",
            asset.componentId());
      }
      else {
        exportAttributes.setComponentAttributes(component.attributes().backing());
        Set<Tag> tags = OrientTagHelper.getTagsFromComponent(component);
        List<String> exportTags = tags.stream().map(Tag::name).collect(Collectors.toList());
        exportAttributes.setComponentTags(exportTags);
      }
    }

    try {
      // Creates the parent folders first, for example the .nexus subtree under which the
      // repository export service places attribute files.
      Files.createDirectories(attributesFile.getParentFile().toPath());
      // This commons-io overload without a charset writes using the platform default encoding.
      FileUtils.writeStringToFile(attributesFile, objectMapper.writeValueAsString(exportAttributes));
    }
    catch (IOException e) {
      log.error(TaskLoggingMarkers.TASK_LOG_ONLY, "Could not write properties to file {}",
          attributesFile.getAbsolutePath(), e);
    }
  }
  /**
   * Removes asset attributes that are not to be exported.
   *
   * @param attributes An asset's discreet attributes as we want to import them
   */
  private Map<String, Object> removeUnneededAttributes(final Map<String, Object> attributes) {
    // Only the provenance key is removed, and an absent key is a no-op.
    attributes.remove("provenance");

    return attributes;
  }
}
