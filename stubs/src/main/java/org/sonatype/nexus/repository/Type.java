// Stand-in for the host: a repository type such as hosted or proxy.
package org.sonatype.nexus.repository;

public class Type
{
  private final String value;

  public Type(final String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof Type && value.equals(((Type) o).value);
  }

  @Override
  public int hashCode() {
    return value.hashCode();
  }

  @Override
  public String toString() {
    return value;
  }
}
