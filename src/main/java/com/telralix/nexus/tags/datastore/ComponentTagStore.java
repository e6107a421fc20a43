/*
 * Maps each component id in one repository to its list of tag links. associate adds a link at most
 * once per tag id, and browseComponentTags finds the list by deriving the external id from a
 * Component, so links must be stored under that external id form.
 */
package com.telralix.nexus.tags.datastore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.sonatype.nexus.common.entity.Continuation;
import org.sonatype.nexus.common.entity.EntityId;
import org.sonatype.nexus.repository.content.Component;
import org.sonatype.nexus.repository.content.store.InternalIds;

/**
 * Keeps one repository's component-tag links in memory, keyed by the component's external id.
 */
public class ComponentTagStore
{
  private final Map<EntityId, List<ComponentTag>> componentTags = new ConcurrentHashMap<>();

  public void associate(final EntityId componentId, final int tagId) {
    // computeIfAbsent creates each component's list exactly once, even when first calls run
    // concurrently.
    List<ComponentTag> tags = componentTags.computeIfAbsent(componentId, id -> new CopyOnWriteArrayList<>());
    if (tags.stream().noneMatch(tag -> tag.getTagId() == tagId)) {
      tags.add(new ComponentTag(tagId));
    }
  }

  /**
   * Browses the component's tags in pages of at most limit; the token is the offset of the next
   * page.
   */
  public Continuation<ComponentTag> browseComponentTags(
      final Component component,
      final int limit,
      final String continuationToken)
  {
    List<ComponentTag> tags = componentTags.getOrDefault(
        InternalIds.toExternalId(InternalIds.internalComponentId(component)), List.of());
    // A token that is not a decimal integer makes parseInt throw NumberFormatException.
    int start = continuationToken == null ? 0 : Integer.parseInt(continuationToken);
    // Example with 5 links and limit 2: no token gives links 0..2 and token 2; token 4 gives the
    // last link and token 5; token 5 gives an empty page and token 5 again.
    int end = Math.min(tags.size(), start + limit);
    return new Page(tags.subList(Math.min(start, end), end), Integer.toString(end));
  }

  private static class Page
      extends ArrayList<ComponentTag>
      implements Continuation<ComponentTag>
  {
    private final String nextContinuationToken;

    Page(final List<ComponentTag> tags, final String nextContinuationToken) {
      // Copies the sublist, so the page does not change when links are added later.
      super(tags);
      this.nextContinuationToken = nextContinuationToken;
    }

    @Override
    public String nextContinuationToken() {
      return nextContinuationToken;
    }
  }
}
