/*
 * Keeps a delta file per directory that records, for each asset file name, the timestamp last
 * written, so a later run can tell whether an asset is unchanged. deltaFile finds that record from
 * an attributes file's path. appendToDeltaFile inserts or updates a name/timestamp line, and
 * isAlreadyInDeltaFile compares a stored timestamp with a new one. Subclasses supply the name
 * pattern: its %s is filled with the deployment id and cached on first use. IOExceptions are
 * logged to the task log and not rethrown.
 */
package com.telralix.nexus.exportimport.internal;

import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.node.DeploymentAccess;

import static com.google.common.base.Preconditions.checkNotNull;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.nio.file.StandardOpenOption.APPEND;
import static java.nio.file.StandardOpenOption.CREATE;
import static org.sonatype.nexus.logging.task.TaskLoggingMarkers.TASK_LOG_ONLY;

public class DeltaFileServiceSupport
    extends ComponentSupport
{
  private static final String READ_ERROR = "Unable to read delta file {}.";

  private static final String WRITE_ERROR = "Unable to write to delta file {}.";

  private static final String NEXUS_NXRM_IMPORT_EXPORT_TASK_FOLDER = "/.nexus/nxrm-import-export-task/";

  protected final DeploymentAccess deploymentAccess;

  private final String fileNamePattern;

  /**
   * Built lazily by deltaFileName and null until the first call.
   */
  private String deltaFileName;

  public DeltaFileServiceSupport(final DeploymentAccess deploymentAccess, final String fileNamePattern) {
    this.deploymentAccess = checkNotNull(deploymentAccess);
    this.fileNamePattern = checkNotNull(fileNamePattern);
  }

  @VisibleForTesting
  public String deltaFileName() {
    // Formats the pattern once and reuses the result. For example, pattern exported-files-%s.dat
    // with id n1 gives exported-files-n1.dat on every later call.
    if (deltaFileName == null) {
      deltaFileName = String.format(this.fileNamePattern, deploymentAccess.getId());
    }

    return deltaFileName;
  }

  protected File deltaFile(File attributesFile) {
    // if old style file exists, we use that one
    File oldDeltaFile = new File(attributesFile.getParentFile(), deltaFileName());
    if (oldDeltaFile.exists()) {
      return oldDeltaFile;
    }

    // new style
    String path = attributesFile.getAbsolutePath().replace("\\", "/")
        .replace("/.nexus/", NEXUS_NXRM_IMPORT_EXPORT_TASK_FOLDER);

    // Cuts the path after its last slash so only the directory remains. For example,
    // /export/.nexus/g/a.jar becomes /export/.nexus/nxrm-import-export-task/g/ once the replace
    // above has rewritten every /.nexus/ segment.
    path = path.substring(0, path.lastIndexOf("/") + 1);
    return new File(path, deltaFileName());
  }

  /**
   * The key is only the asset file's name, not its path, so entries are told apart only within one
   * delta file, which belongs to one attributes directory.
   */
  public void appendToDeltaFile(final File assetFile, final File attributesFile, long timestamp) {
    final File deltaFile = deltaFile(attributesFile);
    final String fileName = assetFile.getName();

    try {
      if (deltaFile.exists()) {
        // write the timestamp. If the filename already exists in the file, overwrite the timestamp
        List<String> lines = new ArrayList<>(Files.readAllLines(deltaFile.toPath(), UTF_8));

        boolean found = false;
        // Only the first line carrying the name prefix is updated. The trailing slash stops a.jar
        // from matching a line for a.jar.sha1.
        for (int i = 0; i < lines.size(); i++) {
          if (lines.get(i).startsWith(fileName + "/")) {
            lines.set(i, fileName + "/" + timestamp);
            found = true;
            break;
          }
        }

        if (found) {
          // Rewrites the whole file with the changed line, because Files.write with no options
          // truncates the existing content.
          Files.write(deltaFile.toPath(), lines);
        } else {
          doAppend(fileName, timestamp, deltaFile);
        }
      } else {
        // ensure folder exist
        Files.createDirectories(deltaFile.getParentFile().toPath());
        // Parent folders are created first because the new-style location under
        // nxrm-import-export-task may not exist yet.
        doAppend(fileName, timestamp, deltaFile);
      }
    } catch (IOException e) {
      // With debug on, the exception and its stack trace are logged; otherwise only its message is
      // appended. Either way the failure is swallowed, so the caller cannot tell the entry was not
      // written.
      if (log.isDebugEnabled()) {
        // complete detail in the debug log
        log.error(TASK_LOG_ONLY, WRITE_ERROR, deltaFile.getAbsolutePath(), e);
      } else {
        // nice and tidy in the task log
        log.error(TASK_LOG_ONLY, WRITE_ERROR + " {}", deltaFile.getAbsolutePath(), e.getMessage());
      }
    }
  }

  protected void doAppend(final String assetName, final long timestamp, final File deltaFile) throws IOException {
    // This is the name/timestamp format that isAlreadyInDeltaFile parses back by splitting at the
    // first slash.
    String line = assetName + "/" + timestamp + System.lineSeparator();
    // CREATE together with APPEND makes the file if it is absent and otherwise adds to its end
    // without reading it.
    Files.write(deltaFile.toPath(), line.getBytes(UTF_8), CREATE, APPEND);
  }

  /**
   * Returns true only when the delta file holds an entry for the asset's name with exactly this
   * timestamp. A missing file, no entry, a different timestamp or a read failure all give false.
   * For example, entry a.jar/1500 gives true for 1500 and false for 1600.
   */
  public boolean isAlreadyInDeltaFile(final File assetFile, final File attributesFile, long timestamp) {
    File deltaFile = deltaFile(attributesFile);
    if (!deltaFile.exists()) {
      return false;
    }

    try (Stream<String> lines = Files.lines(deltaFile.toPath(), UTF_8)) {

      String foundLine = lines.filter(l -> l.startsWith(assetFile.getName() + "/"))
          .findFirst()
          .orElse(null);

      if (foundLine != null) {
        // true if the timestamp matches, false if matched but with a different timestamp
        long lastTimestamp = Long.parseLong(foundLine.substring(foundLine.indexOf('/') + 1));
        return lastTimestamp == timestamp;
      }

      return false;

    } catch (IOException e) {
      if (log.isDebugEnabled()) {
        // complete detail in the debug log
        log.error(TASK_LOG_ONLY, READ_ERROR, deltaFile.getAbsolutePath(), e);
      } else {
        // nice and tidy in the task log
        log.error(TASK_LOG_ONLY, READ_ERROR + " {}", deltaFile.getAbsolutePath(), e.getMessage());
      }
      return false;
    }
  }
}
