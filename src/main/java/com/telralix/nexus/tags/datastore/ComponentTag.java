package com.telralix.nexus.tags.datastore;

/**
 * Links a tag to a component.
 */
public class ComponentTag
{
  /**
   * This holds only the tag id. TagStore.getByIds turns ids back into tags.
   */
  private final int tagId;

  public ComponentTag(final int tagId) {
    this.tagId = tagId;
  }

  public int getTagId() {
    return tagId;
  }
}
