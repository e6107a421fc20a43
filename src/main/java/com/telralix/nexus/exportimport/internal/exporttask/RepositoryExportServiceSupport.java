/*
 * Exports one repository into a directory on disk. The export first checks the license and that
 * the repository exists, then creates the target directory if needed and runs the configured
 * validations. It then writes tags, the filtered assets and instance details, with tags and
 * instance details going under a ".nexus" subdirectory. Subclasses supply the asset walk and the
 * blob lookup, and they call exportBlob for each asset, which copies the blob and appends a
 * delta-file entry. A target directory that this call created is deleted again if validation fails
 * or any later step throws.
 */
package com.telralix.nexus.exportimport.internal.exporttask;

import com.google.common.annotations.VisibleForTesting;
import com.telralix.nexus.bootstrap.entrypoint.exportimport.ExportImportFeature;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;
import java.util.function.BiPredicate;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.licensing.feature.LicenseFeatureVerifier;
import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobRef;
import org.sonatype.nexus.blobstore.api.BlobStoreException;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.sonatype.nexus.logging.task.TaskLoggingMarkers.TASK_LOG_ONLY;

public abstract class RepositoryExportServiceSupport
    extends ComponentSupport
    implements RepositoryExportService
{
  private final LicenseFeatureVerifier licenseFeatureVerifier;

  private final ExportImportFeature exportImportFeature;

  private final RepositoryManager repositoryManager;

  private final ExportDeltaFileService exportDeltaFileService;

  private final InstanceDetailsExportService instanceDetailsExportService;

  /**
   * All of these must pass before anything is exported; an empty list lets every export through.
   */
  private final List<ExportValidation> exportValidations;

  private final ExportTagsService exportTagsService;

  protected RepositoryExportServiceSupport(
      final LicenseFeatureVerifier licenseFeatureVerifier,
      final ExportImportFeature exportImportFeature,
      final RepositoryManager repositoryManager,
      final ExportDeltaFileService exportDeltaFileService,
      final InstanceDetailsExportService instanceDetailsExportService,
      final List<ExportValidation> exportValidations,
      final ExportTagsService exportTagsService)
  {
    this.licenseFeatureVerifier = checkNotNull(licenseFeatureVerifier);
    this.exportImportFeature = checkNotNull(exportImportFeature);
    this.repositoryManager = checkNotNull(repositoryManager);
    this.exportDeltaFileService = checkNotNull(exportDeltaFileService);
    this.instanceDetailsExportService = checkNotNull(instanceDetailsExportService);
    this.exportValidations = checkNotNull(exportValidations);
    this.exportTagsService = checkNotNull(exportTagsService);
  }

  /**
   * A missing license or an unknown repository only logs and returns normally, so the task does
   * not fail in those cases; every other failure is rethrown as a RuntimeException naming the
   * repository and target.
   */
  @Override
  public void doExport(
      final String repositoryName,
      final String targetDirectory,
      final BooleanSupplier shouldStopFunction,
      @Nullable final Integer numberOfDays)
  {
    Repository repository = repositoryManager.get(repositoryName);

    File targetDirectoryFile = new File(targetDirectory);
    // Recorded before anything is created, so the cleanup paths delete only a directory this call
    // made and never one the user supplied.
    boolean targetDirectoryExists = Files.isDirectory(targetDirectoryFile.toPath());
    try {
      if (!licenseFeatureVerifier.verify(exportImportFeature)) {
        log.error(TASK_LOG_ONLY, "Repository export is not licensed!");
      }
      else {
        if (repository == null) {
          log.error(TASK_LOG_ONLY, "Repository {} not found, can't perform export.", repositoryName);
        }
        else {
          log.info(TASK_LOG_ONLY, "Checking prerequisites for export of repository {} into {}", repositoryName, targetDirectory);
          if (!targetDirectoryExists) {
            // The directory is created before validation runs, so the validations always see an
            // existing target.
            Files.createDirectories(targetDirectoryFile.toPath());
          }
          if (!prerequisitesMet(targetDirectory, repository)) {
            if (!targetDirectoryExists) {
              cleanCreatedTargetDirectory(targetDirectory);
            }
            // This exception is caught by the handler below, which wraps it in the
            // RuntimeException the caller sees.
            throw new IOException("Prerequisites check failed.");
          }

          log.info(TASK_LOG_ONLY, "Starting export of repository {} into {}", repositoryName, targetDirectory);

          exportTagsService.exportTags(new File(targetDirectory, ".nexus"));

          // A null numberOfDays yields a filter that accepts every asset.
          walkAssets(repository, targetDirectory, shouldStopFunction, createNotRecentlyUsedFilter(numberOfDays));

          instanceDetailsExportService.exportInstanceDetails(repositoryName,
              targetDirectory + File.separator + ".nexus");
        }
      }
    }
    catch (Exception e) {
      // Files.deleteIfExists removes only an empty directory, so after assets have been written
      // the delete fails and is just logged.
      if (!targetDirectoryExists) {
        cleanCreatedTargetDirectory(targetDirectory);
      }
      throw new RuntimeException(String.format("Export of repository %s into %s failed", repositoryName, targetDirectory),
          e);
    }
  }

  protected abstract void walkAssets(
      final Repository repository,
      final String targetDirectory,
      final BooleanSupplier shouldStopFunction,
      final BiPredicate<OffsetDateTime, OffsetDateTime> notRecentlyUsedFilter);

  /**
   * A null blob reference or blob id is skipped silently. A missing blob logs a warning, and copy
   * or blob-store errors are logged rather than thrown, so one bad asset does not end the walk.
   * The delta file gets an entry only after a successful copy, stamped with lastUpdated in epoch
   * milliseconds.
   */
  protected void exportBlob(
      final Repository repository,
      final File target,
      final File attributes,
      @Nullable final BlobRef blobRef,
      final String assetName,
      final DateTime lastUpdated)
  {
    if (blobRef == null || blobRef.getBlobId() == null) {
      return;
    }
    Optional<Blob> blob = getBlob(repository, blobRef);
    if (blob.isPresent()) {
      // The return value is ignored; if the parents can't be created, Files.copy throws an
      // IOException that is logged below.
      target.getParentFile().mkdirs();
      try (InputStream is = blob.get().getInputStream()) {
        // REPLACE_EXISTING lets a rerun into the same directory overwrite earlier copies instead
        // of failing.
        Files.copy(is, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        log.info(TASK_LOG_ONLY, "Exported asset {}", assetName);
        exportDeltaFileService.appendToDeltaFile(target, attributes, lastUpdated.getMillis());
      }
      catch (BlobStoreException | IOException e) {
        log.error(TASK_LOG_ONLY, "Failed to export asset {}", assetName, e);
      }
    }
    else {
      log.warn(TASK_LOG_ONLY, "Failed to export asset {}, blob {} missing.", assetName, blobRef);
    }
  }

  protected abstract Optional<Blob> getBlob(final Repository repository, final BlobRef blobRef);

  private boolean prerequisitesMet(final String targetDirectory, final Repository repository)
  {
    // allMatch stops at the first failing validation, so later checks do not run.
    return exportValidations.stream().allMatch(prereq -> prereq.check(targetDirectory, repository));
  }

  private void cleanCreatedTargetDirectory(final String targetDirectory) {
    try {
      Files.deleteIfExists(new File(targetDirectory).toPath());
    } catch (IOException e) {
      // The stack trace is logged only when debug is on; otherwise just the exception message is
      // logged.
      if (log.isDebugEnabled()) {
        log.error(TASK_LOG_ONLY, "Unable to delete the created target directory.", e);
      } else {
        log.error(TASK_LOG_ONLY, "Unable to delete the created target directory '{}'.", e.getMessage());
      }
    }
  }

  /**
   * An asset passes only if neither its upload nor its last-download time is recent. Example: with
   * numberOfDays 30, an asset uploaded 40 days ago and downloaded 35 days ago is exported, while
   * one downloaded 5 days ago is skipped.
   */
  @VisibleForTesting
  BiPredicate<OffsetDateTime, OffsetDateTime> createNotRecentlyUsedFilter(final Integer numberOfDays) {
    if (numberOfDays == null) {
      log.debug("No number of days provided exporting all content");
      return (uploaded, lastDownloaded) -> true;
    }

    // The cutoff is fixed once, when the filter is built, and is not recomputed for each asset.
    Predicate<OffsetDateTime> notRecentlyUsed = recent(OffsetDateTime.now().minusDays(numberOfDays)).negate();

    return (uploaded, lastDownloaded) -> notRecentlyUsed.test(uploaded) && notRecentlyUsed.test(lastDownloaded);
  }

  /**
   * A date counts as recent only when it is strictly after lastUsedDate. A date equal to the
   * cutoff, or a null date such as an asset never downloaded, counts as not recent and so does not
   * block export.
   */
  private Predicate<OffsetDateTime> recent(final OffsetDateTime lastUsedDate) {
    log.debug("Using time based filter, components must have been downloaded or uploaded after {}", lastUsedDate);

    return date -> Optional.ofNullable(date)
        .map(lastUsedDate::isBefore)
        .orElse(false);
  }
}
