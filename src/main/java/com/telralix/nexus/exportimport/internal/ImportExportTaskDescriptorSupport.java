/*
 * Base for task descriptors that puts a repository picker ahead of the subclass's own form fields.
 * The picker is limited to the given repository types and to the formats whose upload handler
 * supports export/import. The format set starts from the injected handler map. When the Spring
 * context refreshes, every UploadHandler bean is examined, the set is widened, and the picker's
 * format filter is reset to the whole set.
 */
package com.telralix.nexus.exportimport.internal;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.sonatype.nexus.formfields.FormField;
import org.sonatype.nexus.formfields.RepositoryCombobox;
import org.sonatype.nexus.repository.Type;
import org.sonatype.nexus.repository.upload.UploadHandler;
import org.sonatype.nexus.scheduling.Task;
import org.sonatype.nexus.scheduling.TaskConfiguration;
import org.sonatype.nexus.scheduling.TaskDescriptorSupport;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;

public abstract class ImportExportTaskDescriptorSupport
    extends TaskDescriptorSupport
{
  private Set<String> formats = new HashSet<>();

  private RepositoryCombobox repositories;

  protected ImportExportTaskDescriptorSupport(
      final String taskTypeId,
      final Class<? extends Task> task,
      final String taskName,
      final String repositoryLabel,
      final String repositoryHelpText,
      final Map<String, UploadHandler> uploadHandlerMap,
      final List<Type> types,
      FormField<?>... fields)
  {

    super(
        taskTypeId,
        task,
        taskName,
        true,
        true,
        true,
        prependRepositoryCombobox(repositoryLabel, repositoryHelpText, uploadHandlerMap, types, fields));

    getFormats(uploadHandlerMap).forEach(formats::add);
    // The cast relies on prependRepositoryCombobox placing the combobox at index 0 of the fields
    // passed to super.
    this.repositories = (RepositoryCombobox) getFormFields().get(0);
  }

  @EventListener
  public void on(final ContextRefreshedEvent event) {
    // getBeansOfType keys its map by bean name, so those bean names are what get added as formats.
    event.getApplicationContext().getBeansOfType(UploadHandler.class).forEach((format, handler) -> {
      if (handler.supportsExportImport()) {
        // Adding the format and reapplying the filter under one lock keeps the combobox's format
        // list in step with the set.
        synchronized (formats) {
          this.formats.add(format);
          this.repositories.includingAnyOfFormats(formats.toArray(new String[0]));
        }
      }
    });
  }

  @Override
  public void initializeConfiguration(final TaskConfiguration configuration) {
    configuration.setString("limitnode", "");
  }

  private static FormField<?>[] prependRepositoryCombobox(
      final String repositoryLabel,
      final String repositoryHelpText,
      final Map<String, UploadHandler> uploadHandlerMap,
      final List<Type> types,
      final FormField<?>[] fields)
  {
    // One slot larger than fields, so the combobox goes first and the rest shift right by one; for
    // example, two fields give an array of three.
    FormField<?>[] joined = new FormField[fields.length + 1];

    joined[0] = new RepositoryCombobox(
        "repositoryName",
        repositoryLabel,
        repositoryHelpText,
        true)
            .includingAnyOfTypes(types.stream().map(Type::getValue).toArray(String[]::new))
            .includingAnyOfFormats(getFormats(uploadHandlerMap).toArray(String[]::new));

    System.arraycopy(fields, 0, joined, 1, fields.length);

    return joined;
  }

  /**
   * Returns a new stream on each call, because the constructor uses it twice and a stream can be
   * consumed only once.
   */
  private static Stream<String> getFormats(final Map<String, UploadHandler> uploadHandlerMap) {
    return uploadHandlerMap.entrySet().stream()
        .filter(e -> e.getValue().supportsExportImport())
        .map(Map.Entry::getKey);
  }

}
