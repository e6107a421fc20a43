// Stand-in for the host: the content that an upload stored.
package org.sonatype.nexus.repository.view;

import java.io.Closeable;

import org.sonatype.nexus.repository.content.Asset;

public class Content
    implements Closeable
{
  private final Asset asset;

  public Content(final Asset asset) {
    this.asset = asset;
  }

  public Asset getAsset() {
    return asset;
  }

  @Override
  public void close() {
    // nothing is held open
  }
}
