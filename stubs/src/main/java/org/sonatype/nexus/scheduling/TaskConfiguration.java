// Stand-in for the host's scheduler: a task's settings, kept as strings.
package org.sonatype.nexus.scheduling;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class TaskConfiguration
{
  private final Map<String, String> values = new HashMap<>();

  public String getString(final String key) {
    return values.get(key);
  }

  public void setString(final String key, final String value) {
    values.put(key, value);
  }

  public Integer getInteger(final String key) {
    String value = values.get(key);
    return StringUtils.isBlank(value) ? null : Integer.valueOf(value.trim());
  }

  public int getInteger(final String key, final int defaultValue) {
    Integer value = getInteger(key);
    return value == null ? defaultValue : value;
  }

  public boolean getBoolean(final String key, final boolean defaultValue) {
    String value = values.get(key);
    return StringUtils.isBlank(value) ? defaultValue : Boolean.parseBoolean(value.trim());
  }
}
