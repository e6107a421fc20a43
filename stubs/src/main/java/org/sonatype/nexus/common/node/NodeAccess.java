// Stand-in for the host: the id of the cluster this node belongs to.
package org.sonatype.nexus.common.node;

public class NodeAccess
{
  private final String clusterId;

  public NodeAccess(final String clusterId) {
    this.clusterId = clusterId;
  }

  public String getClusterId() {
    return clusterId;
  }
}
