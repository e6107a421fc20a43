// Stand-in for the host's content store: a repository's components, assets and blobs, held in memory.
package org.sonatype.nexus.repository.content.facet;

import java.time.OffsetDateTime;
import java.util.LinkedHashMap;
import java.util.Map;

import org.sonatype.nexus.blobstore.api.BlobRef;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.fluent.FluentAssets;
import org.sonatype.nexus.repository.content.fluent.FluentBlobs;
import org.sonatype.nexus.repository.content.store.AssetBlobData;
import org.sonatype.nexus.repository.content.store.AssetData;
import org.sonatype.nexus.repository.content.store.ComponentData;

public class ContentFacet
{
  private final Repository repository;

  private final BlobStore blobStore;

  private final Map<String, FluentAsset> assets = new LinkedHashMap<>();

  public ContentFacet(final Repository repository, final BlobStore blobStore) {
    this.repository = repository;
    this.blobStore = blobStore;
  }

  public FluentAssets assets() {
    return new FluentAssets(assets);
  }

  public FluentBlobs blobs() {
    return new FluentBlobs(blobStore);
  }

  /**
   * Stores the blob as the asset at the path, with a component of the same name; an asset already
   * there keeps its component and gets the new blob.
   */
  public FluentAsset put(
      final String path,
      final String blobId,
      final long size,
      final Map<String, String> checksums,
      final String createdBy,
      final String createdByIp)
  {
    OffsetDateTime now = OffsetDateTime.now();
    AssetBlobData blob = new AssetBlobData(new BlobRef(blobStore.getName(), blobId), size, checksums, now,
        createdBy, createdByIp);
    synchronized (assets) {
      AssetData existing = (AssetData) assets.get(path);
      ComponentData component = existing == null ? new ComponentData() : (ComponentData) existing.component().get();
      AssetData asset = new AssetData(repository, path, component, blob, now);
      assets.put(path, asset);
      return asset;
    }
  }
}
