package com.telralix.nexus.licensing.ext;

import org.sonatype.licensing.feature.Feature;

/**
 * A licensed feature of the product, as the licence verifier checks it.
 */
public abstract class AbstractNexusFeature
    implements Feature
{
  public abstract String getName();

  public abstract String getDescription();

  /**
   * Each concrete feature must supply the name, description and short name.
   */
  public abstract String getShortName();
}
