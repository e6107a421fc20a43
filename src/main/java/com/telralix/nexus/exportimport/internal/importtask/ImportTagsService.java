/*
 * Recreates tags from an export. It reads exported_tags.txt in the import directory as a JSON list
 * of tags through the shared ObjectMapper, then creates each tag whose name the tag service does
 * not yet return.
 */
package com.telralix.nexus.exportimport.internal.importtask;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.exportimport.ObjectMapperProvider;
import com.telralix.nexus.tags.api.TagXO;
import com.telralix.nexus.tags.service.TagService;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.sonatype.goodies.common.ComponentSupport;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.sonatype.nexus.logging.task.TaskLoggingMarkers.TASK_LOG_ONLY;

@ConditionalOnEdition(pro = true)
@Component
@Singleton
public class ImportTagsService
    extends ComponentSupport
{
  private final TagService tagService;

  private final ObjectMapper objectMapper;

  @Inject
  public ImportTagsService(final TagService tagService,
                           final ObjectMapperProvider objectMapperProvider)
  {
    this.tagService = checkNotNull(tagService);
    this.objectMapper = checkNotNull(objectMapperProvider).get();
  }

  public void importTags(final File baseDirectory) throws IOException {
    File tagsFile = new File(baseDirectory, "exported_tags.txt");

    // A missing file is not an error: it is logged at debug level and nothing is created. A
    // malformed file raises the mapper's IOException to the caller.
    if (tagsFile.exists()) {
      List<TagXO> tags = objectMapper.readValue(tagsFile, new TypeReference<List<TagXO>>()
      {
      });
      tags.forEach((tag) -> {
        // Tags that already exist keep their current attributes; imported attributes are not
        // applied to them.
        if (tagService.get(tag.getName()) == null) {
          tagService.create(tag.getName(), tag.getAttributes());
        }
      });
    }
    else {
      log.debug(TASK_LOG_ONLY, "{} not found, will not import tags", tagsFile.getAbsolutePath());
    }
  }
}
