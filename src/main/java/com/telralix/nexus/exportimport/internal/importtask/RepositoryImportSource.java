/*
 * Walks an import source directory and hands each file to a caller-supplied function, whose return
 * value steers the walk. Symbolic links are followed to any depth. A directory whose path relative
 * to the source starts with a dot, or contains a dot-prefixed segment, is skipped with all its
 * contents.
 */
package com.telralix.nexus.exportimport.internal.importtask;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.EnumSet;
import java.util.function.Function;

import org.sonatype.goodies.common.ComponentSupport;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.telralix.nexus.exportimport.RepositoryImportHelper.parseFilePath;

public class RepositoryImportSource
    extends ComponentSupport
{
  private static class RepositoryImportFileVisitor
      extends SimpleFileVisitor<Path>
  {
    private final Function<Path, FileVisitResult> func;

    private final String baseDirectory;

    RepositoryImportFileVisitor(final Function<Path, FileVisitResult> func, String baseDirectory) {
      this.func = checkNotNull(func);
      this.baseDirectory = checkNotNull(baseDirectory);
    }

    @Override
    public FileVisitResult preVisitDirectory(final Path dir, final BasicFileAttributes attrs) throws IOException {
      String relativePath = parseFilePath(dir.toAbsolutePath().toString(), baseDirectory);
      // Only directories are tested here, so a dot-named file in a visible directory still reaches
      // the function. For example, a/.cache is skipped whole, while the file a/.keep is passed on.
      if (relativePath.startsWith(".") || relativePath.contains("/.")) {
        return FileVisitResult.SKIP_SUBTREE;
      }
      return super.preVisitDirectory(dir, attrs);
    }

    @Override
    public FileVisitResult visitFile(final Path path, final BasicFileAttributes attrs) throws IOException {
      // The function's result goes back unchanged: CONTINUE carries on, and TERMINATE ends the
      // whole walk.
      return func.apply(path);
    }
  }

  private final String sourceDirectory;

  public RepositoryImportSource(final String sourceDirectory) {
    this.sourceDirectory = checkNotNull(sourceDirectory);
  }

  public void walk(final Function<Path, FileVisitResult> func) throws IOException {
    File file = new File(sourceDirectory);

    // A missing path or a plain file is logged as an error and returns without calling the
    // function or throwing.
    if (!file.isDirectory()) {
      log.error("Can't import {}: not a directory", file);
      return;
    }

    // Because FOLLOW_LINKS is set, a link cycle reaches visitFileFailed, which SimpleFileVisitor
    // rethrows, ending the walk with an IOException.
    Files.walkFileTree(file.toPath(), EnumSet.of(FileVisitOption.FOLLOW_LINKS), Integer.MAX_VALUE,
        new RepositoryImportFileVisitor(func, sourceDirectory));
  }

  public String path() {
    return sourceDirectory;
  }

  @Override
  public String toString() {
    return sourceDirectory;
  }
}
