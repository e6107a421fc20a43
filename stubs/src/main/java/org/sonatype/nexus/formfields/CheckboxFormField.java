// Stand-in for the host: a checkbox field.
package org.sonatype.nexus.formfields;

public class CheckboxFormField
    extends FormField<Boolean>
{
  public CheckboxFormField(final String id, final String label, final String helpText, final boolean required) {
    super(id, label, helpText, required);
  }
}
