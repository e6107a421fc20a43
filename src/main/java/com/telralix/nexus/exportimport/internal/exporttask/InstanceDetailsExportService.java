/*
 * Writes instance_details.txt into an export target as key:value lines. It records when the export
 * ran, the application version, the cluster id and the repository name. The target directory is
 * created if missing. A write failure is logged with its stack trace to the task log rather than
 * thrown.
 */
package com.telralix.nexus.exportimport.internal.exporttask;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.app.ApplicationVersion;
import org.sonatype.nexus.common.node.NodeAccess;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.sonatype.nexus.logging.task.TaskLoggingMarkers.TASK_LOG_ONLY;

/**
 * Service responsible for exporting instance details metadata
 */
@ConditionalOnEdition(pro = true)
@Component
@Singleton
public class InstanceDetailsExportService
        extends ComponentSupport {

  private NodeAccess nodeAccess;
  private ApplicationVersion applicationVersion;

  /**
   * exportInstanceDetails fills the four slots in order, and each line ends in the platform
   * separator. The date slot receives epoch milliseconds, not a formatted date.
   */
  private static final String INSTANCE_DETAILS = "date:%s" + System.lineSeparator() +
                                                  "nexus_repository_manager_version:%s"+ System.lineSeparator() +
                                                  "nexus_repository_manager_instance_id:%s" +System.lineSeparator() +
                                                  "repository_name:%s" + System.lineSeparator();

  @Inject
  public InstanceDetailsExportService(NodeAccess nodeAccess, ApplicationVersion applicationVersion) {
    this.nodeAccess = checkNotNull(nodeAccess);
    this.applicationVersion = checkNotNull(applicationVersion);
  }

  public void exportInstanceDetails(String repositoryName, String targetDirectory) {
    String instanceDetailsContent = String.format(INSTANCE_DETAILS,
        System.currentTimeMillis(),
        applicationVersion.getVersion(),
        nodeAccess.getClusterId(),
        repositoryName);

    File target = new File(targetDirectory, "instance_details.txt");

    try {
      Files.createDirectories(target.getParentFile().toPath());
      // Replaces any existing file, and this overload of writeStringToFile uses the platform
      // default charset.
      FileUtils.writeStringToFile(target, instanceDetailsContent);
    } catch (IOException e) {
      log.error(TASK_LOG_ONLY, "Could not write instance details to file {}", target.getAbsolutePath(), e);
    }

  }
}
