package com.wn.retail.jpos113.dcal;

/**
 * Receives the events of an {@link IRetailDevice}: input, errors and status changes.
 */
public interface DCALEventListener {

  void inputAvailable(byte[] data, int len);

  void errorOccurred(int errorCode, int errorCodeExtended, String message);

  void statusUpdateOccurred(int status);
}
