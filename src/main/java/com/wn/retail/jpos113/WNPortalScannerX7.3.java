package com.wn.retail.jpos113;

import com.wn.rdbd.dmi.JavaCIMAdapter;
import com.wn.retail.jpos113.acoportal.X7.command.DisablePSCommand;
import com.wn.retail.jpos113.acoportal.X7.command.EnablePSCommand;
import com.wn.retail.jpos113.acoportal.X7.command.ScannerHealthCommand;
import com.wn.retail.jpos113.acoportal.X7.command.ScannerHealthExCommand;
import com.wn.retail.jpos113.acoportal.X7.command.SleepPSCommand;
import com.wn.retail.jpos113.dcal.DCALX7EventListener;
import com.wn.retail.jpos113.dcal.IRetailDevice;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;
import jpos.ScannerConst;
import jpos.events.DirectIOEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.ScannerService113;

/**
 * JavaPOS 1.13 Scanner service for a portal scanner reached through the dcal wrapper. It registers
 * itself as the dcal's X7 event listener while enabled.
 */
public class WNPortalScannerX7 extends
        WNBaseServiceWNLoggerBased implements ScannerService113, JposConst,
                                              ScannerConst, DCALX7EventListener {
    // ######################################
    // Constants and statics
    // ######################################
    private static boolean debug = false;
    // ######################################
    // Given with the Constructor
    // ######################################
    /**
     * thread send events to the application
     */
    protected EVTThread7 pEVT7 = null;
    /**
     * tcp thread for socket connection monitoring
     */
    protected SocketThread pSocket = null;
    /**
     * a Vector with Elements as DirectIOEvent to send events to the application
     */
    protected Vector vTunnel;
    /**
     * a Vector holding the scanned label image
     */
    protected Vector vImage;
    /**
     * a Vector holding the label for a scanned image
     */
    protected Vector vLabel;
    /**
     * a Vector holding the scanned label with the location of the scanning
     */
    protected Vector vLocate;
    /**
     * a Vector holding the scanned label with the volume measured
     */
    protected Vector vVolume;
    /**
     * a Vector holding the tracking information for the scanned label
     */
    protected Vector vTracking;
    /**
     * a Vector holding the tracking information for the scanned label and the
     * images too
     */
    protected Vector vTmpImage;
    /**
     * synch Object to accure data
     */
    private Object syncDataDirectIO = new Object();
    /**
     * true while this service is registered as event listener at the dcal
     */
    private volatile boolean addListenerActive = false;
    /**
     * protect against multiple items in one DirectIO event
     */
    private boolean waitEndItem;
    /**
     * set once the first enable has started the worker threads
     */
    private boolean firstEnable;
    private int maxEvents = 200;
    // some private class constant & variables
    private static String dlsEntrySide;
    private static String dlsExitSide;
    private static String dlsBottomScan;
    private static String dlsCameraInfo;
    private static String dlsSystemInfo;
    private static int missCamHealth;
    private static int totalCamera;
    private static boolean deeplySleep;
    /**
     * WuWaCIM interface Object
     */
    protected JavaCIMAdapter jcim = null;
    protected boolean getCIMData = false;
    private String respCommand = "";
    private int[] timeNr = new int[10];
    TimerTask myTask[] = new TimerTask[10];
    Timer myTimer;
    protected int notClaimedErrorCode;
    /**
     * holds the number of the actual transaction sent to the application
     */
    protected int directTransNr;
    /**
     * holds the number of the actual command response frame
     */
    protected int directFrameNr;
    /**
     * the actual dcal Wrapper
     */
    protected IRetailDevice dcal;

    @Override
    public void claim(int timeout) throws JposException {
    logger.debug("claim(timeout = %d)...", timeout);
    // Ensure the service instance is not closed.
    if (state == JPOS_S_CLOSED) {
        traceAndThrowJposException(new JposException(JPOS_E_CLOSED, "claim: device closed"));
    }
    // Validate the method arguments.
    if (timeout < 0 && timeout != JPOS_FOREVER) {
        traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "illegal parameter"));
    }
    // Return immediately if the device is already claimed.
    if (claimed) {
        logger.warn("device already claimed");
        return;
    }
    claimed = false;
    try {
        dcal.claim(timeout);
    } catch (JposException e) {
        logger.error("can't claim. %s", e.getMessage());
        // Remember why claiming failed: JPOS_E_CLAIMED if the device is held elsewhere, otherwise
        // JPOS_E_NOTCLAIMED. setDeviceEnabled and checkHealth report this code while not claimed.
        notClaimedErrorCode = (e.getErrorCode() == JposConst.JPOS_E_CLAIMED) ? JposConst.JPOS_E_CLAIMED
            : JposConst.JPOS_E_NOTCLAIMED;
        traceAndThrowExceptionFromDCAL(e, "can't claim");
    }
    // When the device is claimed, it should start with an empty event buffer
    clearAllEvents();
    claimed = true;
    startEventThread("WNPortalScannerX7-EventThread", maxEvents);
    logger.debug("...claim() returns");
}

/**
 * Enables or disables the portal scanner.
 */
@Override
public void setDeviceEnabled(boolean deviceEnabled) throws JposException {
    boolean ret = true;
    logger.debug("set method DeviceEnabled(%b)...", deviceEnabled);
    if (state == JPOS_S_CLOSED) {
        traceAndThrowJposException(new JposException(JPOS_E_CLOSED, "setDeviceEnabled: device closed"));
    }
    if (!claimed) {
        traceAndThrowJposException(new JposException(notClaimedErrorCode, "setDeviceEnabled: device not claimed"));
    }
    // Refuse while the socket thread reports a reconnection in progress. This check comes before
    // the same-state return, so even a request that would change nothing fails during
    // reconnection.
    if (pSocket != null && pSocket.socketThreadActive) {
        logger.error("device enable reconnection phase device not connected");
        throw new JposException(JposConst.JPOS_E_FAILURE, "setDeviceEnable(): reconnection phase...device not connected");
    }
    if (this.deviceEnabled == deviceEnabled) {
        return;
    }
    if (deviceEnabled) {
        vTunnel = new Vector<Object>();
        vImage = new Vector<Object>();
        vLabel = new Vector<Object>();
        vLocate = new Vector<Object>();
        vVolume = new Vector<Object>();
        vTracking = new Vector<Object>();
        vTmpImage = new Vector<Object>();
        for (int i = 0; i < 10; i++) {
            timeNr[i] = 0;
        }
        // A fresh Timer per enable. A non-zero timeNr[i] marks myTask[i] as scheduled. The slots
        // are zeroed here so that disabling cancels only tasks armed during this enable.
        myTimer = new Timer();
        if (!dcal.isEnabled()) {
            logger.trace("setDeviceEnabled(true):activating scanner.");
            // addListenerActive keeps this service from registering twice at the dcal. Every
            // rollback path resets it together with removeEventListener.
            if (!addListenerActive) {
                try {
                    dcal.addEventListener(this);
                    addListenerActive = true;
                } catch (JposException je) {
                    if (logger.isErrorEnabled()) {
                        logger.error("can't addEventListener");
                    }
                    traceAndThrowExceptionFromDCAL(je, "can't addEventListener");
                }
            }
            // #############
            // Enable Device for DirectIO and send events
            // #############
            this.deviceEnabled = deviceEnabled;
            try {
                dcal.enable();
            } catch (JposException je) {
                // undo the enable and report the error
                dcal.disable();
                dcal.removeEventListener(this);
                addListenerActive = false;
                this.deviceEnabled = false;
                logger.error("enable failed");
                traceAndThrowExceptionFromDCAL(je, "enable failed");
            }
        }
        // Flush runs even when the dcal was already enabled.
        dcal.flush(1000);
        // formal enable before we can send the disable
        this.deviceEnabled = deviceEnabled;
        // clear all buffer
        synchronized (syncDataDirectIO) {
            vImage.clear();
            vLabel.clear();
            vLocate.clear();
            vVolume.clear();
            vTracking.clear();
        }
        vTunnel.clear();
        vTmpImage.clear();
        // Every enable starts item assembly and the transaction and frame counters from zero.
        waitEndItem = false;
        directTransNr = 0;
        directFrameNr = 0;
        // The health checks here and the thread start below run only on the first enable after
        // claim. release clears firstEnable, so a plain disable/enable cycle skips them.
        if (!firstEnable) {
            try {
                send4Response(new ScannerHealthCommand());
            } catch (JposException je) {
                // undo the enable and report the error
                dcal.disable();
                dcal.removeEventListener(this);
                addListenerActive = false;
                this.deviceEnabled = false;
                // this is a error state
                state = JPOS_S_ERROR;
                logger.error("device enable get check Health from device with error: %s", je.getMessage());
                throw new JposException(je.getErrorCode(), je.getErrorCodeExtended(),
                    "setDeviceEnable(): send2Scanner() checkHealth fails: " + je.getMessage(), je);
            }
            // Analyse CheckHealth Text parse the values instance variables
            parseHealthText();
            // handle checkSystemInfo state
            logger.debug("deviceEnabled System Ready=" + dlsSystemInfo.charAt(0));
            switch (dlsSystemInfo.charAt(0)) {
            case 'R':
                // check for ready state, portal scanner is running
                logger.debug("the portal scanner is in running state");
                break;
            case 'B':
                // check for booting state, report not yet ready message
                logger.warn("the portal scanner is not yet ready");
                dcal.disable();
                dcal.removeEventListener(this);
                addListenerActive = false;
                this.deviceEnabled = false;
                traceAndThrowJposException(new JposException(JPOS_E_FAILURE, 110,
                    "setDeviceEnabled: failed...portal in booting state"));
            case 'I':
                // check for scanner state, status update event
                logger.warn("the portal scanner has failed, but scanning can reduced continue.");
                // Event number 90 with data 0 tells the application that scanning continues in a
                // reduced mode.
                putEvent(new DirectIOEvent(callbacks.getEventSource(), 90, 0,
                    null), null);
                break;
            case 'F':
                // check for critical state, restart by power the portal scanner
                logger.error("the portal scanner has critical state and will need to be rebooted.");
                dcal.disable();
                dcal.removeEventListener(this);
                addListenerActive = false;
                this.deviceEnabled = false;
                traceAndThrowJposException(new JposException(JPOS_E_FAILURE, 111,
                    "setDeviceEnabled: failed...portal in critical state"));
            default:
                // unknown state, report status
                logger.warn("the portal scanner has unknown state, we are going on...");
                break;
            }
            logger.debug("deviceEnabled System Ready=" + dlsSystemInfo.charAt(0));
            try {
                // A failed extended health request is fatal like the basic one. A failure while
                // parsing its reply is only logged, because that reply only feeds the log.
                send4Response(new ScannerHealthExCommand());
            } catch (JposException je) {
                // undo the enable and report the error
                dcal.disable();
                dcal.removeEventListener(this);
                addListenerActive = false;
                this.deviceEnabled = false;
                // this is a error state
                state = JPOS_S_ERROR;
                logger.error("device enable get check Health extended from device with error: %s", je.getMessage());
                throw new JposException(je.getErrorCode(), je.getErrorCodeExtended(),
                    "setDeviceEnable(): send2Scanner() checkHealtExtended fails: " + je.getMessage(), je);
            }
            // We do only put some messages into the log file
            try {
                logger.debug("Some health extended: ");
                parseHealthExtended();
            } catch (Exception je) {
                logger.warn("device enable get check Health extended XML with error: %s", je.getMessage());
            }
        }
        // If Enable fails, the scanner may already have been enabled, so a Disable is sent and
        // deviceEnabled is left false. The block below then retries Enable once. If the Disable
        // also fails, the dcal is disabled and unregistered only when it is still enabled, and the
        // service goes to JPOS_S_ERROR.
        try {
            logger.debug("setDeviceEnable(): send Enable command");
            send2Scanner(new EnablePSCommand());
            // deeplySleep is cleared after a successful Enable, so a later disable sends
            // DisablePSCommand again.
            deeplySleep = false;
        } catch (JposException je) {
            this.deviceEnabled = false;
            try {
                logger.debug("setDeviceEnable(): send Disable, maybe Enabled before");
                deeplySleep = false;
                send2Scanner(new DisablePSCommand());
            } catch (JposException al) {
                if (dcal.isEnabled()) {
                    dcal.disable();
                    dcal.removeEventListener(this);
                    this.deviceEnabled = false;
                    addListenerActive = false;
                }
                // this is a error state
                state = JPOS_S_ERROR;
                throw new JposException(al.getErrorCode(), al.getErrorCodeExtended(),
                    "setDeviceEnable(): send2Scanner() fails: " + al.getMessage(), al);
            }
        }
        if (!this.deviceEnabled) {
            try {
                logger.debug("setDeviceEnable(): send Enable command again");
                send2Scanner(new EnablePSCommand());
                deeplySleep = false;
                logger.debug("setDeviceEnable(): send Enable command again");
            } catch (JposException je) {
                if (dcal.isEnabled()) {
                    dcal.disable();
                    this.deviceEnabled = false;
                    dcal.removeEventListener(this);
                    addListenerActive = false;
                }
                this.deviceEnabled = false;
                // this is an error state
                state = JPOS_S_ERROR;
                throw new JposException(je.getErrorCode(), je.getErrorCodeExtended(),
                    "setDeviceEnable(): send2Scanner() fails: " + je.getMessage(), je);
            }
        }
        // The event and reconnect threads are created once per claim; release stops them through
        // closeThreads.
        if (!firstEnable) {
            logger.trace("setDeviceEnable(): start EventThread");
            pEVT7 = new EVTThread7();
            pEVT7.setName("PortalScannerEvent");
            pEVT7.finEVTAsyncThread = false;
            pEVT7.start();
            logger.trace("setDeviceEnable(): start CheckHealthThread");
            // we don't use the HealthThread in this implementation
            logger.trace("setDeviceEnable(): start SocketThread");
            pSocket = new SocketThread();
            pSocket.setName("Re-Connect");
            pSocket.finSocketThread = false;
            pSocket.start();
        }
        firstEnable = true;
        if (getCIMData && jcim != null) {
            jcim.addMonitoringEntry(1, 0, 3, "Scanner is enabled", "");
            jcim.addMonitoringEntry(2, 0, 5, "Scanner is online", "");
        }
        // A power state event is queued only when the application turned power notification on.
        if (powerNotify == JPOS_PN_ENABLED) {
            powerState = JPOS_PS_ONLINE;
            // Queue the power state event.
            putEvent(new StatusUpdateEvent(callbacks.getEventSource(), JPOS_PS_ONLINE), null);
        } else {
            powerState = JPOS_PS_UNKNOWN;
        }
        checkEvents();
        if (getCIMData && jcim != null) {
        }
        // JPOS_S_IDLE is reached only after every enable step succeeded.
        state = JPOS_S_IDLE;
    } else {
        logger.trace("setDeviceEnabled():deactivating  scanner.");
        powerState = JPOS_PS_UNKNOWN;
        // when you disable data events they dont accumulates
        this.deviceEnabled = deviceEnabled;
        // clear all Timers
        for (int i = 0; i < 10; i++) {
            if (timeNr[i] != 0) {
                myTask[i].cancel();
                timeNr[i] = 0;
            }
        }
        // send only disable by no deeplySleep flag
        if (!deeplySleep) {
            DisablePSCommand cmd = new DisablePSCommand();
            try {
                logger.debug("setDeviceEnable(): suppress send disable 2 Scanner()");
                send2Scanner(cmd);
            } catch (JposException je) {
                // only log, disabling goes on
                logger.warn("warning setDeviceEnable(): send disable 2 Scanner() fails");
            }
        } else {
            logger.debug("setDeviceEnabled() don't send disable sleeply mode");
        }
    }
    logger.debug("setDeviceEnabled() returns");
}

/**
 * send release and power to standby
 */
@Override
public void release() throws JposException {
    logger.debug("release()");
    // Disabling first sends the Disable command while the device is still claimed.
    if (deviceEnabled) {
        setDeviceEnabled(false);
    }
    // clear data count
    dataCount = 0;
    // Sleep and thread shutdown run only when an enable after claim started them. The dcal is
    // enabled again if needed so SleepPSCommand can be sent. Failures of Sleep, dcal disable and
    // thread closing are ignored so that release goes on.
    if (firstEnable) {
        // check if DCAL enabled
        if (!dcal.isEnabled()) {
            logger.trace("release device is disabled.");
            try {
                dcal.enable();
            } catch (JposException je) {
                logger.error("release() enable dcal failed");
                traceAndThrowExceptionFromDCAL(je, "enable dcal failed");
            }
        }
        try {
            SleepPSCommand cmd = new SleepPSCommand(21);
            send2Scanner(cmd);
            deeplySleep = true;
            logger.error("Deeply (deprecated) Send Sleep Lightly back not yet");
        } catch (JposException je) {
            logger.debug("Send Sleep lightly (deeply deprecated) in release Exception");
        }
        try {
            logger.debug("Try to disable DCAL and remove listener");
            dcal.disable();
            dcal.removeEventListener(this);
            addListenerActive = false;
        } catch (JposException e) {
            // nothing to do
        }
        // close all threads
        try {
            logger.debug("Try to close thread");
            closeThreads();
        } catch (Exception e) {
            logger.error("can't close Threads");
        }
        firstEnable = false;
    }
    if (getCIMData && jcim != null) {
        jcim.addMonitoringEntry(1, 0, 4, "Scanner is disabled", "");
    }
    // release DCAL, but only dispose Object, not thread
    try {
        logger.debug("setDeviceDisable(): dcal release");
        dcal.release();
    } catch (JposException e) {
        logger.error("can't release. %s", e.getMessage());
        // After a failed release the device is reported as not claimed.
        notClaimedErrorCode = JposConst.JPOS_E_NOTCLAIMED;
        traceAndThrowExceptionFromDCAL(e, "can't release");
    }
    claimed = false;
    logger.debug("setDeviceDisable(): stop EventTread");
    // stop event thread
    stopEventThread();
    clearAllEvents();
    logger.debug("release() returns");
}

@Override
public void close() throws JposException {
    logger.debug("close()...");
    if (deviceEnabled) {
        setDeviceEnabled(false);
    }
    if (claimed) {
        release();
    }
    // reset the instance members to the closed state
    initializeMembers();
    if (getCIMData && jcim != null) {
        jcim.addMonitoringEntry(1, 0, 2, "Scanner is closed", "");
        jcim.dispose();
    }
    logger.debug("close() ...leave");
}

/**
 * Checks the health of the device; only the internal level is supported.
 */
@Override
public void checkHealth(int level) throws JposException {
    // Only JPOS_CH_INTERNAL is supported. It asks the scanner for health and formats the stored
    // health fields into checkHealthText.
    logger.debug("checkHealth(level = %d)", level);
    if (!claimed) {
        traceAndThrowJposException(new JposException(notClaimedErrorCode, "device not claimed"));
    }
    if (!deviceEnabled) {
        traceAndThrowJposException(new JposException(JPOS_E_DISABLED, "device not enabled"));
    }
    switch (level) {
    case JposConst.JPOS_CH_INTERNAL:
        // A failed health request is rethrown with its error codes kept.
        try {
            send4Response(new ScannerHealthCommand());
        } catch (JposException je) {
            throw new JposException(je.getErrorCode(), je.getErrorCodeExtended(),
                "checkHealth(): send4Response() fails: " + je.getMessage(), je);
        }
        // formulate respones
        checkHealthText = respCommand;
        StringBuffer healthText = new StringBuffer();
        healthText.append("SystemState=");
        healthText.append(dlsSystemInfo);
        healthText.append(";CamState=");
        healthText.append(dlsCameraInfo);
        healthText.append(";MissedCam=");
        // The counts are masked to 0..255 before printing. For example, missCamHealth 2 and
        // totalCamera 12 give "2 of 12", and a value of -1 would print as 255.
        healthText.append((Integer.toString(missCamHealth & 0xff) + " of " + Integer.toString(totalCamera & 0xff)));
        healthText.append(" EntrySide=");
        healthText.append(dlsEntrySide);
        healthText.append(";ExitSide=");
        healthText.append(dlsExitSide);
        healthText.append(";BottomScan=");
        healthText.append(dlsBottomScan);
        checkHealthText = healthText.toString();
        logger.debug("HealthText= %s", checkHealthText);
        break;
    case JposConst.JPOS_CH_EXTERNAL:
        checkHealthText = "this health check level for WNScanner is not supported";
        traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "level not supported"));
        break;
    case JposConst.JPOS_CH_INTERACTIVE:
        checkHealthText = "this health check level for WNScanner is not supported";
        traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "level not supported"));
    default:
        checkHealthText = "unknown level for health check";
        traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "unknown level"));
        break;
    }
}
}
