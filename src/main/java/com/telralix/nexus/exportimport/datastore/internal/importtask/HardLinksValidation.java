/*
 * Probes, when an import uses hard links, whether the destination repository's blob store accepts
 * content created from a source file path. check passes at once for copy imports. Otherwise it
 * takes the first importable file from the source walk, writes it into the blob store named in the
 * repository's storage configuration, and deletes it again straight away. A BlobStoreException
 * from that attempt marks the store as unsupported and fails the check, while I/O errors are
 * rethrown unchecked.
 */
package com.telralix.nexus.exportimport.datastore.internal.importtask;

import com.google.common.collect.ImmutableMap;
import com.google.common.hash.Hashing;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.exportimport.internal.importtask.ImportValidation;
import com.telralix.nexus.exportimport.internal.importtask.RepositoryImportSource;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.api.BlobStoreException;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.repository.Repository;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.telralix.nexus.exportimport.RepositoryImportHelper.isFileImportable;
import static org.sonatype.nexus.logging.task.TaskLoggingMarkers.TASK_LOG_ONLY;

/**
 * Verifies the blob store of the destination repository supports hard links.
 */
@ConditionalOnEdition(pro = true)
@Component
@Singleton
public class HardLinksValidation
    extends ComponentSupport
    implements ImportValidation
{
  private final BlobStoreManager blobStoreManager;

  /**
   * Shared with the import so the probe file is chosen by the same importability rule.
   */
  private final boolean skipArtifactoryMetadata;

  @Inject
  public HardLinksValidation(
      final BlobStoreManager blobStoreManager,
      @Value("${nexus.import.skipartifactorymetadata:true}") boolean skipArtifactoryMetadata)
  {
    this.blobStoreManager = checkNotNull(blobStoreManager);
    this.skipArtifactoryMetadata = skipArtifactoryMetadata;
  }

  /**
   * Returns true unless a hard-link import is requested and the probe write fails; only copy
   * imports skip the probe.
   */
  @Override
  public boolean check(final RepositoryImportSource source, final Repository repository, final boolean hardLinkEnabled) {
    if (!hardLinkEnabled) {
      return true;
    }

    try {
      log.debug(TASK_LOG_ONLY, "Import from {} requires hard links", repository.getName());
      if (repositorySupportsHardLinks(source, repository)) {
        return true;
      }
      else {
        log.error(TASK_LOG_ONLY,
            "Destination repository {} cannot use hard links to import content from {}",
            repository.getName(), source);
        return false;
      }
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * Since we can't determine if a given {@link Repository} has full
   * support for hard links simply by looking at its configuration, we
   * can test support by writing data and immediately removing it.
   *
   * @return true if we can write data and remove it successfully.
   */
  private boolean repositorySupportsHardLinks(
      final RepositoryImportSource source,
      final Repository repository) throws IOException
  {
    // Starts true, so a source with no importable files passes without any probe.
    AtomicBoolean hardLinksSupported = new AtomicBoolean(true);

    source.walk(input -> {
      // ignore files that should be skipped anyway
      if (isFileImportable(input.toFile(), skipArtifactoryMetadata)) {
        try {
          // The whole file is read into memory only to give the blob its length and SHA-1 hash, so
          // a large first file costs that much heap.
          byte[] bytes = Files.readAllBytes(input);
          // The blob store is found through the blobStoreName entry inside the repository's
          // storage attributes map; both casts assume that map shape.
          String blobStoreName = (String) ((Map<?, ?>) repository.getConfiguration().getAttributes().get("storage")).get("blobStoreName");
          BlobStore blobStore = blobStoreManager.get(blobStoreName);

          Blob blob = blobStore.create(
              input,
              ImmutableMap.of("BlobStore.blob-name", input.toString(), "BlobStore.created-by", "system"),
              bytes.length,
              Hashing.sha1().hashBytes(bytes));

          // The probe blob is hard-deleted straight after creation so the test leaves no content
          // behind in the store.
          blobStore.deleteHard(blob.getId());
        }
        catch (BlobStoreException e) {
          // the destination blob store does not support hard links
          hardLinksSupported.set(false);
          log.debug("Unable to create hard link to {}", input, e);
        }
        catch (IOException e) {
          throw new UncheckedIOException(e);
        }

        // Only one file is ever probed: the walk is told to stop after the first importable file,
        // whether the probe succeeded or failed with a BlobStoreException.
        return FileVisitResult.TERMINATE;
      }
      else {
        return FileVisitResult.CONTINUE;
      }
    });

    return hardLinksSupported.get();
  }
}
