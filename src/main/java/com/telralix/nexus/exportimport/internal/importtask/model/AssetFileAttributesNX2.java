package com.telralix.nexus.exportimport.internal.importtask.model;

import com.fasterxml.jackson.annotation.JsonAlias;

/**
 * Fields are only set by Jackson through the aliases, so some setters have no direct callers.
 */
@SuppressWarnings("unused")
public class AssetFileAttributesNX2
{
  @JsonAlias("storageItem-path")
  private String path;

  /**
   * Timestamps are kept as raw Long values, exactly as read, with no unit conversion.
   */
  @JsonAlias("storageItem-created")
  private Long created;

  @JsonAlias("storageItem-modified")
  private Long modified;

  @JsonAlias("storageItem-storedLocally")
  private Long storedLocally;

  @JsonAlias("storageItem-repositoryId")
  private String repositoryId;

  @JsonAlias("storageItem-remoteUrl")
  private String remoteUrl;

  @JsonAlias("storageItem-checkedRemotely")
  private Long checkedRemotely;

  @JsonAlias("storageItem-expired")
  private Boolean expired;

  @JsonAlias("storageItem-lastRequested")
  private Long lastRequested;

  @JsonAlias("storageItem-generation")
  private Integer generation;

  @JsonAlias("storageItem-writeable")
  private Boolean writeable;

  @JsonAlias("storageItem-readable")
  private Boolean readable;

  public String getPath() {
    return path;
  }

  public Boolean isExpired() {
    return expired;
  }

  public Boolean isReadable() {
    return readable;
  }

  public Boolean isWriteable() {
    return writeable;
  }

  public Integer getGeneration() {
    return generation;
  }

  public Long getCheckedRemotely() {
    return checkedRemotely;
  }

  public Long getCreated() {
    return created;
  }

  public Long getLastRequested() {
    return lastRequested;
  }

  public Long getModified() {
    return modified;
  }

  public Long getStoredLocally() {
    return storedLocally;
  }

  public String getRemoteUrl() {
    return remoteUrl;
  }

  public String getRepositoryId() {
    return repositoryId;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public void setCheckedRemotely(Long checkedRemotely) {
    this.checkedRemotely = checkedRemotely;
  }

  public void setCreated(Long created) {
    this.created = created;
  }

  public void setExpired(Boolean expired) {
    this.expired = expired;
  }

  public void setGeneration(Integer generation) {
    this.generation = generation;
  }

  public void setLastRequested(Long lastRequested) {
    this.lastRequested = lastRequested;
  }

  public void setModified(Long modified) {
    this.modified = modified;
  }

  public void setReadable(Boolean readable) {
    this.readable = readable;
  }

  public void setRemoteUrl(String remoteUrl) {
    this.remoteUrl = remoteUrl;
  }

  public void setRepositoryId(String repositoryId) {
    this.repositoryId = repositoryId;
  }

  public void setStoredLocally(Long storedLocally) {
    this.storedLocally = storedLocally;
  }

  public void setWriteable(Boolean writeable) {
    this.writeable = writeable;
  }
}
