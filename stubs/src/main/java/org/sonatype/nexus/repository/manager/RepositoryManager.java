// Stand-in for the host: finds repositories by name.
package org.sonatype.nexus.repository.manager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.sonatype.nexus.repository.Repository;

public class RepositoryManager
{
  private final Map<String, Repository> repositories = new ConcurrentHashMap<>();

  public void add(final Repository repository) {
    repositories.put(repository.getName(), repository);
  }

  public Repository get(final String name) {
    return repositories.get(name);
  }
}
