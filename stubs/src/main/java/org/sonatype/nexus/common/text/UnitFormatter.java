// Stand-in for the host: formats a byte count for people.
package org.sonatype.nexus.common.text;

public class UnitFormatter
{
  private static final String[] UNITS = {"bytes", "KB", "MB", "GB", "TB", "PB", "EB"};

  private UnitFormatter() { }

  public static String formatStorage(final long bytes) {
    double value = bytes;
    int unit = 0;
    while (Math.abs(value) >= 1024 && unit < UNITS.length - 1) {
      value /= 1024;
      unit++;
    }
    return unit == 0 ? bytes + " bytes" : String.format("%.2f %s", value, UNITS[unit]);
  }
}
