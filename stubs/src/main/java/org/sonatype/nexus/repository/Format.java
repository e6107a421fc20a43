// Stand-in for the host: a repository format such as raw.
package org.sonatype.nexus.repository;

public class Format
{
  private final String value;

  public Format(final String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  @Override
  public String toString() {
    return value;
  }
}
