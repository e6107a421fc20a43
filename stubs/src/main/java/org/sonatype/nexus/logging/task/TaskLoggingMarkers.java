// Stand-in for the host: marks log lines that belong to the task log only.
package org.sonatype.nexus.logging.task;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public class TaskLoggingMarkers
{
  public static final Marker TASK_LOG_ONLY = MarkerFactory.getMarker("TASK_LOG_ONLY");

  private TaskLoggingMarkers() { }
}
