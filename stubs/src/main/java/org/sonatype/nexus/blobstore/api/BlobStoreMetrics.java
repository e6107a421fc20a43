// Stand-in for the host's blob store: the space left to a blob store.
package org.sonatype.nexus.blobstore.api;

public class BlobStoreMetrics
{
  private final boolean unlimited;

  private final long availableSpace;

  public BlobStoreMetrics(final boolean unlimited, final long availableSpace) {
    this.unlimited = unlimited;
    this.availableSpace = availableSpace;
  }

  public boolean isUnlimited() {
    return unlimited;
  }

  public long getAvailableSpace() {
    return availableSpace;
  }
}
