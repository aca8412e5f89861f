package com.wn.retail.jpos113;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceLoader;

/**
 * The properties of one entry of the JavaPOS configuration registry (jpos.xml), such as
 * "Scanner.PortalScanner" or "service.PortalLAN".
 */
public class OSServiceConfiguration {

  private final String keyName;
  private final JposEntry entry;

  public OSServiceConfiguration(String entryName) throws JposException {
    keyName = entryName;
    entry = JposServiceLoader.getManager().getEntryRegistry().getJposEntry(entryName);
    if (entry == null)
      throw new JposException(JposConst.JPOS_E_NOEXIST, "configuration entry '" + entryName + "' does not exist");
  }

  public String getKeyName() {
    return keyName;
  }

  /** @return the property's value, null when the entry does not have it */
  public String getValue(String key) {
    Object value = entry.getPropertyValue(key);
    return value == null ? null : value.toString();
  }
}
