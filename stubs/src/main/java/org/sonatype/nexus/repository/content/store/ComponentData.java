// Stand-in for the host's content store: a component as the store keeps it, with its internal id.
package org.sonatype.nexus.repository.content.store;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.repository.content.Component;

public class ComponentData
    implements Component
{
  private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

  final int componentId = NEXT_ID.getAndIncrement();

  private final NestedAttributesMap attributes = new NestedAttributesMap(new HashMap<>());

  @Override
  public NestedAttributesMap attributes() {
    return attributes;
  }

  @Override
  public String toString() {
    return "component " + componentId;
  }
}
