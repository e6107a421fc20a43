// Stand-in for the host's scheduler: marks a task that may be cancelled while it runs.
package org.sonatype.nexus.scheduling;

public interface Cancelable
{
  void cancel();
}
