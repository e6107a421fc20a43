// Stand-in for the host: the content that an upload stored, a handle to close.
package org.sonatype.nexus.repository.view;

import java.io.Closeable;

public class Content
    implements Closeable
{
  @Override
  public void close() {
    // nothing is held open
  }
}
