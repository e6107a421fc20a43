/*
 * Scheduled task that exports a hosted or proxy repository by passing the configured repository
 * name, target directory and optional day threshold to RepositoryExportService. The task's
 * isCanceled check is passed in as the stop function, so cancelling the task can halt the asset
 * walk. Prototype scope makes the container build a new instance each time the task bean is
 * requested.
 */
package com.telralix.nexus.exportimport.internal.exporttask;

import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Inject;

import org.sonatype.goodies.i18n.I18N;
import org.sonatype.goodies.i18n.MessageBundle;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.RepositoryTaskSupport;
import org.sonatype.nexus.repository.types.HostedType;
import org.sonatype.nexus.repository.types.ProxyType;
import org.sonatype.nexus.scheduling.Cancelable;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@ConditionalOnEdition(pro = true)
@Component
@Scope(ConfigurableListableBeanFactory.SCOPE_PROTOTYPE)
public class RepositoryExportTask
    extends RepositoryTaskSupport
    implements Cancelable
{
  public static final String TASK_DESCRIPTION = "Repository - Export assets";

  /**
   * Must match the field id declared in RepositoryExportTaskDescriptor, or the configured value
   * would not be found.
   */
  public static final String TARGET_DIRECTORY_FIELD_ID = "targetDir";

  public static final String EXPORT_THRESHOLD_FIELD_ID = "exportThreshold";

  private static final Messages messages = I18N.create(Messages.class);

  private final RepositoryExportService repositoryExportService;

  private final HostedType hostedType;

  private final ProxyType proxyType;

  @Inject
  public RepositoryExportTask(
      final RepositoryExportService repositoryExportService,
      final HostedType hostedType,
      final ProxyType proxyType)
  {
    this.repositoryExportService = Preconditions.checkNotNull(repositoryExportService);
    this.hostedType = hostedType;
    this.proxyType = proxyType;
  }

  @Override
  public String getMessage() {
    return messages.message();
  }

  @Override
  protected void execute(final Repository repository) {
    repositoryExportService.doExport(getRepositoryField(), getConfiguration().getString(TARGET_DIRECTORY_FIELD_ID),
        this::isCanceled, getConfiguration().getInteger(EXPORT_THRESHOLD_FIELD_ID));
  }

  @Override
  protected boolean appliesTo(final Repository repository) {
    if (hostedType.equals(repository.getType()) || proxyType.equals(repository.getType())) {
      return true;
    }
    return false;
  }

  /**
   * The default text reuses TASK_DESCRIPTION, so getMessage returns the same wording as the
   * descriptor's name unless a bundle overrides it.
   */
  private interface Messages extends MessageBundle {
    @DefaultMessage(TASK_DESCRIPTION)
    String message();
  }
}
