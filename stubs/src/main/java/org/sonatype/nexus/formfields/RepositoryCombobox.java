// Stand-in for the host: a field that offers the repositories of the given types and formats.
package org.sonatype.nexus.formfields;

public class RepositoryCombobox
    extends FormField<String>
{
  public RepositoryCombobox(final String id, final String label, final String helpText, final boolean required) {
    super(id, label, helpText, required);
  }

  public RepositoryCombobox includingAnyOfTypes(final String... types) {
    getAttributes().put("includingAnyOfTypes", types);
    return this;
  }

  public RepositoryCombobox includingAnyOfFormats(final String... formats) {
    getAttributes().put("includingAnyOfFormats", formats);
    return this;
  }
}
