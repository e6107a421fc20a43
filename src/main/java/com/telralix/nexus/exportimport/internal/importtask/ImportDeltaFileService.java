/*
 * Delta-file service for imports. The shared support class does all the work, given here the file
 * name pattern imported-files-%s.dat with its single %s placeholder. Prototype scope gives each
 * injection its own instance.
 */
package com.telralix.nexus.exportimport.internal.importtask;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.exportimport.internal.DeltaFileServiceSupport;

import jakarta.inject.Inject;

import org.sonatype.nexus.common.node.DeploymentAccess;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@ConditionalOnEdition(pro = true)
@Component
@Scope("prototype")
public class ImportDeltaFileService
    extends DeltaFileServiceSupport
{
  protected static final String DELTA_FILE_ROOT = "imported-files-%s.dat";

  @Inject
  public ImportDeltaFileService(final DeploymentAccess deploymentAccess) {
    super(deploymentAccess, DELTA_FILE_ROOT);
  }
}
