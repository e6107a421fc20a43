// Stand-in for the host's content store: an asset of a repository.
package org.sonatype.nexus.repository.content;

import java.time.OffsetDateTime;
import java.util.Optional;

public interface Asset
{
  Optional<AssetBlob> blob();

  OffsetDateTime created();

  Optional<OffsetDateTime> lastDownloaded();
}
