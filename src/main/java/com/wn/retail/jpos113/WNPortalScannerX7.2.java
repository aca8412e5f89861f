package com.wn.retail.jpos113;

import com.wn.log.WNLogger;
import com.wn.log.liblogger.WNLibLoggerFactory;
import com.wn.rdbd.dmi.JavaCIMAdapter;
import com.wn.retail.jpos113.dcal.DCALX7EventListener;
import com.wn.retail.jpos113.dcal.IRetailDevice;
import com.wn.retail.jpos113.dcal.TraceRetailDevice;
import java.io.BufferedWriter;
import java.io.File;

import jpos.JposConst;
import jpos.JposException;
import jpos.ScannerConst;
import jpos.services.EventCallbacks;
import jpos.services.ScannerService113;

/**
 * JavaPOS service for Portal Scanner
 */
public class WNPortalScannerX7 extends WNBaseServiceWNLoggerBased implements ScannerService113, JposConst, ScannerConst, DCALX7EventListener {
    // System Service parameters
    private static boolean debug = false;
    protected static BufferedWriter imageOut = null;

    private volatile boolean answerReceived = false;
    // response for enable/disable/info
    private volatile boolean responseReceived = false;
    private volatile boolean addListenerActive = false;
    /**
     * This is a shared empty array, so scanData and scanDataLabel are never null after
     * construction or reset.
     */
    private static final byte[] ZEROBYTEARRAY = new byte[0];

    // check Items parameter from XML
    private String cfgtemp = "";
    private String fPrefix = "";
    private String filePre = "";
    private String iDirectory = "";
    private boolean delFile = true;
    private boolean image2Store = false;
    private boolean image2Memory = false;
    private boolean firstEnable;
    private int reconnectTime = 1000;
    private int connectResponse = 0;
    private int maxImages = 0;
    // CIM Xpert part
    private static int messageSum = 0;
    private static byte readLabel = 0;
    private static byte readChoice = 0;
    private static byte readImage = 0;
    private static byte readLocate = 0;
    private static byte readVolume = 0;
    private static byte readTrack = 0;
    private static int act_itemID = 0;
    private static int act_imageID = 0;

    //eeprom data
    private static String dlsEntrySide;
    private static String dlsExitSide;
    private static String dlsBottomScan;
    private static String dlsCameraInfo;
    private static String dlsSystemInfo;
    //parameter information
    private static byte[] camsX;
    private static int missedIllum;
    private static int missedCamera;
    private static int missCamHealth;
    private static int loadCamera;
    private static int exceptCamera;
    private static int totalCamera;
    private static int measureProc;
    private static boolean deeplySleep;
    private static boolean startUpPortal;
    // Update Flag untill Codelock left for X7
    private static boolean updateMode = false;
    private static boolean upPendtmp = false;      //help variable for any update

    // (readbcr) only one time
    protected JavaCIMAdapter jcim = null;
    protected boolean getCIMData = false;
    //(readbcr) needed for CIM
    protected boolean decodeData;
    protected byte[] scanData = ZEROBYTEARRAY;
    protected byte[] scanDataLabel = ZEROBYTEARRAY;

    protected int scanDataType;

    protected boolean opened;

    protected int notClaimedErrorCode;

    protected int threshold;
    protected int distance;
    protected int timeout_next_element;
    protected int delay_update_event;

    protected byte[][] controlStrings;

    protected String errorText;     // device status text according to last error state

    protected String errorTextextended;

    protected int errorCode;        // NO_ERROR: doesn't corcern

    protected OSServiceConfiguration serviceConfiguration;
    protected IRetailDevice dcal;

    private String logicalname;

    protected byte[] internalScanDataBuffer;
    protected byte barcode_modifier;
    protected byte barcode_modifier2;

    private static final byte[][] changeAIMTypes = {
            {(byte) 69, (byte) 65},             // "EA"
            {(byte) 65, (byte) 77},             // "AM"
            {(byte) 67, (byte) 75},             // "CK"
            {(byte) 70, (byte) 78},             // "FN"
            {(byte) 71, (byte) 76},             // "GL"
            {(byte) 73, (byte) 73},             //
            {(byte) 88, (byte) 88}
    };

    // Code Typs for CIM Event put in array
    private static final String[] codeNames =
            {"UPCA", "UPCE", "JAN8", "EAN8", "JAN13", "EAN13", "TF", "ITF", "Codabar", "Code39", "Code93", "Code128",
                    "UPCA_S", "UPCE_S", "UPCD1", "UPCD2", "UPCD3", "UPCD4", "UPCD5", "EAN8_S", "EAN13_S",
                    "EAN128", "OCRA", "OCRB", "PDF417", "MAXICODE", "GS1", "GS1E", "DATAMATRIX", "OTHER"};
    /**
     * This array is index-parallel to codeNames and both hold 30 entries. JAN8/EAN8 share 103 and
     * JAN13/EAN13 share 104, so the code alone cannot distinguish those names.
     */
    private static final int[] codeCodes =         // Data
            {101, 102, 103, 103, 104, 104, 105, 106, 107, 108, 109, 110,
                    111, 112, 113, 114, 115, 116, 117, 118, 119,
                    120, 121, 122, 201, 202, 131, 132, 203, 501};

    /**
     * This is an instance field, and open() assigns it by reference, so scanLabelTypes and this
     * array share the same entries. Type 201 is used for both the "Q" and the "S" entry, so the
     * type number alone cannot tell those two apart.
     */
    private ScanLabelTypes[] scanLabelTypes0
            = new ScanLabelTypes[] {
            new ScanLabelTypes(101, "A", 13, 0, 0, 0, null, "0*"),    // UPC-A
            new ScanLabelTypes(111, "A", 15, 18, 0, 0, null, "0*"),    // UPC-A with add-on
            new ScanLabelTypes(102, "C", 6, 0, 0, 0, "0"),       // UPC-E
            new ScanLabelTypes(102, "C", 7),                       // UPC-E
            new ScanLabelTypes(112, "C", 8, 11, 0, 0, "0"),      // UPC-E with add-on
            new ScanLabelTypes(112, "C", 9, 12),                   // UPC-E with add-on
            new ScanLabelTypes(113, "D1", 255),                     // UPC/EAN digits1,2
            new ScanLabelTypes(114, "D2", 255),                     // UPC/EAN digits1,5
            new ScanLabelTypes(115, "D3", 255),                     // UPC/EAN digits1,2
            new ScanLabelTypes(116, "D4", 255),                     // UPC/EAN digits1,5
            new ScanLabelTypes(117, "D5", 255),                     // UPC/EAN digits1,5
            new ScanLabelTypes(103, "B", 7, 8),                  // EAN-8
            new ScanLabelTypes(118, "B", 10, 13),                  // EAN-8
            new ScanLabelTypes(104, "A", 13),                      // EAN-13
            new ScanLabelTypes(119, "A", 15, 18),                  // EAN-13
            new ScanLabelTypes(120, "P", 255),                           // EAN128
            new ScanLabelTypes(105, "H", 255),                           // Codabar
            new ScanLabelTypes(106, "I", 255),                           // ITF
            new ScanLabelTypes(107, "N", 255),                           // Code93
            new ScanLabelTypes(108, "M", 255),                           // Code39
            new ScanLabelTypes(109, "L", 255),                           // Standard 2 of 5 (TF)
            new ScanLabelTypes(110, "K", 255),                           // Code128
            new ScanLabelTypes(121, "F", 255),                           // OCR-A
            new ScanLabelTypes(122, "G", 255),                           // OCR-B
            new ScanLabelTypes(201, "Q", 255),                      // MaxiCode (not changed yet)
            new ScanLabelTypes(201, "S", 255),                           // PDF417
            new ScanLabelTypes(202, "T", 255),                           // Datamatrix
            new ScanLabelTypes(203, "R", 255),                      // QR Code (not changed yet)
            new ScanLabelTypes(131, "E", 14, 16),            // GS1
            new ScanLabelTypes(132, "E", 255),          // GS1E (not changed yet)
            new ScanLabelTypes(0, "X", 255)          //  cd 0 should never deliver length 255,
    };                                          // this one is mapped to code type 501 = "OTHER"

    /**
     * This stays null until open() fills it.
     */
    private ScanLabelTypes[] scanLabelTypes = null;

    static {
        try {
            // Boolean.getBoolean is true only if the system property exists and equals "true",
            // ignoring case. If the property cannot be read because of a SecurityException, debug
            // output stays off.
            debug = Boolean.getBoolean("WNJavaPOS.debug.ds.PortalScanner");
        } catch (SecurityException e) {
            debug = false;
        }
    }

    /**
     * Constructor.
     */
    public WNPortalScannerX7() {
        super("DS-WNPortalScanner", true);
        initializeMembers();
    }

    public WNPortalScannerX7(WNLogger logger) {
        super(logger, true);
        initializeMembers();
    }

    /**
     * Resets per-instance state and also the static device fields (camsX, the dls* strings and the
     * camera counters), which every instance of this class shares, so running this for one
     * instance clears them for all. Both constructors call it. The System.gc() call below is only
     * a request to the JVM.
     */
    protected void initializeMembers() {
        // initialize part of members variable which as to be reinitialized after release()
        autoDisable = false;
        capCompareFirmwareVersion = false;
        capPowerReporting = JPOS_PR_STANDARD;
        capStatisticsReporting = false;
        capUpdateFirmware = false;
        capUpdateStatistics = false;
        checkHealthText = "";
        claimed = false;
        dataCount = 0;
        dataEventEnabled = false;
        deviceEnabled = false;
        freezeEvents = false;
        powerNotify = JPOS_PN_DISABLED;
        powerState = JPOS_PS_UNKNOWN;
        state = JPOS_S_CLOSED;

        physicalDeviceDescription = "";
        physicalDeviceName = "[Error]";

        decodeData = false;
        scanData = ZEROBYTEARRAY;
        scanDataLabel = ZEROBYTEARRAY;
        scanDataType = 0;
        answerReceived = false;
        responseReceived = false;
        opened = false;
        // This allocates a fresh 100-byte buffer on each reset; the old buffer is not reused.
        internalScanDataBuffer = new byte[100];
        barcode_modifier = 0;
        barcode_modifier2 = 0;
        controlStrings = (byte[][]) null;
        firstEnable = false;

        addListenerActive = false;

        errorText = "";
        errorTextextended = "";
        errorCode = 0;
        notClaimedErrorCode = JPOS_E_NOTCLAIMED;

        camsX = new byte[24];
        dlsEntrySide = "-(--------)";
        dlsExitSide = "-(--------)";
        dlsBottomScan = "-(--------)";
        dlsCameraInfo = "-";
        dlsSystemInfo = "-";

        missedIllum = 0;
        missedCamera = 0;
        missCamHealth = 0;
        loadCamera = 0;
        exceptCamera = 0;
        totalCamera = 0;
        measureProc = 0;
        deeplySleep = false;
        startUpPortal = false;

        callbacks = null;
        //again Garbage Collector
        System.gc();
    }

    // open() implements ScannerService* method open(): Java service objects are
    // permanent in memory as long as they are opened. The JavaPOSScanner service
    // object is constructed outside of service package (in UserScanner). In this
    // one-for-one constructed service, we have open() instead of constructor so
    // and we had logicalname not before.

    @Override
    public void open(String logicalName, EventCallbacks cb) throws JposException {
        String loggerBaseName = loggerBaseName(logicalName);
        // This replaces the logger set by the constructor with one named after the logical name.
        logger = WNLibLoggerFactory.getLogger(loggerBaseName, WNPortalScannerX7.class.getName());

        logicalname = logicalName;
        callbacks = cb;

        logger.debug("open(logicalName = \"%s\", ...)", logicalName);

        // Opening again only logs a warning; the rest of open() runs anyway and overwrites the
        // existing settings.
        if (state != JPOS_S_CLOSED)
            logger.warn("Scanner already open.");

        // open now connects to DCAL service and sets various member variables
        try {
            // The device is registered under "Scanner." plus the logical name, for example
            // "Scanner.Scan1".
            dcal = TraceRetailDevice.instanciateRetailDevice("Scanner." + logicalname, "DS-WNPortalScanner");
        } catch (JposException je) {
            traceAndThrowExceptionFromDCAL(je, "can't create device: RetailDevice");
        }

        try {
            serviceConfiguration = new OSServiceConfiguration(logicalname);
        } catch (Exception e) {
            logger.error("can't create object: OSServiceConfiguration");
            JposException je = new JposException(JPOS_E_ILLEGAL, "can't create object" + logicalname);
            traceAndThrowJposException(je);
        }
        // params SoPi, threshold, distance, timeout_next_element
        cfgtemp = serviceConfiguration.getValue("threshold");
        if (cfgtemp == null) {
            threshold = 10000;
            logger.warn("threshold for SoPi is missing use default 10000");
        } else threshold = string2Int(cfgtemp, -2, 0);

        cfgtemp = serviceConfiguration.getValue("distance");
        if (cfgtemp == null) {
            distance = 1000;
            logger.warn("distance for SoPi is missing use default 1000");
        } else distance = string2Int(cfgtemp, -2, 0);

        cfgtemp = serviceConfiguration.getValue("timeout");
        if (cfgtemp == null) {
            timeout_next_element = 4000;
            logger.warn("timeout for next data element missing from interface use default 4000");
        } else timeout_next_element = string2Int(cfgtemp, -2, 0);

        // ----------------------------------------------------------------
        // The getDMIInfo entry controls whether CIM data is collected
        // option disable flag read from xml
        // |-- <entry name="getCIMData" type="java.lang.String" value="false">

        // get the entry for controlling java CIM part ---------------------------
        cfgtemp = serviceConfiguration.getValue("getDMIInfo");

        if (cfgtemp != null) {

            // Only "on" and "off" are accepted, in any letter case. Any other value fails open(),
            // and a missing entry leaves CIM off.
            if (cfgtemp.equalsIgnoreCase("on")) {
                getCIMData = true;
            } else if (cfgtemp.equalsIgnoreCase("off")) {
                getCIMData = false;
            } else {
                logger.error("illegal getDMIInfo value = %s", cfgtemp);
                traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "llegal getDMIInfo valueg" + cfgtemp));
            }
        } else {
            logger.warn("entry 'getCIMData ' not found: set to default (false)");
            getCIMData = false;
        }
        // ----------------------------------------------------------------------------------------

        // generating Label Types to array
        try {
            // This copies the reference, not the array. The loop below runs only when trace
            // logging is enabled.
            scanLabelTypes = scanLabelTypes0;
            // to check output
            if (logger.isTraceEnabled()) {
                logger.trace("ScanLabelTypes:");
                for (int i = 0; i < scanLabelTypes.length; i++) {
                    String lensStr = "";
                    for (int j = 0; j < scanLabelTypes[i].lens.length; j++) {
                        lensStr += " " + scanLabelTypes[i].lens[j];
                    }
                    logger.trace("   ScanLabelTypes #%d: type=%d, precedings='%s', postcedings='%s', " +
                                    "codeHeader='%s', matchPattern='%s', lens=%s, cd=%d, cdTD=%d"
                            , i, scanLabelTypes[i].type
                            , transformFromByteArray(scanLabelTypes[i].precedings)
                            , transformFromByteArray(scanLabelTypes[i].postcedings)
                            , transformFromByteArray(scanLabelTypes[i].codeHeader)
                            , transformFromByteArray(scanLabelTypes[i].matchPattern)
                            , lensStr
                            , scanLabelTypes[i].cd
                            , scanLabelTypes[i].cdToDeliver
                    );
                }
            }
        } catch (Exception e) {
            traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "can't create object: " + e.getMessage(), e));
        }
        // ----------------------------------------------------------------------------------------

        //
        // check for optional configuration string 'ReconnectDelay'.

        cfgtemp = serviceConfiguration.getValue("reconnectDelay");
        if (cfgtemp != null) {
            int rt = 1000;
            try {
                rt = Integer.parseInt(cfgtemp.trim(), 10);
            } catch (Exception e) {
                throw new JposException(JPOS_E_ILLEGAL,
                        "invalid optional configuration string 'ReconnectDelay', number string expected");
            }
            if (rt < 0) {
                throw new JposException(JPOS_E_ILLEGAL,
                        "invalid optional configuration string 'ReconnectDelay', not negative number string expected");
            }
            // Delays below 1000 ms are raised to 1000 ms, for example 500 becomes 1000 while 2500
            // stays 2500. Non-numeric or negative values fail open() with JPOS_E_ILLEGAL.
            reconnectTime = rt > 1000 ? rt : 1000;
        }
        //
        // check for optional configuration string 'checkConnectResponse'.

        cfgtemp = serviceConfiguration.getValue("checkConnectResponse");
        if (cfgtemp != null) {
            int ctime = 0;
            try {
                ctime = Integer.parseInt(cfgtemp.trim(), 10);
            } catch (Exception e) {
                throw new JposException(JPOS_E_ILLEGAL,
                        "invalid optional configuration string 'checkConnectResponse', number string expected");
            }
            if (ctime < 0) {
                throw new JposException(JPOS_E_ILLEGAL,
                        "invalid optional configuration string 'checkConnectResponse', not negative number string expected");
            }
            // A value of 0 is accepted but leaves connectResponse at whatever value it already
            // holds, because initializeMembers does not reset it.
            if (ctime > 0) {                        // only useable if > 0
                connectResponse = ctime;
            }
        }
        //
        // Check for additional configuration string 'itemDirectory'.
        // if there isn't one, set default value to ""
        cfgtemp = serviceConfiguration.getValue("itemDirectory");
        if (cfgtemp == null || cfgtemp.length() == 0) {
            iDirectory = "";
        } else {
            iDirectory = cfgtemp;
        }
        //
        // maximum images in Directory
        cfgtemp = serviceConfiguration.getValue("maxImages");
        // maxImages is read even when the entry is missing. A result of -2 is replaced by the
        // default of 20.
        maxImages = string2Int(cfgtemp, -2, 0);

        if (maxImages == -2) maxImages = 20;
        //

        // reading actual image Prefix
        //
        cfgtemp = serviceConfiguration.getValue("filePrefix");
        if (cfgtemp == null || cfgtemp.length() == 0) {
            filePre = "uEye-";
        } else {
            filePre = cfgtemp;
        }
        //
        // get flag for deleting files after use
        cfgtemp = serviceConfiguration.getValue("deleteFile");
        // Deleting old pictures is off unless the value, after trimming, equals "true" in any
        // letter case.
        if (cfgtemp == null || cfgtemp.length() == 0) {
            delFile = false;
        } else {
            delFile = cfgtemp.trim().equalsIgnoreCase("true");
        }

        //
        // Check for additional configuration string 'imageStore'.
        // if there isn't one, set default value to "false"
        cfgtemp = serviceConfiguration.getValue("imageStore");
        // As with deleteFile, only the trimmed text "true" in any case enables this; anything else
        // disables it.
        if (cfgtemp == null || cfgtemp.length() == 0) {
            image2Store = false;
        } else {
            image2Store = cfgtemp.trim().equalsIgnoreCase("true");
        }

        //
        // Check for additional configuration string 'imageMemory'.
        // if there isn't one, set default value to "false"
        cfgtemp = serviceConfiguration.getValue("imageMemory");
        if (cfgtemp == null || cfgtemp.length() == 0) {
            image2Memory = false;
        } else {
            image2Memory = cfgtemp.trim().equalsIgnoreCase("true");
        }

        // setting value time to wait for next X6 reader reaction after disable before new image take event

        cfgtemp = serviceConfiguration.getValue("itemDelay");
        if (cfgtemp == null) {
            delay_update_event = 2000;
            logger.warn("delay for next command to x6 scanner after disable default 2000");
        } else delay_update_event = string2Int(cfgtemp, -2, 0);
        //
        String fileSeparator = File.separator;

        // This adds a separator only when one is missing. For example, iDirectory "/data/img" with
        // filePrefix "scan-" gives "/data/img/scan-". An empty directory gives the separator
        // followed by the prefix.
        if (iDirectory.endsWith(fileSeparator)) {
            fPrefix = iDirectory + filePre;
        } else {
            fPrefix = iDirectory + fileSeparator + filePre;
        }
        // ------------------------------------------------------------------------------------
        // A non-null result of getConfigurationStrings() is reported as an error.
        // ------------------------------------------------------------------------------------
        String err = getConfigurationStrings(logicalName);
        if (err != null) {
            try {
                throw new Exception("getConfigurationString(): " + err);
            } catch (Exception e) {
                traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "WNPortalScanner Open(): " + e.getMessage(), e));
                // This throw makes sure open() ends with an exception even if
                // traceAndThrowJposException returns normally.
                throw new JposException(JPOS_E_ILLEGAL, "WNPortalScanner Open(): " + err);
            }
        }   // no else: no controlStrings defined for service

        // The state becomes idle before the file cleanup and the CIM setup. Failures in those
        // later steps are logged or switch CIM off; they never fail open().
        opened = true;
        state = JPOS_S_IDLE;
        firstEnable = false;

        // checking and deleting pictures in eventually existing folder from last action
        if (delFile) {
            try {
                File dir = new File(iDirectory);

                // An empty itemDirectory gives new File(""), which is not a directory. That skips
                // the substring() call below, which would throw on an empty string.
                if (dir.isDirectory()) {            // directory exist test check later because of Exceptions !!
                    String[] children = dir.list();
                    String dataFolder = System.getProperty("file.separator");
                    String lastChar = iDirectory.substring(iDirectory.length() - 1);

                    if (lastChar.equals(dataFolder)) {
                        logger.debug("In XML directory for files with end separator");
                    } else {
                        iDirectory = iDirectory + dataFolder;
                    }

                    // Every entry in iDirectory is deleted, not only files starting with filePre.
                    // A subdirectory that is not empty cannot be deleted, so it only produces a
                    // warning. If dir.list() returns null, the resulting exception is caught below
                    // and only logged.
                    for (int i = 0; i < children.length; i++) {
                        boolean success = (new File(iDirectory + children[i])).delete();

                        if (!success) {
                            logger.warn("Fail to delete picture %s...", fPrefix);
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("open Error in Reading data%s", e.getMessage());
            }
        }
        // only if CIM is configured, class found and globally enabled

        if ((getCIMData) && (jcim == null)) {
            try {
                jcim = new JavaCIMAdapter("JavaPOS_Scanner", logicalName);
                // A missing getEnabled() method (NoSuchMethodError) or a missing adapter class
                // (NoClassDefFoundError) only turns CIM off. Neither one makes open() fail.
                try {
                    if (!jcim.getEnabled()) {
                        getCIMData = false;
                        jcim.dispose();
                        jcim = null;
                        logger.debug("open(): CIM disabled since globaly disabled");
                    }
                } catch (NoSuchMethodError e2) {
                    //can happen if an old version of cima without the getEnabled() method is installed.
                    getCIMData = false;
                    jcim.dispose();
                    jcim = null;
                    logger.warn("open(): CIM disabled :cannot call getEnabled() (NoSuchMethodError):%s", e2.getMessage());
                }
            } catch (NoClassDefFoundError e1) {
                jcim = null;
                getCIMData = false;
                logger.warn("open(): CIM disabled: cannot find class in classpath (NoClassDefFoundError):%s", e1.getMessage());
            }
        }  // no else  | no CIM or no CIM configured in XML continue without getting any error report
        // | CIM is configured and already initialized
        if ((getCIMData) && (jcim != null)) {
            jcim.addMonitoringEntry(1, 0, 1, "Scanner is opened", "");

            jcim.setInventoryEntry("CONF_OPENNAME", "" + logicalName + "");
            jcim.setInventoryEntry("CONF_SERVICECLASS", "" + this.getClass().getName() + "");
            jcim.setInventoryEntry("CONF_CATEGORY", "JavaPOS_ScannerACO");
            jcim.setInventoryEntry("CONF_DESCRIPTION", "" + serviceConfiguration.getValue("productDescription") + "");
            jcim.setInventoryEntry("CONF_DRIVER_VERSION", "" + this.getDeviceServiceVersion() + "");
            jcim.setInventoryEntry("CONF_DRIVER_DESCRIPTION", "" + this.getDeviceServiceDescription() + "");
            jcim.setInventoryEntry("CONF_READTIMEOUT", "" + serviceConfiguration.getValue("readTimeout") + "");
            jcim.updateInventoryEntries();
        }

        logger.debug("open() returns");

    }

    private String loggerBaseName(String logicalName) {
        // For example, logical name "Scan1" gives "Scanner.Scan1.DS".
        return String.format("Scanner.%s.DS", logicalName);
    }
}
