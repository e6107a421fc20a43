// Stand-in for the host's licence server: it grants no feature, ever.
package org.sonatype.licensing.feature;

public final class LicenseFeatureVerifier
{
  public boolean verify(final Feature feature) {
    return false;
  }
}
