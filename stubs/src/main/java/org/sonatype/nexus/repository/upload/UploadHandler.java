// Stand-in for the host: a format's upload handler.
package org.sonatype.nexus.repository.upload;

public interface UploadHandler
{
  boolean supportsExportImport();
}
