/*
 * Implements the checks and shared state of a JavaPOS 1.13 Belt service and leaves the device work
 * to abstract do* hooks that a subclass provides. Each public method first checks opened, claimed
 * and enabled as its call needs, then checks arguments against the capability hooks, and only then
 * calls the hook. The opened, claimed and enabled flags change only after their hook returns
 * without an exception. The subclass queues StatusUpdateEvent and DirectIOEvent objects through
 * putEvent, and a daemon thread started by open takes them off the list in order and fires copies
 * through the EventCallbacks, waiting while FreezeEvents is true. close ends that thread by
 * clearing eventThread, then resets the flags, MotionStatus, PowerState and PowerNotify.
 */
package com.wn.retail.jpos113;

import java.util.LinkedList;

import com.wn.log.WNLogger;
import com.wn.log.liblogger.WNLibLoggerFactory;

import jpos.BeltConst;
import jpos.JposConst;
import jpos.JposException;
import jpos.events.DirectIOEvent;
import jpos.events.JposEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.BeltService113;
import jpos.services.EventCallbacks;

/**
 * Base of the JavaPOS 1.13 Belt services: keeps the state and properties of the device, checks
 * each call as UnifiedPOS asks and hands it to the do* hook of the service. Events put by the
 * service are delivered on a thread of their own, held while FreezeEvents is true.
 */
public abstract class ADSBase0113Belt implements BeltService113 {

  /**
   * Null until initializeTrace runs, so a subclass must call that before any helper that logs.
   */
  protected WNLogger logger;

  /**
   * Set by open and used by the event thread to fire events with the application's event source.
   */
  private EventCallbacks callbacks = null;
  private boolean opened = false;
  private boolean claimed = false;
  private boolean deviceEnabled = false;
  private boolean freezeEvents = false;
  private int powerNotify = JposConst.JPOS_PN_DISABLED;
  private int powerState = JposConst.JPOS_PS_UNKNOWN;
  /**
   * Volatile, so a value set through internalSetMotionStatus on one thread is seen by
   * getMotionStatus on another; close sets it back to BELT_MT_STOPPED.
   */
  private volatile int motionStatus = BeltConst.BELT_MT_STOPPED;
  private boolean autoStopBackward = false;
  private boolean autoStopForward = false;
  private int autoStopBackwardDelayTime = 0;
  private int autoStopForwardDelayTime = 0;
  /**
   * Both flags are set only by putEvent from the status of a queued StatusUpdateEvent, and they
   * are volatile so property reads on other threads see the newest value.
   */
  private volatile boolean lightBarrierForwardInterrupted = false;
  private volatile boolean securityFlapForwardOpened = false;
  private String checkHealthText = "";
  /**
   * FIFO of events waiting for delivery; every access to the list and to eventThread holds this
   * object's lock, and it is also the monitor the event thread waits on.
   */
  private final LinkedList<JposEvent> events = new LinkedList<JposEvent>();
  /**
   * The current delivery thread; a delivery thread that finds this no longer equal to itself
   * stops, which is how close ends delivery.
   */
  private Thread eventThread = null;

  // ---- hooks of the services ----

  protected abstract void doOpen(String logicalDeviceName, OSServiceConfiguration config) throws JposException;

  /**
   * Called by close while the opened flag is still true; if it throws, the service stays open and
   * events keep flowing.
   */
  protected abstract void doClose() throws JposException;

  /**
   * Called only when the device is not yet claimed; a second claim returns without calling it,
   * whatever the timeout.
   */
  protected abstract void doClaim(int timeout) throws JposException;

  protected abstract void doRelease() throws JposException;

  /**
   * Called only for an actual change of DeviceEnabled, including by release when the device is
   * still enabled.
   */
  protected abstract void doSetDeviceEnabled(boolean deviceEnabled) throws JposException;

  /**
   * Receives a speed already checked to lie in 1..CapSpeedStepsBackward, and only when
   * CapMoveBackward is true.
   */
  protected abstract void doMoveBackward(int speed) throws JposException;

  /**
   * Receives a speed already checked to lie in 1..CapSpeedStepsForward.
   */
  protected abstract void doMoveForward(int speed) throws JposException;

  protected abstract void doResetBelt() throws JposException;

  protected abstract void doStopBelt() throws JposException;

  protected abstract void doAdjustItemCount(int direction, int count) throws JposException;

  protected abstract void doResetItemCount(int direction) throws JposException;

  /**
   * A null result from any of the three health hooks is reported as Successful in CheckHealthText;
   * any other string is stored after the level prefix.
   */
  protected abstract String doCheckHealthInternal() throws JposException;

  protected abstract String doCheckHealthExternal() throws JposException;

  protected abstract String doCheckHealthInteractive() throws JposException;

  protected abstract void doDirectIO(int command, int[] data, Object object) throws JposException;

  protected abstract void doCompareFirmwareVersion(String firmwareFileName, int[] result) throws JposException;

  protected abstract void doUpdateFirmware(String firmwareFileName) throws JposException;

  protected abstract void doResetStatistics(String statisticsBuffer) throws JposException;

  protected abstract void doRetrieveStatistics(String[] statisticsBuffer) throws JposException;

  protected abstract void doUpdateStatistics(String statisticsBuffer) throws JposException;

  /**
   * Called without any state check, so the description and version hooks have to work before open
   * too.
   */
  protected abstract String doGetDeviceServiceDescription();

  protected abstract int doGetDeviceServiceVersion();

  protected abstract String doGetPhysicalDeviceDescription();

  protected abstract String doGetPhysicalDeviceName();

  protected abstract boolean doGetCapAutoStopBackward();

  protected abstract boolean doGetCapAutoStopBackwardItemCount();

  protected abstract boolean doGetCapAutoStopForward();

  protected abstract boolean doGetCapAutoStopForwardItemCount();

  protected abstract boolean doGetCapCompareFirmwareVersion();

  protected abstract boolean doGetCapLightBarrierBackward();

  protected abstract boolean doGetCapLightBarrierForward();

  protected abstract boolean doGetCapMoveBackward();

  /**
   * Also read by setPowerNotify, where JPOS_PR_NONE blocks enabling PowerNotify.
   */
  protected abstract int doGetCapPowerReporting();

  protected abstract boolean doGetCapSecurityFlapBackward();

  protected abstract boolean doGetCapSecurityFlapForward();

  protected abstract int doGetCapSpeedStepsBackward();

  protected abstract int doGetCapSpeedStepsForward();

  protected abstract boolean doGetCapStatisticsReporting();

  protected abstract boolean doGetCapUpdateFirmware();

  protected abstract boolean doGetCapUpdateStatistics();

  // ---- helpers of the services ----

  protected void initializeTrace(String traceName) {
    logger = WNLibLoggerFactory.getLogger(traceName);
  }

  protected boolean traceUserMethodIsOn() {
    // True when the logger would log at trace level (FINER), so callers can skip building trace
    // text that would be thrown away.
    return logger.isTraceEnabled();
  }

  protected void traceUserMethod(String text) {
    // The text is passed as the argument of "%s" so that '%' characters in it are not read as
    // format specifiers.
    logger.trace("%s", text);
  }

  protected void traceAndThrowJposException(JposException e) throws JposException {
    // Logs the message and both error codes at error level, then rethrows the same exception
    // unchanged.
    logger.error("%s (error %d/%d)", e.getMessage(), e.getErrorCode(), e.getErrorCodeExtended());
    throw e;
  }

  protected void checkOpenedClaimedEnabled(boolean mustBeOpened, boolean mustBeClaimed, boolean mustBeEnabled)
      throws JposException {
    // Checked in this order, so a closed device reports JPOS_E_CLOSED even when it is also
    // unclaimed and disabled.
    if (mustBeOpened && !opened)
      throw new JposException(JposConst.JPOS_E_CLOSED, "device is not opened");
    if (mustBeClaimed && !claimed)
      throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "device is not claimed");
    if (mustBeEnabled && !deviceEnabled)
      throw new JposException(JposConst.JPOS_E_DISABLED, "device is not enabled");
  }

  /**
   * Queues an event for the application; a light barrier forward or security flap forward
   * StatusUpdateEvent also sets the property it reports.
   */
  protected void putEvent(JposEvent event, Object unused) {
    // The property is updated here, when the event is queued and not when it is delivered, so it
    // stays current even while FreezeEvents holds the event back.
    if (event instanceof StatusUpdateEvent) {
      int status = ((StatusUpdateEvent) event).getStatus();
      // Only the two light barrier forward codes touch this flag, and only the two security flap
      // forward codes touch the next one; other status codes leave both as they are.
      if (status == BeltConst.BELT_SUE_LIGHT_BARRIER_FORWARD_INTERRUPTED || status == BeltConst.BELT_SUE_LIGHT_BARRIER_FORWARD_OK)
        lightBarrierForwardInterrupted = status == BeltConst.BELT_SUE_LIGHT_BARRIER_FORWARD_INTERRUPTED;
      if (status == BeltConst.BELT_SUE_SECURITY_FLAP_FORWARD_OPENED || status == BeltConst.BELT_SUE_SECURITY_FLAP_FORWARD_CLOSED)
        securityFlapForwardOpened = status == BeltConst.BELT_SUE_SECURITY_FLAP_FORWARD_OPENED;
    }
    // notifyAll wakes the event thread waiting in deliverEvents; the thread keeps waiting if
    // FreezeEvents is true.
    synchronized (events) {
      events.add(event);
      events.notifyAll();
    }
  }

  /** Sets PowerState; a change is reported while PowerNotify is enabled. */
  protected void setPowerState(int state) {
    // Equal states are ignored, so repeated reports of the same PowerState raise no events.
    if (state == powerState)
      return;
    powerState = state;
    if (powerNotify == JposConst.JPOS_PN_ENABLED)
      putEvent(new StatusUpdateEvent(this, state), null); // JPOS_SUE_POWER_* have the values of JPOS_PS_*
  }

  /**
   * Lets the subclass read MotionStatus without the opened check of getMotionStatus.
   */
  protected int internalGetMotionStatus() {
    return motionStatus;
  }

  protected void internalSetMotionStatus(int status) {
    motionStatus = status;
  }

  /** @return the version of this base, the UnifiedPOS version it implements */
  protected String commonGetRevision() {
    return "1.13";
  }

  /** @return the device category of this base */
  protected String specificGetClassRevision() {
    return "Belt";
  }

  /**
   * Body of the event thread: it waits under the events lock until an event is queued and events
   * are not frozen, removes the oldest one, then fires it outside the lock so listeners never
   * block putEvent.
   */
  private void deliverEvents() {
    while (true) {
      JposEvent event;
      synchronized (events) {
        // The identity test ends the wait when close sets eventThread to null or a later open
        // installs another thread.
        while (eventThread == Thread.currentThread() && (freezeEvents || events.isEmpty())) {
          try {
            events.wait();
          } catch (InterruptedException e) {
            // An interrupt ends the thread; events not yet delivered stay in the list.
            return;
          }
        }
        // Also reached after close has woken the thread; returning here means no event is fired
        // once this thread has been replaced.
        if (eventThread != Thread.currentThread())
          return;
        event = events.removeFirst();
      }
      if (event instanceof StatusUpdateEvent) {
        // A new event is built with the source from the callbacks, since the queued one carries
        // the service itself as source; event types other than these two are removed and dropped.
        callbacks.fireStatusUpdateEvent(new StatusUpdateEvent(callbacks.getEventSource(), ((StatusUpdateEvent) event).getStatus()));
      } else if (event instanceof DirectIOEvent) {
        DirectIOEvent e = (DirectIOEvent) event;
        callbacks.fireDirectIOEvent(new DirectIOEvent(callbacks.getEventSource(), e.getEventNumber(), e.getData(), e.getObject()));
      }
    }
  }

  // ---- BaseService ----

  public void open(String logicalName, EventCallbacks cb) throws JposException {
    // Opening twice is refused; after close the service can be opened again.
    if (opened)
      throw new JposException(JposConst.JPOS_E_ILLEGAL, "device is already opened");
    callbacks = cb;
    doOpen(logicalName, new OSServiceConfiguration(logicalName));
    // Set only after doOpen returns; when doOpen throws, no event thread is started and the
    // service stays closed.
    opened = true;
    synchronized (events) {
      // Events from an earlier session, and any put during doOpen, are cleared before the new
      // thread starts.
      events.clear();
      eventThread = new Thread("events-" + logicalName) {
        public void run() {
          deliverEvents();
        }
      };
      // Daemon, so a service that is never closed does not keep the JVM alive.
      eventThread.setDaemon(true);
      eventThread.start();
    }
  }

  public void close() throws JposException {
    checkOpenedClaimedEnabled(true, false, false);
    // The hook runs first; only when it returns are the event thread stopped and the state reset.
    doClose();
    synchronized (events) {
      // Setting eventThread to null and notifying makes the waiting thread see it is no longer
      // current and return.
      eventThread = null;
      events.clear();
      events.notifyAll();
    }
    // The flags are reset directly, without calling the release or disable hooks.
    opened = claimed = deviceEnabled = freezeEvents = false;
    motionStatus = BeltConst.BELT_MT_STOPPED;
    powerState = JposConst.JPOS_PS_UNKNOWN;
    powerNotify = JposConst.JPOS_PN_DISABLED;
  }

  public void claim(int timeout) throws JposException {
    checkOpenedClaimedEnabled(true, false, false);
    // Claiming an already claimed device succeeds at once without calling doClaim.
    if (claimed)
      return;
    doClaim(timeout);
    claimed = true;
  }

  public void release() throws JposException {
    checkOpenedClaimedEnabled(true, false, false);
    if (!claimed)
      throw new JposException(JposConst.JPOS_E_ILLEGAL, "device is not claimed");
    // Disabling first means doSetDeviceEnabled(false) runs before doRelease.
    if (deviceEnabled)
      setDeviceEnabled(false);
    doRelease();
    claimed = false;
  }

  public boolean getClaimed() throws JposException {
    return claimed;
  }

  public boolean getDeviceEnabled() throws JposException {
    return deviceEnabled;
  }

  public void setDeviceEnabled(boolean enable) throws JposException {
    checkOpenedClaimedEnabled(true, true, false);
    // A request for the current value returns at once, so doSetDeviceEnabled only ever sees
    // changes.
    if (enable == deviceEnabled)
      return;
    doSetDeviceEnabled(enable);
    deviceEnabled = enable;
  }

  public boolean getFreezeEvents() throws JposException {
    return freezeEvents;
  }

  public void setFreezeEvents(boolean freeze) throws JposException {
    checkOpenedClaimedEnabled(true, false, false);
    // Set under the lock with notifyAll so a waiting event thread checks again: unfreezing lets
    // queued events flow at once, and freezing holds back those not yet taken.
    synchronized (events) {
      freezeEvents = freeze;
      events.notifyAll();
    }
  }

  public int getState() throws JposException {
    // Only IDLE or CLOSED are reported.
    return opened ? JposConst.JPOS_S_IDLE : JposConst.JPOS_S_CLOSED;
  }

  public String getCheckHealthText() throws JposException {
    checkOpenedClaimedEnabled(true, false, false);
    return checkHealthText;
  }

  public void checkHealth(int level) throws JposException {
    // Needs an enabled device; an unknown level throws JPOS_E_ILLEGAL before any hook runs, and
    // CheckHealthText keeps its old value whenever a hook or the level check throws.
    checkOpenedClaimedEnabled(true, true, true);
    String text;
    if (level == JposConst.JPOS_CH_INTERNAL)
      text = "Internal HCheck: " + successful(doCheckHealthInternal());
    else if (level == JposConst.JPOS_CH_EXTERNAL)
      text = "External HCheck: " + successful(doCheckHealthExternal());
    else if (level == JposConst.JPOS_CH_INTERACTIVE)
      text = "Interactive HCheck: " + successful(doCheckHealthInteractive());
    else
      throw new JposException(JposConst.JPOS_E_ILLEGAL, "checkHealth: wrong level " + level);
    checkHealthText = text;
  }

  private static String successful(String text) {
    // Example: doCheckHealthInternal returning null gives "Internal HCheck: Successful", and
    // returning "Motor fault" gives "Internal HCheck: Motor fault".
    return text == null ? "Successful" : text;
  }

  public void directIO(int command, int[] data, Object object) throws JposException {
    // Needs only an open device, unlike the belt methods, which need it claimed and enabled.
    checkOpenedClaimedEnabled(true, false, false);
    doDirectIO(command, data, object);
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

  // ---- capabilities ----

  public boolean getCapAutoStopBackward() throws JposException {
    checkOpenedClaimedEnabled(true, false, false);
    return doGetCapAutoStopBackward();
  }

  public boolean getCapAutoStopBackwardItemCount() throws JposException {
    checkOpenedClaimedEnabled(true, false, false);
    return doGetCapAutoStopBackwardItemCount();
  }

  public boolean getCapAutoStopForward() throws JposException {
    checkOpenedClaimedEnabled(true, false, false);
    return doGetCapAutoStopForward();
  }

  public boolean getCapAutoStopForwardItemCount() throws JposException {
    checkOpenedClaimedEnabled(true, false, false);
    return doGetCapAutoStopForwardItemCount();
  }

  public boolean getCapCompareFirmwareVersion() throws JposException {
    checkOpenedClaimedEnabled(true, false, false);
    return doGetCapCompareFirmwareVersion();
  }

  public boolean getCapLightBarrierBackward() throws JposException {
    checkOpenedClaimedEnabled(true, false, false);
    return doGetCapLightBarrierBackward();
  }

  public boolean getCapLightBarrierForward() throws JposException {
    checkOpenedClaimedEnabled(true, false, false);
    return doGetCapLightBarrierForward();
  }

  public boolean getCapMoveBackward() throws JposException {
    checkOpenedClaimedEnabled(true, false, false);
    return doGetCapMoveBackward();
  }

  public int getCapPowerReporting() throws JposException {
    checkOpenedClaimedEnabled(true, false, false);
    return doGetCapPowerReporting();
  }

  public boolean getCapSecurityFlapBackward() throws JposException {
    checkOpenedClaimedEnabled(true, false, false);
    return doGetCapSecurityFlapBackward();
  }

  public boolean getCapSecurityFlapForward() throws JposException {
    checkOpenedClaimedEnabled(true, false, false);
    return doGetCapSecurityFlapForward();
  }

  public int getCapSpeedStepsBackward() throws JposException {
    checkOpenedClaimedEnabled(true, false, false);
    return doGetCapSpeedStepsBackward();
  }

  public int getCapSpeedStepsForward() throws JposException {
    checkOpenedClaimedEnabled(true, false, false);
    return doGetCapSpeedStepsForward();
  }

  public boolean getCapStatisticsReporting() throws JposException {
    checkOpenedClaimedEnabled(true, false, false);
    return doGetCapStatisticsReporting();
  }

  public boolean getCapUpdateFirmware() throws JposException {
    checkOpenedClaimedEnabled(true, false, false);
    return doGetCapUpdateFirmware();
  }

  public boolean getCapUpdateStatistics() throws JposException {
    checkOpenedClaimedEnabled(true, false, false);
    return doGetCapUpdateStatistics();
  }

  // ---- properties ----

  public boolean getAutoStopBackward() throws JposException {
    checkOpenedClaimedEnabled(true, false, false);
    return autoStopBackward;
  }

  public void setAutoStopBackward(boolean value) throws JposException {
    checkOpenedClaimedEnabled(true, false, false);
    // Refused when the capability is false, whatever the value; otherwise the value is only stored
    // and no hook is called.
    if (!doGetCapAutoStopBackward())
      throw new JposException(JposConst.JPOS_E_ILLEGAL, "CapAutoStopBackward is false");
    autoStopBackward = value;
  }

  public int getAutoStopBackwardDelayTime() throws JposException {
    checkOpenedClaimedEnabled(true, false, false);
    return autoStopBackwardDelayTime;
  }

  public void setAutoStopBackwardDelayTime(int value) throws JposException {
    checkOpenedClaimedEnabled(true, false, false);
    if (!doGetCapAutoStopBackward())
      throw new JposException(JposConst.JPOS_E_ILLEGAL, "CapAutoStopBackward is false");
    // Any int is stored once the capability check passes.
    autoStopBackwardDelayTime = value;
  }

  public int getAutoStopBackwardItemCount() throws JposException {
    checkOpenedClaimedEnabled(true, false, false);
    // Always 0; this base keeps no item count.
    return 0;
  }

  public boolean getAutoStopForward() throws JposException {
    checkOpenedClaimedEnabled(true, false, false);
    return autoStopForward;
  }

  public void setAutoStopForward(boolean value) throws JposException {
    checkOpenedClaimedEnabled(true, false, false);
    if (!doGetCapAutoStopForward())
      throw new JposException(JposConst.JPOS_E_ILLEGAL, "CapAutoStopForward is false");
    autoStopForward = value;
  }

  public int getAutoStopForwardDelayTime() throws JposException {
    checkOpenedClaimedEnabled(true, false, false);
    return autoStopForwardDelayTime;
  }

  public void setAutoStopForwardDelayTime(int value) throws JposException {
    checkOpenedClaimedEnabled(true, false, false);
    if (!doGetCapAutoStopForward())
      throw new JposException(JposConst.JPOS_E_ILLEGAL, "CapAutoStopForward is false");
    autoStopForwardDelayTime = value;
  }

  public int getAutoStopForwardItemCount() throws JposException {
    checkOpenedClaimedEnabled(true, false, false);
    return 0;
  }

  public boolean getLightBarrierBackwardInterrupted() throws JposException {
    checkOpenedClaimedEnabled(true, false, false);
    // Always false; only the forward light barrier is tracked, through putEvent.
    return false;
  }

  public boolean getLightBarrierForwardInterrupted() throws JposException {
    checkOpenedClaimedEnabled(true, false, false);
    return lightBarrierForwardInterrupted;
  }

  public int getMotionStatus() throws JposException {
    checkOpenedClaimedEnabled(true, false, false);
    return motionStatus;
  }

  public int getPowerNotify() throws JposException {
    checkOpenedClaimedEnabled(true, false, false);
    return powerNotify;
  }

  public void setPowerNotify(int value) throws JposException {
    checkOpenedClaimedEnabled(true, false, false);
    // Refused while the device is enabled, and refused when enabling power reporting while
    // CapPowerReporting is JPOS_PR_NONE.
    if (deviceEnabled || (value == JposConst.JPOS_PN_ENABLED && doGetCapPowerReporting() == JposConst.JPOS_PR_NONE))
      throw new JposException(JposConst.JPOS_E_ILLEGAL, "PowerNotify can't be set now");
    powerNotify = value;
  }

  public int getPowerState() throws JposException {
    checkOpenedClaimedEnabled(true, false, false);
    return powerState;
  }

  public boolean getSecurityFlapBackwardOpened() throws JposException {
    checkOpenedClaimedEnabled(true, false, false);
    return false;
  }

  public boolean getSecurityFlapForwardOpened() throws JposException {
    checkOpenedClaimedEnabled(true, false, false);
    return securityFlapForwardOpened;
  }

  // ---- methods ----

  public void adjustItemCount(int direction, int count) throws JposException {
    // Item counting needs a claimed and enabled device; direction and count go to the hook without
    // checks.
    checkOpenedClaimedEnabled(true, true, true);
    doAdjustItemCount(direction, count);
  }

  public void resetItemCount(int direction) throws JposException {
    checkOpenedClaimedEnabled(true, true, true);
    doResetItemCount(direction);
  }

  public void moveBackward(int speed) throws JposException {
    checkOpenedClaimedEnabled(true, true, true);
    // Example with CapSpeedStepsBackward 3: speeds 1 to 3 pass, while 0 and 4 throw
    // JPOS_E_ILLEGAL; with CapMoveBackward false, every speed throws.
    if (!doGetCapMoveBackward() || speed < 1 || speed > doGetCapSpeedStepsBackward())
      throw new JposException(JposConst.JPOS_E_ILLEGAL, "moveBackward: wrong speed " + speed);
    doMoveBackward(speed);
  }

  public void moveForward(int speed) throws JposException {
    checkOpenedClaimedEnabled(true, true, true);
    // With CapSpeedStepsForward 0, every speed is refused.
    if (speed < 1 || speed > doGetCapSpeedStepsForward())
      throw new JposException(JposConst.JPOS_E_ILLEGAL, "moveForward: wrong speed " + speed);
    doMoveForward(speed);
  }

  public void resetBelt() throws JposException {
    checkOpenedClaimedEnabled(true, true, true);
    doResetBelt();
  }

  public void stopBelt() throws JposException {
    checkOpenedClaimedEnabled(true, true, true);
    doStopBelt();
  }

  public void compareFirmwareVersion(String firmwareFileName, int[] result) throws JposException {
    checkOpenedClaimedEnabled(true, true, true);
    // Capability checks come after the state check, so a disabled device reports JPOS_E_DISABLED
    // even where the capability is false.
    if (!doGetCapCompareFirmwareVersion())
      throw new JposException(JposConst.JPOS_E_ILLEGAL, "CapCompareFirmwareVersion is false");
    doCompareFirmwareVersion(firmwareFileName, result);
  }

  public void updateFirmware(String firmwareFileName) throws JposException {
    checkOpenedClaimedEnabled(true, true, true);
    if (!doGetCapUpdateFirmware())
      throw new JposException(JposConst.JPOS_E_ILLEGAL, "CapUpdateFirmware is false");
    doUpdateFirmware(firmwareFileName);
  }

  public void resetStatistics(String statisticsBuffer) throws JposException {
    checkOpenedClaimedEnabled(true, true, true);
    // resetStatistics and retrieveStatistics both need CapStatisticsReporting, while
    // updateStatistics needs CapUpdateStatistics.
    if (!doGetCapStatisticsReporting())
      throw new JposException(JposConst.JPOS_E_ILLEGAL, "CapStatisticsReporting is false");
    doResetStatistics(statisticsBuffer);
  }

  public void retrieveStatistics(String[] statisticsBuffer) throws JposException {
    checkOpenedClaimedEnabled(true, true, true);
    if (!doGetCapStatisticsReporting())
      throw new JposException(JposConst.JPOS_E_ILLEGAL, "CapStatisticsReporting is false");
    doRetrieveStatistics(statisticsBuffer);
  }

  public void updateStatistics(String statisticsBuffer) throws JposException {
    checkOpenedClaimedEnabled(true, true, true);
    if (!doGetCapUpdateStatistics())
      throw new JposException(JposConst.JPOS_E_ILLEGAL, "CapUpdateStatistics is false");
    doUpdateStatistics(statisticsBuffer);
  }
}
