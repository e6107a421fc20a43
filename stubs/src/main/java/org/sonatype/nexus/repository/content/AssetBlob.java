// Stand-in for the host's content store: the blob behind an asset, with who stored it and when.
package org.sonatype.nexus.repository.content;

import java.time.OffsetDateTime;
import java.util.Map;
import java.util.Optional;

import org.sonatype.nexus.blobstore.api.BlobRef;

public interface AssetBlob
{
  BlobRef blobRef();

  long blobSize();

  Map<String, String> checksums();

  OffsetDateTime blobCreated();

  Optional<String> createdBy();

  Optional<String> createdByIp();
}
