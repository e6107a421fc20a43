/*
 * Tests the repository export against an example host that is started fresh for each test in a
 * temporary directory. Each host holds three assets in raw-hosted and one tag on the guide's
 * component. Most tests call RepositoryExportServiceImpl.walkAssets directly through walk, using
 * either the context's bean or one built by service() with a chosen page size and format filters.
 * They then check which payload files and .nexus attribute files appear under target. Other tests
 * cover the disk-space validation, the task's licence gate and the order in which the task passes
 * its arguments.
 */
package com.telralix.nexus.exportimport.internal.exporttask.datastore;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;
import com.telralix.nexus.bootstrap.entrypoint.exportimport.ExportImportFeature;
import com.telralix.nexus.exportimport.ObjectMapperProvider;
import com.telralix.nexus.exportimport.datastore.ExportAttributesService;
import com.telralix.nexus.exportimport.internal.FilenameUtil;
import com.telralix.nexus.exportimport.internal.exporttask.DiskService;
import com.telralix.nexus.exportimport.internal.exporttask.ExportDeltaFileService;
import com.telralix.nexus.exportimport.internal.exporttask.ExportTagsService;
import com.telralix.nexus.exportimport.internal.exporttask.ExportValidation;
import com.telralix.nexus.exportimport.internal.exporttask.InstanceDetailsExportService;
import com.telralix.nexus.exportimport.internal.exporttask.RepositoryExportTask;
import com.telralix.nexus.tags.service.TagService;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonatype.licensing.feature.LicenseFeatureVerifier;
import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.example.HostExample;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.RepositoryTaskSupport;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.export.ExportAssetFilter;
import org.sonatype.nexus.repository.importtask.ImportFileConfiguration;
import org.sonatype.nexus.repository.content.store.InternalIds;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.types.HostedType;
import org.sonatype.nexus.repository.types.ProxyType;
import org.sonatype.nexus.repository.upload.UploadManager;
import org.sonatype.nexus.scheduling.TaskConfiguration;
import org.sonatype.nexus.security.ClientInfoProvider;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RepositoryExportJobTest
{
  /**
   * The test expects the asset uploaded as /docs/a:b.txt to be written at this path under target;
   * the attribute check in the export test ties it back to that asset name.
   */
  private static final String COLON_FILE = "docs/a&#58b.txt";

  /**
   * A new directory for each test holds the host's work folder, the export target, the scratch
   * upload file and big.bin.
   */
  @TempDir
  Path dir;

  AnnotationConfigApplicationContext context;

  Repository repository;

  File target;

  RepositoryExportServiceImpl exportService;

  @BeforeEach
  void setUp() throws Exception {
    // Each test gets its own host context, which tearDown closes.
    context = HostExample.start(dir.resolve("work"));
    repository = context.getBean(RepositoryManager.class).get("raw-hosted");
    exportService = context.getBean(RepositoryExportServiceImpl.class);
    target = dir.resolve("target").toFile();
    context.getBean(ClientInfoProvider.class).setClientInfo("127.0.0.1", "alice");
    // Each body is five bytes, so the three assets come to 5 + 5 + 5 = 15 bytes, the figure the
    // disk-space test expects.
    upload("/readme.txt", "hello");
    upload("/docs/guide.txt", "guide");
    upload("/docs/a:b.txt", "colon");
    TagService tags = context.getBean(TagService.class);
    // The tag's attribute stage=prod is expected again in exported_tags.txt.
    tags.create("release", Map.of("stage", "prod"));
    // Only the guide's component is tagged, so readme's exported componentTags is expected to be
    // empty.
    tags.associateById("release", repository,
        InternalIds.toExternalId(InternalIds.internalComponentId(asset("/docs/guide.txt").component().get())));
  }

  @AfterEach
  void tearDown() {
    context.close();
  }

  @Test
  void exportsRepositoryBehindLicenceCheck() throws Exception {
    OffsetDateTime created = OffsetDateTime.parse("2020-01-02T03:04:05.678Z");
    OffsetDateTime uploaded = OffsetDateTime.parse("2021-02-03T04:05:06.789Z");
    OffsetDateTime downloaded = OffsetDateTime.parse("2022-03-04T05:06:07.890Z");
    // These fixed instants are compared with the exported strings; blobCreated is expected both as
    // content last_modified and as lastUpdatedTimestamp.
    asset("/readme.txt").created(created).blobCreated(uploaded).lastDownloaded(downloaded);
    Files.createDirectories(target.toPath());

    // Every ExportValidation bean, taken in order, must accept target and the repository; allMatch
    // stops at the first one that refuses.
    assertTrue(context.getBeanProvider(ExportValidation.class).orderedStream()
        .allMatch(validation -> validation.check(target.getPath(), repository)));
    // The tags go into the .nexus folder under target, where the walk also writes the attribute
    // files.
    context.getBean(ExportTagsService.class).exportTags(new File(target, ".nexus"));
    walk(exportService, () -> false);
    // The instance details land in the same .nexus folder as key:value text, which the asserts
    // below search.
    context.getBean(InstanceDetailsExportService.class).exportInstanceDetails("raw-hosted", target + "/.nexus");

    assertEquals("hello", read("readme.txt"));
    assertEquals("guide", read("docs/guide.txt"));
    assertEquals("colon", read(COLON_FILE));

    JsonNode tags = json(".nexus/exported_tags.txt");
    assertEquals("release", tags.get(0).get("name").asText());
    assertEquals("prod", tags.get(0).get("attributes").get("stage").asText());

    JsonNode readme = json(".nexus/readme.txt");
    assertEquals("readme.txt", readme.get("assetName").asText());
    assertEquals(Hashing.sha1().hashString("hello", StandardCharsets.UTF_8).toString(),
        readme.get("assetAttributes").get("checksum").get("sha1").asText());
    assertEquals(date(uploaded), readme.get("assetAttributes").get("content").get("last_modified").asText());
    assertEquals(date(created), readme.get("createdTimestamp").asText());
    assertEquals(date(uploaded), readme.get("lastUpdatedTimestamp").asText());
    assertEquals(date(downloaded), readme.get("lastDownloadedTimestamp").asText());
    assertEquals("alice", readme.get("createdBy").asText());
    assertEquals("127.0.0.1", readme.get("createdByIP").asText());
    assertTrue(readme.get("componentAttributes").isObject());
    assertEquals(0, readme.get("componentTags").size());
    assertEquals("release", json(".nexus/docs/guide.txt").get("componentTags").get(0).asText());
    assertEquals("docs/a:b.txt", json(".nexus/" + COLON_FILE).get("assetName").asText());

    String details = read(".nexus/instance_details.txt");
    assertTrue(details.contains("nexus_repository_manager_version:3.0.0-example"), details);
    assertTrue(details.contains("nexus_repository_manager_instance_id:example-cluster"), details);
    assertTrue(details.contains("repository_name:raw-hosted"), details);

    // After the payloads are deleted, the second walk is expected to write only guide, whose blob
    // time changes below, and not simply to re-export whatever is missing.
    for (String file : List.of("readme.txt", "docs/guide.txt", COLON_FILE)) {
      Files.delete(target.toPath().resolve(file));
    }
    // Readme's blobCreated was set before the first walk and stays unchanged, while guide's now
    // differs from what that walk saw.
    asset("/docs/guide.txt").blobCreated(uploaded);
    walk(exportService, () -> false);
    assertTrue(exported("docs/guide.txt"));
    assertFalse(exported("readme.txt"));
    assertFalse(exported(COLON_FILE));
  }

  @Test
  void cancelStopsWalkBetweenAssets() {
    // This counts the calls to the stop supplier, which answers true from its second call on.
    AtomicInteger checks = new AtomicInteger();
    // With a page size of 1, the first check answers false and readme.txt, the first asset
    // uploaded, is written with its attributes. The second check answers true and the walk ends,
    // so docs is never created and the supplier is called exactly twice.
    walk(service(1, Map.of()), () -> checks.incrementAndGet() > 1);

    assertTrue(exported("readme.txt"));
    assertTrue(exported(".nexus/readme.txt"));
    assertFalse(exported("docs"));
    assertEquals(2, checks.get());
  }

  @Test
  void formatFilterSetsPathAndSkips() {
    // The filter applies because the map passed to service() keys it by the format name raw.
    ExportAssetFilter filter = new ExportAssetFilter()
    {
      @Override
      public String getAssetExportPath(FluentAsset asset) {
        return "/moved" + asset.path();
      }

      @Override
      public boolean shouldSkipAsset(FluentAsset asset) {
        return asset.path().equals("/readme.txt");
      }

      @Override
      public boolean shouldSkipAttributes(FluentAsset asset) {
        return asset.path().equals("/docs/guide.txt");
      }
    };
    // A page size of 2 makes the three assets span two pages.
    walk(service(2, Map.of("raw", filter)), () -> false);

    // Readme is skipped entirely, so neither its payload nor its attributes file is written.
    assertFalse(exported("moved/readme.txt"));
    assertFalse(exported(".nexus/moved/readme.txt"));
    assertTrue(exported("moved/docs/guide.txt"));
    // Guide's payload goes to the moved path, but its attributes file is left out.
    assertFalse(exported(".nexus/moved/docs/guide.txt"));
    assertTrue(exported("moved/" + COLON_FILE));
    assertTrue(exported(".nexus/moved/" + COLON_FILE));
    // Once the filter moves every asset, nothing is written at its own path.
    assertFalse(exported("docs"));
  }

  @Test
  void diskSpaceCheckCountsAssetsNotYetExported() throws Exception {
    Files.createDirectories(target.toPath());
    DiskService diskService = context.getBean(DiskService.class);
    DiskSpaceExportValidation diskSpace = context.getBean(DiskSpaceExportValidation.class);
    // 15 bytes is the three five-byte assets, none of them exported yet.
    assertEquals(15, diskSpace.totalBytesRequired(target.getPath(), repository));
    assertTrue(diskSpace.check(target.getPath(), repository));
    walk(exportService, () -> false);
    // This is expected to be 0, because after the walk none of the three assets still counts
    // towards the required space.
    long requiredAfterExport = diskSpace.totalBytesRequired(target.getPath(), repository);

    File big = dir.resolve("big.bin").toFile();
    try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
      // 1L << 30 is 1,073,741,824 bytes, so the file is one GiB larger than the space DiskService
      // reports free; setLength reaches that size without the test writing the bytes.
      file.setLength(diskService.availableBytes(target) + (1L << 30));
    }
    Blob blob = context.getBean(BlobStoreManager.class).get("default")
        .create(big.toPath(), Map.of(), big.length(), HashCode.fromInt(0));
    // The new /big.bin asset is not exported yet, so its size alone exceeds the free space and
    // check fails.
    repository.facet(ContentFacet.class).put("/big.bin", blob.getId(), big.length(), Map.of(), null, null);
    assertFalse(diskSpace.check(target.getPath(), repository));
    // Built by hand with false and 1000 in place of the bean's settings, this validation is
    // expected to accept the same repository that the bean rejects.
    assertTrue(new DiskSpaceExportValidation(false, 1000, diskService, context.getBean(ExportDeltaFileService.class),
        context.getBean(FilenameUtil.class))
        .check(target.getPath(), repository));

    // After big.bin is recorded in the delta file with its blob's creation time in epoch
    // milliseconds, check is expected to pass again although no file was written.
    context.getBean(ExportDeltaFileService.class).appendToDeltaFile(new File(target, "big.bin"),
        new File(target, ".nexus/big.bin"), asset("/big.bin").blob().get().blobCreated().toInstant().toEpochMilli());
    assertTrue(diskSpace.check(target.getPath(), repository));
    assertEquals(0, requiredAfterExport, "bytes still counted for assets the walk exported");
  }

  @Test
  void unlicensedTaskWritesNothing() throws Exception {
    // The licence verifier in this setup grants no feature, so the task is expected to leave
    // target uncreated.
    HostExample.createTask(context, "repository.export", "raw-hosted", "targetDir=" + target).call();

    assertFalse(target.exists());
  }

  @Test
  void taskHandsRepositoryNameThenTargetDirectoryToTheService() {
    List<String> arguments = new ArrayList<>();
    // The service is a lambda that records only the repository name and export path, in the order
    // the task passes them; it ignores the cancel supplier and limit.
    RepositoryExportTask task = new RepositoryExportTask(
        (repositoryName, exportPath, isCanceled, limit) -> arguments.addAll(List.of(repositoryName, exportPath)),
        context.getBean(HostedType.class), context.getBean(ProxyType.class));
    task.install(context.getBean(RepositoryManager.class));
    TaskConfiguration configuration = new TaskConfiguration();
    configuration.setString(RepositoryTaskSupport.REPOSITORY_NAME_FIELD_ID, "raw-hosted");
    configuration.setString(RepositoryExportTask.TARGET_DIRECTORY_FIELD_ID, target.getPath());
    task.configure(configuration);
    task.call();

    // The repository name comes first and the target directory second.
    assertEquals(List.of("raw-hosted", target.getPath()), arguments);
  }

  /**
   * Builds a service that differs from the context's bean only in page size and in the
   * format-keyed filter map.
   */
  private RepositoryExportServiceImpl service(int pageSize, Map<String, ExportAssetFilter> filters) {
    return new RepositoryExportServiceImpl(context.getBean(LicenseFeatureVerifier.class),
        context.getBean(ExportImportFeature.class), context.getBean(ExportAttributesService.class),
        context.getBean(InstanceDetailsExportService.class), context.getBean(RepositoryManager.class),
        context.getBean(ExportDeltaFileService.class), List.of(), pageSize, context.getBean(ExportTagsService.class),
        filters, context.getBean(FilenameUtil.class));
  }

  /**
   * The stop supplier is polled during the walk, as the cancel test counts. The last argument
   * answers true for every pair it is given.
   */
  private void walk(RepositoryExportServiceImpl service, BooleanSupplier stop) {
    service.walkAssets(repository, target.getPath(), stop, (uploaded, downloaded) -> true);
  }

  private void upload(String path, String content) throws Exception {
    // One scratch file serves every upload; writeString truncates it first, so each upload carries
    // only its own content.
    File file = Files.writeString(dir.resolve("upload.bin"), content).toFile();
    context.getBean(UploadManager.class).handle(new ImportFileConfiguration(repository, file, path, false));
  }

  private FluentAsset asset(String path) {
    return repository.facet(ContentFacet.class).assets().path(path).find().get();
  }

  private boolean exported(String path) {
    return Files.exists(target.toPath().resolve(path));
  }

  private String read(String path) throws Exception {
    return Files.readString(target.toPath().resolve(path));
  }

  private JsonNode json(String path) throws Exception {
    // The tags file parses as a JSON array and each attributes file as an object.
    return new ObjectMapper().readTree(target.toPath().resolve(path).toFile());
  }

  /**
   * SimpleDateFormat renders in the JVM's default time zone with the pattern ObjectMapperProvider
   * exposes, and the exported date strings are expected to match that rendering.
   */
  private static String date(OffsetDateTime time) {
    return new SimpleDateFormat(ObjectMapperProvider.DATE_PATTERN).format(Date.from(time.toInstant()));
  }
}
