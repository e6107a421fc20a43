// Stand-in for the host: stores an imported file as the named asset of its repository.
package org.sonatype.nexus.repository.upload;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;

import com.google.common.collect.ImmutableMap;
import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.importtask.ImportFileConfiguration;
import org.sonatype.nexus.repository.importtask.ImportResult;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.security.ClientInfoProvider;

public class UploadManager
    extends ComponentSupport
{
  private final BlobStoreManager blobStoreManager;

  private final ClientInfoProvider clientInfoProvider;

  public UploadManager(final BlobStoreManager blobStoreManager, final ClientInfoProvider clientInfoProvider) {
    this.blobStoreManager = blobStoreManager;
    this.clientInfoProvider = clientInfoProvider;
  }

  /**
   * Stores the file in the repository's blob store, as a hard link where asked, and records the
   * current client as its creator.
   */
  public Content handle(final ImportFileConfiguration configuration) throws IOException {
    // The file is stored straight through the content facet, with no format's UploadHandler
    // consulted; the host's upload manager hands the import to the handler for the repository's
    // format.
    Repository repository = configuration.getRepository();
    File file = configuration.getFile();
    BlobStore blobStore = blobStoreManager.get(
        (String) repository.getConfiguration().getAttributes().get("storage").get("blobStoreName"));
    HashCode sha1 = com.google.common.io.Files.asByteSource(file).hash(Hashing.sha1());
    Map<String, String> headers = ImmutableMap.of("BlobStore.blob-name", configuration.getAssetName());

    Blob blob;
    if (configuration.isHardLinkingEnabled()) {
      blob = blobStore.create(file.toPath(), headers, file.length(), sha1);
    }
    else {
      try (InputStream in = Files.newInputStream(file.toPath())) {
        blob = blobStore.create(in);
      }
    }
    repository.facet(ContentFacet.class).put(configuration.getAssetName(), blob.getId(), file.length(),
        ImmutableMap.of("sha1", sha1.toString()), clientInfoProvider.getUserId(), clientInfoProvider.getRemoteIp());
    return new Content();
  }

  public void handleAfterImport(final ImportResult importResult) throws IOException {
    // This only logs, where the host passes the result on to the format's handler.
    log.debug("{} files imported into {}", importResult.getFileAssets().size(), importResult.getRepository().getName());
  }
}
