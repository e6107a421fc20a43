/*
 * Converts every tag returned by TagService to TagXO and writes them into exported_tags.txt inside
 * a target directory, using the ObjectMapper from ObjectMapperProvider. Write failures are logged
 * to the task log rather than thrown.
 */
package com.telralix.nexus.exportimport.internal.exporttask;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.exportimport.ObjectMapperProvider;
import com.telralix.nexus.tags.api.TagXO;
import com.telralix.nexus.tags.service.TagService;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.sonatype.goodies.common.ComponentSupport;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.sonatype.nexus.logging.task.TaskLoggingMarkers.TASK_LOG_ONLY;

@ConditionalOnEdition(pro = true)
@Singleton
@Component
public class ExportTagsService
    extends ComponentSupport
{
  private static final String WRITE_ERROR = "Unable to write to tag file {}.";

  private final TagService tagService;

  private final ObjectMapper objectMapper;


  @Inject
  public ExportTagsService(
      TagService tagService,
      ObjectMapperProvider objectMapperProvider) {

    this.tagService = checkNotNull(tagService);
    this.objectMapper = checkNotNull(objectMapperProvider).get();
  }

  public void exportTags(final File targetDirectory) {
    File tagFile = new File(targetDirectory, "exported_tags.txt");
    try {
      // A target that is an existing regular file is rejected by throwing into the catch below, so
      // it is logged like any other write failure.
      if (Files.isRegularFile(targetDirectory.toPath())){
        throw new IOException(
            String.format("Exported tags could not be written to path '%s' because it is a file not a directory",
                targetDirectory.toPath()));
      }

      // tagFile's parent is the target itself, so this creates the target and any missing
      // ancestors.
      if (!Files.isDirectory(targetDirectory.toPath())) {
      // ensure folder exist
      Files.createDirectories(tagFile.getParentFile().toPath());
      }

      // list returns an Iterable, so it is streamed sequentially to build the list.
      List<TagXO> tags = StreamSupport.stream(tagService.list().spliterator(),false)
          .map(TagXO::new)
          .collect(Collectors.toList());

      // writeValue replaces any previous content of the tag file.
      objectMapper.writeValue(tagFile, tags);

    } catch (IOException e) {
      // Debug mode logs the stack trace; otherwise only the message is logged.
      if (log.isDebugEnabled()) {
        // complete detail in the debug log
        log.error(TASK_LOG_ONLY, WRITE_ERROR, tagFile.getAbsolutePath(), e);
      } else {
        // nice and tidy in the task log
        log.error(TASK_LOG_ONLY, WRITE_ERROR + " {}", tagFile.getAbsolutePath(), e.getMessage());
      }
    }
  }
}
