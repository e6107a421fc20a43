// Stand-in for the host: a format's work on an asset after its attributes are imported.
package org.sonatype.nexus.repository.content.importtask;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.Asset;

public interface ImportPostProcessor
{
  void attributePostProcessing(Repository repository, Asset asset);
}
