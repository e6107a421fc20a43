/*
 * Pro-edition bean that gathers the sub-features registered with it, in registration order.
 */
package com.telralix.nexus.bootstrap.entrypoint.licensing;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.licensing.ext.AbstractNexusFeature;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.stereotype.Component;

/**
 * The Pro edition's feature; the features it covers register themselves with it.
 */
@ConditionalOnEdition(pro = true)
@Component
public class NexusProfessionalFeature
{
  /**
   * Copy-on-write, so each add copies the backing array and iterators see a snapshot. Registering
   * the same feature twice keeps both entries.
   */
  private final List<AbstractNexusFeature> subFeatures = new CopyOnWriteArrayList<>();

  public void registerSubFeature(final AbstractNexusFeature subFeature) {
    subFeatures.add(subFeature);
  }
}
