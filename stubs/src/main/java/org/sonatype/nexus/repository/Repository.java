// Stand-in for the host: a repository with its type, format, configuration and facets.
package org.sonatype.nexus.repository;

import java.util.ArrayList;
import java.util.List;

import org.sonatype.nexus.repository.config.Configuration;

public class Repository
{
  private final String name;

  private final Type type;

  private final Format format;

  private final Configuration configuration;

  private final List<Object> facets = new ArrayList<>();

  public Repository(final String name, final Type type, final Format format, final Configuration configuration) {
    this.name = name;
    this.type = type;
    this.format = format;
    this.configuration = configuration;
  }

  public String getName() {
    return name;
  }

  public Type getType() {
    return type;
  }

  public Format getFormat() {
    return format;
  }

  public Configuration getConfiguration() {
    return configuration;
  }

  public void attach(final Object facet) {
    facets.add(facet);
  }

  /**
   * A missing facet throws IllegalStateException here, while the host's Repository throws its
   * MissingFacetException.
   */
  public <T> T facet(final Class<T> facetType) {
    return facets.stream().filter(facetType::isInstance).map(facetType::cast).findFirst()
        .orElseThrow(() -> new IllegalStateException("Repository " + name + " has no facet " + facetType.getName()));
  }
}
