/*
 * Disk-space check run before an export. A subclass reports how many bytes the repository needs,
 * and check compares that with the usable space on the target's file store. If the check is
 * disabled, or the free space cannot be read, the export goes ahead. isAssetAlreadyExported lets
 * subclasses consult the export delta file to spot assets already written with the same
 * last-updated time.
 */
package com.telralix.nexus.exportimport.internal.exporttask;

import java.io.File;
import java.io.IOException;

import org.joda.time.DateTime;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.Repository;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.sonatype.nexus.common.text.UnitFormatter.formatStorage;
import static org.sonatype.nexus.logging.task.TaskLoggingMarkers.TASK_LOG_ONLY;

/**
 * Support class for export validation.
 */
public abstract class DiskSpaceExportValidationSupport
    extends ComponentSupport
    implements ExportValidation
{
  private final boolean enabled;

  private final DiskService diskService;

  private final ExportDeltaFileService exportDeltaFileService;

  protected DiskSpaceExportValidationSupport(
      final boolean enabled,
      final DiskService diskService,
      final ExportDeltaFileService exportDeltaFileService)
  {
    this.enabled = enabled;
    this.diskService = checkNotNull(diskService);
    this.exportDeltaFileService = checkNotNull(exportDeltaFileService);
  }

  @Override
  public boolean check(final String targetDirectory, final Repository repository) {
    if (!enabled) {
      return true;
    }

    try {
      long bytesRequired = totalBytesRequired(targetDirectory, repository);
      log.debug(TASK_LOG_ONLY, "Export to {} requires {}", targetDirectory, formatStorage(bytesRequired));

      long bytesAvailable = diskService.availableBytes(targetDirectory);
      // Equal amounts pass; for example, 500 MB free for 500 MB required returns true.
      if (bytesAvailable >= bytesRequired) {
        return true;
      }

      log.error(TASK_LOG_ONLY,
          "Destination {} doesn't have enough space to export content from repository {} ({} available, {} required)",
          targetDirectory, repository.getName(),
          formatStorage(bytesAvailable), formatStorage(bytesRequired));

      return false;
    } catch (IOException e) {
      if (log.isDebugEnabled()) {
        // complete detail in the debug log
        log.error(TASK_LOG_ONLY, "Unable to calculate available disk space.", e);
      } else {
        // nice and tidy in the task log
        log.error(TASK_LOG_ONLY, "Unable to calculate available disk space '{}'.", e.getMessage());
      }

      // the space could not be determined, so proceed with the export
      return true;
    }
  }

  protected boolean isAssetAlreadyExported(
      final String targetDirectory,
      final String assetPath,
      final DateTime lastUpdated)
  {
    final File assetFile = new File(targetDirectory, assetPath);
    // The attributes file mirrors assetPath under .nexus in the target, for example
    // /export/.nexus/g/a.jar. deltaFile uses that path to locate the delta file, matching where
    // appendToDeltaFile writes for the same layout.
    final File attributesFile = new File(new File(targetDirectory, ".nexus"), assetPath);
    return exportDeltaFileService.isAlreadyInDeltaFile(assetFile, attributesFile, lastUpdated.getMillis());
  }

  /**
   * @return total bytes required to export the given repository
   */
  protected abstract long totalBytesRequired(final String targetDirectory, final Repository repository);
}
