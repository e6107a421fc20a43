// Stand-in for the host: the version of the running host.
package org.sonatype.nexus.common.app;

public class ApplicationVersion
{
  private final String version;

  public ApplicationVersion(final String version) {
    this.version = version;
  }

  public String getVersion() {
    return version;
  }
}
