/*
 * Describes the import task to the task framework: its type id, task class, display name,
 * repository label and help, the hosted type as the only repository type passed, and three form
 * fields. The field ids are the constants RepositoryImportTask reads back from its configuration.
 * The upload handlers are passed on as a map keyed by bean qualifier.
 */
package com.telralix.nexus.exportimport.internal.importtask;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.exportimport.internal.ImportExportTaskDescriptorSupport;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Collections;
import java.util.List;

import org.sonatype.goodies.i18n.I18N;
import org.sonatype.goodies.i18n.MessageBundle;
import org.sonatype.nexus.common.QualifierUtil;
import org.sonatype.nexus.common.node.NodeAccess;
import org.sonatype.nexus.common.upgrade.AvailabilityVersion;
import org.sonatype.nexus.formfields.CheckboxFormField;
import org.sonatype.nexus.formfields.NumberTextFormField;
import org.sonatype.nexus.formfields.StringTextFormField;
import org.sonatype.nexus.repository.types.HostedType;
import org.sonatype.nexus.repository.upload.UploadHandler;
import org.springframework.stereotype.Component;

import static com.telralix.nexus.exportimport.internal.importtask.RepositoryImportTask.BATCH_SIZE;
import static com.telralix.nexus.exportimport.internal.importtask.RepositoryImportTask.SOURCE_DIRECTORY_FIELD_ID;

/**
 * Task descriptor for {@link RepositoryImportTask}.
 */
@AvailabilityVersion(from = "1.0")
@ConditionalOnEdition(pro = true)
@Component
@Singleton
public class RepositoryImportTaskDescriptor
    extends ImportExportTaskDescriptorSupport
{
  public static final String TYPE_ID = "repository.import";

  /**
   * Read by RepositoryImportTask, which treats a missing value as false.
   */
  public static final String ENABLE_HARD_LINK_FIELD_ID = "enableHardLinks";

  private interface Messages
      extends MessageBundle
  {
    @DefaultMessage("Repository - Import external files")
    String name();

    @DefaultMessage("Target repository")
    String repositoryLabel();

    @DefaultMessage("Select the repository to import into.")
    String repositoryHelpText();

    @DefaultMessage("Enable Hard Links")
    String hardLinkLabel();

    @DefaultMessage("Use hard links to speed up the migration process. This will not move the original files. Hard links are only supported for Docker, Maven, npm, NuGet, PyPI, Raw, RubyGems and Yum repositories.")
    String hardLinkDescription();
  }

  private static final Messages messages = I18N.create(Messages.class);

  @Inject
  public RepositoryImportTaskDescriptor(final HostedType hostedType, NodeAccess nodeAccess, List<UploadHandler> uploadHandlerList) {
    // The source directory field is required, while batch size and hard links are optional. Batch
    // size takes digits only and must then lie between 1 and Integer.MAX_VALUE. For example, "0"
    // matches the pattern but fails the minimum, and "-5" fails the pattern. If left empty, the
    // task falls back to 1000. The hard-link checkbox starts unchecked.
    super(TYPE_ID, RepositoryImportTask.class, messages.name(), messages.repositoryLabel(),
        messages.repositoryHelpText(), QualifierUtil.buildQualifierBeanMap(uploadHandlerList), Collections.singletonList(hostedType),
        new StringTextFormField(SOURCE_DIRECTORY_FIELD_ID, "Source directory",
            "Enter directory that contains all files for import.", true),
        new NumberTextFormField(BATCH_SIZE, "Batch Size", "Enter batch size for the import", false,
            "^[0-9]+$").withMaximumValue(Integer.MAX_VALUE).withMinimumValue(1),
        new CheckboxFormField(ENABLE_HARD_LINK_FIELD_ID, messages.hardLinkLabel(), messages.hardLinkDescription(),
            false));
  }
}
