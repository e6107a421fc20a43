// Stand-in for the host: one file to import into a repository as the named asset.
package org.sonatype.nexus.repository.importtask;

import java.io.File;

import org.sonatype.nexus.repository.Repository;

public class ImportFileConfiguration
{
  private final Repository repository;

  private final File file;

  private final String assetName;

  private final boolean hardLinkingEnabled;

  public ImportFileConfiguration(
      final Repository repository,
      final File file,
      final String assetName,
      final boolean hardLinkingEnabled)
  {
    this.repository = repository;
    this.file = file;
    this.assetName = assetName;
    this.hardLinkingEnabled = hardLinkingEnabled;
  }

  public Repository getRepository() {
    return repository;
  }

  public File getFile() {
    return file;
  }

  public String getAssetName() {
    return assetName;
  }

  public boolean isHardLinkingEnabled() {
    return hardLinkingEnabled;
  }
}
