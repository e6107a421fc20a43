// Stand-in for the host: keys beans by the value of their @Qualifier.
package org.sonatype.nexus.common;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Qualifier;

public class QualifierUtil
{
  private QualifierUtil() { }

  public static <T> Map<String, T> buildQualifierBeanMap(final List<T> beans) {
    Map<String, T> map = new LinkedHashMap<>();
    for (T bean : beans) {
      Qualifier qualifier = bean.getClass().getAnnotation(Qualifier.class);
      if (qualifier != null) {
        map.put(qualifier.value(), bean);
      }
    }
    return map;
  }
}
