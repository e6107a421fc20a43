// Stand-in for the host's scheduler: a task that runs on the repository its configuration names.
package org.sonatype.nexus.repository;

import jakarta.inject.Inject;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.scheduling.Task;
import org.sonatype.nexus.scheduling.TaskConfiguration;

public abstract class RepositoryTaskSupport
    extends ComponentSupport
    implements Task
{
  public static final String REPOSITORY_NAME_FIELD_ID = "repositoryName";

  private RepositoryManager repositoryManager;

  private TaskConfiguration configuration;

  private volatile boolean canceled;

  @Inject
  public void install(final RepositoryManager repositoryManager) {
    this.repositoryManager = repositoryManager;
  }

  @Override
  public void configure(final TaskConfiguration configuration) {
    this.configuration = configuration;
  }

  public TaskConfiguration getConfiguration() {
    return configuration;
  }

  protected String getRepositoryField() {
    return configuration.getString(REPOSITORY_NAME_FIELD_ID);
  }

  public void cancel() {
    canceled = true;
  }

  public boolean isCanceled() {
    return canceled;
  }

  @Override
  public Object call() {
    // Only one repository is looked up, by exact name; the host's version also accepts "*" for all
    // repositories, which here ends in "not found".
    Repository repository = repositoryManager.get(getRepositoryField());
    if (repository == null) {
      throw new IllegalArgumentException("Repository " + getRepositoryField() + " not found");
    }
    if (!appliesTo(repository)) {
      throw new IllegalArgumentException("Task " + getMessage() + " does not apply to repository " + repository.getName());
    }
    execute(repository);
    return null;
  }

  protected abstract void execute(Repository repository);

  protected abstract boolean appliesTo(Repository repository);
}
