package com.wn.retail.jpos113base.utils;

/**
 * Reads the device service version from the manifest of the jar a class comes from.
 */
public class WNManifestReader {

  /**
   * The Implementation-Version "major.minor.build" of the class's jar as major*1000000 +
   * minor*1000 + build, e.g. "1.13.5" gives 1013005.
   *
   * @return the version, 0 when unknown (no jar, no manifest entry, or not in that form)
   */
  public static int getDeviceServiceVersion(Class<?> cls) {
    String v = cls.getPackage().getImplementationVersion();
    if (v == null)
      return 0;
    String[] parts = v.trim().split("\\.");
    if (parts.length != 3)
      return 0;
    try {
      return Integer.parseInt(parts[0]) * 1000000 + Integer.parseInt(parts[1]) * 1000 + Integer.parseInt(parts[2]);
    } catch (NumberFormatException e) {
      return 0;
    }
  }
}
