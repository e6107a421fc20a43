// Stand-in for the host's scheduler: a task that is configured, then called.
package org.sonatype.nexus.scheduling;

public interface Task
{
  String getMessage();

  void configure(TaskConfiguration configuration);

  Object call() throws Exception;
}
