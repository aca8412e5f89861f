package com.wn.retail.jpos113;

/**
 * The ScanData, ScanDataType and ScanDataLabel of one DataEvent, handed with the event to
 * preDataEvent().
 */
public class WNScannerScanDataLabelInfo {

  public byte[] scanData;
  public int scanDataType;
  public byte[] scanDataLabel;

  public WNScannerScanDataLabelInfo(byte[] scanData, int type, byte[] label) {
    this.scanData = scanData;
    this.scanDataType = type;
    this.scanDataLabel = label;
  }
}
