/*
 * Pins the static path helpers used by import: relative paths under a source, the two
 * attribute-file layouts, rejection of paths outside the source, and which files count as
 * importable.
 */
package com.telralix.nexus.exportimport;

import com.telralix.nexus.exportimport.RepositoryImportHelper.ValidationError;

import java.io.File;

import org.junit.jupiter.api.Test;

import static com.telralix.nexus.exportimport.RepositoryImportHelper.isFileImportable;
import static com.telralix.nexus.exportimport.RepositoryImportHelper.parseFilePath;
import static com.telralix.nexus.exportimport.RepositoryImportHelper.toAttributePath;
import static com.telralix.nexus.exportimport.RepositoryImportHelper.toNxrm2AttributePath;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RepositoryImportHelperTest
{
  @Test
  void relativeAndAttributePathsAreTakenFromTheNormalizedSource() {
    // Doubled slashes, a trailing slash on the source and backslash separators all normalize to
    // the same relative path. The source itself gives an empty path.
    assertEquals("a/b.jar", parseFilePath("/src/a/b.jar", "/src"));
    assertEquals("a/b.jar", parseFilePath("/src//a/b.jar", "/src/"));
    assertEquals("a/b.jar", parseFilePath("\\src\\a\\b.jar", "/src"));
    assertEquals("", parseFilePath("/src", "/src/"));
    // Attribute paths mirror the relative path under .nexus, or under .nexus/attributes for
    // toNxrm2AttributePath.
    assertEquals("/src/.nexus/a/b.jar", toAttributePath("/src/a/b.jar", "/src/"));
    assertEquals("/src/.nexus/attributes/a/b.jar", toNxrm2AttributePath("/src/a/b.jar", "/src"));
  }

  @Test
  void pathsOutsideTheSourceAreRejected() {
    assertThrows(ValidationError.class, () -> parseFilePath("/other/a.jar", "/src"));
    // The root lies outside /src too, so it throws instead of giving an empty path.
    assertThrows(ValidationError.class, () -> parseFilePath("/", "/src"));
    assertThrows(ValidationError.class, () -> toAttributePath("/other/a.jar", "/src"));
  }

  @Test
  void hiddenFilesAndArtifactoryMetadataAreNotImportable() {
    assertTrue(isFileImportable(new File("/src/a/b.jar"), true));
    assertTrue(isFileImportable(new File("b.jar"), true));
    // A leading-dot name is refused with or without a parent directory and under either flag. The
    // flag only decides whether files inside a directory with the metadata suffix are refused.
    assertFalse(isFileImportable(new File(".b.jar"), true));
    assertFalse(isFileImportable(new File("/src/a/.b.jar"), false));
    assertFalse(isFileImportable(new File("/src/b.jar.artifactory-metadata/properties.xml"), true));
    assertTrue(isFileImportable(new File("/src/b.jar.artifactory-metadata/properties.xml"), false));
  }
}
