package com.wn.retail.jpos113.dcal;

import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.wn.retail.jpos113.OSServiceConfiguration;

import jpos.JposConst;
import jpos.JposException;

/**
 * A port used by several sub devices (scanner, belts, bagging area of one controller). The first sub
 * device creates it, later ones find it by name and add a reference. Open, claim and enable are
 * reference counted: the port is opened, claimed and enabled by the first user and released, disabled
 * and closed by the last. Input is given to all installed listeners.
 * <p>
 * The port is registered under the name its users look it up by: "service.&lt;uses&gt;", else
 * "WN.Ports.&lt;port&gt;" (if that entry exists), else the user's own key name; the device path and line
 * settings are read from that entry.
 */
public class SharedCommDevice implements DCALEventListener {

  private static final Hashtable<String, SharedCommDevice> ports = new Hashtable<String, SharedCommDevice>();

  /** Free for the users of the port, e.g. to mark which kind of sub device drives it. */
  public int sharedFlag = 0;

  private final String name;
  private final IRetailDevice port;
  private final OSServiceConfiguration portConfiguration;
  private final List<DCALEventListener> listeners = new CopyOnWriteArrayList<DCALEventListener>();
  private int refCount = 1;
  private int claimCount = 0;
  private int enableCount = 0;

  private SharedCommDevice(String name, IRetailDevice port, OSServiceConfiguration portConfiguration) {
    this.name = name;
    this.port = port;
    this.portConfiguration = portConfiguration;
  }

  /** @return the shared port registered under this name, null if none */
  public static SharedCommDevice portExists(String name) {
    return ports.get(name);
  }

  /**
   * Opens the port for the user configured by config and registers it under the name the users look
   * it up by.
   *
   * @param className port class of this package, e.g. "SimpleCommDevice"
   * @param params    parameters of the port class, e.g. "shared,asyncRead"
   */
  public static SharedCommDevice createInstance(String className, String params, OSServiceConfiguration config)
      throws JposException {
    String name = config.getKeyName();
    if (config.getValue("uses") != null)
      name = "service." + config.getValue("uses");
    else if (config.getValue("port") != null) {
      try {
        new OSServiceConfiguration("WN.Ports." + config.getValue("port"));
        name = "WN.Ports." + config.getValue("port");
      } catch (JposException e) {
        // no port entry: the user's own entry holds the settings
      }
    }
    OSServiceConfiguration portConfiguration = name.equals(config.getKeyName()) ? config : new OSServiceConfiguration(name);
    IRetailDevice port;
    try {
      port = (IRetailDevice) Class.forName(SharedCommDevice.class.getPackage().getName() + "." + className)
          .getConstructor(String.class, OSServiceConfiguration.class).newInstance(params, portConfiguration);
    } catch (java.lang.reflect.InvocationTargetException e) {
      if (e.getCause() instanceof JposException)
        throw (JposException) e.getCause();
      throw new JposException(JposConst.JPOS_E_NOSERVICE, "can't create " + className + ": " + e.getCause(), e);
    } catch (ReflectiveOperationException | ClassCastException e) {
      throw new JposException(JposConst.JPOS_E_NOSERVICE, "can't create " + className + ": " + e, e);
    }
    SharedCommDevice shared = new SharedCommDevice(name, port, portConfiguration);
    port.addEventListener(shared);
    ports.put(name, shared);
    return shared;
  }

  public synchronized void addRef() {
    refCount++;
  }

  /** The last user closes the port and removes it from the registry. */
  public void close() throws JposException {
    synchronized (this) {
      if (--refCount > 0)
        return;
      ports.remove(name);
    }
    port.close();
  }

  public synchronized void claim(int timeout) throws JposException {
    if (claimCount == 0)
      port.claim(timeout);
    claimCount++;
  }

  public synchronized void release() throws JposException {
    if (claimCount == 0)
      throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "SharedCommDevice: " + name + " is not claimed");
    if (claimCount == 1)
      port.release();
    claimCount--;
  }

  public synchronized void enable() throws JposException {
    if (enableCount == 0)
      port.enable();
    enableCount++;
  }

  public synchronized void disable() throws JposException {
    if (enableCount == 0)
      return;
    if (enableCount == 1)
      port.disable();
    enableCount--;
  }

  public void addEventListener(DCALEventListener l) {
    listeners.add(l);
  }

  public void removeEventListener(DCALEventListener l) {
    listeners.remove(l);
  }

  public void flush(int timeout) throws JposException {
    port.flush(timeout);
  }

  public boolean write(byte[] data, int offset, int len, int timeout) throws JposException {
    return port.write(data, offset, len, timeout);
  }

  public String getPortNameCOM() {
    return portConfiguration.getValue("port");
  }

  public String getDescription(int level) {
    return port.getDescription(level);
  }

  public OSServiceConfiguration getOSServiceConfiguration() {
    return portConfiguration;
  }

  public void inputAvailable(byte[] data, int len) {
    for (DCALEventListener l : listeners)
      l.inputAvailable(data, len);
  }

  public void errorOccurred(int errorCode, int errorCodeExtended, String message) {
    for (DCALEventListener l : listeners)
      l.errorOccurred(errorCode, errorCodeExtended, message);
  }

  public void statusUpdateOccurred(int status) {
    for (DCALEventListener l : listeners)
      l.statusUpdateOccurred(status);
  }
}
