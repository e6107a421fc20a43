/*
 * Imports files from a directory on disk into a named repository, one upload per file, after
 * licence, repository and validation checks. doImport checks the licence, looks up the repository,
 * runs every ImportValidation, imports tags from the source's .nexus directory, then hands off to
 * walkImportDirectory. The walk skips files that are not importable or are already recorded in the
 * delta file. For each remaining file it uploads it, copies stored attributes onto the new asset,
 * appends it to the delta file and collects it in an ImportResult. Collected assets go to
 * handleAfterImport in batches, and once more at the end unless the task was stopped.
 */
package com.telralix.nexus.exportimport.datastore.internal.importtask;

import com.google.common.annotations.VisibleForTesting;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.bootstrap.entrypoint.exportimport.ExportImportFeature;
import com.telralix.nexus.exportimport.datastore.ImportAttributesService;
import com.telralix.nexus.exportimport.internal.FilenameUtil;
import com.telralix.nexus.exportimport.internal.importtask.ImportDeltaFileService;
import com.telralix.nexus.exportimport.internal.importtask.ImportTagsService;
import com.telralix.nexus.exportimport.internal.importtask.ImportValidation;
import com.telralix.nexus.exportimport.internal.importtask.RepositoryImportService;
import com.telralix.nexus.exportimport.internal.importtask.RepositoryImportSource;
import com.telralix.nexus.exportimport.model.AssetFileAttributes;
import com.telralix.nexus.exportimport.model.AssetFileAttributesNX2;

import jakarta.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.licensing.feature.LicenseFeatureVerifier;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.importtask.ImportFileConfiguration;
import org.sonatype.nexus.repository.importtask.ImportResult;
import org.sonatype.nexus.repository.importtask.ImportResult.FileAsset;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.upload.UploadManager;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.security.ClientInfoProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.telralix.nexus.exportimport.RepositoryImportHelper.getLastUpdatedTimestamp;
import static com.telralix.nexus.exportimport.RepositoryImportHelper.isFileImportable;
import static com.telralix.nexus.exportimport.RepositoryImportHelper.parseFilePath;
import static java.util.Objects.nonNull;
import static org.sonatype.nexus.logging.task.TaskLoggingMarkers.TASK_LOG_ONLY;

/**
 * Default {@link RepositoryImportService} implementation.
 *
 * Imports assets from the specified source directory from the filesystem into a Repository.
 */
@ConditionalOnEdition(pro = true)
@Component
@Scope("prototype")
public class RepositoryImportServiceImpl
    extends ComponentSupport
    implements RepositoryImportService
{

  private final UploadManager uploadManager;

  private final LicenseFeatureVerifier licenseFeatureVerifier;

  private final ExportImportFeature exportImportFeature;

  private final RepositoryManager repositoryManager;

  private final ImportDeltaFileService importDeltaFileService;

  /**
   * Every injected validation must pass before anything is imported; see prerequisitesMet.
   */
  private final List<ImportValidation> importValidations;

  private final ImportAttributesService importAttributesService;

  private final ImportTagsService importTagsService;

  private final FilenameUtil filenameUtil;

  /**
   * Set per file from exported NX3 attributes before the upload and cleared after each file.
   */
  private final ClientInfoProvider clientInfoProvider;

  private final boolean skipArtifactoryMetadata;

  @Inject
  public RepositoryImportServiceImpl(
      final UploadManager uploadManager,
      final ExportImportFeature exportImportFeature,
      final LicenseFeatureVerifier licenseFeatureVerifier,
      final RepositoryManager repositoryManager,
      final ImportDeltaFileService importDeltaFileService,
      final ImportAttributesService importAttributesService,
      final List<ImportValidation> importValidations,
      final ImportTagsService importTagsService,
      final FilenameUtil filenameUtil,
      final ClientInfoProvider clientInfoProvider,
      @Value("${nexus.import.skipartifactorymetadata:true}") boolean skipArtifactoryMetadata)
  {
    this.repositoryManager = checkNotNull(repositoryManager);
    this.uploadManager = checkNotNull(uploadManager);
    this.exportImportFeature = checkNotNull(exportImportFeature);
    this.licenseFeatureVerifier = checkNotNull(licenseFeatureVerifier);
    this.importDeltaFileService = checkNotNull(importDeltaFileService);
    this.importAttributesService = checkNotNull(importAttributesService);
    this.importValidations = checkNotNull(importValidations);
    this.importTagsService = checkNotNull(importTagsService);
    this.filenameUtil = checkNotNull(filenameUtil);
    this.clientInfoProvider = checkNotNull(clientInfoProvider);
    this.skipArtifactoryMetadata = skipArtifactoryMetadata;
  }

  /**
   * A missing licence or repository is only logged, and the method returns normally; an
   * IOException from the walk is rethrown as a RuntimeException naming the directory and
   * repository. batchSize is unboxed when passed on, so it must not be null.
   */
  @Override
  public void doImport(
      final String sourceDirectory,
      final String repositoryName,
      final Integer batchSize,
      final boolean hardLinkEnabled,
      final BooleanSupplier shouldStopFunction)
  {
    log.info(TASK_LOG_ONLY, "Importing into {} from {}", repositoryName, sourceDirectory);
    // Looked up before the licence check; the null result is acted on only once the licence
    // passes.
    final Repository repository = repositoryManager.get(repositoryName);

    try {
      if (!licenseFeatureVerifier.verify(exportImportFeature)) {
        log.error(TASK_LOG_ONLY, "Repository import is not licensed!");
      }
      else if (repository == null) {
        log.error(TASK_LOG_ONLY, "Repository {} not found, can't perform import.", repositoryName);
      }
      else {
        RepositoryImportSource source = new RepositoryImportSource(sourceDirectory);

        log.info(TASK_LOG_ONLY, "Checking prerequisites for import of {} into repository {}", source, repositoryName);
        // If any validation fails, nothing is imported, not even tags.
        if (prerequisitesMet(source, repository, hardLinkEnabled)) {
          log.info(TASK_LOG_ONLY, "Import tags from export");
          importTagsService.importTags(new File(sourceDirectory, ".nexus"));

          log.info(TASK_LOG_ONLY, "Starting import of {} into repository {}", source, repositoryName);
          log.debug("Import batch size set to: {}", batchSize);
          walkImportDirectory(source, repository, batchSize, hardLinkEnabled, shouldStopFunction);
        }
      }
    }
    catch (IOException e) {
      throw new RuntimeException(String.format("Import of %s into repository %s failed", sourceDirectory, repositoryName), e);
    }
  }

  /**
   * Walk over the files in the source disk and import them.
   */
  @VisibleForTesting
  void walkImportDirectory(final RepositoryImportSource source, final Repository repository, final int batchSize, final boolean hardLinkEnabled,
                                   final BooleanSupplier shouldStopFunction) throws IOException
  {
    // One ImportResult collects the assets of the current batch; its list is cleared after each
    // successful flush and reused.
    ImportResult importResult = new ImportResult(repository, new ArrayList<>());
    ContentFacet contentFacet = repository.facet(ContentFacet.class);

    source.walk(input -> {
      try {
        // Checked before each file, so a cancellation takes effect between files and the file in
        // hand is not imported.
        if (shouldStopFunction.getAsBoolean()) {
          log.info(TASK_LOG_ONLY, "Task cancelled, stopping processing");
          return FileVisitResult.TERMINATE;
        }

        // Fires when the batch already holds batchSize assets, before the current file is handled:
        // with batchSize 100, the 101st file triggers a flush of the first 100. With batchSize 0
        // or less it holds for every file. If the flush fails the list is kept, so the same assets
        // are retried with the next file and the batch keeps growing.
        if (importResult.getFileAssets().size() > batchSize - 1) {
          try {
            uploadManager.handleAfterImport(importResult);

            importResult.getFileAssets().clear();
            log.debug("Batch cleared");
          }
          catch (IOException e) {
            log.error(TASK_LOG_ONLY, "Error during batch processing");
          }
        }

        final File file = input.toAbsolutePath().toFile();
        final String filePath = parseFilePath(file.getAbsolutePath(), source.path());
        // Same .nexus-relative attributes path that DiskSpaceValidation builds, so both agree on
        // which files the delta file already covers.
        final File attributes = new File(source.path(), ".nexus/" + filePath);
        String assetName = filenameUtil.filePathToAssetName(filePath);

        // Relies on filePathToAssetName returning a non-empty name; the slash-prefixed form is
        // then used for the upload, the asset lookup and the FileAsset alike.
        if (assetName.charAt(0) != '/') {
          assetName = "/" + assetName;
        }

        try {
          if (!isFileImportable(file, skipArtifactoryMetadata)) {
            log.debug(TASK_LOG_ONLY,
                "Skipping {} because it is either a configuration file, a hidden file or a directory.",
                file.getAbsolutePath());
            return FileVisitResult.CONTINUE;
          }

          // Each successful upload is appended to the delta file below, so this check is what
          // keeps a repeated run from uploading those files again.
          if (importDeltaFileService.isAlreadyInDeltaFile(file, attributes, getLastUpdatedTimestamp(file))) {
            log.debug(TASK_LOG_ONLY, "Skipping {} as it has already been imported.", file.getAbsolutePath());
            return FileVisitResult.CONTINUE;
          }

          log.info(TASK_LOG_ONLY, "Importing {}", file.getAbsolutePath());

          // Both attribute formats are read and passed together to importAttributes; only the NX3
          // one drives the client info.
          AssetFileAttributesNX2 fileAttributesNX2 = importAttributesService.getImportFileAttributesNx2(file, source.path());
          AssetFileAttributes fileAttributesNx3 = importAttributesService.getImportFileAttributesNx3(file, source.path());
          if (fileAttributesNx3 != null) {
            String clientIP = fileAttributesNx3.getCreatedByIP();
            String clientUserName = fileAttributesNx3.getCreatedBy();
            // A missing IP and a missing user name are filled in separately: a record with a user
            // but no IP keeps the user and gets 127.0.0.1.
            if (clientIP == null || clientUserName == null) {
              log.warn("Client information is not available for this asset {}, using default values", fileAttributesNx3.getAssetName());
              clientIP = clientIP == null ? "127.0.0.1" : clientIP;
              clientUserName = clientUserName == null ? "system" : clientUserName;
            }
            // Set only when NX3 attributes exist; otherwise this file's upload runs with no client
            // info, since the previous file's was cleared in the finally block.
            clientInfoProvider.setClientInfo(clientIP, clientUserName);
          }
          final String finalAssetName = assetName;
          // The returned Content is closed by try-with-resources after the attributes are applied;
          // a null result skips attribute copying, but the file is still recorded as imported.
          try (Content content = uploadManager.handle(new ImportFileConfiguration(repository, file, assetName, hardLinkEnabled))) {
            if (nonNull(content)) {
              contentFacet.assets().path(finalAssetName).find().ifPresent(asset -> importAttributesService
                  .importAttributes(fileAttributesNx3, fileAttributesNX2, asset, repository));
            }

            // Written to the delta file only after the upload returned, so a file whose upload
            // threw is tried again on a later run.
            importDeltaFileService.appendToDeltaFile(file, attributes, getLastUpdatedTimestamp(file));
            importResult.getFileAssets().add(new FileAsset(file, assetName));
          }
          catch (IOException e) {
            log.error(TASK_LOG_ONLY, "Import of file {} into repository {} failed", file, repository.getName(), e);
            // A failed upload is still added to the batch for handleAfterImport, but not to the
            // delta file.
            importResult.getFileAssets().add(new FileAsset(file, assetName));
          }

        }
        catch (Exception e) {
          // Any other failure for this file is logged and the walk moves on; such a file is
          // neither recorded in the delta file nor batched.
          log.error(TASK_LOG_ONLY, "Import of file {} into repository {} failed", file, repository.getName(), e);
        }
        finally {
          // Runs on every path out of the inner try, including the early skip returns, so one
          // file's client info is not left set for the next.
          clientInfoProvider.unsetClientInfo();
        }

        return FileVisitResult.CONTINUE;
      }
      catch (Throwable e) {
        // Anything that escapes, such as a failure while parsing the path, is rethrown unchanged,
        // because the walk callback cannot declare checked exceptions.
        throw sneakyThrow(e);
      }
    });

    // The stop flag is read again here; if stop was requested, the last partial batch is not
    // handed to handleAfterImport.
    if (!shouldStopFunction.getAsBoolean()) {
      uploadManager.handleAfterImport(importResult);
    }
  }

  /**
   * Ensure all {@link ImportValidation}s pass.
   */
  @VisibleForTesting
  boolean prerequisitesMet(final RepositoryImportSource source, final Repository repository, final boolean hardLinkEnabled) {
    // allMatch stops at the first failing validation, so later ones are not run, and an empty list
    // passes.
    return importValidations.stream().allMatch(prereq -> prereq.check(source, repository, hardLinkEnabled));
  }

  /**
   * Rethrows the given throwable unchanged, without requiring it to be declared.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
    // The unchecked cast is erased at run time, so the original throwable, checked or not, is
    // thrown as it is; the RuntimeException return type only lets callers write throw
    // sneakyThrow(e).
    throw (T) thrown;
  }
}
