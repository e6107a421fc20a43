// Stand-in for the host: the id of this deployment.
package org.sonatype.nexus.common.node;

public class DeploymentAccess
{
  private final String id;

  public DeploymentAccess(final String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }
}
