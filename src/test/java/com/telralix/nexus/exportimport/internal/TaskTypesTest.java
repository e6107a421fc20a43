/*
 * Starts a host context and checks both task descriptors. It covers their form field ids and
 * repository filters, the export format list rebuilt from UploadHandler beans on a context
 * refresh, the import configuration defaults, and which repositories each task accepts.
 */
package com.telralix.nexus.exportimport.internal;

import com.telralix.nexus.exportimport.internal.exporttask.RepositoryExportTaskDescriptor;
import com.telralix.nexus.exportimport.internal.importtask.RepositoryImportTaskDescriptor;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonatype.nexus.example.HostExample;
import org.sonatype.nexus.formfields.FormField;
import org.sonatype.nexus.repository.upload.UploadHandler;
import org.sonatype.nexus.scheduling.TaskConfiguration;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.event.ContextRefreshedEvent;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class TaskTypesTest
{
  @TempDir
  Path work;

  @Test
  void descriptorsOfferTheirFieldsAndTasksApplyToTheirRepositoryTypes() throws Exception {
    try (AnnotationConfigApplicationContext context = HostExample.start(work)) {
      ImportExportTaskDescriptorSupport export = context.getBean(RepositoryExportTaskDescriptor.class);
      ImportExportTaskDescriptorSupport importer = context.getBean(RepositoryImportTaskDescriptor.class);

      // Field ids are compared in order, so reordering a descriptor's fields fails the test.
      assertEquals(List.of("repositoryName", "targetDir", "exportThreshold"), ids(export));
      assertEquals(List.of("repositoryName", "sourceDir", "batchSize", "enableHardLinks"), ids(importer));
      // Field 0 is the repository field: export accepts hosted and proxy repositories, import only
      // hosted raw ones.
      assertArrayEquals(new String[]{"hosted", "proxy"}, attribute(export, 0, "includingAnyOfTypes"));
      assertArrayEquals(new String[]{"hosted"}, attribute(importer, 0, "includingAnyOfTypes"));
      assertArrayEquals(new String[]{"raw"}, attribute(importer, 0, "includingAnyOfFormats"));
      // The third export field, exportThreshold, accepts no value below 1.
      assertEquals(1, export.getFormFields().get(2).getAttributes().get("minimumValue"));

      // Registers two handler beans after startup: one whose single method returns true and one
      // whose method returns false.
      context.getBeanFactory().registerSingleton("maven2", (UploadHandler) () -> true);
      context.getBeanFactory().registerSingleton("docker", (UploadHandler) () -> false);
      // Publishing the refresh event makes the export descriptor rebuild its format list, which
      // now holds maven2 beside raw but not docker. The list is sorted so that only membership is
      // compared.
      context.publishEvent(new ContextRefreshedEvent(context));
      assertEquals(List.of("maven2", "raw"), List.of(sorted(attribute(export, 0, "includingAnyOfFormats"))));

      TaskConfiguration configuration = new TaskConfiguration();
      importer.initializeConfiguration(configuration);
      // initializeConfiguration sets limitnode to an empty string instead of leaving it unset.
      assertEquals("", configuration.getString("limitnode"));

      String source = "sourceDir=" + work;
      // Import runs on raw-hosted but is refused on raw-proxy with IllegalArgumentException.
      // Export runs on both, and any exception there fails the test.
      assertDoesNotThrow(() -> HostExample.createTask(context, "repository.import", "raw-hosted", source).call());
      assertThrows(IllegalArgumentException.class,
          () -> HostExample.createTask(context, "repository.import", "raw-proxy", source).call());
      for (String repository : List.of("raw-hosted", "raw-proxy")) {
        HostExample.createTask(context, "repository.export", repository, "targetDir=" + work.resolve("out")).call();
      }
    }
  }

  private static List<String> ids(final ImportExportTaskDescriptorSupport descriptor) {
    return descriptor.getFormFields().stream().map(FormField::getId).collect(Collectors.toList());
  }

  private static String[] attribute(final ImportExportTaskDescriptorSupport descriptor, final int field, final String key) {
    Map<String, Object> attributes = descriptor.getFormFields().get(field).getAttributes();
    return (String[]) attributes.get(key);
  }

  private static String[] sorted(final String[] values) {
    return Arrays.stream(values).sorted().toArray(String[]::new);
  }
}
