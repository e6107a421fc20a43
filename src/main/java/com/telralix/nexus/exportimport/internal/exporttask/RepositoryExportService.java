package com.telralix.nexus.exportimport.internal.exporttask;

import java.util.function.BooleanSupplier;

import javax.annotation.Nullable;

/**
 * Export service that accepts a repository to export and a target directory to export it to
 */
public interface RepositoryExportService
{
  /**
   * A null limit is allowed. isCanceled is how the caller signals a stop.
   */
  void doExport(final String repositoryName, final String exportPath, final BooleanSupplier isCanceled,
                     @Nullable final Integer limit);
}
