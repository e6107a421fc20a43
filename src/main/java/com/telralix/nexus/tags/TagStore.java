/*
 * Keeps tags in an in-memory list guarded by the instance lock. Every method is synchronized, so
 * each one sees the whole list, and browse hands out a copy.
 */
package com.telralix.nexus.tags;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Singleton;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * Keeps the tags in memory, in the order they were created.
 */
@ConditionalOnEdition(pro = true)
@Component
@Singleton
public class TagStore
{
  private final List<Tag> tags = new ArrayList<>();

  public synchronized Tag create(final String name, final Map<String, Object> attributes) {
    // Ids run 1, 2, 3 in creation order, and since nothing removes a tag, size + 1 is never
    // reused. Names are not checked here, so findByName returns the first of any duplicates.
    Tag tag = new Tag(tags.size() + 1, name, attributes);
    tags.add(tag);
    return tag;
  }

  public synchronized Tag findByName(final String name) {
    return tags.stream().filter(tag -> tag.name().equals(name)).findFirst().orElse(null);
  }

  public synchronized List<Tag> browse() {
    return new ArrayList<>(tags);
  }

  public synchronized List<Tag> getByIds(final Set<Integer> ids) {
    return tags.stream().filter(tag -> ids.contains(tag.id())).collect(Collectors.toList());
  }
}
