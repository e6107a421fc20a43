// Stand-in for the host's blob store: a failure to store or read a blob.
package org.sonatype.nexus.blobstore.api;

public class BlobStoreException
    extends RuntimeException
{
  public BlobStoreException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
