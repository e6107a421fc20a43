/*
 * Mutable bean holding one asset's name, attribute maps, tag names, three timestamps and creator
 * details, which Jackson reads and writes through the getters and setters. No field is validated
 * or copied, and any field may be null.
 */
package com.telralix.nexus.exportimport.model;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Jackson-bound holder for one asset's attributes as the export writes them and the import reads
 * them back.
 */
public class AssetFileAttributes
{
  /**
   * Path relative to the export root; RepositoryImportJobTest sets it to the file's relative path,
   * such as a.txt.
   */
  private String assetName;

  private Map<String, Object> assetAttributes;

  private Map<String, Object> componentAttributes;

  /**
   * Holds tag names, not ids. On import, a name with no matching tag adds no link, as the
   * never-exported case in RepositoryImportJobTest shows.
   */
  private List<String> componentTags;

  /**
   * Import turns this into the asset's created time, lastUpdatedTimestamp into the blob's created
   * time and lastDownloadedTimestamp into the asset's last download.
   */
  private Date createdTimestamp;

  private Date lastUpdatedTimestamp;

  private Date lastDownloadedTimestamp;

  private String createdBy;

  private String createdByIP;

  public String getAssetName() {
    return assetName;
  }

  public Map<String, Object> getAssetAttributes() {
    return assetAttributes;
  }

  public Map<String, Object> getComponentAttributes() {
    return componentAttributes;
  }

  public List<String> getComponentTags() {
    return componentTags;
  }

  public Date getCreatedTimestamp() {
    return createdTimestamp;
  }

  public Date getLastUpdatedTimestamp() {
    return lastUpdatedTimestamp;
  }

  public Date getLastDownloadedTimestamp() {
    return lastDownloadedTimestamp;
  }

  public String getCreatedBy() {
    return createdBy;
  }

  public String getCreatedByIP() {
    return createdByIP;
  }

  public void setAssetName(final String assetName) {
    this.assetName = assetName;
  }

  public void setAssetAttributes(final Map<String, Object> assetAttributes) {
    this.assetAttributes = assetAttributes;
  }

  public void setComponentAttributes(final Map<String, Object> componentAttributes) {
    this.componentAttributes = componentAttributes;
  }

  public void setComponentTags(final List<String> componentTags) {
    this.componentTags = componentTags;
  }

  public void setCreatedTimestamp(final Date createdTimestamp) {
    this.createdTimestamp = createdTimestamp;
  }

  public void setLastUpdatedTimestamp(final Date lastUpdatedTimestamp) {
    this.lastUpdatedTimestamp = lastUpdatedTimestamp;
  }

  public void setLastDownloadedTimestamp(final Date lastDownloadedTimestamp) {
    this.lastDownloadedTimestamp = lastDownloadedTimestamp;
  }

  public void setCreatedBy(final String createdBy) {
    this.createdBy = createdBy;
  }

  public void setCreatedByIP(final String createdByIP) {
    this.createdByIP = createdByIP;
  }
}
