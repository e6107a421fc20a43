// Stand-in for the host: a view on a map of attributes whose values may be maps again.
package org.sonatype.nexus.common.collect;

import java.util.Map;

public class NestedAttributesMap
{
  private final Map<String, Object> backing;

  public NestedAttributesMap(final Map<String, Object> backing) {
    this.backing = backing;
  }

  public Map<String, Object> backing() {
    return backing;
  }

  public Object get(final String key) {
    return backing.get(key);
  }
}
