// Stand-in for the host's blob store: names a blob in a blob store.
package org.sonatype.nexus.blobstore.api;

public class BlobRef
{
  private final String store;

  private final String blobId;

  public BlobRef(final String store, final String blobId) {
    this.store = store;
    this.blobId = blobId;
  }

  public String getBlobId() {
    return blobId;
  }

  @Override
  public String toString() {
    return store + "@" + blobId;
  }
}
