package com.telralix.nexus.exportimport.internal.importtask;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Static helpers for mapping files under an import source directory to relative asset paths and to
 * their sidecar attribute files.
 */
public class RepositoryImportHelper
{
  private static String ARTIFACTORY_METADATA_FOLDER_SUFFIX = "artifactory-metadata";

  private RepositoryImportHelper() { }

  /**
   * Compares file parent directory with {@link RepositoryImportHelper#ARTIFACTORY_METADATA_FOLDER_SUFFIX}
   *
   * @param file the file to be importable in Nexus.
   * @param skipArtifactoryMetadata flag to indicate whether the artifactory-metadata directory should be skipped.
   * @return {@code true} if the file is importable in Nexus
   */
  public static boolean isFileImportable(File file, boolean skipArtifactoryMetadata) {
    boolean importable = false;
    // Names starting with a dot are never importable, whatever the flag, so hidden files and the
    // ".nexus" tree are excluded.
    if (file.getName().startsWith(".")) {
      importable = false;
    }
    else if ((skipArtifactoryMetadata && !file.getParent().endsWith(ARTIFACTORY_METADATA_FOLDER_SUFFIX)) ||
        !skipArtifactoryMetadata) {
      importable = true;
    }
    return importable;
  }

  /**
   * Parses file path storing relative path and fixes file separator.
   *
   * @param path           the absolute file path.
   * @param sourceDirectory the source base directory.
   * @return relative file path
   */
  public static String parseFilePath(final String path, final String sourceDirectory) {
    // When the source directory ends with a separator, the cut lands one character early so the
    // result keeps a leading separator. For example "/src/" with "/src/a/b.jar" gives "/a/b.jar".
    // Either way, the next step strips one leading slash.
    String result = path.substring(sourceDirectory.endsWith(File.separator)
        ? sourceDirectory.length() - 1
        : sourceDirectory.length());
    if (result.startsWith("/") || result.startsWith("\\")) {
      result = result.substring(1);
    }
    // Backslashes become forward slashes, so relative paths match on every platform.
    return result.replace("\\", "/");
  }

  /**
   * Converts the file path to NX2.x directory format, transforming it to the relative attributes folder.
   * e.g. source/<path_file_folder>/artifact.jar -> <source_dir>/.nexus/attributes/<path_file_folder>/artifact.jar
   *
   * @param path the asset path on the file system.
   * @param sourceDirectory the source base directory.
   * @return the file path for the NX2.x file system.
   */
  public static String toNxrm2AttributePath(final String path, final String sourceDirectory) {
    return attributePath(path, sourceDirectory, ".nexus", "attributes");
  }

  /**
   * Converts the file path to the attributes folder.
   * e.g. source/<path_file_folder>/artifact.jar -> <source_dir>/.nexus/<path_file_folder>/artifact.jar
   *
   * @param path the asset path on the file system.
   * @param sourceDirectory the source base directory.
   * @return the file metadata attributes path for the Nexus Repository Manager 3 file system.
   */
  public static String toAttributePath(final String path, final String sourceDirectory) {
    return attributePath(path, sourceDirectory, ".nexus");
  }

  /**
   * Builds sourceDirectory + "/" + each subdirectory + "/" + relative path. For example "/src",
   * ".nexus", "attributes" and "/src/a/b.jar" give "/src/.nexus/attributes/a/b.jar".
   */
  private static String attributePath(final String path, final String sourceDirectory, final String ... subDirectories) {
    StringBuilder newPath = new StringBuilder(sourceDirectory);
    Arrays.stream(subDirectories).forEach(subDirectory -> newPath.append("/").append(subDirectory));
    newPath.append("/").append(parseFilePath(path, sourceDirectory));
    // The returned path is made absolute, so a relative sourceDirectory resolves against the
    // working directory.
    return new File(newPath.toString()).getAbsolutePath();
  }

  /**
   * Gets last modified timestamp from the file
   *
   * @param file the file
   * @return file last modified timestamp.
   * @throws IOException if the file attributes cannot be read
   */
  public static long getLastUpdatedTimestamp(File file) throws IOException {
    return Files.getLastModifiedTime(file.toPath()).toMillis();
  }
}
