/*
 * One check: whether exporting the repository into targetDirectory may proceed.
 */
package com.telralix.nexus.exportimport.internal.exporttask;

import org.sonatype.nexus.repository.Repository;

/**
 * Export validation.
 */
public interface ExportValidation
{
  boolean check(String targetDirectory, Repository repository);
}
