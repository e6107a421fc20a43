// Stand-in for the host's content store: an asset whose setters write through to the store.
package org.sonatype.nexus.repository.content.fluent;

import java.time.OffsetDateTime;
import java.util.Optional;

import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.Component;

public interface FluentAsset
    extends Asset
{
  String path();

  String kind();

  NestedAttributesMap attributes();

  NestedAttributesMap attributes(String key);

  Repository repository();

  Optional<Component> component();

  OffsetDateTime lastUpdated();

  FluentAsset created(OffsetDateTime created);

  FluentAsset blobCreated(OffsetDateTime blobCreated);

  FluentAsset lastDownloaded(OffsetDateTime lastDownloaded);
}
