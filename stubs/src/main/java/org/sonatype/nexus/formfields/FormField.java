// Stand-in for the host: a field of a task's form, with the attributes a form shows it by.
package org.sonatype.nexus.formfields;

import java.util.HashMap;
import java.util.Map;

public abstract class FormField<T>
{
  private final String id;

  private final Map<String, Object> attributes = new HashMap<>();

  protected FormField(final String id, final String label, final String helpText, final boolean required) {
    this.id = id;
    attributes.put("label", label);
    attributes.put("helpText", helpText);
    attributes.put("required", required);
  }

  public String getId() {
    return id;
  }

  public Map<String, Object> getAttributes() {
    return attributes;
  }
}
