package com.wn.retail.jpos113base.utils;

import com.wn.log.WNLogger;

import jpos.JposConst;
import jpos.JposException;

/**
 * Checks the data and object arguments of directIO calls.
 */
public class DirectIOHelperWNLogger {

  /** throws JPOS_E_ILLEGAL unless data holds at least minLen values */
  public static void checkDirectIODataParameter(int command, int[] data, int minLen, WNLogger logger) throws JposException {
    if (data == null || data.length < minLen)
      fail(command, "data must be int[" + minLen + "] at least, is "
          + (data == null ? "null" : "int[" + data.length + "]"), logger);
  }

  /**
   * throws JPOS_E_ILLEGAL unless obj is an Object[] with room for the entries that expected lists,
   * e.g. "int[7], String[7]" needs an Object[2]
   */
  public static void checkDirectIOObjectParameter(int command, Object obj, String expected, WNLogger logger) throws JposException {
    int entries = expected.split(",").length;
    if (!(obj instanceof Object[]) || ((Object[]) obj).length < entries)
      fail(command, "object must be Object[" + entries + "] for " + expected, logger);
  }

  private static void fail(int command, String text, WNLogger logger) throws JposException {
    String message = "directIO(" + command + "): " + text;
    logger.error("%s", message);
    throw new JposException(JposConst.JPOS_E_ILLEGAL, message);
  }
}
