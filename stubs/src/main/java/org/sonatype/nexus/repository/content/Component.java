// Stand-in for the host's content store: the component that assets belong to.
package org.sonatype.nexus.repository.content;

import org.sonatype.nexus.common.collect.NestedAttributesMap;

public interface Component
{
  NestedAttributesMap attributes();
}
