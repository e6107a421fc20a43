/*
 * Checks two export rules. The delta file keeps one name/timestamp line per file and answers
 * whether a file with a given timestamp was already exported. The not-recently-used filter leaves
 * out assets uploaded or downloaded within the threshold.
 */
package com.telralix.nexus.exportimport.internal.exporttask;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonatype.nexus.common.node.DeploymentAccess;
import org.sonatype.nexus.example.HostExample;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.importtask.ImportFileConfiguration;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.upload.UploadManager;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExportRulesTest
{
  @TempDir
  Path dir;

  @Test
  void deltaFileRecordsOneTimestampPerName() throws Exception {
    // The deployment id given here becomes part of the delta file's name.
    ExportDeltaFileService delta = new ExportDeltaFileService(new DeploymentAccess("dep-7"));
    File jar = dir.resolve("docs/a.jar").toFile();
    File jarAttributes = dir.resolve(".nexus/docs/a.jar").toFile();
    // The .sha1 file goes in first, so its line stays ahead of a.jar's.
    delta.appendToDeltaFile(dir.resolve("docs/a.jar.sha1").toFile(), dir.resolve(".nexus/docs/a.jar.sha1").toFile(), 5);
    delta.appendToDeltaFile(jar, jarAttributes, 1);

    // For files in docs, the delta file sits under .nexus/nxrm-import-export-task followed by that
    // relative directory.
    Path deltaFile = dir.resolve(".nexus/nxrm-import-export-task/docs/exported-files-dep-7.dat");
    assertEquals(List.of("a.jar.sha1/5", "a.jar/1"), Files.readAllLines(deltaFile));
    // A match needs both the name and the exact timestamp.
    assertTrue(delta.isAlreadyInDeltaFile(jar, jarAttributes, 1));
    assertFalse(delta.isAlreadyInDeltaFile(jar, jarAttributes, 5));
    assertFalse(delta.isAlreadyInDeltaFile(dir.resolve("b.jar").toFile(), dir.resolve(".nexus/b.jar").toFile(), 1));

    // A newer timestamp rewrites a.jar's line in place instead of appending a second line, and the
    // old timestamp no longer matches.
    delta.appendToDeltaFile(jar, jarAttributes, 2);
    assertEquals(List.of("a.jar.sha1/5", "a.jar/2"), Files.readAllLines(deltaFile));
    assertTrue(delta.isAlreadyInDeltaFile(jar, jarAttributes, 2));
    assertFalse(delta.isAlreadyInDeltaFile(jar, jarAttributes, 1));
  }

  @Test
  void thresholdLeavesOutRecentlyUploadedOrDownloadedAssets() throws Exception {
    try (AnnotationConfigApplicationContext context = HostExample.start(dir.resolve("work"))) {
      Repository repository = context.getBean(RepositoryManager.class).get("raw-hosted");
      OffsetDateTime old = OffsetDateTime.now().minusDays(60);
      for (String name : List.of("old", "unused", "downloaded", "uploaded")) {
        File file = Files.writeString(dir.resolve(name), name).toFile();
        context.getBean(UploadManager.class).handle(new ImportFileConfiguration(repository, file, "/" + name, false));
      }
      ContentFacet content = repository.facet(ContentFacet.class);
      // old has its blob created and its last download sixty days back; unused has an old blob and
      // no download; downloaded has an old blob but a download one day back; uploaded keeps its
      // fresh upload time.
      content.assets().path("/old").find().get().blobCreated(old).lastDownloaded(old);
      content.assets().path("/unused").find().get().blobCreated(old);
      content.assets().path("/downloaded").find().get().blobCreated(old).lastDownloaded(OffsetDateTime.now().minusDays(1));
      RepositoryExportServiceSupport service = context.getBean(RepositoryExportServiceSupport.class);

      // The 30-day filter keeps only old and unused, because each of the other two has an upload
      // or download inside the window. A null threshold applies no filtering.
      service.walkAssets(repository, dir.resolve("t30").toString(), () -> false, service.createNotRecentlyUsedFilter(30));
      service.walkAssets(repository, dir.resolve("all").toString(), () -> false, service.createNotRecentlyUsedFilter(null));

      assertEquals(Set.of("old", "unused"), exported(dir.resolve("t30")));
      assertEquals(Set.of("old", "unused", "downloaded", "uploaded"), exported(dir.resolve("all")));
    }
  }

  private static Set<String> exported(Path target) throws Exception {
    // Only regular files directly in the target are counted, so directories such as .nexus are
    // ignored.
    try (Stream<Path> files = Files.list(target)) {
      return files.filter(Files::isRegularFile).map(file -> file.getFileName().toString()).collect(Collectors.toSet());
    }
  }
}
