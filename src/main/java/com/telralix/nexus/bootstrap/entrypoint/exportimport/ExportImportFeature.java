/*
 * Defines the export/import licensed feature as a singleton Spring bean with id "exportImport".
 * The constructor registers it as a sub-feature of the professional feature. Its name, short name
 * and description are resolved once through I18N into static constants, and the getters return
 * those constants.
 */
package com.telralix.nexus.bootstrap.entrypoint.exportimport;

import com.telralix.nexus.bootstrap.entrypoint.licensing.NexusProfessionalFeature;
import com.telralix.nexus.licensing.ext.AbstractNexusFeature;

import org.sonatype.goodies.i18n.I18N;
import org.sonatype.goodies.i18n.MessageBundle;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Qualifier(ExportImportFeature.ID)
@Scope("singleton")
public class ExportImportFeature extends AbstractNexusFeature {
  public static final String ID = "exportImport";

  @Autowired
  public ExportImportFeature(final NexusProfessionalFeature nexusProfessionalFeature) {
    // Registration happens during construction, so the parent feature knows this sub-feature as
    // soon as Spring creates the bean.
    nexusProfessionalFeature.registerSubFeature(this);
  }

  //// Messages

  private interface Messages
      extends MessageBundle
  {
    @DefaultMessage("Repository Export/Import Plugin")
    String description();

    @DefaultMessage("Repository Export/Import")
    String name();

    @DefaultMessage("Export/Import")
    String shortName();
  }

  /**
   * This must stay above DESCRIPTION, NAME and SHORT_NAME, because static initializers run in
   * textual order. If the constants came first, messages would still be null when they are
   * initialized.
   */
  private static final Messages messages = I18N.create(Messages.class);

  //// Interface

  @Override
  public String getId() {
    return ID;
  }

  public static final String DESCRIPTION = messages.description();

  @Override
  public String getDescription() {
    return DESCRIPTION;
  }

  public static final String NAME = messages.name();

  @Override
  public String getName() {
    return NAME;
  }

  public static final String SHORT_NAME = messages.shortName();

  @Override
  public String getShortName() {
    return SHORT_NAME;
  }
}
