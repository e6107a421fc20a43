// Stand-in for the host: a number field with optional bounds and pattern.
package org.sonatype.nexus.formfields;

public class NumberTextFormField
    extends FormField<Number>
{
  public NumberTextFormField(final String id, final String label, final String helpText, final boolean required) {
    super(id, label, helpText, required);
  }

  public NumberTextFormField(
      final String id,
      final String label,
      final String helpText,
      final boolean required,
      final String regexValidation)
  {
    this(id, label, helpText, required);
    getAttributes().put("regexValidation", regexValidation);
  }

  public NumberTextFormField withMinimumValue(final Number minimumValue) {
    getAttributes().put("minimumValue", minimumValue);
    return this;
  }

  public NumberTextFormField withMaximumValue(final Number maximumValue) {
    getAttributes().put("maximumValue", maximumValue);
    return this;
  }
}
