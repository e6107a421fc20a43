// Stand-in for the host's content store: converts between internal and external entity ids.
package org.sonatype.nexus.repository.content.store;

import org.sonatype.nexus.common.entity.EntityId;
import org.sonatype.nexus.repository.content.Component;

public class InternalIds
{
  private InternalIds() { }

  public static int internalComponentId(final Component component) {
    return ((ComponentData) component).componentId;
  }

  public static EntityId toExternalId(final int internalId) {
    return new EntityId(Integer.toString(internalId));
  }
}
