/*
 * Runs the repository.import task in a fresh example host for each test. The tests check that a
 * bad sourceDir is rejected with a ValidationError before anything is imported. They also check
 * that, with no licence granted, a run leaves the repository, the tags and the source folder
 * untouched.
 */
package com.telralix.nexus.exportimport.internal.importtask;

import com.telralix.nexus.exportimport.RepositoryImportHelper.ValidationError;
import com.telralix.nexus.tags.service.TagService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonatype.nexus.example.HostExample;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.scheduling.Task;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RepositoryImportTaskTest
{
  /**
   * This separate temporary directory holds the host's work files, apart from the import source.
   */
  @TempDir
  Path work;

  @TempDir
  Path src;

  private AnnotationConfigApplicationContext ctx;

  @BeforeEach
  void start() {
    ctx = HostExample.start(work);
  }

  @AfterEach
  void stop() {
    ctx.close();
  }

  @Test
  void rejectsABlankOrMissingSourceDirectoryBeforeImporting() throws Exception {
    Path file = Files.writeString(src.resolve("a.txt"), "alpha");
    // The cases are a blank value, a path that does not exist and an existing regular file; each
    // must make call throw ValidationError, and dir is passed as the assertion message to name the
    // failing case.
    for (String dir : List.of("", src.resolve("missing").toString(), file.toString())) {
      Task task = HostExample.createTask(ctx, "repository.import", "raw-hosted", "sourceDir=" + dir);
      assertThrows(ValidationError.class, task::call, dir);
    }
  }

  @Test
  void unlicensedRunImportsNothing() throws Exception {
    Files.writeString(src.resolve("a.txt"), "alpha");
    // A tag file under .nexus means an import that did run would add the release tag, which the
    // tag check below would catch.
    Files.createDirectories(src.resolve(".nexus"));
    Files.writeString(src.resolve(".nexus/exported_tags.txt"), "[{\"name\":\"release\",\"attributes\":{}}]");

    HostExample.createTask(ctx, "repository.import", "raw-hosted", "sourceDir=" + src).call();

    ContentFacet content = ctx.getBean(RepositoryManager.class).get("raw-hosted").facet(ContentFacet.class);
    // The first page of up to ten assets is expected to be empty.
    assertTrue(content.assets().browse(10, null).isEmpty());
    assertFalse(ctx.getBean(TagService.class).list().iterator().hasNext());
    // No nxrm-import-export-task file may appear under the source's .nexus folder.
    assertFalse(Files.exists(src.resolve(".nexus/nxrm-import-export-task")));
  }
}
