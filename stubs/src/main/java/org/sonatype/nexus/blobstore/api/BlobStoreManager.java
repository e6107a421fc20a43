// Stand-in for the host: finds blob stores by name.
package org.sonatype.nexus.blobstore.api;

import java.util.HashMap;
import java.util.Map;

public class BlobStoreManager
{
  private final Map<String, BlobStore> blobStores = new HashMap<>();

  public BlobStoreManager(final BlobStore... blobStores) {
    for (BlobStore blobStore : blobStores) {
      this.blobStores.put(blobStore.getName(), blobStore);
    }
  }

  public BlobStore get(final String name) {
    return blobStores.get(name);
  }
}
