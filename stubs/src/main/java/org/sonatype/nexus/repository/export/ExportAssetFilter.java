// Stand-in for the host: a format's say on where an asset is exported and what is left out.
package org.sonatype.nexus.repository.export;

import org.sonatype.nexus.repository.content.fluent.FluentAsset;

public interface ExportAssetFilter
{
  String getAssetExportPath(FluentAsset asset);

  boolean shouldSkipAsset(FluentAsset asset);

  boolean shouldSkipAttributes(FluentAsset asset);
}
