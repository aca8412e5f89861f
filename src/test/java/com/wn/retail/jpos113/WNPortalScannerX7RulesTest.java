/*
 * Checks how the portal service turns raw scan data into a label type and label, and how it
 * computes a check digit, by calling those methods directly on the service instance behind the
 * control. The class-wide control is opened once before all tests and closed after them, and no
 * claim or enable is needed for these calls.
 */
package com.wn.retail.jpos113;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import jpos.Scanner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The label rules the item handling rests on, on a service opened through jpos.Scanner and the loader. */
public class WNPortalScannerX7RulesTest {

  /**
   * Subclassing the control only gives access to its protected service field; the cast throws
   * ClassCastException if the "PortalScanner" entry loads another service class.
   */
  static class OpenScanner extends Scanner {
    WNPortalScannerX7 service() {
      return (WNPortalScannerX7) service;
    }
  }

  static OpenScanner scanner = new OpenScanner();

  @BeforeClass
  public static void open() throws Exception {
    scanner.open("PortalScanner");
  }

  @AfterClass
  public static void close() throws Exception {
    scanner.close();
  }

  /**
   * Joins type and label into one string so a single assertion checks both; input that converts to
   * nothing shows as "0 ", type 0 with an empty label.
   */
  static String conv(String scanData) {
    WNScannerScanDataLabelInfo li = scanner.service().ConvScanData(scanData.getBytes());
    return li.scanDataType + " " + new String(li.scanDataLabel);
  }

  @Test
  public void labelTypeFollowsHeaderLengthAndPattern() {
    assertEquals("101 0036000291452", conv("A0036000291452"));
    assertEquals("103 96385074", conv("B96385074"));
    assertEquals("102 0123456", conv("C123456"));
    assertEquals("114 12345", conv("D212345"));
    assertEquals("0 ", conv("A123"));
    assertEquals("0 ", conv("?abc"));
  }

  @Test
  public void checkDigitIsWeightedModulo10() {
    // The expected '2' is also the last digit of the first label above: with weights 3,1,3,… the
    // digits 0,3,6,0,0,0,2,9,1,4,5 sum to 42 + 16 = 58, and 60 − 58 gives 2.
    assertEquals('2', scanner.service().checkDigit1("A03600029145".getBytes(), 1, 11));
  }
}
