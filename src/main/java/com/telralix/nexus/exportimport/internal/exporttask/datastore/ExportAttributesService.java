/*
 * Writes one JSON attributes file per exported asset, in the model that the import side reads
 * back. exportAttributes builds an AssetFileAttributes from the asset's path and from a copy of
 * its attribute map with checksums, the format's asset kind and a content last_modified entry
 * added. It also sets blob and download timestamps and, when the asset has a component, the
 * component's attributes and tag names. Tag names are resolved in two steps: ids from the
 * repository's component-tag store, then names from the tag store. The model is serialized with
 * the shared Jackson mapper and written to the given file.
 */
package com.telralix.nexus.exportimport.internal.exporttask.datastore;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.telralix.nexus.exportimport.ObjectMapperProvider;
import com.telralix.nexus.exportimport.model.AssetFileAttributes;
import com.telralix.nexus.tags.Tag;
import com.telralix.nexus.tags.TagStore;
import com.telralix.nexus.tags.datastore.ComponentTag;
import com.telralix.nexus.tags.datastore.ComponentTagStoreManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.AssetBlob;
import org.sonatype.nexus.repository.content.Component;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.sonatype.nexus.logging.task.TaskLoggingMarkers.TASK_LOG_ONLY;

/**
 * Creates the attributes file during export in an export.
 */
@Named
@Singleton
public class ExportAttributesService
    extends ComponentSupport
{
  /**
   * Leading slashes are stripped from asset paths with this, so "/a/b.jar" is stored as "a/b.jar".
   */
  private static final String FORWARD_SLASH = "/";

  /**
   * Key under which the blob's checksum map is added to the exported asset attributes.
   */
  static final String CHECKSUM = "checksum";

  /**
   * Key added inside the format's own attribute section to record the asset kind.
   */
  static final String ASSET_KIND = "asset_kind";

  /**
   * Used to build artificial content section for backward compatibility
   */
  static final String CONTENT = "content";

  private final ObjectMapper objectMapper;

  private final ComponentTagStoreManager componentTagStoreManager;

  private final TagStore tagStore;

  // limit when fetching all the associated tags for a component
  private final int tagLimit;

  /**
   * The tag limit comes from the nexus.export.browseTagsLimit property, falling back to the
   * default given in the placeholder.
   */
  @Inject
  public ExportAttributesService(
      final ObjectMapperProvider objectMapperProvider,
      final ComponentTagStoreManager componentTagStoreManager,
      final TagStore tagStore,
      @Named("${nexus.export.browseTagsLimit:-1000}") final int tagLimit)
  {
    this.objectMapper = checkNotNull(objectMapperProvider).get();
    this.componentTagStoreManager = checkNotNull(componentTagStoreManager);
    this.tagStore = checkNotNull(tagStore);
    this.tagLimit = tagLimit;
  }

  /**
   * Creates an .attributes file with the appropriate metadata.
   *
   * @param attributesFile the file to be written
   * @param asset          The asset instance being exported.
   */
  public void exportAttributes(final File attributesFile, final FluentAsset asset) {
    AssetFileAttributes exportAttributes = new AssetFileAttributes();
    exportAttributes.setAssetName(StringUtils.stripStart(asset.path(), FORWARD_SLASH));
    exportAttributes.setAssetAttributes(addAttributesForBackwardCompatibility(asset));
    // Tags start as an empty list so the field is always written; they are replaced only if the
    // component has tags.
    exportAttributes.setComponentTags(new ArrayList<>());
    setCreatedAndUpdatedTimestampsIfPresent(exportAttributes, asset);
    setLastDownloadedTimeIfPresent(exportAttributes, asset);
    setComponentRelatedAttributes(asset, exportAttributes);
    try {
      // Parent directories are created first so nested asset paths can be written; an IO failure
      // is logged to the task log and not rethrown, so a caller exporting many assets can move on.
      Files.createDirectories(attributesFile.getParentFile().toPath());
      FileUtils.writeStringToFile(attributesFile, objectMapper.writeValueAsString(exportAttributes));
    } catch (IOException e) {
      log.error(TASK_LOG_ONLY, "Could not write properties to file {}", attributesFile.getAbsolutePath(), e);
    }
  }

  /**
   * Add backward compatible format of attributes.
   */
  private Map<String, Object> addAttributesForBackwardCompatibility(final FluentAsset asset) {
    // Additions below go into this new map, not the asset's top-level map; the HashMap copy is
    // shallow, so nested sections are the same objects.
    Map<String, Object> attributes = new HashMap<>(asset.attributes().backing());
    // Checksums are added only when the asset has a blob.
    getChecksums(asset).ifPresent(checksums -> attributes.put(CHECKSUM, checksums));

    setAssetKind(attributes, asset);
    setLastModified(asset, attributes);

    return attributes;
  }

  private void setLastModified(final FluentAsset asset, final Map<String, Object> attributes) {
    Repository repository = asset.repository();
    // proxy repositories use the last updated time, others the blob creation time
    if ("proxy".equals(repository.getType().getValue())) {
      Date lastUpdated = Date.from(asset.lastUpdated().toInstant());
      attributes.put(CONTENT, ImmutableMap.of("last_modified", lastUpdated));
    }
    else {
      getBlobCreated(asset).ifPresent(dateTime -> attributes.put(CONTENT, ImmutableMap.of("last_modified", dateTime)));
    }
  }

  private void setAssetKind(final Map<String, Object> attributes, final FluentAsset asset) {
    String formatName = asset.repository().getFormat().getValue();
    // Only a format section that already exists under the format's name receives the asset kind;
    // it is cast to a map and modified in place.
    Object formatAttributes = attributes.get(formatName);
    if (formatAttributes != null) {
      ((Map<String, Object>) formatAttributes).put(ASSET_KIND, asset.kind());
    }
  }

  private Optional<Map<String, String>> getChecksums(final FluentAsset asset) {
    // Empty when the asset has no blob.
    return asset.blob().map(AssetBlob::checksums);
  }

  private void setComponentRelatedAttributes(final FluentAsset asset, final AssetFileAttributes exportAttributes) {
    Optional<Component> component = asset.component();
    if (component.isPresent()) {
      // Component attributes are exported as they are in the backing map; tags are looked up only
      // for assets that have a component.
      exportAttributes.setComponentAttributes(component.get().attributes().backing());
      setTagsIfPresent(exportAttributes, component.get(), asset);
    } else {
      log.debug(TASK_LOG_ONLY, "Component related to the asset '{}' not found", asset.path());
    }
  }

  private void setTagsIfPresent(
      final AssetFileAttributes exportAttributes,
      final Component component,
      final FluentAsset asset)
  {
    // Ids from the component-tag store are resolved to names in a single tag-store call.
    List<String> tagNames = tagStore.getByIds(getTagIds(asset, component))
        .stream()
        .map(Tag::name)
        .collect(Collectors.toList());

    // An empty result leaves the empty list set earlier in exportAttributes.
    if (!tagNames.isEmpty()) {
      exportAttributes.setComponentTags(tagNames);
    }
  }

  /**
   * <p>
   * Gets the tag ids for this asset's {@link Component}.  Tag ids returned from this method are used to fetch from
   * the tag store.
   * </p>
   *
   * <p>For example, say that we only associate tags to {@link Component}'s, if the asset has one {@link Component}:
   * continue to get the tag ids associated to it.  This doesn't handle the case where multiple {@link Component}'s
   * are complied into a single {@link Asset}.</p>
   */
  private Set<Integer> getTagIds(final FluentAsset asset, final Component component) {
    // At most tagLimit associations are requested; collecting into a set drops duplicate ids
    // before the tag-store lookup.
    return componentTagStoreManager.getStoreForRepository(asset.repository())
        .browseComponentTags(component, tagLimit, null)
        .stream()
        .map(ComponentTag::getTagId)
        .collect(Collectors.toSet());
  }

  private void setCreatedAndUpdatedTimestampsIfPresent(
      final AssetFileAttributes exportAttributes,
      final Asset asset)
  {
    // Both the created and the last-updated timestamps get the blob creation time; the import side
    // stores last-updated back as blob creation, so that value round-trips.
    getBlobCreated(asset).ifPresent(dateTime -> {
      exportAttributes.setCreatedTimestamp(dateTime);
      exportAttributes.setLastUpdatedTimestamp(dateTime);
    });
  }

  private Optional<Date> getBlobCreated(final Asset asset) {
    // Converts the blob's OffsetDateTime to a java.util.Date through its instant, keeping the
    // point in time but not the offset.
    return asset.blob().map(AssetBlob::blobCreated).map(OffsetDateTime::toInstant).map(Date::from);
  }

  private void setLastDownloadedTimeIfPresent(final AssetFileAttributes exportAttributes, final Asset asset) {
    // Left unset when the asset has no last-downloaded time.
    asset.lastDownloaded()
        .map(OffsetDateTime::toInstant)
        .map(Date::from)
        .ifPresent(exportAttributes::setLastDownloadedTimestamp);
  }
}
