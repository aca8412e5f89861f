package com.wn.retail.jpos113base.utils;

/**
 * Reads the values out of the version control keywords the classes carry.
 */
public class StringHelper {

  /** "$Revision: 5329 $" gives "5329". */
  public static String getVersionFromSVNRevision(String revision) {
    return keywordValue(revision, "$Revision:");
  }

  /** "$LastChangedDate:: 2011-03-23 10:56:45#$" gives "2011-03-23 10:56:45". */
  public static String getDateFromSVNDate(String date) {
    return keywordValue(date, "$LastChangedDate::");
  }

  /** the text between the keyword and the closing "$" (or "#$") */
  private static String keywordValue(String s, String keyword) {
    String v = s.substring(keyword.length(), s.length() - 1);
    if (v.endsWith("#"))
      v = v.substring(0, v.length() - 1);
    return v.trim();
  }
}
