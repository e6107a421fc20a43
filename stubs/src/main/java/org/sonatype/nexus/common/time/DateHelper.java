// Stand-in for the host: converts java.time values to Joda-Time ones.
package org.sonatype.nexus.common.time;

import java.time.OffsetDateTime;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class DateHelper
{
  private DateHelper() { }

  public static DateTime toDateTime(final OffsetDateTime dateTime) {
    if (dateTime == null) {
      return null;
    }
    return new DateTime(dateTime.toInstant().toEpochMilli(),
        DateTimeZone.forOffsetMillis(dateTime.getOffset().getTotalSeconds() * 1000));
  }
}
