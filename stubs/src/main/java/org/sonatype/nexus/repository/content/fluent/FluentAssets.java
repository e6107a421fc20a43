// Stand-in for the host's content store: a repository's assets, browsed in pages, found by path.
package org.sonatype.nexus.repository.content.fluent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.sonatype.nexus.common.entity.Continuation;
import org.sonatype.nexus.repository.content.Asset;

public class FluentAssets
{
  private final Map<String, FluentAsset> assets;

  public FluentAssets(final Map<String, FluentAsset> assets) {
    this.assets = assets;
  }

  public Continuation<FluentAsset> browse(final int limit, final String continuationToken) {
    List<FluentAsset> all;
    synchronized (assets) {
      all = new ArrayList<>(assets.values());
    }
    int start = continuationToken == null ? 0 : Integer.parseInt(continuationToken);
    int end = Math.min(all.size(), start + limit);
    return new Page(all.subList(Math.min(start, end), end), Integer.toString(end));
  }

  public FluentAsset with(final Asset asset) {
    // This casts instead of wrapping, so an Asset that is not already a FluentAsset throws
    // ClassCastException here, where the host's version wraps it.
    return (FluentAsset) asset;
  }

  public FluentAssetBuilder path(final String path) {
    return () -> {
      synchronized (assets) {
        return Optional.ofNullable(assets.get(path));
      }
    };
  }

  public interface FluentAssetBuilder
  {
    Optional<FluentAsset> find();
  }

  private static class Page
      extends ArrayList<FluentAsset>
      implements Continuation<FluentAsset>
  {
    private final String nextContinuationToken;

    Page(final List<FluentAsset> assets, final String nextContinuationToken) {
      super(assets);
      this.nextContinuationToken = nextContinuationToken;
    }

    @Override
    public String nextContinuationToken() {
      return nextContinuationToken;
    }
  }
}
