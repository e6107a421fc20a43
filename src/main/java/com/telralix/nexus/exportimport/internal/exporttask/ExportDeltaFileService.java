/*
 * Delta-file service for exports, whose file is named exported-files-<deployment id>.dat.
 */
package com.telralix.nexus.exportimport.internal.exporttask;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.exportimport.internal.DeltaFileServiceSupport;

import jakarta.inject.Inject;

import org.sonatype.nexus.common.node.DeploymentAccess;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

/**
 * Prototype scope makes Spring build a new instance for each request, so each one caches its own
 * file name.
 */
@ConditionalOnEdition(pro = true)
@Component
@Scope(SCOPE_PROTOTYPE)
public class ExportDeltaFileService extends DeltaFileServiceSupport {

  protected static final String DELTA_FILE_ROOT = "exported-files-%s.dat";

  @Inject
  public ExportDeltaFileService(DeploymentAccess deploymentAccess) {
    super(deploymentAccess, DELTA_FILE_ROOT);
  }
}
