/*
 * Runs RepositoryImportServiceImpl end to end against the raw-hosted repository of a host context
 * started in a temporary work directory, with the import source built in a second temporary
 * directory. service() wires the real beans but wraps UploadManager so that it records each
 * uploaded asset name and each batch size. Assertions read assets back through ContentFacet and
 * tag links through ComponentTagStoreManager. The tests cover both attribute layouts, tag import,
 * skipping unchanged files on a rerun, hard-linked blobs, and the disk-space and hard-link
 * validations.
 */
package com.telralix.nexus.exportimport.datastore.internal.importtask;

import com.telralix.nexus.bootstrap.entrypoint.exportimport.ExportImportFeature;
import com.telralix.nexus.exportimport.ObjectMapperProvider;
import com.telralix.nexus.exportimport.datastore.ImportAttributesService;
import com.telralix.nexus.exportimport.internal.FilenameUtil;
import com.telralix.nexus.exportimport.internal.importtask.ImportDeltaFileService;
import com.telralix.nexus.exportimport.internal.importtask.ImportTagsService;
import com.telralix.nexus.exportimport.internal.importtask.ImportValidation;
import com.telralix.nexus.exportimport.internal.importtask.RepositoryImportSource;
import com.telralix.nexus.exportimport.model.AssetFileAttributes;
import com.telralix.nexus.tags.datastore.ComponentTag;
import com.telralix.nexus.tags.datastore.ComponentTagStoreManager;
import com.telralix.nexus.tags.service.TagService;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.AnnotatedElementContext;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.api.io.TempDirFactory;
import org.sonatype.licensing.feature.LicenseFeatureVerifier;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.example.HostExample;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.AssetBlob;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.importtask.ImportFileConfiguration;
import org.sonatype.nexus.repository.importtask.ImportResult;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.upload.UploadManager;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.security.ClientInfoProvider;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

class RepositoryImportJobTest
{
  /**
   * These timestamps carry milliseconds, so any lossy conversion on import fails the equality
   * checks.
   */
  private static final Instant CREATED = Instant.parse("2020-01-02T03:04:05.678Z");

  private static final Instant UPDATED = Instant.parse("2021-02-03T04:05:06.789Z");

  private static final Instant DOWNLOADED = Instant.parse("2022-03-04T05:06:07.890Z");

  @TempDir
  Path work;

  /**
   * Import source root, kept apart from the work directory that holds the blob store.
   */
  @TempDir
  Path src;

  private AnnotationConfigApplicationContext ctx;

  private Repository repo;

  /**
   * Filled by the UploadManager subclass in service(): asset names as they are handled, and one
   * file count per handleAfterImport call.
   */
  private final List<String> uploaded = new ArrayList<>();

  private final List<Integer> batches = new ArrayList<>();

  /**
   * Each test starts its own context over fresh directories, so tags, links, assets and delta
   * records do not carry over between tests.
   */
  @BeforeEach
  void start() {
    ctx = HostExample.start(work);
    repo = ctx.getBean(RepositoryManager.class).get("raw-hosted");
  }

  @AfterEach
  void stop() {
    ctx.close();
  }

  @Test
  void importsSourceDirectoryWithItsAttributesAndTags() throws IOException {
    // Three importable files, plus a hidden file and a file in a metadata directory, neither of
    // which may be uploaded.
    write("a.txt", "alpha");
    // The &#58 in this name is decoded to a colon on import, giving /sub/deep/b:c.txt.
    write("sub/deep/b&#58c.txt", "beta");
    write("sub/n2.txt", "gamma");
    write(".hidden", "h");
    write("a.txt.artifactory-metadata/properties.xml", "<p/>");
    // Attribute file in the AssetFileAttributes format naming two tags. Only release is in
    // exported_tags.txt, so it is the only link expected.
    nx3("a.txt", "alice", "10.1.2.3", List.of("release", "never-exported"));
    // Null creator and IP, to check the defaults asserted below.
    nx3("sub/deep/b&#58c.txt", null, null, List.of());
    // Attribute file in the .nexus/attributes layout, with epoch milliseconds as strings. Import
    // maps these to created, blob created and last downloaded.
    write(".nexus/attributes/sub/n2.txt", "{\"storageItem-created\":\"" + CREATED.toEpochMilli()
        + "\",\"storageItem-modified\":\"" + UPDATED.toEpochMilli()
        + "\",\"storageItem-lastRequested\":\"" + DOWNLOADED.toEpochMilli() + "\",\"digest.sha1\":\"ab\"}");
    write(".nexus/exported_tags.txt", "[{\"name\":\"release\",\"attributes\":{\"stage\":\"prod\"}}]");
    RepositoryImportSource source = new RepositoryImportSource(src.toString());
    RepositoryImportServiceImpl service = service();

    assertTrue(service.prerequisitesMet(source, repo, false));
    // Tags are imported before the walk so that release exists when a.txt's tag names are linked.
    ctx.getBean(ImportTagsService.class).importTags(new File(src.toFile(), ".nexus"));
    // A batch size of 2 over three importable files gives batches of 2 and 1.
    service.walkImportDirectory(source, repo, 2, false, () -> false);

    assertEquals(Set.of("/a.txt", "/sub/deep/b:c.txt", "/sub/n2.txt"), Set.copyOf(uploaded));
    // Zero-size handleAfterImport calls are dropped, so only the non-empty batches are compared.
    assertEquals(List.of(2, 1), batches.stream().filter(n -> n > 0).collect(Collectors.toList()));

    FluentAsset a = asset("/a.txt");
    AssetBlob blob = a.blob().orElseThrow();
    assertEquals("alice", blob.createdBy().orElseThrow());
    assertEquals("10.1.2.3", blob.createdByIp().orElseThrow());
    assertEquals(CREATED, a.created().toInstant());
    assertEquals(UPDATED, blob.blobCreated().toInstant());
    assertEquals(DOWNLOADED, a.lastDownloaded().orElseThrow().toInstant());
    assertEquals(List.of(ctx.getBean(TagService.class).get("release").id()), tagIds(a));

    AssetBlob defaulted = asset("/sub/deep/b:c.txt").blob().orElseThrow();
    assertEquals("system", defaulted.createdBy().orElseThrow());
    assertEquals("127.0.0.1", defaulted.createdByIp().orElseThrow());

    FluentAsset n2 = asset("/sub/n2.txt");
    assertEquals(CREATED, n2.created().toInstant());
    assertEquals(UPDATED, n2.blob().orElseThrow().blobCreated().toInstant());
    assertEquals(DOWNLOADED, n2.lastDownloaded().orElseThrow().toInstant());

    // A rerun with a fresh service uploads nothing, because the import delta records each file
    // together with its modification time.
    uploaded.clear();
    service().walkImportDirectory(source, repo, 2, false, () -> false);
    assertEquals(List.of(), uploaded);

    // Changing one file's modification time makes only that file differ from its record, so only
    // it is uploaded again.
    Files.setLastModifiedTime(src.resolve("sub/n2.txt"), FileTime.from(UPDATED));
    service().walkImportDirectory(source, repo, 2, false, () -> false);
    assertEquals(List.of("/sub/n2.txt"), uploaded);
  }

  @Test
  void nxrm2AttributesWinOverNxrm3OnesAndAnUnreadableFileCountsAsMissing() throws IOException {
    Instant nx2Created = Instant.parse("2014-05-01T00:00:00Z");
    write("both.txt", "both");
    write("fallback.txt", "fallback");
    nx3("both.txt", "alice", "10.1.2.3", List.of("release"));
    nx3("fallback.txt", "alice", "10.1.2.3", List.of());
    // An attribute file in the .nexus/attributes layout replaces the other layout entirely.
    // both.txt takes its created time from it and gets no last-download time and no tags.
    write(".nexus/attributes/both.txt", "{\"storageItem-created\":" + nx2Created.toEpochMilli() + "}");
    // This JSON is truncated, and an unreadable file in that layout counts as absent, so
    // fallback.txt keeps its AssetFileAttributes values.
    write(".nexus/attributes/fallback.txt", "{\"storageItem-created\":");
    // Creating release first means the missing link on both.txt can only come from the layout
    // choice.
    ctx.getBean(TagService.class).create("release", Map.of());

    service().walkImportDirectory(new RepositoryImportSource(src.toString()), repo, 10, false, () -> false);

    FluentAsset both = asset("/both.txt");
    assertEquals(nx2Created, both.created().toInstant());
    assertEquals(Optional.empty(), both.lastDownloaded());
    assertEquals(List.of(), tagIds(both));
    assertEquals(CREATED, asset("/fallback.txt").created().toInstant());
  }

  @Test
  void hardLinkedImportStoresEachBlobAsALinkToItsSourceFile() throws IOException {
    Path file = write("dir/a.bin", "payload");
    RepositoryImportSource source = new RepositoryImportSource(src.toString());
    RepositoryImportServiceImpl service = service();

    // Hard-link prerequisites are met, and the new source file has a single link before import.
    assertTrue(service.prerequisitesMet(source, repo, true));
    assertEquals(1, Files.getAttribute(file, "unix:nlink"));

    service.walkImportDirectory(source, repo, 10, true, () -> false);

    String blobId = asset("/dir/a.bin").blob().orElseThrow().blobRef().getBlobId();
    // Import gave the file a second name, the blob's .bytes file in the default blob store,
    // instead of copying its content.
    assertEquals(2, Files.getAttribute(file, "unix:nlink"));
    assertTrue(Files.isSameFile(file, work.resolve("blobs/default/" + blobId + ".bytes")));
  }

  @Test
  void diskSpaceValidationComparesBytesStillToImportWithFreeSpace() throws IOException {
    // Each sparse file is 4 GiB longer than the usable space of work's file store, so counting any
    // one of them fails the check.
    long tooMuch = Files.getFileStore(work).getUsableSpace() + (4L << 30);
    File big = sparse(src.resolve("big.bin"), tooMuch);
    sparse(src.resolve(".hidden.bin"), tooMuch);
    sparse(src.resolve("x.artifactory-metadata/meta.bin"), tooMuch);
    RepositoryImportSource source = new RepositoryImportSource(src.toString());
    DiskSpaceValidation validation = ctx.getBean(DiskSpaceValidation.class);

    // Without hard links the bytes would have to be copied and do not fit; with hard links the
    // check passes.
    assertFalse(validation.check(source, repo, false));
    assertTrue(validation.check(source, repo, true));

    // Recording big.bin in the import delta with its current modification time removes it from the
    // bytes still to import. The check then passing shows that the hidden file and the
    // metadata-directory file were never counted.
    ctx.getBean(ImportDeltaFileService.class)
        .appendToDeltaFile(big, new File(src.toFile(), ".nexus/big.bin"), big.lastModified());
    assertTrue(validation.check(source, repo, false));
  }

  @Test
  void hardLinksValidationFailsWhereTheSourceCannotBeLinkedIntoTheBlobStore(
      @TempDir(factory = SharedMemoryDir.class) final Path shm) throws IOException
  {
    // Skips the test when the temporary directory shares work's file store, as the fallback
    // directory may.
    assumeFalse(Files.getFileStore(shm).equals(Files.getFileStore(work)), "no second file system for the source");
    Files.writeString(shm.resolve("a.txt"), "alpha");
    RepositoryImportSource source = new RepositoryImportSource(shm.toString());
    HardLinksValidation validation = ctx.getBean(HardLinksValidation.class);

    // A hard link cannot span file systems, so the check fails only when hard links are enabled.
    assertFalse(validation.check(source, repo, true));
    assertTrue(validation.check(source, repo, false));
  }

  /**
   * setLength fixes the length without writing any bytes, so these files need no real space on
   * file systems that support sparse files.
   */
  private static File sparse(final Path path, final long length) throws IOException {
    Files.createDirectories(path.getParent());
    try (RandomAccessFile file = new RandomAccessFile(path.toFile(), "rw")) {
      file.setLength(length);
    }
    return path.toFile();
  }

  /**
   * Builds a fresh service from the context's beans on each call. The recording lists belong to
   * the test, not the service, so they survive from one service to the next.
   */
  private RepositoryImportServiceImpl service() {
    UploadManager uploads = new UploadManager(ctx.getBean(BlobStoreManager.class), ctx.getBean(ClientInfoProvider.class))
    {
      @Override
      public Content handle(final ImportFileConfiguration configuration) throws IOException {
        uploaded.add(configuration.getAssetName());
        // Delegates after recording, so the asset is actually stored and can be read back.
        return super.handle(configuration);
      }

      @Override
      public void handleAfterImport(final ImportResult importResult) {
        // Records only the batch size and does not call the base method.
        batches.add(importResult.getFileAssets().size());
      }
    };
    return new RepositoryImportServiceImpl(uploads, ctx.getBean(ExportImportFeature.class),
        ctx.getBean(LicenseFeatureVerifier.class), ctx.getBean(RepositoryManager.class),
        ctx.getBean(ImportDeltaFileService.class), ctx.getBean(ImportAttributesService.class),
        List.copyOf(ctx.getBeansOfType(ImportValidation.class).values()), ctx.getBean(ImportTagsService.class),
        ctx.getBean(FilenameUtil.class), ctx.getBean(ClientInfoProvider.class), true);
  }

  private FluentAsset asset(final String path) {
    return repo.facet(ContentFacet.class).assets().path(path).find().orElseThrow();
  }

  /**
   * Reads the first page of up to 100 links for the asset's component; a null token starts at
   * offset 0.
   */
  private List<Integer> tagIds(final FluentAsset asset) {
    return ctx.getBean(ComponentTagStoreManager.class).getStoreForRepository(repo)
        .browseComponentTags(asset.component().orElseThrow(), 100, null).stream()
        .map(ComponentTag::getTagId).collect(Collectors.toList());
  }

  private void nx3(final String path, final String by, final String ip, final List<String> tags) throws IOException {
    AssetFileAttributes attributes = new AssetFileAttributes();
    attributes.setAssetName(path);
    attributes.setCreatedBy(by);
    attributes.setCreatedByIP(ip);
    attributes.setCreatedTimestamp(Date.from(CREATED));
    attributes.setLastUpdatedTimestamp(Date.from(UPDATED));
    attributes.setLastDownloadedTimestamp(Date.from(DOWNLOADED));
    attributes.setComponentTags(tags);
    // Written with the same provider's mapper that the import reads with, under .nexus plus the
    // relative path, the layout that toAttributePath gives.
    write(".nexus/" + path, ctx.getBean(ObjectMapperProvider.class).get().writeValueAsString(attributes));
  }

  private Path write(final String path, final String content) throws IOException {
    Path file = src.resolve(path);
    Files.createDirectories(file.getParent());
    return Files.writeString(file, content);
  }

  static class SharedMemoryDir
      implements TempDirFactory
  {
    @Override
    public Path createTempDirectory(final AnnotatedElementContext element, final ExtensionContext extension)
        throws IOException
    {
      // Uses /dev/shm when it is a writable directory, usually a separate in-memory file system on
      // Linux; otherwise it falls back to the default temp directory.
      Path shm = Path.of("/dev/shm");
      return Files.isDirectory(shm) && Files.isWritable(shm)
          ? Files.createTempDirectory(shm, "import-")
          : Files.createTempDirectory("import-");
    }
  }
}
