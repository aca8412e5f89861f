/*
 * Implements the shared state and checks of a JavaPOS 1.13 ItemDispenser service and passes the
 * device work to abstract do* and specific* hooks of a subclass. open reads the logical device's
 * configuration, may attach a CIM adapter for inventory and monitoring data, calls doOpen and
 * starts a daemon event thread. close releases a claimed device, calls doClose and, even when
 * doClose throws, stops the thread and frees the adapter. Each public method checks opened,
 * claimed and enabled as its call needs before calling its hook. The subclass reports changes
 * through setDispenserStatus, setPowerState and putEvent, which queue events that the thread fires
 * in order through the EventCallbacks, holding them while FreezeEvents is true.
 */
package com.wn.retail.jpos113;

import java.util.LinkedList;

import com.wn.log.WNLogger;
import com.wn.log.liblogger.WNLibLoggerFactory;
import com.wn.rdbd.dmi.JavaCIMAdapter;

import jpos.ItemDispenserConst;
import jpos.JposConst;
import jpos.JposException;
import jpos.events.DirectIOEvent;
import jpos.events.JposEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;
import jpos.services.ItemDispenserService113;

/**
 * Base of the JavaPOS 1.13 ItemDispenser services: keeps the common properties (state, claim,
 * enable, DispenserStatus, PowerState, PowerNotify, FreezeEvents), reads the service's
 * configuration entry, and calls the service's do and specific hooks. Events are delivered to the
 * application on a thread of this class, never on the thread that put them.
 */
public abstract class ADSBase0113ItemDispenser implements ItemDispenserService113 {

  /**
   * Null until initializeTrace runs; addMonitoringEntry and setDispenserStatus log through it, so
   * the subclass has to set it before using either.
   */
  protected WNLogger logger;

  /**
   * Created by open for the logical name and read by the getConfig* helpers, so these work from
   * doOpen on.
   */
  private OSServiceConfiguration config;
  private EventCallbacks callbacks;
  /**
   * Non-null only when getCIMData asked for an adapter and it reported itself enabled; the
   * inventory and monitoring helpers skip the adapter when this is null.
   */
  private JavaCIMAdapter jcim;

  /**
   * Volatile, so values written on one thread are seen by others that read them without a lock.
   */
  private volatile boolean opened;
  private volatile boolean claimed;
  private volatile boolean enabled;
  private volatile boolean freezeEvents;
  /**
   * Reset to ITEM_DS_OK by open and on each enable, without an event.
   */
  private volatile int dispenserStatus = ItemDispenserConst.ITEM_DS_OK;
  private volatile int powerState = JposConst.JPOS_PS_UNKNOWN;
  private volatile int powerNotify = JposConst.JPOS_PN_DISABLED;
  private String checkHealthText = "";

  /**
   * FIFO of queued events and the lock for eventThread and for the wait in deliverEvents.
   */
  private final LinkedList<JposEvent> eventQueue = new LinkedList<JposEvent>();
  /**
   * The active delivery thread; close sets it to null, which makes the running thread return.
   */
  private Thread eventThread;

  // ---- hooks of the service
  protected abstract void doOpen(String logicalName, OSServiceConfiguration ossc) throws JposException;
  protected abstract void doClose() throws JposException;
  protected abstract void doClaim(int timeout) throws JposException;
  protected abstract void doRelease() throws JposException;
  protected abstract void doSetDeviceEnabled(boolean enabled) throws JposException;
  protected abstract String doCheckHealthInternal() throws JposException;
  protected abstract String doCheckHealthExternal() throws JposException;
  protected abstract String doCheckHealthInteractive() throws JposException;
  protected abstract void doDirectIO(int command, int[] data, Object obj) throws JposException;
  /**
   * The dispense and count hooks are called only on a claimed, enabled device and get their
   * arguments unchecked.
   */
  protected abstract void doDispenseItem(int[] numItem, int slotNumber) throws JposException;
  protected abstract void doAdjustItemCount(int itemCount, int slotNumber) throws JposException;
  protected abstract void doReadItemCount(int[] itemCount, int slotNumber) throws JposException;
  protected abstract int doGetMaxSlots() throws JposException;
  /**
   * Also read by setPowerNotify, where JPOS_PR_NONE blocks enabling PowerNotify.
   */
  protected abstract int doGetCapPowerReporting() throws JposException;
  protected abstract boolean doGetCapEmptySensor() throws JposException;
  protected abstract boolean doGetCapNearEmptySensor() throws JposException;
  protected abstract boolean doGetCapJamSensor() throws JposException;
  protected abstract boolean doGetCapIndividualSlotStatus() throws JposException;
  protected abstract int doGetDeviceServiceVersion() throws JposException;
  protected abstract String doGetDeviceServiceDescription() throws JposException;
  protected abstract String doGetPhysicalDeviceName() throws JposException;
  protected abstract String doGetPhysicalDeviceDescription() throws JposException;
  protected abstract boolean specificGetCapCompareFirmwareVersion() throws JposException;
  protected abstract boolean specificGetCapUpdateFirmware() throws JposException;
  protected abstract boolean specificGetCapStatisticsReporting() throws JposException;
  protected abstract boolean specificGetCapUpdateStatistics() throws JposException;
  protected abstract void specificCompareFirmwareVersion(String firmwareFileName, int[] result) throws JposException;
  protected abstract void specificUpdateFirmware(String firmwareFileName) throws JposException;
  protected abstract void specificResetStatistics(String statisticsBuffer) throws JposException;
  protected abstract void specificRetrieveStatistics(String[] statisticsBuffer) throws JposException;
  protected abstract void specificUpdateStatistics(String statisticsBuffer) throws JposException;

  // ---- helpers for the service

  /** Takes the service's logger from the given trace profile. */
  protected void initializeTrace(String traceProfile) {
    logger = WNLibLoggerFactory.getLogger(traceProfile);
  }

  protected void checkOpenedClaimedEnabled(boolean mustBeOpened, boolean mustBeClaimed, boolean mustBeEnabled)
      throws JposException {
    // Checked in this order, so a closed service reports JPOS_E_CLOSED before the claim or enable
    // checks.
    if (mustBeOpened && !opened)
      throw new JposException(JposConst.JPOS_E_CLOSED, "service is not opened");
    if (mustBeClaimed && !claimed)
      throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "device is not claimed");
    if (mustBeEnabled && !enabled)
      throw new JposException(JposConst.JPOS_E_DISABLED, "device is not enabled");
  }

  /**
   * @return the value of the service's configuration property; when absent the default if it is
   *         optional, else an exception
   */
  protected String getConfigStringValue(String key, boolean optional, String def) throws JposException {
    // Values are trimmed, so " 5 " reads as "5"; an absent mandatory key throws JPOS_E_NOSERVICE
    // naming the key and the entry from config.getKeyName().
    String value = config.getValue(key);
    if (value != null)
      return value.trim();
    if (!optional)
      throw new JposException(JposConst.JPOS_E_NOSERVICE,
          "configuration property '" + key + "' of '" + config.getKeyName() + "' is missing");
    return def;
  }

  protected int getConfigIntValue(String key, boolean optional, int def, int min) throws JposException {
    // The null default marks an absent optional key, which returns def unchanged; def itself is
    // not checked against min.
    String value = getConfigStringValue(key, optional, null);
    if (value == null)
      return def;
    int result;
    try {
      // Example with min 1: "3" gives 3, "0" throws as below the minimum and "3a" throws as not a
      // number, both with JPOS_E_ILLEGAL.
      result = Integer.parseInt(value);
    } catch (NumberFormatException e) {
      throw new JposException(JposConst.JPOS_E_ILLEGAL, "configuration property '" + key + "' is not a number: " + value);
    }
    if (result < min)
      throw new JposException(JposConst.JPOS_E_ILLEGAL, "configuration property '" + key + "' is below " + min + ": " + value);
    return result;
  }

  protected boolean getConfigBooleanValue(String key, boolean optional, boolean def) throws JposException {
    String value = getConfigStringValue(key, optional, null);
    if (value == null)
      return def;
    // Case is ignored and the value was trimmed, so "TRUE" and " false " are accepted, while "yes"
    // or "1" throw JPOS_E_ILLEGAL.
    if (value.equalsIgnoreCase("true"))
      return true;
    if (value.equalsIgnoreCase("false"))
      return false;
    throw new JposException(JposConst.JPOS_E_ILLEGAL, "configuration property '" + key + "' is not a boolean: " + value);
  }

  protected boolean isCIMEnabled() {
    return jcim != null;
  }

  protected void addInventoryEntry(String key, String value) {
    if (jcim != null)
      jcim.setInventoryEntry(key, value);
  }

  protected void updateInventoryEntries() {
    if (jcim != null)
      jcim.updateInventoryEntries();
  }

  protected void addMonitoringEntry(int severity, int categoryId, int eventId, String description, String details) {
    // Logged at debug level even when no CIM adapter is attached.
    logger.debug("monitoring entry: severity=%d category=%d event=%d %s %s", severity, categoryId, eventId, description,
        details);
    if (jcim != null)
      jcim.addMonitoringEntry(severity, categoryId, eventId, description, details);
  }

  /** Sets PowerState; a change gives a StatusUpdateEvent when PowerNotify is enabled. */
  protected void setPowerState(int state) throws JposException {
    // Equal states are ignored, so only changes raise events; the event status is the state value
    // itself.
    if (state == powerState)
      return;
    powerState = state;
    if (powerNotify == JposConst.JPOS_PN_ENABLED)
      putEvent(new StatusUpdateEvent(this, state), null);
  }

  /** Sets DispenserStatus; a change gives a StatusUpdateEvent (ITEM_SUE_*). */
  protected void setDispenserStatus(int status, String description) throws JposException {
    // An unchanged status gives neither an event nor a log entry.
    if (status == dispenserStatus)
      return;
    logger.info("DispenserStatus %d -> %d %s", dispenserStatus, status, description);
    dispenserStatus = status;
    // The offset maps each ITEM_DS_* value to the ITEM_SUE_* code at the same distance from its OK
    // value, so ITEM_DS_OK becomes ITEM_SUE_OK; this event is queued whatever PowerNotify is.
    putEvent(new StatusUpdateEvent(this, status + (ItemDispenserConst.ITEM_SUE_OK - ItemDispenserConst.ITEM_DS_OK)), null);
  }

  /** Queues an event for delivery on the event thread; obj is not used. */
  protected void putEvent(JposEvent event, Object obj) {
    // Only the queue lock is held, so any thread can put events without waiting for listeners,
    // which deliverEvents calls outside the lock.
    synchronized (eventQueue) {
      eventQueue.add(event);
      eventQueue.notifyAll();
    }
  }

  /** @return the bytes as hex text, e.g. "06 1b " */
  protected static String transformFromByteArray2(byte[] b, int offset, int len) {
    return WNBaseServiceWNLoggerBased.transformFromByteArray2(b, offset, len);
  }

  /**
   * Body of the event thread: it waits until events are present and not frozen, takes the oldest
   * under the lock and fires it outside the lock, so a listener that calls back into the service
   * does not block on the queue.
   */
  private void deliverEvents() {
    while (true) {
      JposEvent event;
      synchronized (eventQueue) {
        // Checked again after each wake-up; the loop also ends when close sets eventThread to
        // null.
        while (eventThread == Thread.currentThread() && (freezeEvents || eventQueue.isEmpty())) {
          try {
            eventQueue.wait();
          } catch (InterruptedException e) {
            // An interrupt ends delivery; events still queued are not fired.
            return;
          }
        }
        // Returns instead of firing once close or a later open has replaced this thread.
        if (eventThread != Thread.currentThread())
          return;
        event = eventQueue.removeFirst();
      }
      if (event instanceof DirectIOEvent) {
        DirectIOEvent e = (DirectIOEvent) event;
        // Fired as a copy whose source is the application's event source from the callbacks; other
        // event types are dropped.
        callbacks.fireDirectIOEvent(new DirectIOEvent(callbacks.getEventSource(), e.getEventNumber(), e.getData(), e.getObject()));
      } else if (event instanceof StatusUpdateEvent) {
        callbacks.fireStatusUpdateEvent(new StatusUpdateEvent(callbacks.getEventSource(), ((StatusUpdateEvent) event).getStatus()));
      }
    }
  }

  // ---- BaseService

  public void open(String logicalName, EventCallbacks cb) throws JposException {
    if (opened)
      throw new JposException(JposConst.JPOS_E_ILLEGAL, "service is already opened");
    // Configuration is loaded before the hook so that doOpen and the getCIMData lookup can read
    // it.
    config = new OSServiceConfiguration(logicalName);
    callbacks = cb;
    // getCIMData is optional and defaults to false, so without the key no adapter is created.
    if (getConfigBooleanValue("getCIMData", true, false)) {
      jcim = new JavaCIMAdapter("JavaPOS_ItemDispenser", logicalName);
      // An adapter that reports itself disabled is disposed at once and dropped.
      if (!jcim.getEnabled()) {
        jcim.dispose();
        jcim = null;
      }
    }
    // The properties are reset after the hook returns, overwriting anything doOpen set, and before
    // events can flow.
    doOpen(logicalName, config);
    dispenserStatus = ItemDispenserConst.ITEM_DS_OK;
    powerState = JposConst.JPOS_PS_UNKNOWN;
    powerNotify = JposConst.JPOS_PN_DISABLED;
    synchronized (eventQueue) {
      // Events queued during doOpen are discarded here.
      eventQueue.clear();
      eventThread = new Thread(this::deliverEvents, "ItemDispenser events " + logicalName);
      eventThread.setDaemon(true);
      eventThread.start();
    }
    // Set last, so the state checks fail until the event thread runs; if doOpen throws, the
    // service stays closed.
    opened = true;
  }

  public void close() throws JposException {
    checkOpenedClaimedEnabled(true, false, false);
    // A claimed device is released, and so disabled, before doClose; if release throws, close
    // throws before doClose is reached.
    if (claimed)
      release();
    try {
      doClose();
    } finally {
      // Runs even when doClose throws: the event thread is stopped, the adapter freed and the
      // service marked closed.
      synchronized (eventQueue) {
        eventThread = null;
        eventQueue.notifyAll();
      }
      if (jcim != null)
        jcim.dispose();
      jcim = null;
      opened = false;
    }
  }

  public void claim(int timeout) throws JposException {
    checkOpenedClaimedEnabled(true, false, false);
    // A repeated claim returns at once without calling doClaim.
    if (claimed)
      return;
    doClaim(timeout);
    claimed = true;
  }

  public void release() throws JposException {
    // Needs a claimed device, else JPOS_E_NOTCLAIMED; an enabled device is disabled through
    // setDeviceEnabled before doRelease.
    checkOpenedClaimedEnabled(true, true, false);
    if (enabled)
      setDeviceEnabled(false);
    doRelease();
    claimed = false;
  }

  public boolean getDeviceEnabled() throws JposException {
    checkOpenedClaimedEnabled(true, false, false);
    return enabled;
  }

  public void setDeviceEnabled(boolean enable) throws JposException {
    checkOpenedClaimedEnabled(true, true, false);
    if (enable == enabled)
      return;
    // DispenserStatus is reset before the hook and without an event, so setDispenserStatus calls
    // made while enabling compare against ITEM_DS_OK.
    if (enable)
      dispenserStatus = ItemDispenserConst.ITEM_DS_OK;
    doSetDeviceEnabled(enable);
    enabled = enable;
    // PowerState goes back to unknown only after a successful disable, and without a
    // StatusUpdateEvent.
    if (!enable)
      powerState = JposConst.JPOS_PS_UNKNOWN;
  }

  public void checkHealth(int level) throws JposException {
    checkOpenedClaimedEnabled(true, true, true);
    // An unknown level throws JPOS_E_ILLEGAL and leaves CheckHealthText unchanged; otherwise the
    // hook's result is stored as returned.
    switch (level) {
    case JposConst.JPOS_CH_INTERNAL:
      checkHealthText = doCheckHealthInternal();
      break;
    case JposConst.JPOS_CH_EXTERNAL:
      checkHealthText = doCheckHealthExternal();
      break;
    case JposConst.JPOS_CH_INTERACTIVE:
      checkHealthText = doCheckHealthInteractive();
      break;
    default:
      throw new JposException(JposConst.JPOS_E_ILLEGAL, "illegal health check level " + level);
    }
  }

  public String getCheckHealthText() throws JposException {
    checkOpenedClaimedEnabled(true, false, false);
    return checkHealthText;
  }

  public void directIO(int command, int[] data, Object obj) throws JposException {
    checkOpenedClaimedEnabled(true, false, false);
    doDirectIO(command, data, obj);
  }

  public boolean getClaimed() throws JposException {
    checkOpenedClaimedEnabled(true, false, false);
    return claimed;
  }

  public boolean getFreezeEvents() throws JposException {
    checkOpenedClaimedEnabled(true, false, false);
    return freezeEvents;
  }

  public void setFreezeEvents(boolean freeze) throws JposException {
    checkOpenedClaimedEnabled(true, false, false);
    // Set under the lock with notifyAll so the waiting event thread checks again and resumes or
    // holds delivery at once.
    synchronized (eventQueue) {
      freezeEvents = freeze;
      eventQueue.notifyAll();
    }
  }

  public int getState() throws JposException {
    return opened ? JposConst.JPOS_S_IDLE : JposConst.JPOS_S_CLOSED;
  }

  public String getDeviceServiceDescription() throws JposException {
    // No state check, so the description and version can be read before open.
    return doGetDeviceServiceDescription();
  }

  public int getDeviceServiceVersion() throws JposException {
    return doGetDeviceServiceVersion();
  }

  public String getPhysicalDeviceDescription() throws JposException {
    checkOpenedClaimedEnabled(true, false, false);
    return doGetPhysicalDeviceDescription();
  }

  public String getPhysicalDeviceName() throws JposException {
    checkOpenedClaimedEnabled(true, false, false);
    return doGetPhysicalDeviceName();
  }

  public void deleteInstance() throws JposException {
    // nothing to free beyond what close() frees
  }

  // ---- ItemDispenser

  public boolean getCapCompareFirmwareVersion() throws JposException {
    checkOpenedClaimedEnabled(true, false, false);
    return specificGetCapCompareFirmwareVersion();
  }

  public boolean getCapEmptySensor() throws JposException {
    checkOpenedClaimedEnabled(true, false, false);
    return doGetCapEmptySensor();
  }

  public boolean getCapIndividualSlotStatus() throws JposException {
    checkOpenedClaimedEnabled(true, false, false);
    return doGetCapIndividualSlotStatus();
  }

  public boolean getCapJamSensor() throws JposException {
    checkOpenedClaimedEnabled(true, false, false);
    return doGetCapJamSensor();
  }

  public boolean getCapNearEmptySensor() throws JposException {
    checkOpenedClaimedEnabled(true, false, false);
    return doGetCapNearEmptySensor();
  }

  public int getCapPowerReporting() throws JposException {
    checkOpenedClaimedEnabled(true, false, false);
    return doGetCapPowerReporting();
  }

  public boolean getCapStatisticsReporting() throws JposException {
    checkOpenedClaimedEnabled(true, false, false);
    return specificGetCapStatisticsReporting();
  }

  public boolean getCapUpdateFirmware() throws JposException {
    checkOpenedClaimedEnabled(true, false, false);
    return specificGetCapUpdateFirmware();
  }

  public boolean getCapUpdateStatistics() throws JposException {
    checkOpenedClaimedEnabled(true, false, false);
    return specificGetCapUpdateStatistics();
  }

  public int getDispenserStatus() throws JposException {
    checkOpenedClaimedEnabled(true, false, false);
    return dispenserStatus;
  }

  public int getMaxSlots() throws JposException {
    checkOpenedClaimedEnabled(true, false, false);
    return doGetMaxSlots();
  }

  public int getPowerNotify() throws JposException {
    checkOpenedClaimedEnabled(true, false, false);
    return powerNotify;
  }

  public void setPowerNotify(int notify) throws JposException {
    checkOpenedClaimedEnabled(true, false, false);
    // Refused while enabled; enabling is also refused when CapPowerReporting is JPOS_PR_NONE.
    if (enabled)
      throw new JposException(JposConst.JPOS_E_ILLEGAL, "PowerNotify can only be set while the device is disabled");
    if (notify == JposConst.JPOS_PN_ENABLED && doGetCapPowerReporting() == JposConst.JPOS_PR_NONE)
      throw new JposException(JposConst.JPOS_E_ILLEGAL, "power reporting is not supported");
    powerNotify = notify;
  }

  public int getPowerState() throws JposException {
    checkOpenedClaimedEnabled(true, false, false);
    return powerState;
  }

  public void dispenseItem(int[] numItem, int slotNumber) throws JposException {
    // Dispensing, counting, firmware and statistics calls need a claimed and enabled device and
    // pass their arguments to the hooks unchanged.
    checkOpenedClaimedEnabled(true, true, true);
    doDispenseItem(numItem, slotNumber);
  }

  public void adjustItemCount(int itemCount, int slotNumber) throws JposException {
    checkOpenedClaimedEnabled(true, true, true);
    doAdjustItemCount(itemCount, slotNumber);
  }

  public void readItemCount(int[] itemCount, int slotNumber) throws JposException {
    checkOpenedClaimedEnabled(true, true, true);
    doReadItemCount(itemCount, slotNumber);
  }

  public void compareFirmwareVersion(String firmwareFileName, int[] result) throws JposException {
    checkOpenedClaimedEnabled(true, true, true);
    specificCompareFirmwareVersion(firmwareFileName, result);
  }

  public void updateFirmware(String firmwareFileName) throws JposException {
    checkOpenedClaimedEnabled(true, true, true);
    specificUpdateFirmware(firmwareFileName);
  }

  public void resetStatistics(String statisticsBuffer) throws JposException {
    checkOpenedClaimedEnabled(true, true, true);
    specificResetStatistics(statisticsBuffer);
  }

  public void retrieveStatistics(String[] statisticsBuffer) throws JposException {
    checkOpenedClaimedEnabled(true, true, true);
    specificRetrieveStatistics(statisticsBuffer);
  }

  public void updateStatistics(String statisticsBuffer) throws JposException {
    checkOpenedClaimedEnabled(true, true, true);
    specificUpdateStatistics(statisticsBuffer);
  }
}
