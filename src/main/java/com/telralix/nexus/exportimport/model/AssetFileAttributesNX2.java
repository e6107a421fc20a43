/*
 * A mutable holder for one asset file's storage attributes that Jackson can fill from JSON, taking
 * each value either under its plain property name or under the "storageItem-" prefixed key given
 * in its alias. Every field is a nullable wrapper or String that is set and read through plain
 * accessors, with no checks or conversion.
 */
package com.telralix.nexus.exportimport.model;

import com.fasterxml.jackson.annotation.JsonAlias;

public class AssetFileAttributesNX2
{
  /**
   * An alias only widens what is accepted on input: either "path" or "storageItem-path" fills this
   * field when reading, and the alias plays no part in writing.
   */
  @JsonAlias("storageItem-path")
  private String path;

  @JsonAlias("storageItem-expired")
  private Boolean expired;

  @JsonAlias("storageItem-readable")
  private Boolean readable;

  @JsonAlias("storageItem-writeable")
  private Boolean writeable;

  @JsonAlias("storageItem-generation")
  private Integer generation;

  /**
   * These timestamps are kept exactly as read; this class applies no unit or time-zone conversion.
   */
  @JsonAlias("storageItem-checkedRemotely")
  private Long checkedRemotely;

  @JsonAlias("storageItem-created")
  private Long created;

  @JsonAlias("storageItem-lastRequested")
  private Long lastRequested;

  @JsonAlias("storageItem-modified")
  private Long modified;

  @JsonAlias("storageItem-storedLocally")
  private Long storedLocally;

  @JsonAlias("storageItem-remoteUrl")
  private String remoteUrl;

  @JsonAlias("storageItem-repositoryId")
  private String repositoryId;

  public String getPath() {
    return path;
  }

  /**
   * May return null, so unboxing the result straight into a boolean at the caller throws
   * NullPointerException.
   */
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

  /**
   * Setters store the argument as given, null included, and do no validation.
   */
  public void setPath(final String path) {
    this.path = path;
  }

  public void setCheckedRemotely(final Long checkedRemotely) {
    this.checkedRemotely = checkedRemotely;
  }

  public void setCreated(final Long created) {
    this.created = created;
  }

  public void setExpired(final Boolean expired) {
    this.expired = expired;
  }

  public void setGeneration(final Integer generation) {
    this.generation = generation;
  }

  public void setLastRequested(final Long lastRequested) {
    this.lastRequested = lastRequested;
  }

  public void setModified(final Long modified) {
    this.modified = modified;
  }

  public void setReadable(final Boolean readable) {
    this.readable = readable;
  }

  public void setRemoteUrl(final String remoteUrl) {
    this.remoteUrl = remoteUrl;
  }

  public void setRepositoryId(final String repositoryId) {
    this.repositoryId = repositoryId;
  }

  public void setStoredLocally(final Long storedLocally) {
    this.storedLocally = storedLocally;
  }

  public void setWriteable(final Boolean writeable) {
    this.writeable = writeable;
  }
}
