package com.wn.retail.jpos113;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

/**
 * The start of every device service: the JavaPOS config loader calls it to create the service
 * class that a jpos.xml entry names in its serviceClass.
 */
public class WNServiceInstanceFactory implements JposServiceInstanceFactory {

  public JposServiceInstance createInstance(String logicalName, JposEntry entry) throws JposException {
    Object serviceClass = entry.getPropertyValue(JposEntry.SERVICE_CLASS_PROP_NAME);
    if (serviceClass == null)
      throw new JposException(JposConst.JPOS_E_NOSERVICE, "no serviceClass for " + logicalName);
    try {
      return (JposServiceInstance) Class.forName(serviceClass.toString()).getConstructor().newInstance();
    } catch (ReflectiveOperationException | ClassCastException e) {
      throw new JposException(JposConst.JPOS_E_NOSERVICE, "can't create " + serviceClass + " for " + logicalName, e);
    }
  }
}
