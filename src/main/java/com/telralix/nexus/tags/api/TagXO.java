/*
 * JSON form of a tag that carries its name and attributes but drops the id. The no-argument
 * constructor and the setters let Jackson build it on read.
 */
package com.telralix.nexus.tags.api;

import com.telralix.nexus.tags.Tag;

import java.util.Map;

/**
 * A tag as it is written to and read from JSON.
 */
public class TagXO
{
  private String name;

  private Map<String, Object> attributes;

  public TagXO() {
  }

  public TagXO(final Tag tag) {
    this.name = tag.name();
    // The map is shared with the tag, not copied.
    this.attributes = tag.attributes();
  }

  public String getName() {
    return name;
  }

  public void setName(final String name) {
    this.name = name;
  }

  public Map<String, Object> getAttributes() {
    return attributes;
  }

  public void setAttributes(final Map<String, Object> attributes) {
    this.attributes = attributes;
  }
}
