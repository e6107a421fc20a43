// Stand-in for the host's content store: the blobs of a repository's blob store.
package org.sonatype.nexus.repository.content.fluent;

import java.util.Optional;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobRef;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.api.BlobStoreMetrics;

public class FluentBlobs
{
  private final BlobStore blobStore;

  public FluentBlobs(final BlobStore blobStore) {
    this.blobStore = blobStore;
  }

  public Optional<Blob> blob(final BlobRef blobRef) {
    return Optional.ofNullable(blobStore.get(blobRef.getBlobId()));
  }

  public BlobStoreMetrics getMetrics() {
    return blobStore.getMetrics();
  }
}
