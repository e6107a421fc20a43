package com.telralix.nexus.exportimport.internal.importtask;

import org.sonatype.nexus.repository.Repository;

/**
 * Interface for all the checks that we can perform before starting to import.
 */
public interface ImportValidation
{
  /**
   * Performs a single validation.
   *
   * @param source The source of the import.
   * @param defaultRepository The default repository.
   * @param hardLinksEnabled true if hard links are going to be used, false otherwise.
   * @return true if the import is valid false otherwise.
   */
  boolean check(
      RepositoryImportSource source,
      Repository defaultRepository,
      boolean hardLinksEnabled);
}
