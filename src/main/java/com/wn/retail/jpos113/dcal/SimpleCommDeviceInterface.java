package com.wn.retail.jpos113.dcal;

/**
 * A sub device on a port shared through {@link SharedCommDevice} (scanner, belts, bagging area).
 */
public interface SimpleCommDeviceInterface {

  /** @return the index of this sub device among the users of the shared port, -1 if none */
  int getSubDeviceListenerIndex();
}
