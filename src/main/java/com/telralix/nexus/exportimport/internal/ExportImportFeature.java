/*
 * Defines a licensable feature that joins the professional feature as a sub-feature when the
 * container injects it, and reports a fixed id with a name, short name and description. These
 * texts come from a message bundle and are read once, when the class loads.
 */
package com.telralix.nexus.exportimport.internal;

import com.telralix.nexus.bootstrap.entrypoint.licensing.NexusProfessionalFeature;
import com.telralix.nexus.licensing.ext.AbstractNexusFeature;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.goodies.i18n.I18N;
import org.sonatype.goodies.i18n.MessageBundle;

@Named(ExportImportFeature.ID)
public class ExportImportFeature
    extends AbstractNexusFeature
{
  public static final String ID = "exportImport";

  @Inject
  public ExportImportFeature(final NexusProfessionalFeature nexusProfessionalFeature) {
    // Registering in the constructor makes the feature join its parent as soon as it is created.
    nexusProfessionalFeature.registerSubFeature(this);
  }

  public String getId() {
    return ID;
  }

  /**
   * Must stay above the constants below, because static initializers run in textual order and
   * would otherwise call a null bundle.
   */
  private static final Messages messages = I18N.create(Messages.class);

  public static final String DESCRIPTION = messages.description();

  public static final String NAME = messages.name();

  public static final String SHORT_NAME = messages.shortName();

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public String getDescription() {
    return DESCRIPTION;
  }

  @Override
  public String getShortName() {
    return SHORT_NAME;
  }

  private interface Messages extends MessageBundle
  {
    @DefaultMessage("Repository Export/Import Plugin")
    String description();

    @DefaultMessage("Repository Export/Import")
    String name();

    @DefaultMessage("Export/Import")
    String shortName();
  }
}
