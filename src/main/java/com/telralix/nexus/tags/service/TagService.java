/*
 * Pro-edition facade over TagStore and the per-repository ComponentTagStores. It looks tags up by
 * name and creates a tag only under an unused name. To link a tag to a component, it first
 * resolves the name to the tag's id.
 */
package com.telralix.nexus.tags.service;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.tags.Tag;
import com.telralix.nexus.tags.TagStore;
import com.telralix.nexus.tags.datastore.ComponentTagStoreManager;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Map;

import javax.annotation.Nullable;

import org.sonatype.nexus.common.entity.EntityId;
import org.sonatype.nexus.repository.Repository;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Creates and finds tags, and links them to components.
 */
@ConditionalOnEdition(pro = true)
@Component
@Singleton
public class TagService
{
  private final TagStore tagStore;

  private final ComponentTagStoreManager componentTagStoreManager;

  @Inject
  public TagService(final TagStore tagStore, final ComponentTagStoreManager componentTagStoreManager) {
    // checkNotNull throws NullPointerException when either store is missing, so construction
    // fails.
    this.tagStore = checkNotNull(tagStore);
    this.componentTagStoreManager = checkNotNull(componentTagStoreManager);
  }

  /**
   * @return the tag of that name, or null when there is none
   */
  @Nullable
  public Tag get(final String name) {
    return tagStore.findByName(name);
  }

  public Tag create(final String name, final Map<String, Object> attributes) {
    // A duplicate name is refused with IllegalArgumentException, whose message names the tag.
    checkArgument(get(name) == null, "Tag %s already exists", name);
    return tagStore.create(name, attributes);
  }

  public Iterable<Tag> list() {
    // Returns TagStore's copy, so callers can iterate while new tags are created.
    return tagStore.browse();
  }

  public void associateById(final String tagName, final Repository repository, final EntityId componentId) {
    Tag tag = get(tagName);
    checkArgument(tag != null, "Tag %s not found", tagName);
    // The link stores the tag id, not the name, under componentId in the store for the
    // repository's name.
    componentTagStoreManager.getStoreForRepository(repository).associate(componentId, tag.id());
  }
}
