/*
 * Checks which paths RepositoryImportSource.walk hands to its visitor: hidden directories, visitor
 * termination, symbolic links and a source that is a plain file.
 */
package com.telralix.nexus.exportimport.internal.importtask;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

class RepositoryImportSourceTest
{
  @TempDir
  Path src;

  @Test
  void walkSkipsDotDirectoriesAtAnyDepthAndFollowsLinks(@TempDir final Path elsewhere) throws IOException {
    for (String path : List.of("a.txt", ".hidden", "sub/b.txt", "x.artifactory-metadata/p.xml", ".nexus/a.txt",
        ".nexus/attributes/a.txt", "sub/.cache/c.txt")) {
      Files.createDirectories(src.resolve(path).getParent());
      Files.writeString(src.resolve(path), path);
    }
    Files.writeString(elsewhere.resolve("d.txt"), "delta");
    // This link points outside src, and the walk is expected to descend into it.
    Files.createSymbolicLink(src.resolve("linked"), elsewhere);
    RepositoryImportSource source = new RepositoryImportSource(src.toString());
    List<String> visited = new ArrayList<>();

    source.walk(path -> {
      visited.add(src.relativize(path).toString());
      return FileVisitResult.CONTINUE;
    });
    // Dot directories (.nexus and sub/.cache) are skipped at every depth, while the dot file
    // .hidden and x.artifactory-metadata are kept.
    assertEquals(Set.of("a.txt", ".hidden", "sub/b.txt", "x.artifactory-metadata/p.xml", "linked/d.txt"),
        Set.copyOf(visited));
    // A size of 5 alongside the set check means no file was visited twice.
    assertEquals(5, visited.size());

    visited.clear();
    source.walk(path -> {
      visited.add(path.toString());
      // Returning TERMINATE on the first file ends the walk after one visit.
      return FileVisitResult.TERMINATE;
    });
    assertEquals(1, visited.size());

    // A source that names a regular file visits nothing; fail throws if the visitor is ever
    // called.
    new RepositoryImportSource(src.resolve("a.txt").toString()).walk(path -> fail("visited " + path));
  }
}
