/*
 * Scheduled task that imports files from a configured directory into hosted repositories. It reads
 * and validates the source directory from its configuration. It then hands the directory, the
 * repository field, the batch size and the hard-link choice to the injected import service,
 * together with its own cancellation check.
 */
package com.telralix.nexus.exportimport.internal.importtask;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.exportimport.RepositoryImportHelper.ValidationError;

import jakarta.inject.Inject;

import org.sonatype.goodies.i18n.I18N;
import org.sonatype.goodies.i18n.MessageBundle;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.RepositoryTaskSupport;
import org.sonatype.nexus.repository.types.HostedType;
import org.sonatype.nexus.scheduling.Cancelable;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.telralix.nexus.exportimport.RepositoryImportHelper.validateSourceDirectory;

/**
 * Task to import files into a repository.
 */
@ConditionalOnEdition(pro = true)
@Component
@Scope("prototype")
public class RepositoryImportTask
    extends RepositoryTaskSupport
    implements Cancelable
{
  public static final String TASK_DESCRIPTION = "Repository - Import external files";

  public static final String SOURCE_DIRECTORY_FIELD_ID = "sourceDir";

  public static final String BATCH_SIZE = "batchSize";

  /**
   * Localized task message whose default text is the task description constant.
   */
  private interface Messages
      extends MessageBundle
  {
    @DefaultMessage(TASK_DESCRIPTION)
    String message();
  }

  private static final Messages messages = I18N.create(Messages.class);

  private final RepositoryImportService repositoryImportService;

  private final HostedType hostedType;

  @Inject
  public RepositoryImportTask(
      final RepositoryImportService repositoryImportService,
      final HostedType hostedType)
  {
    this.repositoryImportService = checkNotNull(repositoryImportService);
    this.hostedType = hostedType;
  }

  @Override
  public String getMessage() {
    return messages.message();
  }

  @Override
  protected void execute(final Repository repository) {
    // Validation runs before any import work. A ValidationError is logged and rethrown, so the
    // task fails without calling the import service.
    String sourceDirectory = getConfiguration().getString(SOURCE_DIRECTORY_FIELD_ID);

    try {
      validateSourceDirectory(sourceDirectory);
    }
    catch (ValidationError e) {
      log.error("Invalid source directory: {}", e.getMessage());
      throw e;
    }

    // The batch size defaults to 1000 and hard links to off when the configuration does not set
    // them. this::isCanceled lets the service poll for cancellation while it runs.
    repositoryImportService.doImport(sourceDirectory, getRepositoryField(),
        getConfiguration().getInteger(BATCH_SIZE, 1000),
        getConfiguration().getBoolean(RepositoryImportTaskDescriptor.ENABLE_HARD_LINK_FIELD_ID, false),
        this::isCanceled);
  }

  @Override
  protected boolean appliesTo(final Repository repository) {
    return hostedType.equals(repository.getType());
  }
}
