/*
 * Imports an exported directory tree into an OrientDB-backed repository. doImport checks the
 * licence, the repository and every injected validation, imports tags from the source's .nexus
 * directory, and then walks the tree. For each entry the walk filters it, skips it if the delta
 * file already records it, and uploads it inside a storage transaction with its stored attributes
 * applied. It then records the file in the delta file and adds it to an ImportResult. That result
 * is passed to handleAfterImport whenever it reaches batchSize entries, and once more at the end
 * unless the task was cancelled.
 */
package com.telralix.nexus.exportimport.orient.internal.importtask;

import com.telralix.nexus.exportimport.internal.ExportImportFeature;
import com.telralix.nexus.exportimport.internal.FilenameUtil;
import com.telralix.nexus.exportimport.internal.importtask.ImportDeltaFileService;
import com.telralix.nexus.exportimport.internal.importtask.ImportTagsService;
import com.telralix.nexus.exportimport.internal.importtask.ImportValidation;
import com.telralix.nexus.exportimport.internal.importtask.RepositoryImportService;
import com.telralix.nexus.exportimport.internal.importtask.RepositoryImportSource;
import com.telralix.nexus.exportimport.model.AssetFileAttributes;
import com.telralix.nexus.exportimport.model.AssetFileAttributesNX2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.annotation.Priority;
import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.licensing.feature.LicenseFeatureVerifier;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.importtask.ImportFileConfiguration;
import org.sonatype.nexus.repository.importtask.ImportResult;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.StorageFacet;
import org.sonatype.nexus.repository.storage.StorageTx;
import org.sonatype.nexus.repository.transaction.TransactionalStoreMetadata;
import org.sonatype.nexus.repository.upload.UploadManager;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.security.ClientInfoProvider;
import org.sonatype.nexus.transaction.UnitOfWork;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.telralix.nexus.exportimport.RepositoryImportHelper.getLastUpdatedTimestamp;
import static com.telralix.nexus.exportimport.RepositoryImportHelper.isFileImportable;
import static com.telralix.nexus.exportimport.RepositoryImportHelper.parseFilePath;
import static java.nio.file.FileVisitResult.CONTINUE;
import static java.nio.file.FileVisitResult.TERMINATE;
import static org.sonatype.nexus.logging.task.TaskLoggingMarkers.TASK_LOG_ONLY;

/**
 * This class is responsible for doing the functional import of blobs and content from an export into an OrientDB based
 * repository.
 */
@Named
@Priority(Integer.MAX_VALUE)
public class OrientRepositoryImportService
    extends ComponentSupport
    implements RepositoryImportService
{
  private final UploadManager uploadManager;

  private final LicenseFeatureVerifier licenseFeatureVerifier;

  private final ExportImportFeature exportImportFeature;

  private final RepositoryManager repositoryManager;

  private final ImportDeltaFileService importDeltaFileService;

  /**
   * Every validation must pass before anything is imported; an empty list lets the import proceed,
   * because allMatch on an empty stream is true.
   */
  private final List<ImportValidation> importValidations;

  private final OrientImportAttributesService importAttributesService;

  private final ImportTagsService importTagsService;

  private final FilenameUtil filenameUtil;

  private final ClientInfoProvider clientInfoProvider;

  /**
   * Defaults to true when the property is unset, and is passed to isFileImportable for every
   * walked entry.
   */
  private final boolean skipArtifactoryMetadata;

  @Inject
  public OrientRepositoryImportService(
      final UploadManager uploadManager,
      final ExportImportFeature exportImportFeature,
      final LicenseFeatureVerifier licenseFeatureVerifier,
      final RepositoryManager repositoryManager,
      final ImportDeltaFileService importDeltaFileService,
      final OrientImportAttributesService importAttributesService,
      final List<ImportValidation> importValidations,
      final ImportTagsService importTagsService,
      final FilenameUtil filenameUtil,
      final ClientInfoProvider clientInfoProvider,
      @Named("${nexus.import.skipartifactorymetadata:-true}") final boolean skipArtifactoryMetadata)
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
   * Recursively iterates through a directory tree importing suitable files from it
   */
  @Override
  public void doImport(
      final String sourceDirectory,
      final String repositoryName,
      final Integer batchSize,
      final boolean hardLinkEnabled,
      final BooleanSupplier shouldStopFunction)
  {
    // Looked up before the licence check, but only tested for null once the licence has passed.
    Repository repository = repositoryManager.get(repositoryName);
    try {
      // A missing licence or repository is only logged, so the task returns normally without
      // importing anything.
      if (!licenseFeatureVerifier.verify(exportImportFeature)) {
        log.error(TASK_LOG_ONLY, "Repository import is not licensed!");
      }
      else if (repository == null) {
        log.error(TASK_LOG_ONLY, "Repository {} not found, can't perform import.", repositoryName);
      }
      else {
        RepositoryImportSource source = new RepositoryImportSource(sourceDirectory);
        log.info(TASK_LOG_ONLY, "Checking prerequisites for import of {} into repository {}", source, repositoryName);
        if (prerequisitesMet(source, repository, hardLinkEnabled)) {
          log.info(TASK_LOG_ONLY, "Import tags from export");
          // Tags are imported before any file is walked.
          importTagsService.importTags(new File(sourceDirectory, ".nexus"));
          log.info(TASK_LOG_ONLY, "Starting import of {} into repository {}", source, repositoryName);
          log.debug("Import batch size set to: {}", batchSize);
          walkImportDirectory(source, repository, batchSize, hardLinkEnabled, shouldStopFunction);
        }
      }
    }
    catch (IOException e) {
      // IOExceptions from tag import, the walk or the final flush are rethrown unchecked with the
      // source and repository named; per-file failures are caught inside the walk and never reach
      // here.
      throw new RuntimeException(String.format("Import of %s into repository %s failed", sourceDirectory, repositoryName), e);
    }
  }

  private void walkImportDirectory(
      final RepositoryImportSource source,
      final Repository repository,
      final int batchSize,
      final boolean hardLinkEnabled,
      final BooleanSupplier shouldStopFunction) throws IOException
  {
    // One result object is shared by every visit of the walk; its file list is the current batch.
    ImportResult importResult = new ImportResult(repository, new ArrayList<>());
    source.walk(input -> {
      // Cancellation is polled before each entry, and TERMINATE ends the walk at once.
      if (shouldStopFunction.getAsBoolean()) {
        log.info(TASK_LOG_ONLY, "Task cancelled, stopping processing");
        return TERMINATE;
      }
      // Flushes once the batch holds at least batchSize entries, before the current entry is
      // handled. With batchSize 100, the 101st visit sends 100 files and clears the list. If the
      // flush throws, the list is not cleared, so the next visit tries again with the larger list.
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
      File file = input.toAbsolutePath().toFile();
      // filePath is relative to the source root and serves both as the asset name source and as
      // the location of the sidecar file under .nexus.
      String filePath = parseFilePath(file.getAbsolutePath(), source.path());
      String assetName = filenameUtil.filePathToAssetName(filePath);
      File attributes = new File(source.path(), ".nexus/" + filePath);
      try {
        // Directories, hidden and configuration files are skipped first. The delta check then
        // compares the file's last-updated timestamp with the delta file, so unchanged files from
        // an earlier run are not uploaded again.
        if (!isFileImportable(file, skipArtifactoryMetadata)) {
          log.debug(
              TASK_LOG_ONLY,
              "Skipping {} because it is either a configuration file, a hidden file or a directory.",
              file.getAbsolutePath());
        }
        else if (importDeltaFileService.isAlreadyInDeltaFile(
            file,
            attributes,
            getLastUpdatedTimestamp(file))) {
          log.debug(TASK_LOG_ONLY, "Skipping {} as it has already been imported.", file.getAbsolutePath());
        }
        else {
          log.info(TASK_LOG_ONLY, "Importing {}", file.getAbsolutePath());
          // Both attribute sets come from the export; only the NX3 set is null-checked here, and
          // the NX2 set is passed on as returned.
          AssetFileAttributesNX2 fileAttributesNx2 = importAttributesService.getImportFileAttributesNx2(file, source.path());
          AssetFileAttributes fileAttributesNx3 = importAttributesService.getImportFileAttributesNx3(file, source.path());
          if (fileAttributesNx3 != null) {
            String createdByIp = fileAttributesNx3.getCreatedByIP();
            String createdBy = fileAttributesNx3.getCreatedBy();
            // Missing creator details are filled separately, so an asset with only an IP keeps
            // that IP and gets "system" as the user.
            if (createdByIp == null || createdBy == null) {
              log.warn("Client information is not available for this asset {}, using default values", fileAttributesNx3.getAssetName());
              createdByIp = createdByIp == null ? "127.0.0.1" : createdByIp;
              createdBy = createdBy == null ? "system" : createdBy;
            }
            clientInfoProvider.setClientInfo(createdByIp, createdBy);
          }
          // The upload, attribute import and delta append run in one transaction on the
          // repository's storage, which UnitOfWork.currentTx exposes inside the lambda.
          TransactionalStoreMetadata.operation.withDb(repository.facet(StorageFacet.class).txSupplier())
              .throwing(IOException.class).run(() -> {
            StorageTx tx = UnitOfWork.currentTx();
            Content content = uploadManager.handle(new ImportFileConfiguration(repository, file, assetName, hardLinkEnabled));
            // When the upload returns no content, no attributes are applied, but the file is still
            // recorded in the delta file and the batch.
            if (content != null) {
              Asset asset = content.getAttributes().get(Asset.class);
              importAttributesService.importAttributes(fileAttributesNx3, fileAttributesNx2, asset, repository, tx);
            }
            // Appended only after the upload succeeds, so a file whose upload throws is not marked
            // as imported and is tried again on a later run.
            importDeltaFileService.appendToDeltaFile(
                file,
                attributes,
                getLastUpdatedTimestamp(file));
            importResult.getFileAssets().add(new ImportResult.FileAsset(file, assetName));
          });
        }
      }
      catch (Exception e) {
        // Failed files are still added to the batch, so handleAfterImport sees them as well.
        importResult.getFileAssets().add(new ImportResult.FileAsset(file, assetName));
        log.error(TASK_LOG_ONLY, "Import of file {} into repository {} failed", file, repository.getName(), e);
      }
      finally {
        // Runs for skipped and failed entries too, clearing any client info set for this file
        // before the next one.
        clientInfoProvider.unsetClientInfo();
      }
      return CONTINUE;
    });
    // On cancellation the final flush is skipped, so files added since the last batch flush are
    // never passed to handleAfterImport.
    if (shouldStopFunction.getAsBoolean()) {
      log.info(TASK_LOG_ONLY, "Task cancelled, stopping processing");
      return;
    }
    uploadManager.handleAfterImport(importResult);
  }

  /**
   * Returns whether all prereqs for import are met.
   */
  private boolean prerequisitesMet(
      final RepositoryImportSource source,
      final Repository repository,
      final boolean hardLinkEnabled)
  {
    // allMatch stops at the first failing validation, so later validations are not checked.
    return importValidations.stream().allMatch(prereq -> prereq.check(source, repository, hardLinkEnabled));
  }
}
