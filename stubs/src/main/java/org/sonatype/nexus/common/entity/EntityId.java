// Stand-in for the host: the external id of a stored entity.
package org.sonatype.nexus.common.entity;

import java.util.Objects;

public final class EntityId
{
  private final String value;

  public EntityId(final String value) {
    this.value = value;
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof EntityId && Objects.equals(value, ((EntityId) o).value);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(value);
  }

  @Override
  public String toString() {
    return value;
  }
}
