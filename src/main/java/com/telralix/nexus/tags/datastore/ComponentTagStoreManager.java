/*
 * Pro-edition singleton that keeps one ComponentTagStore per repository name. It creates each
 * store on first request and keeps it for the bean's lifetime, so all callers for that name share
 * the same links.
 */
package com.telralix.nexus.tags.datastore;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Singleton;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.sonatype.nexus.repository.Repository;
import org.springframework.stereotype.Component;

/**
 * Hands out the component-tag store of each repository.
 */
@ConditionalOnEdition(pro = true)
@Component
@Singleton
public class ComponentTagStoreManager
{
  private final Map<String, ComponentTagStore> stores = new ConcurrentHashMap<>();

  public ComponentTagStore getStoreForRepository(final Repository repository) {
    return stores.computeIfAbsent(repository.getName(), name -> new ComponentTagStore());
  }
}
