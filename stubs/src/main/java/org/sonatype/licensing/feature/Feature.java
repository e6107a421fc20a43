// Stand-in for the host's licensing: a feature that a licence may grant.
package org.sonatype.licensing.feature;

public interface Feature
{
  String getId();
}
