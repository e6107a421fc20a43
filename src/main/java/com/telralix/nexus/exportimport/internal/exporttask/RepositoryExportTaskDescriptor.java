/*
 * Describes the export task type for the scheduler: its type id, the task class, a repository
 * selector limited to hosted and proxy types, and the two extra form fields. The field ids come
 * from RepositoryExportTask's constants, so the values a user enters are the ones the task reads.
 * Upload handlers are passed to the superclass as a map keyed by their qualifiers.
 */
package com.telralix.nexus.exportimport.internal.exporttask;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.exportimport.internal.ImportExportTaskDescriptorSupport;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Arrays;
import java.util.List;

import org.sonatype.goodies.i18n.I18N;
import org.sonatype.goodies.i18n.MessageBundle;
import org.sonatype.nexus.common.QualifierUtil;
import org.sonatype.nexus.common.upgrade.AvailabilityVersion;
import org.sonatype.nexus.formfields.NumberTextFormField;
import org.sonatype.nexus.formfields.StringTextFormField;
import org.sonatype.nexus.repository.types.HostedType;
import org.sonatype.nexus.repository.types.ProxyType;
import org.sonatype.nexus.repository.upload.UploadHandler;
import org.springframework.stereotype.Component;

@ConditionalOnEdition(pro = true)
@AvailabilityVersion(from = "1.0")
@Component
@Singleton
public class RepositoryExportTaskDescriptor
    extends ImportExportTaskDescriptorSupport
{
  /**
   * Identifier under which this task type is registered.
   */
  public static final String TYPE_ID = "repository.export";

  private interface Messages
      extends MessageBundle
  {
    @DefaultMessage("Repository - Export assets")
    String name();

    @DefaultMessage("Source repository")
    String repositoryLabel();

    @DefaultMessage("Select the repository to export from.")
    String repositoryHelpText();

    @DefaultMessage("Target directory")
    String targetDirectoryLabel();

    @DefaultMessage("The directory into which to export the repository content.")
    String targetDirectoryHelpText();

    @DefaultMessage("Threshold (in days) of unused assets to include")
    String exportThresholdLabel();

    /**
     * The wording matches the filter in RepositoryExportServiceSupport, where an asset is included
     * only if both its upload and its last download are older than the threshold.
     */
    @DefaultMessage("Only export assets that have not been updated or downloaded in the configured number of days; "
        + "leave blank to include all assets.")
    String exportThresholdHelpText();
  }

  private static final Messages messages = I18N.create(Messages.class);

  @Inject
  public RepositoryExportTaskDescriptor(
      final List<UploadHandler> uploadHandlerList,
      final HostedType hostedType,
      final ProxyType proxyType)
  {
    // The target directory field is required, while the threshold field is optional with a minimum
    // value of 1. Leaving the threshold empty is what allows an export of all content.
    super(TYPE_ID, RepositoryExportTask.class, messages.name(),
        messages.repositoryLabel(), messages.repositoryHelpText(), QualifierUtil.buildQualifierBeanMap(uploadHandlerList),
        Arrays.asList(hostedType, proxyType),
        new StringTextFormField(RepositoryExportTask.TARGET_DIRECTORY_FIELD_ID, messages.targetDirectoryLabel(),
            messages.targetDirectoryHelpText(), true),
        new NumberTextFormField(RepositoryExportTask.EXPORT_THRESHOLD_FIELD_ID, messages.exportThresholdLabel(),
            messages.exportThresholdHelpText(), false).withMinimumValue(1));
  }
}
