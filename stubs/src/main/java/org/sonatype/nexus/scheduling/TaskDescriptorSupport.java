// Stand-in for the host's scheduler: describes a task type, its task class and its form.
package org.sonatype.nexus.scheduling;

import java.util.Arrays;
import java.util.List;

import org.sonatype.nexus.formfields.FormField;

public abstract class TaskDescriptorSupport
{
  private final String id;

  private final Class<? extends Task> type;

  private final List<FormField<?>> formFields;

  protected TaskDescriptorSupport(
      final String id,
      final Class<? extends Task> type,
      final String name,
      final boolean visible,
      final boolean exposed,
      final boolean requestRecovery,
      final FormField<?>... formFields)
  {
    // Drops the name and flags, which the host class keeps.
    this.id = id;
    this.type = type;
    this.formFields = Arrays.asList(formFields);
  }

  public String getId() {
    return id;
  }

  public Class<? extends Task> getType() {
    return type;
  }

  public List<FormField<?>> getFormFields() {
    return formFields;
  }

  public void initializeConfiguration(final TaskConfiguration configuration) {
    // nothing to set by default
  }
}
