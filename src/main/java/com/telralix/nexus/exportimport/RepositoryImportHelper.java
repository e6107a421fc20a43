package com.telralix.nexus.exportimport;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Used to validate the source of an import and to convert between RepositoryFile paths and attribute file paths
 *
 */
public class  RepositoryImportHelper {
  private static String ARTIFACTORY_METADATA_FOLDER_SUFFIX = "artifactory-metadata";

  private RepositoryImportHelper() {
    // no-op
  }

  public static void validateSourceDirectory(final String sourceDirectory) {
    final String normalizedSourceDir = normalizePath(sourceDirectory);
    checkWindowsPath(normalizedSourceDir);

    File dir = new File(normalizedSourceDir);
    if (dir.exists() && dir.isDirectory()) {
      return;
    }
    throw new ValidationError("Specified path does not exist or is not a directory");
  }

  /**
   * Checks to see if the file is allowed to be imported based on whether it is a hidden file and whether it is being
   * imported from artifactory-metadata folder.
   *
   * @param file             the path of file to be checked whether allowed to be imported
   * @param skipArtifactoryMetadata whether to avoid importing artifactory metadata when importing an Artifactory
   *                                repository
   *
   */
  public static boolean isFileImportable(final File file, final boolean skipArtifactoryMetadata) {
    // A bare name such as "file" has no parent; calling endsWith on it would throw.
    if (file.getParent() == null) {
      /*
       * A file with a null parent does not fall under any folder like artifactory-metadata, so only the hidden
       * file check applies.
       */
      return !file.getName().startsWith(".");
    }
    // Hidden files are always excluded; metadata folders only when requested, matched by suffix so
    // any folder ending in the name counts.
    return !(file.getName().startsWith(".") ||
        skipArtifactoryMetadata && file.getParent().endsWith(ARTIFACTORY_METADATA_FOLDER_SUFFIX));
  }

  public static String parseFilePath(String path, String sourceDirectory) {
    String normalizedPath = normalizePath(path);
    String normalizedSourceDir = normalizePath(sourceDirectory);
    checkWindowsPath(normalizedSourceDir);

    // Plain prefix check on normalised strings; "/a/bc" also passes for source "/a/b", yielding
    // "c".
    if (!normalizedPath.startsWith(normalizedSourceDir)) {
      throw new ValidationError("Path must be within the source directory");
    }

    String result = normalizedPath.substring(normalizedSourceDir.length());
    if (result.startsWith("/")) {
      result = result.substring(1);
    }

    return result;
  }

  private static String normalizePath(String path) {
    // Backslashes become forward slashes and repeated slashes collapse, so "C:\\x\\\\y\\" becomes
    // "C:/x/y".
    String normalized = path.replace('\\', '/').replaceAll("//+", "/");

    // Keeps a lone "/" intact while trimming a trailing slash elsewhere.
    if (normalized.length() > 1 && normalized.endsWith("/")) {
      normalized = normalized.substring(0, normalized.length() - 1);
    }

    return normalized;
  }

  private static boolean isWindows() {
    return System.getProperty("os.name").toLowerCase().startsWith("win");
  }

  private static void checkWindowsPath(final String normalizedSourceDir) {
    // Requires a drive letter such as "C:" on Windows; the check runs on the normalised form.
    if (isWindows() && !normalizedSourceDir.matches("^[a-zA-Z]:.*$")) {
      throw new ValidationError("Path must include a drive letter on Windows");
    }
  }

  public static String toNxrm2AttributePath(final String path, final String sourceDirectory) {
    return attributePath(path, sourceDirectory, ".nexus", "attributes");
  }

  public static String toAttributePath(final String path, final String sourceDirectory) {
    return attributePath(path, sourceDirectory, ".nexus");
  }

  /**
   * Builds source + "/" + each subdirectory + "/" + relative path, e.g. "/src", "a/b.jar" gives
   * "/src/.nexus/attributes/a/b.jar" for the NXRM 2 layout.
   */
  private static String attributePath(final String path, final String sourceDirectory, final String... subDirectories) {
    StringBuilder newPath = new StringBuilder(normalizePath(sourceDirectory));

    Arrays.stream(subDirectories).forEach(s -> newPath.append("/").append(s));

    newPath.append("/").append(parseFilePath(path, sourceDirectory));
    return new File(newPath.toString()).getAbsolutePath();
  }

  public static long getLastUpdatedTimestamp(final File file) throws IOException {
    return Files.getLastModifiedTime(file.toPath()).toMillis();
  }

  public static class ValidationError extends RuntimeException {
    public ValidationError(String message) {
      super(message);
    }
  }
}
