/*
 * Turns a stored asset into an AssetFileAttributes record and can write it as JSON. The File
 * overload fills a fresh record and creates missing parent directories. It then serializes the
 * record with the shared mapper and logs, rather than throws, any I/O failure. Filling copies the
 * asset's attribute map and adds checksums, asset kind and a content last_modified entry. It also
 * sets timestamps and blob creator details when present, plus the component's attributes and up to
 * tagLimit tag names.
 */
package com.telralix.nexus.exportimport.datastore;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.exportimport.ObjectMapperProvider;
import com.telralix.nexus.exportimport.model.AssetFileAttributes;
import com.telralix.nexus.tags.Tag;
import com.telralix.nexus.tags.TagStore;
import com.telralix.nexus.tags.datastore.ComponentTag;
import com.telralix.nexus.tags.datastore.ComponentTagStoreManager;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.ParseException;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.goodies.common.Iso8601Date;
import org.sonatype.nexus.logging.task.TaskLoggingMarkers;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.AssetBlob;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Used to export asset attributes to a file.
 */
@ConditionalOnEdition(pro = true)
@Component
@Singleton
public class ExportAttributesService
    extends ComponentSupport
{
  private static final String FORWARD_SLASH = "/";

  /**
   * Keys written into the exported attribute map next to the asset's own attribute entries.
   */
  static final String CHECKSUM = "checksum";

  static final String ASSET_KIND = "asset_kind";

  static final String CONTENT = "content";

  private final ObjectMapper objectMapper;

  private final ComponentTagStoreManager componentTagStoreManager;

  private final TagStore tagStore;

  /**
   * Maximum number of component tag associations browsed per component, read from
   * nexus.export.browseTagsLimit with a default of 1000.
   */
  private final int tagLimit;

  @Inject
  public ExportAttributesService(
      final ObjectMapperProvider objectMapperProvider,
      final ComponentTagStoreManager componentTagStoreManager,
      final TagStore tagStore,
      @Value("${nexus.export.browseTagsLimit:1000}") final int tagLimit)
  {
    this.objectMapper = Preconditions.checkNotNull(objectMapperProvider).get();
    this.componentTagStoreManager = Preconditions.checkNotNull(componentTagStoreManager);
    this.tagStore = Preconditions.checkNotNull(tagStore);
    this.tagLimit = tagLimit;
  }

  public void exportAttributes(
      final AssetFileAttributes exportAttributes,
      final FluentAsset asset)
  {
    // stripStart removes every leading slash, so "//a/b.jar" becomes "a/b.jar".
    exportAttributes.setAssetName(StringUtils.stripStart(asset.path(), FORWARD_SLASH));
    //this is in a format that can be roughly consumed by AssetFileAttributes.assetAttributes, and not directly related to the database
    exportAttributes.setAssetAttributes(addAttributesForBackwardCompatibility(asset));
    exportAttributes.setComponentTags(new ArrayList<>()); //to avoid null in json

    // Each setter below only assigns a field when the asset supplies a value; otherwise the record
    // keeps its default.
    setCreatedAndUpdatedTimestampsIfPresent(exportAttributes, asset);
    setLastDownloadedTimeIfPresent(exportAttributes, asset);
    setCreatedByIfPresent(exportAttributes, asset);
    setCreatedByIPIfPresent(exportAttributes, asset);
    // Tags replace the empty list only when at least one tag name is found.
    setComponentRelatedAttributes(asset, exportAttributes);
  }

  public void exportAttributes(final File attributesFile, final FluentAsset asset) {
    final AssetFileAttributes attributes = new AssetFileAttributes();
    exportAttributes(attributes, asset);

    try {
      // attributesFile must have a parent in its path; getParentFile() returns null otherwise.
      Files.createDirectories(attributesFile.getParentFile().toPath());
      FileUtils.writeStringToFile(attributesFile, objectMapper.writeValueAsString(attributes));
    } catch (IOException e) {
      // The failure is written only to the task log and the caller is not told, so the import side
      // later finds no attributes file for this asset.
      log.error(TaskLoggingMarkers.TASK_LOG_ONLY, "Could not write properties to file {}",
          attributesFile.getAbsolutePath(), e);
    }
  }

  private Map<String, Object> addAttributesForBackwardCompatibility(final FluentAsset asset) {
    // A new top-level map, so the puts below do not add keys to the asset's own top-level
    // attribute map.
    final Map<String, Object> attributes = new HashMap<>(asset.attributes().backing());

    // An asset without a blob gets no checksum entry.
    getChecksums(asset).ifPresent(checksums -> attributes.put(CHECKSUM, checksums));
    setAssetKind(attributes, asset);
    setLastModified(asset, attributes);

    return attributes;
  }

  private void setLastModified(final FluentAsset asset, final Map<String, Object> attributes) {
    Repository repository = asset.repository();
    // Proxy repositories take last_modified from the content attributes, which may be a Date or an
    // ISO 8601 string. Other types use the blob creation time. When no date results, any content
    // entry copied from the asset is left as it was; otherwise it is replaced by a map holding
    // only last_modified.
    if ("proxy".equals(repository.getType().getValue())) {
      Optional.ofNullable(toDate(asset.attributes(CONTENT).get("last_modified")))
          .ifPresent(lastModified -> attributes.put(CONTENT, ImmutableMap.of("last_modified", lastModified)));
    }
    else {
      getBlobCreated(asset)
          .ifPresent(dateTime -> attributes.put(CONTENT, ImmutableMap.of("last_modified", dateTime)));
    }
  }

  private void setAssetKind(final Map<String, Object> attributes, final FluentAsset asset) {
    String formatName = asset.repository().getFormat().getValue();

    // Format-specific attributes sit under a key equal to the format name. When that key is
    // missing, no asset_kind is written.
    Object formatAttributes = attributes.get(formatName);
    // This assumes the value under the format key is a Map; any other type would fail the cast.
    if (formatAttributes != null) {
      ((Map) formatAttributes).put(ASSET_KIND, asset.kind());
    }
  }

  private Optional<Map<String, String>> getChecksums(final FluentAsset asset) {
    return asset.blob().map(AssetBlob::checksums);
  }

  private void setComponentRelatedAttributes(
      final FluentAsset asset,
      final AssetFileAttributes exportAttributes)
  {
    final var component = asset.component();

    // Without a component, componentAttributes stays unset and componentTags stays the empty list.
    if (component.isPresent()) {
      exportAttributes.setComponentAttributes(component.get().attributes().backing());
      setTagsIfPresent(exportAttributes, component.get(), asset);
    }
    else {
      log.debug(TaskLoggingMarkers.TASK_LOG_ONLY, "Component related to the asset '{}' not found", asset.path());
    }
  }

  private void setTagsIfPresent(
      final AssetFileAttributes exportAttributes,
      final org.sonatype.nexus.repository.content.Component component,
      final FluentAsset asset)
  {
    // Ids are resolved to tag names through the tag store, so ids it does not return contribute no
    // name.
    final List<String> tagNames = tagStore.getByIds(getTagIds(asset, component)).stream()
        .map(Tag::name)
        .collect(Collectors.toList());

    if (!tagNames.isEmpty()) {
      exportAttributes.setComponentTags(tagNames);
    }
  }

  private Set<Integer> getTagIds(final FluentAsset asset, final org.sonatype.nexus.repository.content.Component component) {
    // At most tagLimit associations are browsed, so a component with more exports a truncated tag
    // list; collecting to a Set drops duplicate ids.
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
    // created() is converted unconditionally, keeping the same instant.
    exportAttributes.setCreatedTimestamp(Date.from(asset.created().toInstant()));
    // The last updated time is the blob creation time, which the import side writes back to
    // blobCreated.
    getBlobCreated(asset).ifPresent(dateTime -> exportAttributes.setLastUpdatedTimestamp(dateTime));
  }

  private void setCreatedByIfPresent(
      final AssetFileAttributes exportAttributes,
      final Asset asset)
  {
    asset.blob().flatMap(AssetBlob::createdBy).ifPresent(exportAttributes::setCreatedBy);
  }

  private void setCreatedByIPIfPresent(
      final AssetFileAttributes exportAttributes,
      final Asset asset)
  {
    asset.blob().flatMap(AssetBlob::createdByIp).ifPresent(exportAttributes::setCreatedByIP);
  }

  /**
   * Shared by the last updated timestamp and the non-proxy last_modified entry; it is empty when
   * the asset has no blob.
   */
  private Optional<Date> getBlobCreated(final Asset asset) {
    return asset.blob()
        .map(AssetBlob::blobCreated)
        .map(OffsetDateTime::toInstant)
        .map(Date::from);
  }

  private void setLastDownloadedTimeIfPresent(
      final AssetFileAttributes exportAttributes,
      final Asset asset)
  {
    // Assets never downloaded have no lastDownloaded value, and the field stays unset.
    asset.lastDownloaded()
        .map(OffsetDateTime::toInstant)
        .map(Date::from)
        .ifPresent(exportAttributes::setLastDownloadedTimestamp);
  }

  @Nullable
  private Date toDate(final Object date) {
    // A Date is returned as is, an unparseable string logs a warning and yields null, and anything
    // else, including null, logs at debug and yields null.
    if (date instanceof Date) {
      return (Date) date;
    }
    else if (date instanceof String) {
      try {
        return Iso8601Date.parse((String) date);
      }
      catch (ParseException e) {
        log.warn("Failed to parse date: {}", date);
      }
    }
    else {
      log.debug("Found non-date or string: {}", date);
    }
    return null;
  }
}
