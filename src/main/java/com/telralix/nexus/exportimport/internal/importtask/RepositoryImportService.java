/*
 * Contract for importing files from a source directory into a repository. RepositoryImportTask
 * calls doImport with its configured values and passes its own cancellation check as
 * isCanceledSupplier.
 */
package com.telralix.nexus.exportimport.internal.importtask;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.function.BooleanSupplier;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@ConditionalOnEdition(pro = true)
@Component
@Scope("prototype")
public interface RepositoryImportService
{
  void doImport(
      String sourceDirectory,
      String defaultRepositoryName,
      Integer batchSize,
      boolean enableHardLinks,
      BooleanSupplier isCanceledSupplier);
}
