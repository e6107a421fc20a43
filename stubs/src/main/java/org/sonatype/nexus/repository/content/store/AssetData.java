// Stand-in for the host's content store: an asset as the store keeps it; its setters change it in place.
package org.sonatype.nexus.repository.content.store;

import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.AssetBlob;
import org.sonatype.nexus.repository.content.Component;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;

public class AssetData
    implements FluentAsset
{
  private final Repository repository;

  private final String path;

  private final ComponentData component;

  private final AssetBlobData blob;

  private final NestedAttributesMap attributes = new NestedAttributesMap(new HashMap<>());

  private OffsetDateTime created;

  private final OffsetDateTime lastUpdated;

  private OffsetDateTime lastDownloaded;

  public AssetData(
      final Repository repository,
      final String path,
      final ComponentData component,
      final AssetBlobData blob,
      final OffsetDateTime created)
  {
    this.repository = repository;
    this.path = path;
    this.component = component;
    this.blob = blob;
    this.created = created;
    this.lastUpdated = created;
  }

  @Override
  public String path() {
    return path;
  }

  @Override
  public String kind() {
    // Every asset reports an empty kind in this stub, whereas the host's content store returns the
    // kind the asset was stored with.
    return "";
  }

  @Override
  public NestedAttributesMap attributes() {
    return attributes;
  }

  @Override
  @SuppressWarnings("unchecked")
  public NestedAttributesMap attributes(final String key) {
    Object child = attributes.get(key);
    return new NestedAttributesMap(child instanceof Map ? (Map<String, Object>) child : new HashMap<>());
  }

  @Override
  public Repository repository() {
    return repository;
  }

  @Override
  public Optional<Component> component() {
    return Optional.ofNullable(component);
  }

  @Override
  public Optional<AssetBlob> blob() {
    return Optional.ofNullable(blob);
  }

  @Override
  public OffsetDateTime created() {
    return created;
  }

  @Override
  public OffsetDateTime lastUpdated() {
    return lastUpdated;
  }

  @Override
  public Optional<OffsetDateTime> lastDownloaded() {
    return Optional.ofNullable(lastDownloaded);
  }

  @Override
  public FluentAsset created(final OffsetDateTime created) {
    this.created = created;
    return this;
  }

  @Override
  public FluentAsset blobCreated(final OffsetDateTime blobCreated) {
    if (blob != null) {
      blob.setBlobCreated(blobCreated);
    }
    return this;
  }

  @Override
  public FluentAsset lastDownloaded(final OffsetDateTime lastDownloaded) {
    this.lastDownloaded = lastDownloaded;
    return this;
  }
}
