// Stand-in for the host: a repository's configuration attributes, such as storage.blobStoreName.
package org.sonatype.nexus.repository.config;

import java.util.Map;

public class Configuration
{
  private final Map<String, Map<String, Object>> attributes;

  public Configuration(final Map<String, Map<String, Object>> attributes) {
    this.attributes = attributes;
  }

  public Map<String, Map<String, Object>> getAttributes() {
    return attributes;
  }
}
