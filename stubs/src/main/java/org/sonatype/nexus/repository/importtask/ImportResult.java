// Stand-in for the host: a batch of files imported into a repository.
package org.sonatype.nexus.repository.importtask;

import java.io.File;
import java.util.List;

import org.sonatype.nexus.repository.Repository;

public class ImportResult
{
  private final Repository repository;

  private final List<FileAsset> fileAssets;

  public ImportResult(final Repository repository, final List<FileAsset> fileAssets) {
    this.repository = repository;
    this.fileAssets = fileAssets;
  }

  public Repository getRepository() {
    return repository;
  }

  public List<FileAsset> getFileAssets() {
    return fileAssets;
  }

  public static class FileAsset
  {
    private final File file;

    private final String assetName;

    public FileAsset(final File file, final String assetName) {
      this.file = file;
      this.assetName = assetName;
    }
  }
}
