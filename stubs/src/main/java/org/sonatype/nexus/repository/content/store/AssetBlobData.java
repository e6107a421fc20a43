// Stand-in for the host's content store: an asset's blob as the store keeps it.
package org.sonatype.nexus.repository.content.store;

import java.time.OffsetDateTime;
import java.util.Map;
import java.util.Optional;

import org.sonatype.nexus.blobstore.api.BlobRef;
import org.sonatype.nexus.repository.content.AssetBlob;

public class AssetBlobData
    implements AssetBlob
{
  private final BlobRef blobRef;

  private final long blobSize;

  private final Map<String, String> checksums;

  private OffsetDateTime blobCreated;

  private final String createdBy;

  private final String createdByIp;

  public AssetBlobData(
      final BlobRef blobRef,
      final long blobSize,
      final Map<String, String> checksums,
      final OffsetDateTime blobCreated,
      final String createdBy,
      final String createdByIp)
  {
    this.blobRef = blobRef;
    this.blobSize = blobSize;
    this.checksums = checksums;
    this.blobCreated = blobCreated;
    this.createdBy = createdBy;
    this.createdByIp = createdByIp;
  }

  @Override
  public BlobRef blobRef() {
    return blobRef;
  }

  @Override
  public long blobSize() {
    return blobSize;
  }

  @Override
  public Map<String, String> checksums() {
    return checksums;
  }

  @Override
  public OffsetDateTime blobCreated() {
    return blobCreated;
  }

  void setBlobCreated(final OffsetDateTime blobCreated) {
    this.blobCreated = blobCreated;
  }

  @Override
  public Optional<String> createdBy() {
    return Optional.ofNullable(createdBy);
  }

  @Override
  public Optional<String> createdByIp() {
    return Optional.ofNullable(createdByIp);
  }
}
