// Stand-in for the host's helper library: parses an ISO 8601 date with an offset.
package org.sonatype.goodies.common;

import java.text.ParseException;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.Date;

public class Iso8601Date
{
  private Iso8601Date() { }

  public static Date parse(final String value) throws ParseException {
    try {
      return Date.from(OffsetDateTime.parse(value).toInstant());
    }
    catch (DateTimeParseException e) {
      throw new ParseException(e.getMessage(), e.getErrorIndex());
    }
  }
}
