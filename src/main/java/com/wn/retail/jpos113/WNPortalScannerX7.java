/*
 * Implements a JavaPOS 1.13 scanner service for a portal scanner reached through an IRetailDevice
 * wrapper (dcal). open reads the service configuration, claim claims the dcal and starts the base
 * event thread, and the first setDeviceEnabled(true) after a claim runs health checks, sends the
 * enable command and starts the EVTThread7 and SocketThread workers. Commands go out through
 * send2Scanner or send4Response, which write to the dcal and then wait on commandIsBusy until
 * inputAvailable(BaseMessage) reports an acknowledge or a response. Item messages become
 * TunnelVectorElement entries in vTunnel, are counted down per item and are closed by an end
 * entry, a later item event or a RunMeTask timer. EVTThread7 walks vTunnel per item, emits
 * DirectIO events 81, 83, 84 and 82 and error events, and turns labels into DataEvents through
 * article2User and ConvScanData. The application pulls images, choice labels and location, volume
 * or tracking data with directIO 1, 2 and 3.
 */
package com.wn.retail.jpos113;
import com.wn.log.WNLogger;
import com.wn.log.liblogger.WNLibLoggerFactory;
import com.wn.rdbd.dmi.JavaCIMAdapter;
import com.wn.retail.jpos113.acoportal.X7.command.BaseCommand;
import com.wn.retail.jpos113.acoportal.X7.command.DisablePSCommand;
import com.wn.retail.jpos113.acoportal.X7.command.EnablePSCommand;
import com.wn.retail.jpos113.acoportal.X7.command.HostRespCommand;
import com.wn.retail.jpos113.acoportal.X7.command.IdentifyItemCommand;
import com.wn.retail.jpos113.acoportal.X7.command.PlaySoundCommand;
import com.wn.retail.jpos113.acoportal.X7.command.ResetPSCommand;
import com.wn.retail.jpos113.acoportal.X7.command.RestartPSCommand;
import com.wn.retail.jpos113.acoportal.X7.command.ScannerHealthCommand;
import com.wn.retail.jpos113.acoportal.X7.command.ScannerHealthExCommand;
import com.wn.retail.jpos113.acoportal.X7.command.ScannerIdentCommand;
import com.wn.retail.jpos113.acoportal.X7.command.ScannerStatisticsCommand;
import com.wn.retail.jpos113.acoportal.X7.command.ShutdownPSCommand;
import com.wn.retail.jpos113.acoportal.X7.command.SleepPSCommand;
import com.wn.retail.jpos113.acoportal.X7.message.AcknowledgeMessage;
import com.wn.retail.jpos113.acoportal.X7.message.BaseMessage;
import com.wn.retail.jpos113.acoportal.X7.message.CheckConnectMessage;
import com.wn.retail.jpos113.acoportal.X7.message.ConnectedMessage;
import com.wn.retail.jpos113.acoportal.X7.message.FaultEventMessage;
import com.wn.retail.jpos113.acoportal.X7.message.HealthExMessage;
import com.wn.retail.jpos113.acoportal.X7.message.HealthMessage;
import com.wn.retail.jpos113.acoportal.X7.message.IdentificationMessage;
import com.wn.retail.jpos113.acoportal.X7.message.ImageDataMessage;
import com.wn.retail.jpos113.acoportal.X7.message.ItemEventMessage;
import com.wn.retail.jpos113.acoportal.X7.message.ItemLocationMessage;
import com.wn.retail.jpos113.acoportal.X7.message.ItemTrackingMessage;
import com.wn.retail.jpos113.acoportal.X7.message.ItemVolumeMessage;
import com.wn.retail.jpos113.acoportal.X7.message.LabelChoiceMessage;
import com.wn.retail.jpos113.acoportal.X7.message.LabelDataMessage;
import com.wn.retail.jpos113.acoportal.X7.message.StatisticsMessage;
import com.wn.retail.jpos113.acoportal.X7.message.UpdateItemEventMessage;
import com.wn.retail.jpos113.dcal.DCALX7EventListener;
import com.wn.retail.jpos113.dcal.IRetailDevice;
import com.wn.retail.jpos113.dcal.TraceRetailDevice;
import com.wn.retail.jpos113base.utils.DirectIOHelperWNLogger;
import com.wn.retail.jpos113base.utils.StringHelper;
import com.wn.retail.jpos113base.utils.WNManifestReader;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import jpos.JposConst;
import jpos.JposException;
import jpos.ScannerConst;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;
import jpos.services.ScannerService113;

/**
 * Static fields in this class (such as imgFile, debug, messageSum, the read counters and
 * act_itemID) are shared by every instance of the service, so two open devices would overwrite
 * each other's values.
 *
 * JavaPOS service for Portal Scanner
 *
 * JavaPOS 1.13 Scanner service for a portal scanner reached through the dcal wrapper. It registers
 * itself as the dcal's X7 event listener while enabled.
 *
 * JavaPOS scanner service for the X7 portal. Portal messages arrive through the inputAvailable
 * callback and are turned into entries in vTunnel: an item entry, then its label, image, location,
 * volume and tracking entries, then an end-item marker once every announced message has arrived.
 *
 * JavaPOS scanner service for portal scanners.
 * <p>
 *
 * Scanner service that implements the DCAL X7 listener interface; EVTThread7 turns the elements
 * queued in vTunnel into per-item DirectIO and error events.
 */
public class WNPortalScannerX7 extends WNBaseServiceWNLoggerBased implements ScannerService113,JposConst, ScannerConst, DCALX7EventListener
{
    public static final String SVN_REVISION = "$Revision: 14924 $";
    public static final String SVN_DATE = "$LastChangedDate:: 2014-02-26 17:10:32#$";
    protected static final String traceModule = "DS-WNPortalScanner";
    protected static final String SufixName = ".jpg";
    private static String imgFile;
    /**
     * Read once at class load from the Boolean system property in the static block below; a
     * SecurityException while reading it leaves it false.
     */
    private static boolean debug;

    // Thread
    /**
     * thread send events to the application
     */
    protected EVTThread7  pEVT7      = null;
    /**
     * tcp thread for socket connection monitoring
     */
    protected SocketThread  pSocket  = null;

    // used Vector objects
    protected Vector vTunnel;               // collects all data events coming from the portal
    /**
     * Images handed out by directIO 1. EVTThread7 appends a TempScanImage taken from vTmpImage for
     * each image entry of the current item, and each directIO 1 call removes what it returns from
     * the front.
     */
    protected Vector vImage;
    /**
     * Multiple-choice labels handed out by directIO 2. article2User appends them as TempScanLabel
     * entries, each prefixed with its confidence in hex.
     */
    protected Vector vLabel;
    /**
     * vLocate, vVolume and vTracking hold per-item copies added by EVTThread7 and read one at a
     * time by directIO 3. All five result vectors are guarded by syncDataDirectIO and cleared at
     * each item start.
     */
    protected Vector vLocate;
    protected Vector vVolume;
    protected Vector vTracking;
    /**
     * Recently received raw images in arrival order. inputAvailable appends one per image message
     * and drops the oldest once the size exceeds maxImages, and getBestImage picks the entry whose
     * imageID is closest to the one an image entry asks for.
     */
    protected Vector vTmpImage;

    protected static BufferedWriter imageOut;

    // synchro
    /**
     * syncvTunnelVec guards vTunnel, syncDataDirectIO the per-item result vectors, syncImageMsg
     * vTmpImage; syncDataReceived and syncEndDirectIO are used only for timed waits.
     */
    private Object syncvTunnelVec = new Object();
    private Object syncDataReceived = new Object();
    private Object syncDataDirectIO = new Object();
    private Object syncEndDirectIO = new Object();
    /**
     * commandIsBusy is both the lock that keeps command writes from overlapping and the monitor on
     * which send2Scanner and send4Response wait. inputAvailable takes it to set answerReceived and
     * notify the waiting sender.
     */
    private Object commandIsBusy = new Object();
    private Object syncImageMsg = new Object();
    /**
     * syncSocketActive wakes SocketThread from its two-second wait when errorOccurred asks for a
     * reconnect or closeThreads asks it to stop.
     */
    private Object syncSocketActive = new Object();
    private Object syncHealthActive = new Object();

    /**
     * Set to true by inputAvailable for any acknowledge, health, health-extended, identification
     * or statistics message. The senders clear it before each write and check it after their timed
     * waits.
     */
    private volatile boolean answerReceived = false;
    /**
     * true for an acknowledge starting with OK and for every data response; false for NO or any
     * other acknowledge, which makes the sender retry.
     */
    private volatile boolean responseReceived = false;
    /**
     * true while this service is registered as event listener at the dcal
     */
    private volatile boolean addListenerActive = false;

    protected static final int SCAN_MAX_BYTES_ORIGINAL = 100;
    protected static final int SCAN_MAX_BYTES = 10000;

    /**
     * Upper bound on the images returned by one directIO 1 call; the rest stay queued for the next
     * call.
     */
    private static final byte CAM_MAX_PICS = 5;
    /**
     * Upper bound on the choice labels returned by one directIO 2 call; the rest stay queued.
     */
    private static final byte BCR_MAX_ITEM = 10;
    /**
     * Size of EVTThread7's delete list; deleteVector walks its slots from 383 down to 0.
     */
    private static final int MAX_LIST_ELEMET = 384;

    // number of images for camera
    private static final int MAX_CAM_PICTURE = 20;
    private static final int MAX_FILE_LEN = 512;

    // single properties of an article
    public static final int EXTEND_NOTHING = 0;
    /**
     * The EXTEND values are distinct bits, but inputAvailable gives each ScanArticle exactly one
     * of them and article2User switches on that single value, so they are never combined here.
     */
    public static final int EXTEND_UNSAFE = 1;
    public static final int EXTEND_NOREAD = 2;
    public static final int EXTEND_MULTICHO = 4;
    public static final int EXTEND_VOLUME = 8;
    public static final int EXTEND_MULTIBCR = 16;
    public static final int EXTEND_NOTMATCH = 32;
    public static final int EXTEND_FALLING = 64;

    /**
     * Item and update event messages are cut to 14 bytes, which is seven pairs of tag byte and
     * count byte.
     */
    public static final int MAX_ITEM_EVENT = 14;
    private static final byte[] ZEROBYTEARRAY = new byte[0]; // only used to initialize arrays

    /**
     * Scratch holder for each configuration value read in open.
     */
    private String cfgtemp = "";
    // prefix for the names of stored image files
    private String fPrefix = "";
    /**
     * File name prefix from the filePrefix entry; open joins it to iDirectory to build fPrefix.
     */
    private String filePre = "";
    /**
     * Directory from the itemDirectory entry; open may append a separator to it while deleting old
     * files.
     */
    private String iDirectory = "";
    /**
     * When true, open deletes every entry in iDirectory, and postDirectIOEvent deletes the files
     * written for an item once event 82 has been delivered.
     */
    private boolean delFile = true;
    /**
     * With image2Memory also true, inputAvailable writes each received image to a file at once, in
     * addition to keeping it in memory.
     */
    private boolean image2Store = false;
    /**
     * Chooses how directIO 1 returns images: true gives decoded BufferedImage objects, false
     * writes files and returns their names.
     */
    private boolean image2Memory = false;
    /**
     * Names of the files written by directIO 1 since the last event 82, so postDirectIOEvent can
     * delete them; storeFile counts the used slots.
     */
    private String[] imgFiles = new String[5];
    /**
     * Reset to 0 by postDirectIOEvent after event 82 and raised by one for each file directIO 1
     * writes.
     */
    private int storeFile;
    /**
     * protect against multiple items in one DirectIO event.
     * Set at item start and cleared after the end-of-item wait.
     */
    private boolean waitEndItem;
    /**
     * set once the first enable has started the worker threads
     */
    private boolean firstEnable;

    /**
     * Milliseconds SocketThread sleeps between reconnect attempts; open raises any configured
     * value below 1000 to 1000.
     */
    private int reconnectTime = 1000;
    /**
     * When above zero, inputAvailable answers each connection check from the portal with a
     * HostRespCommand; zero leaves checks unanswered.
     */
    private int connectResponse = 0;
    /**
     * Capacity passed to startEventThread when the device is claimed.
     */
    private int maxEvents = 200;
    /**
     * Limit for vTmpImage; open uses 20 when the maxImages entry is missing or not a number.
     */
    private int maxImages = 0;

    /**
     * Outstanding message count of the item being received, copied from the PortalItem after each
     * decrement. EVTThread7 declares a local variable with the same name that doesn't touch this
     * one.
     */
    private static int messageSum;
    /**
     * readLabel through readTrack hold the counts announced by the last item or update event. A
     * zero count makes location, volume and tracking messages be ignored, and readImage decides
     * whether image entries come from image messages or from labels and locations.
     */
    private static byte readLabel;
    private static byte readChoice;
    private static byte readImage;
    private static byte readLocate;
    private static byte readVolume;
    private static byte readTrack;
    /**
     * Item ID of the item being received. initVariable sets it to -1 once the item's end entry is
     * queued, and the label, image, location, volume, tracking and choice handlers report error 99
     * when they see -1.
     */
    private static int act_itemID;
    /**
     * Image ID set by the first label or image message of an item; a location message naming
     * another item is checked against it.
     */
    private static int act_imageID;
    // represents the values seen in the part EA|XA|BB|PC|SYS|...
    private static String dlsEntrySide;
    private static String dlsExitSide;
    private static String dlsBottomScan;
    private static String dlsCameraInfo;
    /**
     * setDeviceEnabled switches on its first character. It starts as "-" so charAt(0) always has a
     * character even before a health answer is parsed.
     */
    private static String dlsSystemInfo;
    // State for each camera position: EA from 0, XA from 8, BB from 16
    // 0 is online, 1 is offline, 2 is reload, -1 is not present
    private static byte[] camsX;
    private static int missedIllum;
    /**
     * Cameras currently marked faulty or reloading by fault messages. parseFaultMessage counts a
     * position up only when it moves away from online and down when it returns.
     */
    private static int missedCamera;
    /**
     * Faulty cameras counted by tokenHelper in the last parsed health text; checkHealth reports it
     * against totalCamera.
     */
    private static int missCamHealth;
    /**
     * Cameras seen in a reload state by tokenHelper; nothing in this class resets it between
     * health parses.
     */
    private static int loadCamera;
    /**
     * 0 or 1 flag the fault handling uses so event 506 is sent once when the exception camera
     * fails and once when it recovers.
     */
    private static int exceptCamera;
    /**
     * All non-empty camera positions counted in the last health parse.
     */
    private static int totalCamera;
    /**
     * Bits 0 to 2 are set by parseFaultMessage for measurement faults; a fault message only
     * reports event 507 when this was still 0 beforehand.
     */
    private static int measureProc;
    /**
     * Set by this instance's deep-sleep requests and cleared by its enable command.
     */
    private boolean deeplySleep;
    /**
     * true when the PC state in the last health text starts with 'R'.
     */
    private static boolean startUpPortal;
    /**
     * Set by an update event and cleared by the next item event. While set, label, location,
     * volume and tracking messages are refused with error 99.
     */
    private static boolean updateMode;
    /**
     * Whether the item last looked up still waits for its update event; the handlers only queue an
     * end entry when this is false.
     */
    private static boolean upPendtmp;

    /**
     * WuWaCIM interface Object
     */
    protected JavaCIMAdapter jcim = null;
    /**
     * true only after open found getDMIInfo set to "on" and the monitoring adapter could be
     * created and reported itself enabled; every monitoring call checks it together with jcim.
     */
    protected boolean getCIMData = false;

    private static int SystemStatus;
    private static boolean ReadingEnabled;
    private static int LatStuckStatus;

    /**
     * Body of the last health, health-extended, identification or statistics response;
     * send4Response turns it into respCommand.
     */
    private byte[] inBuffer = WNPortalScannerX7.ZEROBYTEARRAY;
    // The response text to be parsed is saved in this variable
    private String respCommand = "";
    /**
     * Ten timer slots holding the item IDs whose update is pending. 0 marks a free slot, and
     * RunMeTask clears its slot when it runs.
     */
    private int[] timeNr = new int[10];
    /**
     * Tasks matching timeNr slot for slot, so a disable can cancel those still waiting.
     */
    TimerTask[] myTask = new TimerTask[10];
    /**
     * Created anew on each enable because a cancelled Timer can't schedule again; cancelled on
     * disable, on a failed enable and in errorOccurred.
     */
    Timer myTimer;

    /**
     * When false, getScanDataLabel returns an empty array and getScanDataType returns 0.
     */
    protected boolean decodeData;
    protected byte[] scanData = WNPortalScannerX7.ZEROBYTEARRAY;
    protected byte[] scanDataLabel = WNPortalScannerX7.ZEROBYTEARRAY;
    protected int scanDataType;
    /**
     * Set by open; EVTThread7 and SocketThread leave their loops once it is false.
     */
    protected boolean opened;

    //variables for jpos
    protected boolean dsrControl;
    /**
     * Error code for "not claimed" checks: JPOS_E_CLAIMED after the dcal refused a claim because
     * another party holds it, otherwise JPOS_E_NOTCLAIMED.
     */
    protected int notClaimedErrorCode;
    protected byte[] prefix;
    protected int labelType;
    /**
     * threshold and distance come from the configuration in open, defaulting to 10000 and 1000.
     */
    protected int threshold;
    protected int distance;
    /**
     * Milliseconds EVTThread7 waits for the next part of an open item before closing it with event
     * 82; default 4000.
     */
    protected int timeout_next_element;
    /**
     * Milliseconds from an item event with a pending update until its RunMeTask closes the item;
     * default 2000.
     */
    protected int delay_update_event;
    /**
     * holds the number of the actual transaction sent to the application
     */
    protected int directTransNr;
    /**
     * holds the number of the actual command response frame
     */
    protected int directFrameNr;
    GregorianCalendar cal = new GregorianCalendar();
    /**
     * Per-index byte strings checked by isControlStringSet; null means none are defined.
     */
    protected byte[][] controlStrings;
    static final byte ACK = 6;
    static final byte NAK = 21;
    protected String errorText;     // device status text according to last error state
    protected String errorTextextended;
    protected int errorCode;        // NO_ERROR: doesn't corcern
    /**
     * Created in open from the logical name; every configuration lookup goes through it.
     */
    protected OSServiceConfiguration serviceConfiguration;

    /**
     * the actual dcal Wrapper.
     * The DCAL module provides the OS/hardware related functions of the device.
     */
    protected IRetailDevice dcal;
    protected BaseCommand theCommand;

    protected String serviceConfSubkey = "service.Scanner.";
    protected String portSubkey = "WN.Ports.";
    private String logicalname;


    /**
     * Buffer for not yet decoded scan data.
     */
    protected byte [] internalScanDataBuffer;

    /**
     * Modifier byte following the symbology in the last AIM-prefixed label; barcode_modifier2
     * holds the one of a supplement.
     */
    protected byte barcode_modifier;
    protected byte barcode_modifier2;

    // This private boolean can omit for UPC-A scans the leading "0"
    private boolean omitUPCALeadingZero = false;

    // pairs of AIM symbology identifier and the replacement type byte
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
     * Parallel to codeNames, index for index, with 30 entries each; the values are the JavaPOS
     * ScanDataType numbers for those names.
     */
    private static final int[] codeCodes =         // Data
            {101, 102, 103, 103, 104, 104, 105, 106, 107, 108, 109, 110,
                    111, 112, 113, 114, 115, 116, 117, 118, 119,
                    120, 121, 122, 201, 202, 131, 132, 203, 501};

    //
    // Element of the tunnel vector, holding exactly one kind of portal data
    //
    private class TunnelVectorElement
    {
        /**
         * type stays -1 until one setter has run; EVTThread7 treats -1 as an entry that is not
         * filled yet and waits for it.
         */
        public static final int TYPE_ITEM = 0;
        public static final int TYPE_ARTICLE = 1;
        public static final int TYPE_IMAGE = 2;
        public static final int TYPE_LOCATION = 3;
        public static final int TYPE_VOLUME = 4;
        public static final int TYPE_TRACKING = 5;
        public static final int TYPE_END_ITEM = 6;

        private PortalItem portalItem = null;
        private ScanArticle scanArticle = null;
        private ScanImage scanImage = null;
        private ScanLocation scanLocation = null;
        private ScanVolume scanVolume = null;
        private ScanTracking scanTracking = null;
        private PortalEndItem portalEndItem = null;
        /**
         * Item entries start incomplete, and EVTThread7 only starts an item at a completed one;
         * every other setter marks its entry complete at once.
         */
        private boolean isCompleted = false;
        private int type = -1;

        /**
         * Leaves the entry incomplete. It becomes complete when no update is pending, when a later
         * item event forces it, when the update event arrives, or when RunMeTask fires.
         */
        public void setPortalItemEvent( PortalItem portalItem )
        {
            this.portalItem = portalItem;
            type = TYPE_ITEM;
        }

        public void setItemComplete()
        {
            isCompleted = true;
        }

        /**
         * Read by RunMeTask so a timer doesn't close an item that is already complete.
         */
        public boolean getItemComplete()
        {
            return isCompleted;
        }

        public void setScanArticle( ScanArticle scanArticle )
        {
            this.scanArticle = scanArticle;
            type = TYPE_ARTICLE;
            isCompleted = true;
        }

        public void setScanImage( ScanImage scanImage )
        {
            this.scanImage = scanImage;
            type = TYPE_IMAGE;
            isCompleted = true;
        }

        public void setScanLocation( ScanLocation scanLocation )
        {
            this.scanLocation = scanLocation;
            type = TYPE_LOCATION;
            isCompleted = true;
        }

        public void setScanVolume( ScanVolume scanVolume )
        {
            this.scanVolume = scanVolume;
            type = TYPE_VOLUME;
            isCompleted = true;
        }

        public void setScanTracking( ScanTracking scanTracking )
        {
            this.scanTracking = scanTracking;
            type = TYPE_TRACKING;
            isCompleted = true;
        }

        public void setPortalEndItemEvent( PortalEndItem portalEndItem )
        {
            this.portalEndItem = portalEndItem;
            type = TYPE_END_ITEM;
            isCompleted = true;
        }

        public int getType()
        {
            return type;
        }

        public PortalItem getPortalItem()
        {
            return portalItem;
        }

        public ScanArticle getScanArticle()
        {
            return scanArticle;
        }

        public ScanImage getScanImage()
        {
            return scanImage;
        }

        public ScanLocation getScanLocation()
        {
            return scanLocation;
        }

        public ScanVolume getScanVolume()
        {
            return scanVolume;
        }

        public ScanTracking getScanTracking()
        {
            return scanTracking;
        }

        public PortalEndItem getPortalEndItem()
        {
            return portalEndItem;
        }
    }

    /**
     * Counts announced by an item event for one portal item, with the bookkeeping that tells when
     * every announced message has arrived.
     */
    private class PortalItem
    {
        int itemID = -1;
        /**
         * -1 until the first label, image, location or choice message sets it; later messages of
         * the same item must carry the same image ID.
         */
        int imageID = -1;
        /**
         * Messages still outstanding for the item; each label, image, location, volume, tracking,
         * choice or update message takes one off through setSubMessage.
         */
        int messageSum = 0;
        /**
         * Number of location, tracking and volume messages expected; EVTThread7 counts it down and
         * sends event 84 when it reaches zero.
         */
        byte addonSum = 0;
        int itemFlag = 0;
        byte readImage = 0;
        byte readLabel = 0;
        byte readLocate = 0;
        byte readTrack = 0;
        byte readVolume = 0;
        byte readChoice = 0;
        boolean upPending = false;

        /**
         * Example: counts of one image, one label and one location with flag 0x09 give addonSum 1
         * and upPending true, because bit 3 of the flag is set.
         */
        PortalItem( int i_id, int i_flg, int m_sum, byte r_img, byte r_bcr, byte r_mco, byte r_loc, byte r_trk, byte r_vol )
        {
            itemID = i_id;
            messageSum = m_sum;
            readImage = r_img;
            readLabel = r_bcr;
            readLocate = r_loc;
            readTrack = r_trk;
            readVolume = r_vol;
            readChoice = r_mco;
            // The sum is cast to a byte, so announced counts adding up above 127 wrap to negative
            // values.
            addonSum = (byte)(readLocate + readTrack + readVolume);
            itemFlag = i_flg;

            // bit 3 of the item flag marks a pending update
            int iflag = i_flg & 8;
            if ( iflag > 0 )
            {
                upPending = true;
            }
        }

        public boolean getUpPending()
        {
            return upPending;
        }

        public void setUpPending( boolean u_pend )
        {
            upPending = u_pend;
        }

        public void setImageID( int img_id )
        {
            imageID = img_id;
        }

        /**
         * Pre-decrement: a count of 3 becomes 2 and 2 is returned, so callers test the result with
         * <= 0.
         */
        public int setSubMessage()
        {
            return --messageSum;
        }

        /**
         * Adds counts announced later, by an update event or by an image the item event didn't
         * announce.
         */
        public void setUpMsgSum( int m_sum )
        {
            messageSum += m_sum;
        }
    }

    /**
     * Marks the end of an item in vTunnel; EVTThread7 only compares its itemID with the current
     * item.
     */
    private class PortalEndItem
    {
        byte allMessages = 0;
        int itemID = 0;

        PortalEndItem( int m_sum, int i_id )
        {
            // Stored as a byte, so counts above 127 wrap.
            allMessages = (byte)m_sum;
            itemID = i_id;
        }
    }

    /**
     * One label or label choice message, with the status and counts article2User needs to report
     * it.
     */
    private class ScanArticle
    {
        int extended_status = 0;
        int length = 0;
        byte barcodeFormat = 0;
        byte readLabel = 0;
        byte readChoice = 0;
        int itemID = 0;
        int imageID = 0;
        byte[] bcr_label = null;

        /**
         * Copies len bytes into an array one byte longer, so the extra last byte stays 0; lbcr
         * must hold at least len bytes.
         */
        public ScanArticle( int estat, int len, int i_id, int p_id, byte b_form, byte clabel, byte mlabel, byte[] lbcr )
        {
            extended_status = estat;
            length = len;
            barcodeFormat = b_form;
            itemID = i_id;
            imageID = p_id;
            readLabel = clabel;
            readChoice = mlabel;
            bcr_label = new byte[len + 1];

            for ( int i = 0; i < len; i++ )
                bcr_label[i] = lbcr[i];
        }
    }

    /**
     * Refers to an image only by IDs; the bytes stay in vTmpImage until EVTThread7 picks the
     * closest one with getBestImage.
     */
    private class ScanImage
    {
        int imageID;
        int itemID = 0;

        public ScanImage( int i_id, int p_id )
        {
            itemID = i_id;
            imageID = p_id;
        }
    }

    private class ScanLocation
    {
        int itemID = 0;
        int imageID = 0;
        byte location_type;
        int length;
        byte[] location_data = null;

        /**
         * Copies length bytes; inputAvailable passes a one-byte array when the length is 0, so
         * nothing is copied then.
         */
        public ScanLocation( int i_id, int img_id, byte locationModelType, int len, byte[] mdata )
        {
            itemID = i_id;
            imageID = img_id;
            location_type = locationModelType;
            length = len;
            location_data = new byte[length];

            for ( int i = 0; i < length; i++ )
                location_data[i] = mdata[i];
        }
    }

    private class ScanVolume
    {
        int itemID;
        int estimateLow;
        int estimateHigh;
        byte volume_type;
        int length;
        byte[] volume_data = null;

        /**
         * Copies len bytes of model data; the two estimates are stored as received.
         */
        public ScanVolume( int i_id, int e_low, int e_high, byte volumeModelType, int len, byte[] vdata )
        {
            itemID = i_id;
            estimateLow = e_low;
            estimateHigh = e_high;
            volume_type = volumeModelType;
            length = len;
            volume_data = new byte[length];

            for ( int i = 0; i < length; i++ )
                volume_data[i] = vdata[i];
        }
    }

    private class ScanTracking
    {
        int itemID;
        int item_position;
        int item_length;
        int item_speed;

        public ScanTracking( int i_id, int i_pos, int i_len, int i_speed )
        {
            itemID = i_id;
            item_position = i_pos;
            item_length = i_len;
            item_speed = i_speed;
        }
    }

    /**
     * Raw image bytes as received; cameraID is always 1 because nothing in this class sets another
     * value.
     */
    private class TempScanImage
    {
        int         imageID;
        byte        camOrientation;
        byte        cameraID;
        byte        imageFormat;
        int         length;
        byte []     cam_image;

        TempScanImage()
        {
            cameraID = 1;
            cam_image = null;
            length = 0;
            imageID = -1;
        }

        /**
         * A length of zero or less leaves cam_image null and length 0.
         */
        public void setTempScanImage( int i_nr, byte c_orient, byte f_img, int len, byte []lcam )
        {
            imageID = i_nr;
            camOrientation = c_orient;
            imageFormat = f_img;

            if ( len > 0 )
            {
                length = len;
                cam_image =  new byte[len];

                for ( int i = 0; i < len; i++ )
                    cam_image[i] = lcam[i];
            }
        }
    }

    private class TempScanLabel
    {
        byte[] bcr_label;

        TempScanLabel()
        {
            bcr_label = null;
        }

        /**
         * A length of zero or less leaves bcr_label null.
         */
        public void setTempScanLabel( int len, byte[] litem )
        {
            if ( len > 0 )
            {
                bcr_label =  new byte[len];

                for ( int i = 0; i < len; i++ )
                    bcr_label[i] = litem[i];
            }
        }
    }

    //
    // Class containing all informations for a regular expression, about to change a scanned label.
    // Container is open, so it can be considered as a structure
    //
    class ScanLabelTypes
    {
        /**
         * JavaPOS ScanDataType that ConvScanData reports when this entry is chosen.
         */
        int type;
        /**
         * Bytes put before the extracted label, such as the leading "0" given to six-digit UPC-E
         * labels.
         */
        byte[] precedings = null;
        byte[] postcedings = null;
        /**
         * Prefix the raw scan data must start with; when several entries match, ConvScanData keeps
         * the one with the longest header.
         */
        byte[] codeHeader = null;
        /**
         * Optional pattern passed to compareStringPattern for the part after the header; null,
         * empty or a single '*' skip the test.
         */
        byte[] matchPattern = null;
        /**
         * Up to five accepted label lengths without the header; a 0 ends the list and 255 accepts
         * any length.
         */
        byte[] lens = { 0, 0, 0, 0, 0 };
        /**
         * cd above 0 means the last byte is the scanner's check digit and is cut from the label; 2
         * also requires it to equal checkDigit1's result, otherwise ConvScanData returns null.
         */
        int cd = 0;
        /**
         * When above 0 a check digit is appended to the label: 1 appends the scanner's digit, any
         * other value the calculated one.
         */
        int cdToDeliver = 0;

        ScanLabelTypes(int type, String header, int len1)
        {
            this(type,header,len1,0,0,0,null);
        }

        ScanLabelTypes(int type, String header, int len1, int len2)
        {
            this(type,header,len1,len2,0,0,null);
        }

        ScanLabelTypes(int type, String header, int len1, int len2, int len3)
        {
            this(type,header,len1,len2,len3,0,null);
        }

        /**
         * lens[4] is never set by these constructors, so the list always keeps a 0 terminator
         * after the fourth length.
         */
        ScanLabelTypes(int type, String header, int len1, int len2, int len3, int len4, String precedings)
        {
            this.type = type;
            this.codeHeader = transformToByteArray(header);
            lens[0] = (byte) len1;
            lens[1] = (byte) len2;
            lens[2] = (byte) len3;
            lens[3] = (byte) len4;
            if (precedings != null) {this.precedings = transformToByteArray(precedings); }
        }

        ScanLabelTypes(int type, String header, int len1, int len2, int len3, int len4, String precedings, String matchPattern )
        {
            this(type,header,len1,len2,len3,len4,precedings);
            if (matchPattern != null) { this.matchPattern = transformToByteArray(matchPattern); }
        }

        ScanLabelTypes(int type, String header, int len1, int len2, int len3, int len4, String precedings, String matchPattern, int cd, int cdToDeliver)
        {
            this(type,header,len1,len2,len3,len4,precedings,matchPattern );
            this.cd = cd;
            this.cdToDeliver = cdToDeliver;
        }

        /**
         * Copies every non-null array, so later changes to the arguments don't reach this entry;
         * null arrays keep the field defaults.
         */
        ScanLabelTypes(int type, byte[] precedings, byte[] postcedings, byte[] codeHeader, byte[] matchPattern, byte[] lens, int cd, int cdToDeliver)
        {
            this.type = type;
            if (precedings != null)
            {
                this.precedings = new byte[precedings.length];
                System.arraycopy(precedings,0,this.precedings,0,precedings.length);
            }

            if (postcedings != null)
            {
                this.postcedings = new byte[postcedings.length];
                System.arraycopy(postcedings,0,this.postcedings,0,postcedings.length);
            }

            if (codeHeader != null)
            {
                this.codeHeader = new byte[codeHeader.length];
                System.arraycopy(codeHeader,0,this.codeHeader,0,codeHeader.length);
            }

            if (matchPattern != null)
            {
                this.matchPattern = new byte[matchPattern.length];
                System.arraycopy(matchPattern,0,this.matchPattern,0,matchPattern.length);
            }

            if (lens != null)
            {
                this.lens = new byte[lens.length];
                System.arraycopy(lens,0,this.lens,0,lens.length);
            }

            this.cd = cd;
            this.cdToDeliver = cdToDeliver;
        }
    }

    /**
     * Alternative table in which UPC-A and EAN-13 swap order and use other patterns; open installs
     * scanLabelTypes0, not this one.
     */
    private ScanLabelTypes[] scanLabelTypes1  = {
        new ScanLabelTypes(104,"A",13,0,0,0,null,"[x]*"),
        new ScanLabelTypes(119,"A",15,18,0,0,null,"[x]*"),
        new ScanLabelTypes(101,"A",12,11),
        new ScanLabelTypes(111,"A",14,13),
        new ScanLabelTypes(111,"A",17,16),
        new ScanLabelTypes(102,"C",8,7),
        new ScanLabelTypes(112,"C",10,9),
        new ScanLabelTypes(112,"C",13,12),
        new ScanLabelTypes(113,"D1",255),
        new ScanLabelTypes(114,"D2",255),
        new ScanLabelTypes(115,"D3",255),
        new ScanLabelTypes(116,"D4",255),
        new ScanLabelTypes(117,"D5",255),
        new ScanLabelTypes(103,"B",7,8),
        new ScanLabelTypes(118,"B",10,13),
        new ScanLabelTypes(120,"P",255),
        new ScanLabelTypes(105,"H",255),
        new ScanLabelTypes(106,"I",255),
        new ScanLabelTypes(107,"N",255),
        new ScanLabelTypes(108,"M",255),
        new ScanLabelTypes(109,"L",255),
        new ScanLabelTypes(110,"K",255),
        new ScanLabelTypes(121,"F",255),
        new ScanLabelTypes(122,"G",255),
        new ScanLabelTypes(201,"Q",255),
        new ScanLabelTypes(201,"S",255),
        new ScanLabelTypes(202,"T",255),
        new ScanLabelTypes(203,"R",255),
        new ScanLabelTypes(131,"E",14,16),
        new ScanLabelTypes(132,"E",255),
        new ScanLabelTypes(0,"X",255)
    };

    /**
     * Table open installs. Example: "A" followed by 13 digits is 14 bytes, 13 after the header;
     * the UPC-A entry wins if compareStringPattern accepts the digits with "0*", otherwise the
     * later EAN-13 entry matches without a pattern. No entry sets cd, so no check digit is removed
     * or tested.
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
            new ScanLabelTypes(105, "H", 255),                           // Standard 2 of 5 (TF)
            new ScanLabelTypes(106, "I", 255),                           // ITF
            new ScanLabelTypes(107, "N", 255),                           // Codabar
            new ScanLabelTypes(108, "M", 255),                           // Code39
            new ScanLabelTypes(109, "L", 255),                           // Code93
            new ScanLabelTypes(110, "K", 255),                           // Code128
            new ScanLabelTypes(121, "F", 255),                           // OCR-A
            new ScanLabelTypes(122, "G", 255),                           // OCR-B
            new ScanLabelTypes(201, "Q", 255),                           // PDF417
            new ScanLabelTypes(201, "S", 255),                           // PDF417
            new ScanLabelTypes(202, "T", 255),                           // MaxiCode
            new ScanLabelTypes(203, "R", 255),                           // Datamatrix
            new ScanLabelTypes(131, "E", 14, 16),            // GS1
            new ScanLabelTypes(132, "E", 255),          // GS1E (not changed yet)
            new ScanLabelTypes(0, "X", 255)          //  cd 0 should never deliver length 255,
    };                                          // this one is mapped to code type 501 = "OTHER"

    /**
     * Set in open to scanLabelTypes0; ConvScanData reads only this field.
     */
    private ScanLabelTypes[] scanLabelTypes = null;

    static {
        try {
            debug = Boolean.getBoolean("WNJavaPOS.debug.ds.PortalScanner");
        } catch (SecurityException e) {
            debug = false;
        }
    }

    /**
     * Constructor.
     */
    public WNPortalScannerX7() {
        // Sets up the base class with the trace module name, then resets the members.
        super("DS-WNPortalScanner", true);
        initializeMembers();
    }

    /**
     * Same as the default constructor but with a given logger; open replaces the logger with one
     * named after the logical name.
     */
    public WNPortalScannerX7(WNLogger logger) {
        super(logger, true);
        initializeMembers();
    }

    /**
     * Resets the JavaPOS properties and state for a fresh or closed instance; it also resets the
     * static camera and health fields, which every instance shares.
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
        // 100 bytes, room for the 99-byte label limit article2User applies plus a type byte.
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

        // 32 camera positions; tokenHelper writes indexes 0 to 23 and parseFaultMessage up to 31.
        camsX = new byte[32];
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
        // Creates the per-device logger, connects the dcal, reads every configuration entry,
        // optionally deletes leftover files and sets up monitoring; it leaves the state IDLE but
        // neither claimed nor enabled.
        String loggerBaseName = loggerBaseName(logicalName);
        logger = WNLibLoggerFactory.getLogger(loggerBaseName, WNPortalScannerX7.class.getName());

        logicalname = logicalName;
        callbacks = cb;

        logger.debug("open(logicalName = \"%s\", ...)", logicalName);

        if (state != JPOS_S_CLOSED)
            logger.warn("Scanner already open.");

        // open now connects to DCAL service and sets various member variables
        try {
            // The dcal is looked up as "Scanner." followed by the logical name; a failure ends
            // open with the dcal's error.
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
        // For threshold, distance and timeout a missing entry gives the default, while an entry
        // that isn't a number gives -2 through string2Int.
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

        // Only "on" or "off" in any letter case are accepted; any other value ends open with
        // JPOS_E_FAILURE.
        if (cfgtemp != null) {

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
            // Only scanLabelTypes0 is installed; the trace dump below lists each entry when trace
            // logging is on.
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
        // Example: 500 becomes 1000, 3000 stays 3000, and a negative or non-numeric value ends
        // open with JPOS_E_ILLEGAL.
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
            reconnectTime = rt > 1000 ? rt : 1000;
        }
        //
        // check for optional configuration string 'checkConnectResponse'.

        cfgtemp = serviceConfiguration.getValue("checkConnectResponse");
        // A negative or non-numeric value ends open with JPOS_E_ILLEGAL; 0 keeps connection checks
        // unanswered.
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
        // string2Int returns -2 for a missing or non-numeric entry, which the next line replaces
        // with 20.
        maxImages = string2Int(cfgtemp, -2, 0);

        if (maxImages == -2) maxImages = 20;
        //

        // reading actual image Prefix
        //
        cfgtemp = serviceConfiguration.getValue("filePrefix");
        // A missing or empty entry falls back to a built-in file name prefix.
        if (cfgtemp == null || cfgtemp.length() == 0) {
            filePre = "uEye-";
        } else {
            filePre = cfgtemp;
        }
        //
        // get flag for deleting files after use
        cfgtemp = serviceConfiguration.getValue("deleteFile");
        if (cfgtemp == null || cfgtemp.length() == 0) {
            delFile = false;
        } else {
            // Any value other than "true" in any case, after trimming, counts as false; imageStore
            // and imageMemory below are read the same way.
            delFile = cfgtemp.trim().equalsIgnoreCase("true");
        }

        //
        // Check for additional configuration string 'imageStore'.
        // if there isn't one, set default value to "false"
        cfgtemp = serviceConfiguration.getValue("imageStore");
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
        // A missing entry gives 2000; a non-numeric entry gives -2.
        if (cfgtemp == null) {
            delay_update_event = 2000;
            logger.warn("delay for next command to x6 scanner after disable default 2000");
        } else delay_update_event = string2Int(cfgtemp, -2, 0);
        //
        String fileSeparator = File.separator;

        // Example: directory "img" and prefix "p-" give "img", the separator and "p-";
        // storeImgData then appends the image ID and ".jpg".
        if (iDirectory.endsWith(fileSeparator)) {
            fPrefix = iDirectory + filePre;
        } else {
            fPrefix = iDirectory + fileSeparator + filePre;
        }
        // ------------------------------------------------------------------------------------
        // A non-null result of getConfigurationStrings() is reported as an error.
        // ------------------------------------------------------------------------------------
        String err = getConfigurationStrings(logicalName);
        // getConfigurationStrings as defined here always returns null, so this branch only runs
        // for an override.
        if (err != null) {
            try {
                throw new Exception("getConfigurationString(): " + err);
            } catch (Exception e) {
                traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "WNPortalScanner Open(): " + e.getMessage(), e));
                throw new JposException(JPOS_E_ILLEGAL, "WNPortalScanner Open(): " + err);
            }
        }   // no else: no controlStrings defined for service

        // From here on the worker threads may run; they stop once opened is false.
        opened = true;
        state = JPOS_S_IDLE;
        firstEnable = false;

        // checking and deleting pictures in eventually existing folder from last action
        if (delFile) {
            // Deletes every entry of the directory, not only files with the prefix; failures to
            // delete are only logged.
            try {
                File dir = new File(iDirectory);

                if (dir.isDirectory()) {            // directory exist test check later because of Exceptions !!
                    String[] children = dir.list();
                    String dataFolder = System.getProperty("file.separator");
                    String lastChar = iDirectory.substring(iDirectory.length() - 1);

                    if (lastChar.equals(dataFolder)) {
                        logger.debug("In XML directory for files with end separator");
                    } else {
                        // Only iDirectory gets the separator; fPrefix was built earlier and is not
                        // changed.
                        iDirectory = iDirectory + dataFolder;
                    }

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
            // A missing class or a library without getEnabled() turns monitoring off instead of
            // failing open.
            try {
                jcim = new JavaCIMAdapter("JavaPOS_Scanner", logicalName);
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
            // Publishes the open event and inventory entries; configuration values that are
            // missing appear as the text "null".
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

    /**
     * Example: logical name "POS1" gives "Scanner.POS1.DS".
     */
    private String loggerBaseName(String logicalName) {
        return String.format("Scanner.%s.DS", logicalName);
    }

    @Override
    public void claim(int timeout) throws JposException {
    // Claims the dcal, records why a claim failed for later not-claimed errors, empties the event
    // queue and starts the base event thread; a second claim while claimed only logs.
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
        // A dcal failure throws before claimed is set, so claimed stays false.
        dcal.claim(timeout);
    } catch (JposException e) {
        logger.error("can't claim. %s", e.getMessage());
        notClaimedErrorCode = (e.getErrorCode() == JposConst.JPOS_E_CLAIMED) ? JposConst.JPOS_E_CLAIMED
            : JposConst.JPOS_E_NOTCLAIMED;
        traceAndThrowExceptionFromDCAL(e, "can't claim");
    }
    // When the device is claimed, it should start with an empty event buffer
    clearAllEvents();
    claimed = true;
    // This is the base class's delivery thread, separate from EVTThread7, which the first enable
    // starts.
    startEventThread("WNPortalScannerX7-EventThread", maxEvents);
    logger.debug("...claim() returns");
}

/**
 * Enables or disables the portal scanner.
 */
@Override
public void setDeviceEnabled(boolean deviceEnabled) throws JposException {
    // Enabling creates fresh result vectors and a new timer, enables the dcal with this object as
    // listener, clears the buffers, and on the first enable after a claim checks health before
    // sending the enable command and starting the worker threads. Disabling cancels timers and
    // sends the disable command unless a sleep was requested.
    logger.debug("set method DeviceEnabled(%b)...", deviceEnabled);
    if (state == JPOS_S_CLOSED) {
        traceAndThrowJposException(new JposException(JPOS_E_CLOSED, "setDeviceEnabled: device closed"));
    }
    if (!claimed) {
        traceAndThrowJposException(new JposException(notClaimedErrorCode, "setDeviceEnabled: device not claimed"));
    }
    // Refuse an enable while the socket thread reports a reconnection in progress. This check
    // comes before the same-state return, so even an enable that would change nothing fails
    // during reconnection; a disable goes on.
    if (deviceEnabled && pSocket != null && pSocket.socketThreadActive) {
        logger.error("device enable reconnection phase device not connected");
        throw new JposException(JposConst.JPOS_E_FAILURE, "setDeviceEnable(): reconnection phase...device not connected");
    }
    if (this.deviceEnabled == deviceEnabled) {
        return;
    }
    if (deviceEnabled) {
        // New vectors on every enable; clearInput and the directIO handlers rely on an enable
        // having run before they use them.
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
        // A new Timer each time, since a cancelled Timer can't schedule again.
        myTimer = new Timer();
        // The dcal may already be enabled, for instance after SocketThread reconnected it; then
        // neither the listener nor the dcal enable is repeated.
        if (!dcal.isEnabled()) {
            logger.trace("setDeviceEnabled(true):activating scanner.");
            if (!addListenerActive) {
                try {
                    dcal.addEventListener(this);
                    addListenerActive = true;
                } catch (JposException je) {
                    if (logger.isErrorEnabled()) {
                        logger.error("can't addEventListener");
                    }
                    myTimer.cancel();
                    traceAndThrowExceptionFromDCAL(je, "can't addEventListener");
                }
            }
            // #############
            // Enable Device for DirectIO and send events
            // #############
            this.deviceEnabled = deviceEnabled;
            try {
                // If the dcal can't be enabled, the listener registration and the enabled flag are
                // undone before the error is thrown.
                dcal.enable();
            } catch (JposException je) {
                // undo the enable and report the error
                dcal.disable();
                dcal.removeEventListener(this);
                addListenerActive = false;
                this.deviceEnabled = false;
                myTimer.cancel();
                logger.error("enable failed");
                traceAndThrowExceptionFromDCAL(je, "enable failed");
            }
        }
        // Drops anything the dcal still holds from before the enable.
        dcal.flush(1000);
        // formal enable before we can send the disable
        this.deviceEnabled = deviceEnabled;
        // clear all buffer
        synchronized (syncDataDirectIO) {
            // Cleared under syncDataDirectIO because the directIO readers take the same lock.
            vImage.clear();
            vLabel.clear();
            vLocate.clear();
            vVolume.clear();
            vTracking.clear();
        }
        vTunnel.clear();
        vTmpImage.clear();
        waitEndItem = false;
        directTransNr = 0;
        directFrameNr = 0;
        // Health checks only run on the first enable after a claim, since firstEnable stays true
        // until release.
        if (!firstEnable) {
            try {
                // Fills respCommand with the health text; a failure undoes the enable and leaves
                // the state ERROR.
                send4Response(new ScannerHealthCommand());
            } catch (JposException je) {
                // undo the enable and report the error
                dcal.disable();
                dcal.removeEventListener(this);
                addListenerActive = false;
                this.deviceEnabled = false;
                myTimer.cancel();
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
            // The first character of the SYS part decides: 'R' goes on, 'B' and 'F' undo the
            // enable and fail with extended codes 110 and 111, 'I' queues DirectIO event 90 and
            // goes on, any other character only logs.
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
                myTimer.cancel();
                traceAndThrowJposException(new JposException(JPOS_E_FAILURE, 110,
                    "setDeviceEnabled: failed...portal in booting state"));
            case 'I':
                // check for scanner state, status update event
                logger.warn("the portal scanner has failed, but scanning can reduced continue.");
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
                myTimer.cancel();
                traceAndThrowJposException(new JposException(JPOS_E_FAILURE, 111,
                    "setDeviceEnabled: failed...portal in critical state"));
            default:
                // unknown state, report status
                logger.warn("the portal scanner has unknown state, we are going on...");
                break;
            }
            logger.debug("deviceEnabled System Ready=" + dlsSystemInfo.charAt(0));
            try {
                // Its answer is only parsed as XML for the log; parse errors are logged and the
                // enable goes on.
                send4Response(new ScannerHealthExCommand());
            } catch (JposException je) {
                // undo the enable and report the error
                dcal.disable();
                dcal.removeEventListener(this);
                addListenerActive = false;
                this.deviceEnabled = false;
                myTimer.cancel();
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
        // If the enable command fails, a disable is sent and the enable tried once more; two
        // failures leave the device disabled with state ERROR.
        try {
            logger.debug("setDeviceEnable(): send Enable command");
            send2Scanner(new EnablePSCommand());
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
                myTimer.cancel();
                // this is a error state
                state = JPOS_S_ERROR;
                throw new JposException(al.getErrorCode(), al.getErrorCodeExtended(),
                    "setDeviceEnable(): send2Scanner() fails: " + al.getMessage(), al);
            }
        }
        // Reached with deviceEnabled false only after the first enable command failed and the
        // disable command succeeded.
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
                myTimer.cancel();
                // this is an error state
                state = JPOS_S_ERROR;
                throw new JposException(je.getErrorCode(), je.getErrorCodeExtended(),
                    "setDeviceEnable(): send2Scanner() fails: " + je.getMessage(), je);
            }
        }
        // The worker threads start once per claim; later enables reuse them.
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
        // From now on health checks and thread starts are skipped until release resets this.
        firstEnable = true;
        if (getCIMData && jcim != null) {
            jcim.addMonitoringEntry(1, 0, 3, "Scanner is enabled", "");
            jcim.addMonitoringEntry(2, 0, 5, "Scanner is online", "");
        }
        // With power notification on, the online state is announced as a StatusUpdateEvent;
        // otherwise the power state stays unknown.
        if (powerNotify == JPOS_PN_ENABLED) {
            powerState = JPOS_PS_ONLINE;
            // Queue the power state event.
            putEvent(new StatusUpdateEvent(callbacks.getEventSource(), JPOS_PS_ONLINE), null);
        } else {
            powerState = JPOS_PS_UNKNOWN;
        }
        // Lets the base class deliver events queued while the device was disabled.
        checkEvents();
        if (getCIMData && jcim != null) {
        }
        state = JPOS_S_IDLE;
    } else {
        // Disable path: the dcal stays enabled and the listener stays registered; only the scanner
        // gets the disable command.
        logger.trace("setDeviceEnabled():deactivating  scanner.");
        powerState = JPOS_PS_UNKNOWN;
        // when you disable data events they dont accumulates
        this.deviceEnabled = deviceEnabled;
        // clear all Timers
        for (int i = 0; i < 10; i++) {
            // Only slots with a nonzero item ID hold a scheduled task.
            if (timeNr[i] != 0) {
                myTask[i].cancel();
                timeNr[i] = 0;
            }
        }
        myTimer.cancel();
        // send only disable by no deeplySleep flag
        if (!deeplySleep) {
            // A disable failure is only logged, so disabling always completes.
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
    // Disables first; after an enable since the claim it then sends the sleep command, disables
    // the dcal, removes the listener and stops both worker threads, and finally releases the dcal
    // and the base event thread.
    logger.debug("release()");
    if (deviceEnabled) {
        setDeviceEnabled(false);
    }
    // clear data count
    dataCount = 0;
    // Sleep and thread shutdown run only when an enable after claim started them. The dcal is
    // enabled again if needed so SleepPSCommand can be sent. Failures of that enable, Sleep, dcal
    // disable and thread closing are ignored so that release goes on.
    if (firstEnable) {
        // check if DCAL enabled
        if (!dcal.isEnabled()) {
            logger.trace("release device is disabled.");
            try {
                // The dcal must be enabled for send2Scanner to write the sleep command; if this
                // enable fails, send2Scanner throws JPOS_E_NOHARDWARE, which is caught below.
                dcal.enable();
            } catch (JposException je) {
                logger.error("release() enable dcal failed");
            }
        }
        try {
            SleepPSCommand cmd = new SleepPSCommand(21);
            send2Scanner(cmd);
            // Makes the next disable skip DisablePSCommand; the next successful enable command
            // clears it.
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
        // A dcal release failure throws before claimed is cleared and before the base event thread
        // stops.
        dcal.release();
    } catch (JposException e) {
        logger.error("can't release. %s", e.getMessage());
        notClaimedErrorCode = JposConst.JPOS_E_NOTCLAIMED;
        traceAndThrowExceptionFromDCAL(e, "can't release");
    }
    claimed = false;
    logger.debug("setDeviceDisable(): stop EventTread");
    // stop event thread
    stopEventThread();
    // Events still queued are dropped.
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
    // initializeMembers doesn't reset getCIMData or jcim, so the closed event is still reported
    // after the reset.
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
    // Only JPOS_CH_INTERNAL is supported. It asks the scanner for health, parses the answer into
    // the health fields and formats them into checkHealthText.
    logger.debug("checkHealth(level = %d)", level);
    // Requires a claimed and enabled device; only JPOS_CH_INTERNAL asks the scanner.
    if (!claimed) {
        traceAndThrowJposException(new JposException(notClaimedErrorCode, "device not claimed"));
    }
    if (!deviceEnabled) {
        traceAndThrowJposException(new JposException(JPOS_E_DISABLED, "device not enabled"));
    }
    switch (level) {
    case JposConst.JPOS_CH_INTERNAL:
        try {
            // The raw health text lands in respCommand; a failed request leaves the old
            // checkHealthText.
            send4Response(new ScannerHealthCommand());
        } catch (JposException je) {
            throw new JposException(je.getErrorCode(), je.getErrorCodeExtended(),
                "checkHealth(): send4Response() fails: " + je.getMessage(), je);
        }
        // formulate respones
        checkHealthText = respCommand;
        // Updates the side, camera and system fields that the text below combines.
        parseHealthText();
        // Example: SYS part "R", PC part "R" and 2 faulty of 24 counted cameras give
        // "SystemState=R;CamState=R;MissedCam=2 of 24 EntrySide=...;ExitSide=...;BottomScan=...".
        StringBuffer healthText = new StringBuffer();
        healthText.append("SystemState=");
        healthText.append(dlsSystemInfo);
        healthText.append(";CamState=");
        healthText.append(dlsCameraInfo);
        healthText.append(";MissedCam=");
        // The & 0xff keeps each count within 0 to 255, so 300 would show as 44.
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

   /**
    * The first switch checks state: most commands need the device open, enabled and claimed,
    * commands 52 to 55 and 999 only need it open, and commands 22 and 23 are in no group. The
    * second switch then runs the command.
    */
   public void directIO(int command, int data[], Object object) throws JposException {
      logger.debug("directIO(command = %d, ...)", Integer.valueOf(command));
      switch (command) {
      case 1:
      case 2:
      case 3:
      case 4:
      case 7:
      case 6:
      case 11:
      case 12:
      case 13:
      case 21:
      case 24:
      case 14:
      case 15:
      case 16:
      case 17:
      case 26:
      case 18:
      case 19:

         if (!this.opened) {
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_DISABLED, "device not opened"));
         }
         if (!this.deviceEnabled) {
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_DISABLED, "device not enabled"));
         }
         if (!this.claimed) {
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_NOTCLAIMED, "device not claimed"));
         }
         break;

      case 5:

      case 50:
      case 51:

         if (!this.opened) {
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_DISABLED, "device not opened"));
         }
         if (!this.deviceEnabled) {
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_DISABLED, "device not enabled"));
         }
         if (!this.claimed) {
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_NOTCLAIMED, "device not claimed"));
         }
         break;

      case 54:
      case 53:
      case 52:
      case 55:
      case 999:

         if (!this.opened) {
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_DISABLED, "device not opened"));
         }
         break;
      }

      // Unknown command numbers reach the default case and fail with JPOS_E_ILLEGAL.
      switch (command) {
      case 1:
         // returns the buffered pictures (at most 5):
         //    data[0] will be filled with the number of pictures
         //    data[1] will be filled with the camera id
         //    object[0] will be filled with the file names (String[]) or with the images (BufferedImage[])
         DirectIOHelperWNLogger.checkDirectIODataParameter(command, data, 2, logger);
         // object must be an Object[] whose slot 0 receives the names or images.
         if (object == null) {
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL,
                  "directIO: argument object is null! "));
         }

         TempScanImage ci;
         synchronized (syncDataDirectIO) {
            // With no queued images, data and object stay untouched.
            int icount = vImage.size();
            // No more than five pictures are handed out per call; the rest stay for the next call.
            if (icount > CAM_MAX_PICS) {
               icount = CAM_MAX_PICS;
            }
            logger.trace("directIO number of image = %d", Integer.valueOf(icount));
            if (icount > 0) {
               data[0] = icount;
               Object[] obj = (Object[]) object;
               // File mode: each image is written with storeImgData and its name recorded in
               // imgFiles for deletion after event 82; a failed write leaves a null name.
               if (!image2Memory) {

                  String[] filenames = new String[icount];
                  for (int i = 0; i < icount; i++) {
                     // Always takes the front element and removes it, so images come out in the
                     // order EVTThread7 queued them; data[1] ends up with the camera of the last
                     // one.
                     ci = (TempScanImage) vImage.elementAt(0);
                     data[1] = ci.cameraID;
                     try {
                        imgFiles[storeFile] = filenames[i] = storeImgData(ci.cam_image, ci.length, ci.imageID);
                        storeFile++;
                     } catch (Exception e) {
                        logger.error("error: write into Image file failed! %s", e.getMessage());
                     }
                     vImage.removeElementAt(0);
                  } // end for

                  try {// return Filenames
                     obj[0] = filenames;
                  } catch (Exception e) {
                     logger.error("directIO: argument object array is too small! %s", e.getMessage());
                  }
               } // end save to File
               else {
                  // Memory mode: ImageIO.read returns null for bytes it can't decode, leaving that
                  // array slot null.
                  BufferedImage bFromConvert;
                  BufferedImage[] bImageFromConvert = new BufferedImage[icount];
                  for (int i = 0; i < icount; i++) {
                     ci = (TempScanImage) vImage.elementAt(0);
                     data[1] = ci.cameraID;
                     InputStream in = new ByteArrayInputStream(ci.cam_image);
                     try {
                        bFromConvert = ImageIO.read(in);
                        bImageFromConvert[i] = bFromConvert;
                     } catch (IOException e) {
                        logger.error("error: change jpg to BufferedImage failed! %s", e.getMessage());
                     }
                     vImage.removeElementAt(0);
                  }
                  obj[0] = bImageFromConvert;
               }
            }
         } // endSync
         break;

      case 2:
         // returns the buffered multi choice labels (at most 10):
         //    data[0] will be filled with the number of labels
         //    object[0] ... object[data[0]-1] will be filled with the label data
         DirectIOHelperWNLogger.checkDirectIODataParameter(command, data, 1, logger);
         if (object == null) {
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL,
                  "directIO: argument object is null! "));
         }
         // data[0] is reset first, so an empty queue reports 0 labels.
         data[0] = 0;
         TempScanLabel li;
         synchronized (syncDataDirectIO) {
            int icount = vLabel.size();
            // No more than ten labels are handed out per call; the rest stay for the next call.
            if (icount > BCR_MAX_ITEM) {
               icount = BCR_MAX_ITEM;
            }
            data[0] = icount;
            Object[] obj = (Object[]) object;
            // object must have at least icount slots; each slot gets the raw label bytes,
            // confidence prefix included.
            for (int i = 0; i < icount; i++) {
               li = (TempScanLabel) vLabel.elementAt(0);
               obj[i] = li.bcr_label;
               vLabel.removeElementAt(0);
            }
         } // endSync
         break;

      case 3:
         // returns the additional item data, object has to be Object[3]:
         //    data[0] will be filled with the number of buffered locations, volumes and trackings
         //    object[0] will be filled with int[] =
         //              {1,model type,number of locations,sample1,sample2,...}   if a location is available
         //    object[1] will be filled with int[] =
         //              {1,model type,estimate low,estimate high,sample1,...}    if a volume is available
         //    object[2] will be filled with int[] =
         //              {1,position,length,speed}                                if a tracking is available
         //    unavailable entries will be filled with int[] = {0}
         DirectIOHelperWNLogger.checkDirectIODataParameter(command, data, 1, logger);
         if (object == null) {
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL,
                  "directIO: argument object is null! "));
         }

         // Each call takes at most one location, one volume and one tracking from the front of
         // their vectors; data[0] counts everything queued before the call.
         Object[] infoObj = new Object[3];

         synchronized (syncDataDirectIO) {
            int ilocate, ivolume, itracking, ltype, l_length;
            ilocate = vLocate.size();
            ivolume = vVolume.size();
            itracking = vTracking.size();
            ltype = 0;
            l_length = 0;
            data[0] = ilocate + ivolume + itracking;
            Object[] obj = (Object[]) object;
            if ((ilocate != 0)) {
               ScanLocation cl = (ScanLocation) vLocate.elementAt(0);
               ltype = cl.location_type;
               // Model data are 16-bit big-endian samples. Example: the six bytes 01 02 00 10 00
               // 20 give {1, type, 3, 258, 16, 32}.
               int length = cl.length / 2;
               l_length = length + 3;
               int[] myList = new int[l_length];
               int k = 0;
               myList[k++] = 1;
               myList[k++] = ltype;
               myList[k++] = length;
               for (int i = 0; i < cl.length; i += 2) {
                  myList[k++] = ((cl.location_data[i] & 0xff) << 8) + (cl.location_data[i + 1] & 0xff);
               }
               vLocate.removeElementAt(0);
               infoObj[0] = myList;
            } else {
               int[] myList = new int[1];
               myList[0] = 0;
               l_length = 1;
               infoObj[0] = myList;
            }

            if ((ivolume != 0)) {
               ScanVolume cv = (ScanVolume) vVolume.elementAt(0);
               ltype = cv.volume_type;
               int length = cv.length / 2;
               // Volume list layout is {1, type, low, high, samples...}, so 4 bytes of model data
               // give 6 ints.
               l_length = length + 4;
               int[] myList = new int[l_length];
               int k = 0;
               myList[k++] = 1;
               myList[k++] = ltype;
               myList[k++] = cv.estimateLow;
               myList[k++] = cv.estimateHigh;
               for (int i = 0; i < cv.length; i += 2) {
                  myList[k++] = ((cv.volume_data[i] & 0xff) << 8) + (cv.volume_data[i + 1] & 0xff);
               }
               vVolume.removeElementAt(0);
               infoObj[1] = myList;
            } else {
               int[] myList = new int[1];
               myList[0] = 0;
               l_length = 1;
               infoObj[1] = myList;
            }

            if ((itracking != 0)) {
               ScanTracking ct = (ScanTracking) vTracking.elementAt(0);
               int[] myList = new int[4];
               int k = 0;
               myList[k++] = 1;
               myList[k++] = ct.item_position;
               myList[k++] = ct.item_length;
               myList[k++] = ct.item_speed;
               vTracking.removeElementAt(0);
               infoObj[2] = myList;
            } else {
               int[] myList = new int[1];
               myList[0] = 0;
               l_length = 1;
               infoObj[2] = myList;
            }
            // object must be an Object[] with at least three slots; System.arraycopy throws
            // otherwise.
            System.arraycopy(infoObj, 0, obj, 0, 3);

         } // endSync

         break;

      // Slot 0 gets the transaction number, which EVTThread7 sets to the item ID, and slot 1 the
      // image ID last delivered; both are 0 right after an item start.
      case 4:
         // object[0] will be filled with the transaction number, object[1] with the frame number (as Strings)
         if (object == null) {
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL,
                  "directIO: argument object is null! "));
         }
         String transNr = String.valueOf(this.directTransNr);
         String frameNr = String.valueOf(this.directFrameNr);
         Object[] obj = (Object[]) object;
         obj[0] = transNr;
         obj[1] = frameNr;
         logger.trace("directIO TransNr: %s --->FrameNr: %s", transNr, frameNr);
         break;

      case 5:
         // currently no meta data available via direct command
         traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "no meta data available"));
         break;

      // The call only logs and waits 100 ms; no command goes to the scanner.
      case 7:
         int which = 9;
         switch (data[0]) {
         case 2:
            which = 5;
            break;
         case 3:
            which = 7;
            break;
         default:
            break;
         }
         logger.debug("DirectIO() send Good_Read_Indication no more available");
         try {
            Thread.sleep(100);
         } catch (InterruptedException e) {
            // nothing happens
         }

         break;

      // data[0] 0 sends SleepPSCommand(20) and sets deeplySleep so the next disable doesn't send
      // DisablePSCommand; 1 sends the enable command and clears it; other values do nothing.
      case 6:
         logger.debug("directIO Illumination = %d, ...", Integer.valueOf(data[0]));
         if (data[0] == 0) {
            logger.debug("DirectIO(): Deeply(depracated( send Sleep Lightly instead");
            try {
               deeplySleep = true;
               send2Scanner(new SleepPSCommand(20));

            } catch (JposException je) {
               logger.error("DirectIO(): send sleep deeply fails");
               throw new JposException(je.getErrorCode(), je.getErrorCodeExtended(), "directIO(): send Sleep fails: "
                     + je.getMessage(), je);
            }
         } else {
            if (data[0] == 1) {
               try {
                  logger.debug("DirectIO(): send enable (Illu On) command");
                  deeplySleep = false;
                  send2Scanner(new EnablePSCommand());
                  logger.debug("DirectIO(): sended enable (Illu On) command");
               } catch (JposException je) {
                  logger.error("warning DirectIO(): send restart command fails");
                  throw new JposException(je.getErrorCode(), je.getErrorCodeExtended(),
                        "directIO(): send enable (Illu On) fails: " + je.getMessage(), je);
               }
            }
         }
         break;

      // Sends ResetPSCommand and waits for an OK through send2Scanner; failures are rethrown with
      // the scanner's error codes.
      case 11:
         logger.debug("directIO Reset Portal");
         try {
            logger.debug("DirectIO(): send Reset command not implemented");
            send2Scanner(new ResetPSCommand());
         } catch (JposException je) {
            logger.error("DirectIO(): send Reset fails");
            throw new JposException(je.getErrorCode(), je.getErrorCodeExtended(), "directIO(): send2Scanner() fails: "
                  + je.getMessage(), je);
         }
         break;

      // Same scheme as reset, with RestartPSCommand.
      case 12:
         try {
            logger.debug("directIO Restart Portal");
            send2Scanner(new RestartPSCommand());
         } catch (JposException je) {
            logger.error("DirectIO(): send restart fails");
            throw new JposException(je.getErrorCode(), je.getErrorCodeExtended(), "directIO(): send Restart fails: "
                  + je.getMessage(), je);
         }
         break;

      // Same scheme as reset, with ShutdownPSCommand.
      case 13:
         try {
            logger.debug("directIO Shutdown Portal");
            send2Scanner(new ShutdownPSCommand());
         } catch (JposException je) {
            logger.error("DirectIO(): send shutdown fails");
            throw new JposException(je.getErrorCode(), je.getErrorCodeExtended(), "directIO(): send Shutdown fails: "
                  + je.getMessage(), je);
         }
         break;

      case 21:
         // currently no image available via direct command
         traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL,
               "no image request command available"));
         break;

      // object slots 0 to 3 must be Strings with item ID, image ID, barcode format and barcode.
      // They are sent as bytes in the platform charset, the format as the first byte of its
      // String, together with four zero flag bytes.
      case 14:
         // object has to hold item id, image id, barcode format and barcode data as Strings
         if (object == null) {
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL,
                  "directIO: argument object is null! "));
         }

         Object[] objI = (Object[]) object;

         String item = (String) objI[0];
         byte itemID[] = item.getBytes();
         String image = (String) objI[1];
         byte imageID[] = image.getBytes();
         byte identFlag[] = { 0, 0, 0, 0 };
         String bcrFormat = (String) objI[2];
         byte format[] = bcrFormat.getBytes();
         byte bFormat = format[0];
         String barcode = (String) objI[3];
         byte bcrData[] = barcode.getBytes();

         try {
            logger.debug("directIO identify item");
            send2Scanner(new IdentifyItemCommand(itemID, imageID, identFlag, bFormat, bcrData));
         } catch (JposException je) {
            logger.error("DirectIO(): send restart fails");
            throw new JposException(je.getErrorCode(), je.getErrorCodeExtended(), "directIO(): send Restart fails: "
                  + je.getMessage(), je);
         }
         break;

      case 15:
         // currently no additional item available via direct command
         traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL,
               "no additional item command available"));
         break;

      case 16:
         // currently no configuration available via direct command
         traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL,
               "no  configuration command available"));
         break;

      case 17:
         // currently no configuration number request available via direct command
         traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL,
               "no  configuration command available"));
         break;

      case 26:
         // currently no configuration property command available via direct command
         traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL,
               "no  configuration property command available"));
         break;

      case 18:
         logger.debug("directIO Statistics Data Portal");
         if (object == null) {
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL,
                  "directIO: argument object is null! "));
         }
         try {
            // respCommand is read after send4Response returns, so statisticsResult[0] gets whatever that call
            // left in it.
            send4Response(new ScannerStatisticsCommand());
         } catch (JposException je) {
            throw new JposException(je.getErrorCode(), je.getErrorCodeExtended(), "directIO(): send4Response() fails: "
                  + je.getMessage(), je);
         }
         // object slot 0 receives the response as text.
         Object[] statisticsResult = (Object[]) object;
         statisticsResult[0] = this.respCommand;
         break;

      // Slot 0 of object receives the identification text built by send4Response.
      case 19:
         logger.debug("directIO Identification Data Portal");
         if (object == null) {
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL,
                  "directIO: argument object is null! "));
         }
         try {
            send4Response(new ScannerIdentCommand());
         } catch (JposException je) {
            throw new JposException(je.getErrorCode(), je.getErrorCodeExtended(), "directIO(): send4Response() fails: "
                  + je.getMessage(), je);
         }
         Object[] identResult = (Object[]) object;
         identResult[0] = this.respCommand;
         break;

      // Slot 0 receives the extended health text, the same text setDeviceEnabled parses as XML.
      case 24:
         logger.debug("directIO Health Extended Data Portal");
         if (object == null) {
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL,
                  "directIO: argument object is null! "));
         }
         try {
            send4Response(new ScannerHealthExCommand());
         } catch (JposException je) {
            throw new JposException(je.getErrorCode(), je.getErrorCodeExtended(), "directIO(): send4Response() fails: "
                  + je.getMessage(), je);
         }
         Object[] healthExResult = (Object[]) object;
         healthExResult[0] = this.respCommand;
         break;

      case 50:
         // currently no learn mode available via direct command
         traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "no  learn mode available"));
         break;

      // No state check runs for this command; 0 sends SleepPSCommand(20), 1 sends the same command
      // and sets deeplySleep, and other values fail with JPOS_E_FAILURE.
      case 22:
         logger.debug("directIO Sleep command = %d, ...", Integer.valueOf(data[0]));
         if (data[0] == 0) {
            logger.debug("DirectIO(): send Sleep Lightly");
            try {
               send2Scanner(new SleepPSCommand(20));

            } catch (JposException je) {
               logger.error("warning DirectIO(): send sleep lighty fails");
               throw new JposException(je.getErrorCode(), je.getErrorCodeExtended(),
                     "directIO(): send sleep fails: " + je.getMessage(), je);
            }
         } else {
            if (data[0] == 1) {
               logger.debug("DirectIO(): Deeply(depracated) send Sleep Lightly instead  ");
               try {
                  deeplySleep = true;
                  send2Scanner(new SleepPSCommand(20));
               } catch (JposException je) {
                  logger.error("DirectIO(): send sleep Deeply fails");
                  throw new JposException(je.getErrorCode(), je.getErrorCodeExtended(), "directIO(): send sleep fails: "
                        + je.getMessage(), je);
               }
            } else {
               traceAndThrowJposException(new JposException(JposConst.JPOS_E_FAILURE, "cannot send Sleep command"));
            }
         }
         break;
      // With object null, data[0] must lie in 0 to 17 and is sent with volume 0xFF; otherwise
      // object slot 0 must be an int[] {index, volume}, and neither value is range-checked before
      // sending.
      case 23:
         // object == null: data[0] is the sound index, played with full volume
         // otherwise object[0] is int[] = {sound index, volume}
         DirectIOHelperWNLogger.checkDirectIODataParameter(command, data, 1, logger);
         if (object == null) {
            logger.debug("directIO Play sound command = %d, ...", Integer.valueOf(data[0]));
            if ((data[0] >= 0) && (data[0] <= 17)) {
               try {
                  logger.debug("DirectIO(): send Play sound %d", Integer.valueOf(data[0]));
                  send2Scanner(new PlaySoundCommand(data[0], 0xFF));
               } catch (JposException je) {
                  logger.error("warning DirectIO(): send play sound fails");
                  throw new JposException(je.getErrorCode(), je.getErrorCodeExtended(),
                        "directIO(): send play sound fails: " + je.getMessage(), je);
               }
            } else {
               traceAndThrowJposException(new JposException(JposConst.JPOS_E_FAILURE, "wrong parameter Play sound: "
                     + data[0]));
            }
         } else {
            Object[] objPS = (Object[]) object;
            data = (int[]) objPS[0];
            try {
               logger.debug("DirectIO(): send Play sound format 2 index=%d volume=%d", Integer.valueOf(data[0]),
                     Integer.valueOf(data[1]));
               send2Scanner(new PlaySoundCommand(data[0], data[1]));
            } catch (JposException je) {
               logger.error("warning DirectIO(): send play sound format 2 fails");
               throw new JposException(je.getErrorCode(), je.getErrorCodeExtended(),
                     "directIO(): send play sound format 2 fails: " + je.getMessage(), je);
            }
         }
         break;


      case 54:
         traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "Import database  not available"));
         break;

      case 53:
         traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "Export database not available"));
         break;

      case 52:
         traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL,
            "Delete article in database not available"));
         break;

      case 55:
         traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL,
               "Progress database access not available"));
         break;

      case 51:
         traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "Configuration not available"));
         break;

      // Returns the command numbers in slot 0 and their descriptions in slot 1; the two arrays run
      // parallel with 28 entries each.
      case 999:
         // returns the supported directIO commands and their descriptions

         if (object == null)
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(999): object must be new Object[2] and not null!");
         String[] sCommands = { "get directIO command list",
               "read item picture",
               "read current bar codes",
               "read current bar codes -additional infos",
               "read current transaction number",
               "read picture metadata",
               "write good read indication to the scanner",
               "on/off illumination of the scanner",
               "send reset command to the scanner",
               "send restart command to the scanner",
               "send shutdown command to the scanner",
               "get an item picture from scanner",
               "send identify item to the scanner",
               "send additonal scanned item to the scanner",
               "send configuration data to the scanner",
               "send query configuration item number",
               "send query configuraton item property",
               "read statistics data",
               "read identification data",
               "read exteded health data",
               "send sleep lightly",
               "write item data to data base",
               "write ACO Config data",
               "delete  item in data base",
               "export from ACO database",
               "import into ACO database",
               "send not on file beep",
               "get database progress value"
         };
         int[] iCommands = { 999,
               1,
               2,
               3,
               4,
               5,
               7,
               6,
               11,
               12,
               13,
               21,
               14,
               15,
               16,
               17,
               26,
               18,
               19,
               24,
               22,
               50,
               51,
               52,
               53,
               54,
               23,
               55,
         };
         Object[] resultObj = new Object[2];
         try {
            resultObj[0] = iCommands;
            resultObj[1] = sCommands;
            // object must be an Object[] with two slots; a store exception is ignored.
            System.arraycopy(resultObj, 0, object, 0, 2);
         } catch (ArrayStoreException e) {
         }
         break;

      default:
         traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "directIO command not defined"));
         break;
      }

      logger.debug("directIO(commandType = %d, ...) returns.", Integer.valueOf(command));
   }



	//#########################################################################
	public void clearInput() throws JposException
	{
		// Flushes the dcal with a 1000 ms timeout, clears all queued item data, the result vectors
		// and the scan properties, and drops queued input events.
		int timeout = 1000;
		logger.debug("clearInput()...");
		try
		{
			// Any flush failure becomes JPOS_E_ILLEGAL.
			dcal.flush(timeout);
		}
		catch (Exception e)
		{
			traceAndThrowJposException( new JposException(JPOS_E_ILLEGAL, "clearInput can't flush Scanner device: " + e.getMessage(),e));
		}

		synchronized (syncDataDirectIO)
		{
			vImage.clear();
			vLabel.clear();
			vLocate.clear();
			vVolume.clear();
			vTracking.clear();
		}
		vTunnel.clear();

		directTransNr = 0;
		directFrameNr = 0;
		this.dataCount = 0;
		scanData       = ZEROBYTEARRAY;
		scanDataLabel  = ZEROBYTEARRAY;
		scanDataType   = 0;

		clearInputEvents();
		logger.debug("clearInput() ...leave");
	}


	public String getDeviceServiceDescription() throws JposException
	{
		logger.debug("getDeviceServiceDescription()...");

		String S = "Example Retail Systems JavaPOS 360 Portal Scanner Device Service, ";
		// The minor number is the service version minus 1013000; for example 1013005 gives
		// "version 1.13.5".
		S += "version 1.13."+ (getDeviceServiceVersion() - 1013000) + " ("+"SVN rev=" +
            StringHelper.getVersionFromSVNRevision("$Revision: 14924 $")+")";
		S += " from "+StringHelper.getDateFromSVNDate("$LastChangedDate:: 2014-02-26 17:10:32#$");
		S += ", \u00a9 Example Retail Systems 2012";

		logger.debug(" deviceServiceDescription leave = \"%s\"", S);
		return S;
	}


	public int getDeviceServiceVersion() throws JposException
	{
        logger.debug("getDeviceServiceVersion()...");
        // The version comes from the jar manifest through WNManifestReader; a result of 0 falls
        // back to 1013000.
        int dsVersion = WNManifestReader.getDeviceServiceVersion(this.getClass());
        if (dsVersion == 0)
        {
            dsVersion = 1013000;
        }
        logger.debug(" deviceServiceVersion leave= %d", dsVersion);
        return dsVersion;
    }


	public void setFreezeEvents(boolean freezeEvents) throws JposException
	{
		logger.debug("setFreezeEvents (%b)...", freezeEvents);

		this.freezeEvents = freezeEvents;
		// Unfreezing lets the base class deliver events held back meanwhile.
		if (freezeEvents == false)
		{
			checkEvents();
		}

		logger.debug("setFreezeEvents() ....leave");
		return;
	}



	public void setAutoDisable(boolean autoDisable) throws JposException
	{
		logger.debug("setAutoDisable (%b)...", autoDisable);

		this.autoDisable = autoDisable;

		logger.debug("setAutoDisable() ...leave");
		return;
	}



	public void setDataEventEnabled(boolean dataEventEnabled) throws JposException
	{
		logger.debug("setDataEventEnabled(%b)...", dataEventEnabled);

		// Setting the same value returns without calling checkEvents.
		if (this.dataEventEnabled == dataEventEnabled)
		{
			return;
		}
		// Enabling calls checkEvents so queued data events go out; preDataEvent clears the flag
		// again for each delivered DataEvent.
		if (dataEventEnabled == true)
		{
			this.dataEventEnabled = dataEventEnabled;
			checkEvents();
		}
		else
		{
			this.dataEventEnabled = dataEventEnabled;
		}

		logger.debug("setDataEventEnabled() ...leave");
		return;
	}



	public boolean getDecodeData() throws JposException
	{
		return (returnGetBooleanProperties("getDecodeData()", decodeData));
	}


	public void setDecodeData(boolean decodeData) throws JposException
	{
		logger.debug("setDecodeData(%b)...", decodeData);

		this.decodeData = decodeData;

		logger.debug("setDecodeData() ...leave");
		return;
	}



	public byte[] getScanData() throws JposException
	{
		// The ScanData properties come from the last DataEvent, copied in preDataEvent.
		return returnGetByteArrayProperties("getScanData()", scanData, scanData.length);
	}


	public byte[] getScanDataLabel() throws JposException
	{
		byte[] b = scanDataLabel;
		if (!decodeData) b = ZEROBYTEARRAY;
		return returnGetByteArrayProperties("getScanDataLabel()", b, b.length);
	}


	public int getScanDataType() throws JposException
	{
		int v = this.scanDataType;
		if (!decodeData) v = 0;
		return returnGetIntProperties("getScanDataType()", v);
	}


	public void setPowerNotify(int powerNotify) throws JposException
	{
		logger.debug("setPowerNotify(%d)...", powerNotify);

		// Can only change while disabled; with no power reporting only JPOS_PN_DISABLED is
		// accepted.
		if (this.deviceEnabled)
		{
			traceAndThrowJposException( new JposException(JPOS_E_ILLEGAL, "device is enabled"));
		}
		if ((this.capPowerReporting == JPOS_PR_NONE) && (powerNotify != JPOS_PN_DISABLED))
		{
			traceAndThrowJposException( new JposException(JPOS_E_ILLEGAL, "illegal PowerNotify"));
		}
		this.powerNotify = powerNotify;

		logger.debug("setPowerNotify() ...leave");
		return;
	}


	// sets the physical device description and name
	protected String getConfigurationStrings(String logicalName)
	{
		// Always returns null; it only fills the physical device description and name.
		String err = null;

		physicalDeviceDescription = "PortalScanner, logicalName=" + logicalName + ", " +
		                            serviceConfiguration.getValue("productDescription");
		physicalDeviceName        = "Jade X7 System";

		return err;
	}

	//#########################################################################
	// stops the socket thread and the event thread
	//#########################################################################
	private void closeThreads() throws JposException
	{
		// Stops SocketThread first and then EVTThread7, waking each from its wait and joining it;
		// join waits without a time limit.
		logger.trace("closeThreads()...");

		// stop Socket thread and delete
		synchronized (syncSocketActive)
		{
			if( pSocket != null)
			{
				logger.trace("Socket thread close...");
				// Clearing socketThreadActive ends the reconnect loop and finSocketThread the
				// outer loop.
				pSocket.socketThreadActive = false;
				pSocket.finSocketThread    = true;
				syncSocketActive.notify();
			}
		}
		if( pSocket != null)
		{
			logger.trace("Socket thread wait on deleting...");
			try
			{
				pSocket.join();
			}
			catch(InterruptedException ie)
			{
				logger.error("Socket reconnect thread %s", ie.getMessage());
			}
			pSocket = null;
		}


		// stop event thread and delete
		if (pEVT7 != null)
		{
			// The flag is read at the top of EVTThread7's loop; the notify shortens its current
			// wait on syncDataReceived.
			pEVT7.finEVTAsyncThread  = true;
			logger.trace("EVT7   close...");
			synchronized (syncDataReceived)
			{
				syncDataReceived.notify();
			}
			logger.trace("EVT7 thread wait on deleting...");
			try
			{
				pEVT7.join();
			}
			catch(InterruptedException ie)
			{
				logger.error("Event thread join %s", ie.getMessage());
			}
			pEVT7 = null;

		}

		logger.trace("Socket Thread deactivated ... ");

	}

	//#########################################################################

	private void send2Scanner(BaseCommand command) throws JposException
	{
	    // Writes the command and waits for the acknowledge. After a NO it sleeps 1 s and writes
	    // again while myRepeat counts 2, then 1, and throws at 0, so at most three writes. No
	    // answer within about 4 s throws JPOS_E_FAILURE at once.
	    int timeout  = 2000;
		int myTime   = 0;
		int myRepeat = 2;

		logger.debug("send2Scanner command: " + command);

		// Without an enabled dcal nothing is written and JPOS_E_NOHARDWARE is thrown.
		if (!dcal.isEnabled()) {
			throw new JposException(JPOS_E_NOHARDWARE, "can't write to device - device disconnected");
		}
		// Every command is preceded by a one-second pause, so each call takes at least 1 s.
		try{ Thread.sleep(1000); }
		catch(InterruptedException iex){}

		// send command to scanner and wait for the answer
		synchronized (commandIsBusy)
		{
			// Cleared under the lock before writing, so an earlier acknowledge isn't taken for
			// this command.
			answerReceived = false;

			while(answerReceived == false)
			{
				try
				{
					dcal.write(command.getSequence(), 0, command.getLength(), timeout );
				}
				catch(JposException je)
				{
					traceAndThrowExceptionFromDCAL( je,"can't write to device " + je.getMessage());
				}

				logger.trace("send2Scanner():W A I T !");

				myTime = 2;
				do
				{
					// wait releases commandIsBusy, which inputAvailable needs to set
					// answerReceived and notify; two rounds of 2000 ms give about 4 s.
					try { commandIsBusy.wait(2000); } catch(InterruptedException iex){}
					myTime--;
				}
				while(answerReceived == false && myTime > 0);

				if(answerReceived==false)
				{
					logger.error("send2Scanner(): no answer from portal received !");
					throw new JposException(JPOS_E_FAILURE,
					                       0,
					        "send2Scanner(): no answer from portal received.");
				}
				if(responseReceived==false)
				{
					logger.trace("send2Scanner(): >NO< received !");

					if(myRepeat-- > 0)
					{
						logger.trace("send2Scanner() try again in 1sec");
						try
						{
							Thread.sleep(1000); // Timeout 1 Sec. for next Command
						}
						catch (InterruptedException e)
						{
						}
						answerReceived = false;    // try again
						continue;
					}
					throw new JposException(JPOS_E_FAILURE,
					                       0,
					    "send2Scanner(): answer >NO< received.");
				}
				logger.trace("send2Scanner(): >OK< response received !");
				break;
			}
		}
		logger.debug("send2Scanner(): leave...");
		return;
	}

	//#########################################################################


	//#########################################################################



	private void send4Response(BaseCommand command) throws JposException
	{
		// Same write, wait and retry scheme as send2Scanner, but a positive answer copies the
		// response body from inBuffer into respCommand, which callers read after this returns.
		int timeout  = 2000;
		int myTime   = 0;
		int myRepeat = 2;

		logger.debug("responseCommand command: " + command);

		if (!dcal.isEnabled())
		{
			throw new JposException(JPOS_E_NOHARDWARE, "can't write to device - device disconnected");
		}

		try{ Thread.sleep(1000); }
		catch(InterruptedException iex){}

		// send command to scanner and wait for the response
		synchronized (commandIsBusy)
		{
			answerReceived = false;

			while(answerReceived == false)
			{
				try
				{
					dcal.write(command.getSequence(), 0, command.getLength(), timeout );
				}
				catch(JposException je)
				{
					traceAndThrowExceptionFromDCAL( je,"can't write to device " + je.getMessage());
				}

				logger.trace("responseCommand():W A I T !");

				myTime = 2;
				do
				{
					try { commandIsBusy.wait(2000); } catch(InterruptedException iex){}
					myTime--;
				}
				while(answerReceived == false && myTime > 0);

				if(answerReceived==false)
				{
					logger.error("responseCommand(): NO response received !");
					throw new JposException(JPOS_E_FAILURE,
					                       0,
					       "responseCommand(): NO reponse from Server.");
				}
				if(responseReceived==true)
				{
					// Converted with the platform default charset.
					respCommand = new String(inBuffer);
					logger.trace("responseCommand(): %s", respCommand);
					break;
				}
				logger.trace("responseCommand(): >NO< received !");

				if(myRepeat-- > 0)
				{
					logger.trace("responseCommand() try again in 1sec");
					try
					{
						Thread.sleep(1000); // Timeout 1 Sec. for next Command
					}
					catch (InterruptedException e)
					{
					}
					answerReceived = false;    // try again
					continue;
				}
				throw new JposException(JPOS_E_FAILURE,
				                       0,
				       "responseCommand(): answer >NO< received.");

			}
		}
		return;
	}

	//#########################################################################



	private void sendOnlyScanner(BaseCommand command) throws JposException
		{
			// Writes once without waiting for any answer, after a 200 ms pause; inputAvailable
			// uses it to answer connection checks.
			int timeout = 2000;

			logger.debug("sendOnlyScanner command: " + command);

			if (!dcal.isEnabled())
			{
				throw new JposException(JPOS_E_NOHARDWARE, "can't write to device - device disconnected");
			}

			try{ Thread.sleep(200); }
			catch(InterruptedException iex){}

			// send command to scanner without waiting for an answer
			logger.trace("sendOnlyScanner send now:" + command);

			// Holding commandIsBusy keeps this write apart from the write step of the other
			// senders; their waits release the lock, so this write can happen while they wait.
			synchronized (commandIsBusy)
				{
					try
					{
						dcal.write(command.getSequence(), 0, command.getLength(), timeout );
					}
					catch(JposException je)
					{
						traceAndThrowExceptionFromDCAL( je,"can't write to device " + je.getMessage());
					}
				}
			logger.debug("sendOnlyScanner(): leave...");
			return;
		}



	//#########################################################################

	private static String time2String()
	{
		// Builds "(day-month-year  hour:min:sec.msec)" from the current local time; the month is
		// 1-based and no field is zero-padded, so 7 minutes print as 7.
		int day, month, year, hour, min, sec, msec;
		String recTime;
		GregorianCalendar cal = new GregorianCalendar();
		day   = cal.get(Calendar.DAY_OF_MONTH);
		month = cal.get(Calendar.MONTH) + 1;
		year  = cal.get(Calendar.YEAR);

		hour = cal.get(Calendar.HOUR_OF_DAY);
		min  = cal.get(Calendar.MINUTE);
		sec  = cal.get(Calendar.SECOND);
		msec = cal.get(Calendar.MILLISECOND);
		recTime = "("+day+"-"+month+"-"+year+"  "+hour+":"+min+":"+sec+"."+msec+")";

		return (recTime);
	}


	/**
	 * Splits a comma-separated list and converts each trimmed token with transformToByteArray; two
	 * tokens give two entries, and null returns the default unchanged.
	 */
	private static byte[][] getControlStrings(String s, byte[][] defaultValue)
	{
			if (s == null)
				return defaultValue;

			StringTokenizer st = new StringTokenizer(s,",");
			int No = 0;
			while(st.hasMoreTokens())
			{
				st.nextToken();
				No++;
			}

			byte[][] bret = new byte[No][];
			st = new StringTokenizer(s,",");
			No = 0;
			while(st.hasMoreTokens())
			{
				String s1 = st.nextToken().trim();
				bret[No] = transformToByteArray(s1);
				No++;
			}
			return bret;
		}


	/**
	 * An index counts as set only when the array exists, reaches that index and holds a non-empty
	 * entry.
	 */
	boolean isControlStringSet(int idx)
	{
		if (controlStrings == null)
			return false;
		if (controlStrings.length <= idx)
			return false;
		if (controlStrings[idx].length == 0)
			return false;
		return true;
	}

	/**
	 * Finds the table entry whose header, length and pattern fit the data, then builds the label
	 * from the bytes after the header. It returns a label info with SCAN_SDT_UNKNOWN and an empty
	 * label when nothing fits, and null only when a required check digit doesn't match.
	 */
	protected WNScannerScanDataLabelInfo ConvScanData(byte[] scanDataGiven)
	{
		int  len         = scanDataGiven.length;
		WNScannerScanDataLabelInfo  labelInfo = new WNScannerScanDataLabelInfo(scanDataGiven,
				                                                               SCAN_SDT_UNKNOWN, ZEROBYTEARRAY);

		logger.debug("ConvScanData(): len =%d", len);

		// try to find the correct CodeType
		// 1.Step Check Codeheader

		int found_idx = -1;
		int found_len = -1;

		boolean found = false;

		// Each entry passes three tests in order: header, length, then pattern.
		for( int i = 0; i < scanLabelTypes.length; i++)
		{
			found = false;

			int j=0;
			for( j = 0; j < scanLabelTypes[i].codeHeader.length; j++)
			{
				// Data shorter than the header stop the comparison before found is set.
				if (j >= scanDataGiven.length)
					break;

				if (scanLabelTypes[i].codeHeader[j] != scanDataGiven[j])
					break;
				if (j == scanLabelTypes[i].codeHeader.length-1)
				{
					// we have fully detected the code header
					found = true;
				}
			}
			if (!found)
				continue;

			// found codeHeader
			int hLen = scanLabelTypes[i].codeHeader.length;

			// now check if the length is matching

			found = false;
			for( j = 0; j < scanLabelTypes[i].lens.length; j++)
			{
				logger.trace("ConvScanData(): scanLabelTypes[i].lens[j]=" + scanLabelTypes[i].lens[j]);

				// A zero length ends the list with no match.
				if (scanLabelTypes[i].lens[j] == 0)
					break;
				// 255 is stored as a byte, so it is tested with & 0xff.
				if ((scanLabelTypes[i].lens[j] & 0xff) == 0xff)
				{
					// all lengths are supported in this scanLabelType
					found = true;
					break;
				}
				// The length compared excludes the header: "C" plus six digits is 7 bytes, 6 after
				// the header.
				if (scanLabelTypes[i].lens[j] == len-hLen)
				{
				  found = true;
				  break;
				}
			}
			if (!found)
				continue;

			// A single '*' pattern accepts everything without calling compareStringPattern.
			if (scanLabelTypes[i].matchPattern != null && scanLabelTypes[i].matchPattern.length > 0)
			{
					if ((scanLabelTypes[i].matchPattern.length != 1) ||
					    (scanLabelTypes[i].matchPattern[0] != '*'))
					{
						if (1 != compareStringPattern(scanLabelTypes[i].matchPattern, scanDataGiven,
								                      hLen, scanDataGiven.length-hLen))
							found = false;
					}
			}
			if (!found)
			{
				continue;
			}

			if (found)
			{
				// Only a strictly longer header replaces an earlier match, so among entries with
				// equal headers the first in table order wins.
				if (hLen > found_len)
				{
					found_len = hLen;
					found_idx = i;
				}
			}
		}
		if (found_idx < 0)
			return labelInfo;  // all as scandata; no label

		// now we have the correct scanLabelType ('found_idx')
		// extract now the label.
		// - which scanDataType
		// - extract the label (without any cd)
		// - check and deliver scanner cd

		labelInfo.scanDataType = scanLabelTypes[found_idx].type;
		// Example: "C" plus six digits with the first UPC-E entry gives labelLen 6; with
		// precedings "0" the label becomes "0" followed by the six digits, type 102.
		int labelLen = len-found_len;
		int cd_len = 0;
		if (scanLabelTypes[found_idx].cdToDeliver > 0)
			cd_len=1;
		// The scanner's check digit is the last byte and is kept out of the label.
		if (scanLabelTypes[found_idx].cd > 0)
			labelLen--;  // sub scanner cd from label
		byte scannerCD     = 0x30;
		byte calculatedCD  = 0x30;
		if (scanLabelTypes[found_idx].cd > 0)
		{
			// CheckDigit is there:
			scannerCD = scanDataGiven[found_len+labelLen];
		}

		// ckeckDigit
		calculatedCD = checkDigit1(scanDataGiven, found_len, labelLen);
		// Only cd 2 rejects a mismatch; cd 1 keeps the scanner's digit unchecked.
		if (scanLabelTypes[found_idx].cd == 2)
		{
			if (scannerCD != calculatedCD)
			{
				// CheckDigit from Scanner doesn't match
				return null;
			}
		}
		logger.trace("ConvScanData(): labelLen =%d, cd_len=%d", labelLen, cd_len);

		int prelen   = scanLabelTypes[found_idx].precedings != null ?
		                scanLabelTypes[found_idx].precedings.length : 0;
		int postlen = scanLabelTypes[found_idx].postcedings != null ?
		               scanLabelTypes[found_idx].postcedings.length : 0;
		// Layout: precedings, label, optional check digit, postcedings.
		labelInfo.scanDataLabel = new byte[prelen+labelLen+cd_len+postlen];

		if (prelen > 0)
			System.arraycopy(scanLabelTypes[found_idx].precedings, 0, labelInfo.scanDataLabel, 0, prelen);
		System.arraycopy(scanDataGiven, found_len, labelInfo.scanDataLabel,prelen,labelLen);
		if (scanLabelTypes[found_idx].cdToDeliver > 0)
		{
			labelInfo.scanDataLabel[prelen+labelLen] = (scanLabelTypes[found_idx].cdToDeliver == 1) ?
			                                            scannerCD : calculatedCD;
		}

		if (postlen > 0)
			System.arraycopy(scanLabelTypes[found_idx].postcedings, 0, labelInfo.scanDataLabel,
			                 prelen+labelLen+cd_len,postlen);

		return labelInfo;
	}

	//#########################################################################


	protected byte checkDigit1(byte[] label, int start, int len)
	{
		// Computes a modulo-10 check digit over len ASCII digits from start, with weights 3 and 1
		// alternating from the rightmost digit. Example: "12" gives sum1 = 2 * 3 = 6 and sum2 = 1,
		// so (20 - 6 - 1) % 10 = 3 and the result is '3'.
		logger.trace( "CheckDigit1: label(start=%d, len=%d)= '%s'",
				     start, len,
				     transformFromByteArray(label, 0, len));

		int  sum2    = 0;
		int  sum1    = 0;
		int  sumByte = 0;
		byte CD1     = 0x30;
		int i;
		// get total sum:
		for(i = len-1; i >= 0; i-=2)
		{
			// Positions len-1, len-3, ... get weight 3.
			sum1 = sum1 + (label[start+i] - 0x30);
		}
		sum1 = (sum1 % 10);
		sum1 = (sum1 * 3);
		// sum1 and sum2 are each reduced to 0 to 9, so 20 minus both stays positive and % 10
		// leaves a single digit.
		if( sum1 >= 10) sum1 = (sum1 % 10);

		// get even sum:
		for(i = len-2; i >= 0; i-=2)
		{
			sum2 = sum2 + (label[start+i] - 0x30);
		}

		sum2 = (sum2 % 10);
		sumByte = (20 - sum1 - sum2) % 10;
		CD1     = (byte)(sumByte + 0x30);

		logger.trace("CD1= '" + (char)CD1 + "' / sumByte: '" + sumByte + "'");
		return  CD1;
	}


	//#########################################################################


    protected boolean article2User(TunnelVectorElement tv) throws JposException
    {
        // Turns one ScanArticle into labels: for each of readChoice (or readLabel) labels it
        // builds a type-prefixed byte string, converts it with ConvScanData and either queues a
        // DataEvent or, for choices, stores it in vLabel. Afterwards the extended status adds its
        // error event. It always returns true.
        int bcrConfid = 100;
        byte firstIdent = 0;
        ScanArticle cs = tv.getScanArticle();

        // Labels over 99 bytes are reported with an error event and then cut to 99, so the rest
        // still fits internalScanDataBuffer.
        if (cs.length > 99)
        {
            logger.error("too much bytes in labels %d", cs.length);
            ErrorEvent errE = new ErrorEvent(callbacks.getEventSource(), JPOS_E_FAILURE, 1, JPOS_EL_INPUT, JPOS_ER_CLEAR);
            putEvent(errE, null);

            if (getCIMData && jcim != null)
            {
                jcim.addMonitoringEntry(4, 111, 0, "error: Label too long",
                        "Perhaps no trailer defined?");
            }
            cs.length = 99;
        }

        int lcount;
        // A choice article runs the loop once per announced choice; a plain article once, since
        // inputAvailable builds it with readLabel 1.
        if (cs.readChoice != 0)
            lcount = cs.readChoice;
        else
            lcount = cs.readLabel;

        int istart = 0;

        while (lcount > 0)
        {
            int i;
            // The buffer is zeroed for each label.
            for (i = 0; i < internalScanDataBuffer.length; i++)
                internalScanDataBuffer[i] = 0;

            lcount--;
            int bcrFormat;
            int bcrLength;

            // with multiple choices every label carries its own confidence, format and length header
            if (cs.extended_status == EXTEND_MULTICHO)
            {
                // Each choice needs a four-byte header of confidence, format and 16-bit length; a
                // shorter rest ends the loop.
                if (istart + 4 > cs.bcr_label.length)
                    break;
                bcrConfid = (int) cs.bcr_label[istart++];
                bcrFormat = (int) cs.bcr_label[istart++];
                bcrLength = BaseMessage.getInt16Value(cs.bcr_label, istart);
                istart += 2;
            }
            else
            {
                bcrFormat = (int) cs.barcodeFormat;
                bcrLength = cs.length;
            }

            // endPos never passes the array end, even if the stated length is larger.
            int endPos = Math.min(bcrLength + istart, cs.bcr_label.length);
            i = 0;

            // Format 0 means AIM-prefixed data: ']' then symbology then modifier, followed by the
            // label.
            if (bcrFormat == 0)
            {
                if (istart + 3 > cs.bcr_label.length)
                    break;
                // label starts with an AIM identifier: ']' + symbology + modifier
                if (cs.bcr_label[istart++] != (byte) 93)
                {
                    // A wrong first byte is reported, but parsing goes on with the following
                    // bytes.
                    logger.error("wrong AIM indicator %d", bcrLength);
                    ErrorEvent errE = new ErrorEvent(callbacks.getEventSource(), JPOS_E_FAILURE, 1, JPOS_EL_INPUT, JPOS_ER_CLEAR);
                    putEvent(errE, null);
                    if (getCIMData && jcim != null)
                    {
                        jcim.addMonitoringEntry(4, 111, 0, "error: wrong AIM indicator",
                                "Perhaps corrupted barcode received?");
                    }
                }

                // 'X' is the default type byte; changeAIMTypes replaces it when the symbology byte
                // is listed, and firstIdent keeps that symbology for the supplement check.
                internalScanDataBuffer[i++] = (byte) 'X';

                for (int j = 0; j < changeAIMTypes.length; j++)
                {
                    if (changeAIMTypes[j][0] == cs.bcr_label[istart])
                    {
                        internalScanDataBuffer[0] = changeAIMTypes[j][1];
                        firstIdent = cs.bcr_label[istart];
                        break;
                    }
                }
                
                // Steps past the symbology byte; the modifier byte follows.
                istart++;
                int supplement = -1;
                barcode_modifier = cs.bcr_label[istart++];

                // Copies until a carriage return, the end of this label or a full buffer; the CR
                // is skipped, so the next label starts after it.
                for (; istart < endPos && i < internalScanDataBuffer.length; istart++)
                {
                    if (cs.bcr_label[istart] == (byte) '\r')
                    {
                        istart++;
                        break;
                    }

                    // a second AIM identifier inside the label introduces a supplement
                    if (cs.bcr_label[istart] == (byte) ']')
                    {
                        // A supplement needs at least three more bytes; otherwise copying stops.
                        if (istart + 3 >= endPos)
                            break;
                        istart++;
                        if (cs.bcr_label[istart] != firstIdent)
                        {
                            logger.error("AIM indicator not equal supplement indicator%d", bcrLength);
                            ErrorEvent errE = new ErrorEvent(callbacks.getEventSource(), JPOS_E_ILLEGAL, 1, JPOS_EL_INPUT, JPOS_ER_CLEAR);
                            putEvent(errE, null);
                            if (getCIMData && jcim != null)
                            {
                                jcim.addMonitoringEntry(4, 106, 0,
                                        "error: AIM indicator not equal supplement indicator", "Perhaps corrupted barcode received?");
                            }
                        }
                        istart++;
                        barcode_modifier2 = cs.bcr_label[istart++];
                        // supplement counts the supplement bytes from here; -1 means none was
                        // seen.
                        supplement = 0;
                    }
                    internalScanDataBuffer[i++] = cs.bcr_label[istart];
                    if (supplement >= 0)
                        supplement++;
                }

                // Reclassifies by total length including the type byte: more than 12 keeps 'A',
                // fewer than 10 gives 'B', and 10 to 12 or any supplement gives 'C'. Example: 13
                // bytes give 'A', 9 give 'B', 12 give 'C'.
                if (internalScanDataBuffer[0] == (byte) 'A')
                {
                    if (i > 12 && supplement == -1)
                        internalScanDataBuffer[0] = 'A';

                    else if (i < 10 && supplement == -1)
                    {
                        internalScanDataBuffer[0] = 'B';
                    }
                    else
                    {
                        internalScanDataBuffer[0] = 'C';
                    }
                }
            }
            else
            {
                // Format 1 gets the 'X' type byte; other formats copy the label with no type byte.
                if (bcrFormat == 1)
                {
                    internalScanDataBuffer[i++] = (byte) 'X';
                }

                for (; istart < endPos && i < internalScanDataBuffer.length; istart++)
                {
                    if (cs.bcr_label[istart] == (byte) '\r')
                    {
                        istart++;
                        break;
                    }
                    internalScanDataBuffer[i++] = cs.bcr_label[istart];
                }
            }

            byte[] b = new byte[i];
            System.arraycopy(internalScanDataBuffer, 0, b, 0, i);
            i = 0;

            // null means a check digit mismatch; a label with no matching entry still comes back,
            // with the unknown type.
            WNScannerScanDataLabelInfo LI = this.ConvScanData(b);
            if (LI == null)
            {
                ErrorEvent errE = new ErrorEvent(callbacks.getEventSource(), JPOS_E_FAILURE, 1, JPOS_EL_INPUT, JPOS_ER_CLEAR);
                putEvent(errE, null);
                if (getCIMData && jcim != null)
                {
                    jcim.addMonitoringEntry(4, 111, 0, "error: converting label erroneous",
                            "check Digit not matching?");
                }
                logger.error("error: converting label erroneous (cd?)");

            }
            else
            {
                // Choices are not reported as data; the MULTICHO case below sends error 93
                // instead.
                if (cs.extended_status == EXTEND_MULTICHO)
                {
                    // alternative labels are collected with their hex confidence prefix instead of being reported
                    synchronized (syncDataDirectIO)
                    {
                        // The confidence in hex comes first; for example, confidence 100 gives
                        // "64", so label "X123" is stored as "64X123".
                        String strHexNumber = Integer.toHexString(bcrConfid);
                        int lange = strHexNumber.length();
                        byte[] item = new byte[b.length + lange];

                        System.arraycopy(strHexNumber.getBytes(), 0, item, 0, lange);
                        System.arraycopy(b, 0, item, lange, b.length);

                        TempScanLabel titem = new TempScanLabel();
                        vLabel.addElement(titem);

                        titem.setTempScanLabel(item.length, item);

                        continue;
                    }

                }
                else
                {

                    // dataCount counts undelivered DataEvents; preDataEvent subtracts one per
                    // delivered event.
                    dataCount++;

                    logger.trace("#######> BARCODE available DATAEvent <" + new String(b) + ">");

                    putEvent(new DataEvent(callbacks.getEventSource(), 0), LI);
                    // A full queue is only logged.
                    if (eventQueueIsFull())
                    {
                        logger.warn("* warning: eventqueue full disabling scanner");

                    }
                }
            }
        }

        // Error events per status: MULTICHO 93, MULTIBCR 96, NOTMATCH and FALLING 94; UNSAFE and
        // VOLUME only log.
        switch (cs.extended_status)
        {
            case EXTEND_UNSAFE:
                logger.warn("#######> Article2User Item quantity or label type unexpected");

                break;
            case EXTEND_MULTICHO:
                logger.error("#######> Article2User MULTICHO found several alternative BARCODE for ITEM");

                putEvent(new ErrorEvent(callbacks.getEventSource(), JPOS_E_ILLEGAL, 93, JPOS_EL_INPUT,
                        JPOS_ER_CLEAR), null);
                break;
            case EXTEND_VOLUME:
                logger.warn("#######> Article2User Item Volume mismatch");
                break;

            case EXTEND_MULTIBCR:
                logger.error("#######> Article2User MULTIBCR found several BARCODES on ITEM");

                putEvent(new ErrorEvent(callbacks.getEventSource(), JPOS_E_ILLEGAL, 96, JPOS_EL_INPUT,
                        JPOS_ER_CLEAR), null);

                break;
            case EXTEND_NOTMATCH:
                logger.error("#######> Article2User NOTMATCH OBJECT found found ASB NOT Machted");

                putEvent(new ErrorEvent(callbacks.getEventSource(), JPOS_E_ILLEGAL, 94, JPOS_EL_INPUT,
                        JPOS_ER_CLEAR), null);
                break;
            case EXTEND_FALLING:
                logger.error("#######> Article2User Item falling or rolling item");

                putEvent(new ErrorEvent(callbacks.getEventSource(), JPOS_E_ILLEGAL, 94, JPOS_EL_INPUT,
                        JPOS_ER_CLEAR), null);
                break;
            default:
                logger.warn("No Extended Status");
                break;
        }
        return true;
    }
    
    @Override
    public void statusUpdateOccurred(int status)
    {
        // Acts only with power notification on; any status other than online maps to
        // JPOS_PS_OFF_OFFLINE, while the event carries the dcal's status unchanged.
        logger.debug("statusUpdateOccurred, status=%d", status);
        if (powerNotify == JPOS_PN_ENABLED)
        {
            if (status == JPOS_PS_ONLINE)
            {
                powerState = JPOS_PS_ONLINE;
                if (getCIMData && jcim != null)
                {
                    jcim.addMonitoringEntry(2, 0, 5, "Scanner is online", "");
                }
            }
            else
            {
                powerState = JPOS_PS_OFF_OFFLINE;
                if (getCIMData && jcim != null)
                {
                    jcim.addMonitoringEntry(4, 108, 0,
                            "Scanner is off, offline, or disconnected", "");
                }
            }
            putEvent(new StatusUpdateEvent(callbacks.getEventSource(), status), null);
        }
    }

    @Override
    public void errorOccurred(int errorCode, int errorCodeExtended, String errorText)
    {
        // While enabled, the dcal error becomes an input ErrorEvent, with extended code 1 changed
        // to 97 and JPOS_E_EXTENDED sent with extended code 0. In every case SocketThread is told
        // to reconnect.
        logger.debug("@@* errorOccurred: , errorCode=%d, errorCodeExtended=%d, errorText=%s" , errorCode, errorCodeExtended, errorText);

        if (deviceEnabled)
        {
            if (errorCodeExtended == 1)
                errorCodeExtended = 97;

            ErrorEvent errE = null;
            if (errorCode == JPOS_E_EXTENDED)
            {
                errE = new ErrorEvent(callbacks.getEventSource(), JPOS_E_EXTENDED, 0, JPOS_EL_INPUT, JPOS_ER_CLEAR);
            }
            else
            {
                errE = new ErrorEvent(callbacks.getEventSource(), errorCode, errorCodeExtended, JPOS_EL_INPUT, JPOS_ER_CLEAR);
            }
            putEvent(errE, null);
        }

        // wake the socket thread so it tries to reconnect
        synchronized (syncSocketActive)
        {
            if (pSocket != null)
                pSocket.socketThreadActive = true;

            logger.trace("SocketThread active - Waiting for reconnect...");
            syncSocketActive.notify();
        }

        // Every device error leaves the service disabled, its timer cancelled as by a disable,
        // until it is enabled again.
        deviceEnabled = false;
        myTimer.cancel();
        logger.debug("errorOccurred ...leave");
    }

    /**
     * Raw bytes are not used; all portal input arrives through the BaseMessage overload below.
     */
    @Override
    public void inputAvailable(byte[] data, int len)
    {
    }
	
	//===================== >>>>>>> Callback method for Portal Messages <<<<<<<<< =====================================

	public void inputAvailable(BaseMessage msg) {

		// Called for each decoded portal message. Acknowledges complete pending commands,
		// connection checks are answered and fault messages become DirectIO events whether or not
		// the device is enabled. Item, label, image, location, volume, tracking, choice and update
		// messages add entries to vTunnel, count the item's messages down and add the end entry
		// when none is left.
		int extended_status = 0;
		int messageID = msg.getMessageID();
		int lmessage = msg.getLength();		
		
		logger.trace("###> inputAvailable id %d length: %d",
				new Object[]{Integer.valueOf(messageID), Integer.valueOf(lmessage)});
		
		// Messages without payload are dropped, acknowledges included.
		if (lmessage <=  0) {
			logger.error("length of message < = 0 %d", lmessage);
			return;
		}
		
		byte[] recMessage = msg.getMessage();

		if (msg instanceof AcknowledgeMessage) {
			synchronized (commandIsBusy) {
				answerReceived = true;
				// if 'OK' OR 'NO'
				if (recMessage[0] == 0x4f && recMessage[1] == 0x4b) {
					responseReceived = true;
				}
				else if (recMessage[0] == 0x4e && recMessage[1] == 0x4f) {
					responseReceived = false;
				} else {
					logger.trace("wrong answer " + recMessage);
					responseReceived = false;
				} 
				// are there additional data in the acknowledge message?
				if (lmessage > 2) {
						int addLength = BaseMessage.getInt16Value(recMessage, 2);
						byte[] addResponse = new byte[addLength];
						System.arraycopy(recMessage, 4, addResponse, 0,addLength);
						logger.trace("Additional response received: " + addResponse);
				}						
				// Wakes the sender waiting in send2Scanner or send4Response.
				commandIsBusy.notify();
			}
	
			return;
		} 
		if (msg instanceof CheckConnectMessage) {			
			logger.debug("inputAvailable checkConnection Message found...%d Response=%d",
					new Object[]{Integer.valueOf(lmessage), Integer.valueOf(connectResponse)});
			// answer the connection check only if a response is configured
			try {
				// sendOnlyScanner doesn't wait for an acknowledge; send errors are only logged.
				if (connectResponse > 0) {
					sendOnlyScanner(new HostRespCommand());
				}				
			} catch (Exception e) {
				logger.error("error: send check response connection! %s", e.getMessage() );
			}
			return;
		}
		if (msg instanceof FaultEventMessage) {
			// we have to care about this message, because it can help, if there is trouble
			logger.debug("inputAvailable FaultEventMessage found...%d", lmessage);

			// Fault layout: byte 0 type, bytes 1-2 length, bytes 3-6 the decimal fault number,
			// byte 7 skipped, detail text from byte 8; the length covers the number, byte 7 and
			// the detail.
			byte faultType = 0;
			int faultLength = 0;
			int fNumber = 0;
			int errorNumber = 0;
			String s = "";

			Object[] myInfo = new Object[3];
			// type=0 -> Fatal, 1 -> Severe, 2 -> Warning, 3 -> Info, 4 -> System 
			faultType = recMessage[0];
			// With a payload of two bytes or less the length stays 0 and the message is dropped
			// below.
			if (lmessage > 2) {
				faultLength = BaseMessage.getInt16Value(recMessage, 1);
			}
			// we need at least five bytes
			if (faultLength < 5) {
				logger.error("inputAvailable FaultEventMessage wrong length no number len=%d",faultLength);
				return;
			}
			byte[] faultNumber = new byte[4];
			// extract the error number
			System.arraycopy(recMessage, 3, faultNumber, 0,4);
			String errNumber = byteArrayToTextString(faultNumber, 0, 4, false);
			// The four number bytes must be decimal digits for parseInt to succeed.
			fNumber = Integer.parseInt(errNumber);
			myInfo[1] = errNumber;
			// does it have details
			faultLength -= 5;
			// Example: a length of 12 leaves 7 detail bytes, copied from offset 8; a length of 5
			// leaves an empty detail.
			if (faultLength <= 0) {
				logger.warn("inputAvailable FaultEvent no Fault String available");
			}
			byte[] faultDetail = new byte[faultLength];
			System.arraycopy(recMessage, 8, faultDetail, 0,faultLength);
			s = byteArrayToTextString(faultDetail, 0, faultLength, false);
			myInfo[2] = s;
			// characterise the error type
			if (faultType == 0) {
				logger.debug("Fatal FaultEventMessage incoming Number=" + errNumber + " Text=" + faultDetail);
				// myInfo carries severity, number text and detail text in the DirectIO event;
				// fatal faults use severity 4.
				myInfo[0] = new Integer(4);
				// translate X7 fatal errors to DirectIO event numbers
				switch (fNumber) {
					// The listed fatal numbers map to events 508 to 522; all others to 500.
					case 103: 	errorNumber = 508; 	break;
					case 106: 	errorNumber = 522; 	break;
					case 306: 	errorNumber = 516; 	break;
					case 307: 	errorNumber = 517; 	break;
					case 400: 	errorNumber = 509; 	break;
					case 401: 	errorNumber = 510; 	break;
					case 409: 	errorNumber = 512; 	break;
					case 410: 	errorNumber = 518; 	break;
					default: 	errorNumber = 500; 	break;
				}
				// we have to use the directIO event for this error
				putEvent(new DirectIOEvent(callbacks.getEventSource(), 
							errorNumber, 0, myInfo), null);
		    }	
			else if (faultType == 1) {
				logger.debug("Severe FaultEventMessage incoming Number=" + errNumber + " Text=" + faultDetail);
				// Severe faults default to severity 1; some cases below raise it to 3.
				myInfo[0] = new Integer(1);
				boolean sendIt = true;
				switch (fNumber) {
					// Fault 100 carries a camera or measurement position; parseFaultMessage with
					// type 1 marks it faulty, and the event goes out only on the first such fault,
					// judged from the values saved before the call.
					case 100: {
						int tempC = missedCamera;
						int tempM = measureProc;
						int tempE = exceptCamera;
						int rvalue = parseFaultMessage(faultDetail,faultLength,faultType);
						if (rvalue == 0) {
							logger.trace("inputAvailable FaultEventMessage wrong");
							sendIt = false;
							break;
						}
						if (rvalue == 1) {
							logger.trace("inputAvailable FaultEvent Measurement = %d", measureProc);
							if (tempM == 0) {
								myInfo[0] = new Integer(3);
								errorNumber = 507;
								break;
							}
							sendIt = false;
							break;
						}
						if (rvalue == 2) {
							logger.trace("inputAvailable FaultEvent Cameras %d from %d",
									new Object[]{Integer.valueOf(missedCamera), Integer.valueOf(totalCamera)});
							if (tempC == 0) {
								errorNumber = 501;
								break;
							}
							sendIt = false;
							break;
						}
						if (rvalue == 3) {
							logger.trace("inputAvailable FaultEvent ExceptionCamera missed");
							if (tempE == 0) {
								myInfo[0] = new Integer(3);
								errorNumber = 506;
								exceptCamera = 1;
								break;
							}
							sendIt = false;
							break;
						}
		 				break;
					}
					case 301: 	errorNumber = 504;	break;
					case 402: 	errorNumber = 510;	break;
					case 404: 
					case 405:
					case 410: 	errorNumber = 513;	break;
					case 309:	errorNumber = 525;	break;		
					case 310: 	errorNumber = 526;	break;
					// Fault 412 is dropped while disabled.
					case 412: {
						if (!deviceEnabled) {
							logger.trace("inputAvailable Device Disable do nothing");
							return;
						}
						myInfo[0] = new Integer(3);
						errorNumber = 521;
						break;
					}
					case 414: 	errorNumber = 527;	break;
					default: 	errorNumber = 500;	break;
				}
				if (sendIt) {
					// use the directIO event for this error
					putEvent(new DirectIOEvent(callbacks.getEventSource(), errorNumber, 0, 
							myInfo), null);
				}
			}
			else if (faultType == 2) {
				logger.warn("Warning FaultEventMessage incoming Number=" + errNumber + " Text=" + faultDetail);
				myInfo[0] = new Integer(1);
				boolean sendIt = true;
				switch (fNumber) {
					// Warnings use the same scheme with type 2, which marks the camera as
					// reloading.
					case 101: {
						int tempC = missedCamera;
						int tempM = measureProc;
						int tempE = exceptCamera;
						int rvalue = parseFaultMessage(faultDetail,faultLength,faultType);
						if (rvalue == 0) {
							logger.trace("inputAvailable FaultEventMessage warning wrong");
							sendIt = false;
							break;
						}
						if (rvalue == 1) {
							logger.trace("inputAvailable FaultEvent warning Measurement = %d", measureProc);
							if (tempM == 0) {
								errorNumber = 507;
								break;
							}
							sendIt = false;
							break;
						}
						if (rvalue == 2) {
							logger.trace("inputAvailable FaultEvent Cameras %d from %d",
									new Object[]{Integer.valueOf(missedCamera), Integer.valueOf(totalCamera)});
							if (tempC == 0) {
								errorNumber = 501;
								break;
							}
							sendIt = false;
							break;
						}
						if (rvalue == 3) {
							logger.trace("inputAvailable FaultEvent ExceptionCamera missed");
							if (tempE == 0) {
								errorNumber = 506;
								exceptCamera = 1;
								break;
							}
							sendIt = false;
							break;
						}
		 				break;
					}
					case 104:
					case 105: 	errorNumber = 514;	break;
					case 200:
					case 201:
					case 202: 	errorNumber = 502;	break;
					case 300: 	errorNumber = 503;	break;
					case 302:
					case 303:
					case 304: {
						myInfo[0] = new Integer(2);
						errorNumber = 505;		
		 				break;
					}
					case 305: 	errorNumber = 511;	break;
					case 308: 	errorNumber = 519; 	break;
					case 403: 	errorNumber = 515;	break;
					case 404: 
					case 405: 
					case 406:
					case 407: 
					case 408: 	errorNumber = 513;	break;
					case 402: 	errorNumber = 510;	break;
					case 412:	errorNumber = 521;	break;
					case 416: 	errorNumber = 523;	break;
					case 417: 	errorNumber = 524;	break;
					case 413: {
						myInfo[0] = new Integer(3);
						errorNumber = 521;
						break;
					}
					default: 	errorNumber = 500;	break;
				}
				if (sendIt) {
					// use the directIO event for this error
					putEvent(new DirectIOEvent(callbacks.getEventSource(), errorNumber, 0, 
							myInfo), null);
				}
			}
			else if (faultType == 3) {
				// Info faults use severity 0; fault 413 is only logged.
				logger.debug("Info FaultEventMessage incoming");
				myInfo[0] = new Integer(0);
				boolean sendIt = true;
				switch (fNumber) {
				case 408:	errorNumber = 513;	break;
				case 411:	errorNumber = 520;	break;
				case 415:	errorNumber = 528;	break;	
				case 413:	
					sendIt = false;
					logger.error("inputAvailable transmit queue is full, but portal is disabled");
					break;
				default: 	errorNumber = 500;	break;
				}
				if (sendIt) {
					// use the directIO event for this error
					putEvent(new DirectIOEvent(callbacks.getEventSource(), errorNumber, 0, 
						myInfo), null);
				}
			}
		    else if (faultType == 4) {
			  logger.debug("System FaultEventMessage incoming Number=" + errNumber + " Text=" + faultDetail);
			  myInfo[0] = new Integer(0);
			  boolean sendIt = true;
			  switch (fNumber) {
				// System fault 102 with type 4 marks a position online again; event 501 goes out
				// only when cameras were missing before and none are missing now, and 506 when the
				// exception camera recovers.
				case 102: {
					int tempC = missedCamera;
					int tempE = exceptCamera;
					int rvalue = parseFaultMessage(faultDetail,faultLength,faultType);
					if (rvalue == 0) {
						logger.trace("inputAvailable FaultEventMessage warning wrong");
						sendIt = false;
						break;
					}
					if (rvalue == 1) {
						logger.trace("inputAvailable FaultEvent warning Measurement = %d", measureProc);
						sendIt = false;
						break;
					}
					if (rvalue == 2) {
						logger.trace("inputAvailable FaultEvent Cameras %d from %d",
								new Object[]{Integer.valueOf(missedCamera), Integer.valueOf(totalCamera)});
						// Example: missedCamera 1 before and 0 after gives event 501; 2 before and
						// 1 after sends nothing.
						if (tempC != 0) { 
							if (missedCamera != 0) {
								sendIt = false;
							}
							errorNumber = 501;
							break;
						}
						sendIt = false;
						break;
					}
					if (rvalue == 3) {
						logger.trace("inputAvailable FaultEvent ExceptionCamera missed");
						if (tempE == 1) {
							myInfo[0] = new Integer(0);
							errorNumber = 506;
							exceptCamera = 0;
							break;
						}
						sendIt = false;
						break;
					}
 					break;
				}
				default: 	errorNumber = 500;	break;
			  }
			  if (sendIt) {
				  putEvent(new DirectIOEvent(callbacks.getEventSource(), errorNumber, 0, myInfo), null);
			  }
		    }
			logger.debug("@@* FaultEvent incoming: , Fault Number=%d, Fault Details=%s",
					new Object[]{Integer.valueOf(fNumber), s});
			return;
		}
		// the following message types are handled only while the device is enabled
		if (!deviceEnabled) {
			// While disabled, item data and also health, identification and statistics responses
			// are dropped; only acknowledges, connection checks and faults are handled above.
			logger.trace("inputAvailable Device Disable do nothing");
			return;
		}
		
		// Item event: starts a new item. It first closes earlier items with no update pending,
		// then reads the tag and count pairs, and queues a new PortalItem unless no messages are
		// announced.
		if (msg instanceof ItemEventMessage) {

			updateMode = false;
			
			int itemIDtmp = 0;
			int itemFlagtmp = 0;
			// act_itemID is 0, not -1, until the new item is queued below.
			act_itemID = 0;
			messageSum = 0;
			readVolume = 0;
			readTrack = 0;
			readLocate = 0;
			readChoice = 0;
			readLabel = 0;
			readImage = 0;
			
			TunnelVectorElement tve = null;		 
			
			logger.debug("##+*--> inputAvailable ItemEventMessage...!!");
			
			// with 7 var*2 byte message max 14 length
			if (lmessage > MAX_ITEM_EVENT) { 
				logger.debug("##+*--> wrong itemEvent message length reduced automatically%d", lmessage);
				lmessage = MAX_ITEM_EVENT;
			}
			
			synchronized (syncvTunnelVec) {
				// First check, if the last article arrive -> Item Complete!					
				for (int j=0; j < vTunnel.size(); j++) {
					tve = (TunnelVectorElement) vTunnel.elementAt(j);
					// only portal item entries
					if (tve.getType() == TunnelVectorElement.TYPE_ITEM) {
						PortalItem ta = tve.getPortalItem();
						int tempFlag = ta.itemFlag;
						// Only items without a pending update are forced complete; pending ones
						// wait for their update event or timer.
						if ((tempFlag & 0x08) == 0) {
							tve.setItemComplete();
							// earlier item still waits for messages: insert an end item with zero messages
							if (ta.messageSum > 0) {
								// An earlier item still missing messages gets error 99 and an end
								// entry with count 0, so EVTThread7 can finish it.
								logger.error("@@* Oh incoming ItemEventMessage before earlier transaction has completed! %d", messageSum);
								putEvent(new ErrorEvent(callbacks.getEventSource(), JPOS_E_ILLEGAL, 99, JPOS_EL_INPUT, JPOS_ER_CLEAR), null);
								PortalEndItem tend = new PortalEndItem(0, ta.itemID);
								tve = new TunnelVectorElement();
								vTunnel.addElement(tve);
								tve.setPortalEndItemEvent(tend);
							}
							logger.trace("end item added forced...");
						}
					}
				}
			}
			// now we extract all subevents from any itemmessage
			for (int i = 0; i < lmessage; i += 2) {
				// Pairs of tag byte and count byte; an unknown tag has its count zeroed in the
				// message so it adds nothing.
				if (recMessage[i] == 80) {
					readImage = recMessage[i+1];
					logger.trace("ItemEventMessage - Images::: " + readImage);
				} 
				else if (recMessage[i] == 66) {
					readLabel = recMessage[i+1];
					logger.trace("ItemEventMessage - Label::: " + readLabel);
				} 
				else if (recMessage[i] == 79) {
					readChoice = recMessage[i+1];
					logger.trace("ItemEventMessage - MultiChoice::: " + readChoice);
				} 
				else if (recMessage[i] == 76) {
					readLocate = recMessage[i+1];
					logger.trace("ItemEventMessage - Location::: " + readLocate);
				} 
				else if (recMessage[i] == 84) {
					readTrack = recMessage[i+1];
					logger.trace("ItemEventMessage - Tracking::: " + readTrack);
				} 
				else if (recMessage[i] == 86) {
					readVolume = recMessage[i+1];
					logger.trace("ItemEventMessage - Volumen::: " + readVolume);
				} else {
					logger.trace("wrong message received: " + recMessage[i]);
					// reset message
					recMessage[i+1] = 0;
				}
				// adding subevents
				messageSum += recMessage[i+1];
			}
			// no messagees? -> quit
			if (messageSum == 0) {
				// With nothing announced no item is queued and act_itemID stays 0.
				logger.debug("no specific article messages incoming, no transaction opened %d", messageSum);
				return;
			}
			
			// attach item number 
			itemIDtmp = msg.getItemID();
			// now store item ID for another image, label messages
			act_itemID = itemIDtmp;
			// attach itemFlag
			itemFlagtmp = msg.getItemFlag();
			// Update or new start
			if ((itemFlagtmp & 0x08) > 0) {
				// Bit 3 announces a later update event, counted as one more message. Example: 1
				// image, 1 label and 1 location give 3; with bit 3 set, 4.
				upPendtmp = true;
				messageSum++;
			}
			else {
				upPendtmp = false;
			}
			tve = new TunnelVectorElement();
			synchronized(syncvTunnelVec) {
				vTunnel.addElement(tve);
				PortalItem tasb = new PortalItem(itemIDtmp, itemFlagtmp, messageSum, 
										readImage, readLabel, readChoice,readLocate,
										readTrack, readVolume);
				tve.setPortalItemEvent(tasb); 
			}
			logger.trace("begin item added...");

			// update pending: remember the item ID in a free slot and schedule a timer task for it
			if (upPendtmp) {
				// The first free of ten slots gets the item ID and a RunMeTask after
				// delay_update_event ms; with all slots busy no timer is scheduled.
				for (int j=0; j < 10; j++) {
					if (timeNr[j] == 0) {
						timeNr[j] = itemIDtmp;			
						myTask[j] = new RunMeTask(itemIDtmp, j);
						myTimer.schedule(myTask[j], delay_update_event);
						break;
					}
				}
				return;
			} else {
				// Without a pending update the item is complete at once and EVTThread7 may start
				// it.
				tve.setItemComplete();
				return;
			}			
		}
		else if (msg instanceof LabelDataMessage) {
			// Label data: finds the item by the message's item ID, takes one message off its
			// count, records the image ID and queues a ScanArticle, then the end entry when the
			// count reaches zero.
			int founded = 0;
			
			if (updateMode) {
				logger.error("@@*  inputAvailable Incoming LabelDataMessage but we have UpdateMode");
				putEvent(new ErrorEvent(callbacks.getEventSource(), JPOS_E_ILLEGAL, 99, JPOS_EL_INPUT, JPOS_ER_CLEAR), null);
				return;
			}
			
			// Reported but not fatal; the lookup below decides whether the label is used.
			if(act_itemID == -1) {
				logger.error("@@* protocol error, label message without itemEvent! ");
				putEvent(new ErrorEvent(callbacks.getEventSource(), JPOS_E_ILLEGAL, 99, JPOS_EL_INPUT, JPOS_ER_CLEAR), null);
			}
			
			int imageIDtmp = msg.getImageID();
			int itemIDtmp = msg.getItemID(); 
			TunnelVectorElement tve = null;
			PortalItem ta = null;

			logger.trace( "inputAvailable LabelDataMessage...labelID=%d imageID=%d Length:%d",
					new Object[]{Integer.valueOf(itemIDtmp), Integer.valueOf(imageIDtmp), Integer.valueOf(lmessage)});

			logger.trace("add sync article...");
			
			synchronized (syncvTunnelVec) {					
				for (int j=0; j < vTunnel.size(); j++) {
					tve = (TunnelVectorElement) vTunnel.elementAt(j);
					if (tve.getType() == TunnelVectorElement.TYPE_ITEM) {
						ta = tve.getPortalItem();
						if (ta.itemID == itemIDtmp) {
							founded = 1;
							// setSubMessage runs under the vector lock, and its result is copied
							// into the static messageSum.
							messageSum = ta.setSubMessage();
							upPendtmp = ta.getUpPending();
							break;
						}
					}
				}
			}
			logger.trace("leave sync article...");
				
			if (founded == 0) {
				logger.error("@@* protocol error, -label message without itemEvent! ");
				putEvent(new ErrorEvent(callbacks.getEventSource(), JPOS_E_ILLEGAL, 99, JPOS_EL_INPUT, JPOS_ER_CLEAR), null);
				return;
			}
			
			if (ta.imageID == -1) {
				// until now no image produced for this article, so write imageID from label
				ta.setImageID(imageIDtmp);
				act_imageID = imageIDtmp;
				
				// no image data announced: add the image entry here
				if (readImage == 0) {
					// With no image messages announced, the label adds the image entry so
					// EVTThread7 still offers the closest stored image.
					ScanImage camimg = new ScanImage(act_itemID, imageIDtmp);
					tve = new TunnelVectorElement();
					synchronized (syncvTunnelVec) {						
						vTunnel.addElement(tve);		
						tve.setScanImage(camimg);
					}
					logger.trace("scan image added...");
				}
			}
			else {
				// A mismatch drops the label after its message was already counted off.
				if (ta.imageID != imageIDtmp) {
					// inconsistent
					logger.error("@@* inputAvailable ImageID is inconsistent to earlier number %d number in label %d",
							new Object[]{Integer.valueOf(ta.imageID), Integer.valueOf(imageIDtmp)});
					putEvent(new ErrorEvent(callbacks.getEventSource(), JPOS_E_ILLEGAL, 99, JPOS_EL_INPUT, JPOS_ER_CLEAR), null);
					return;
				}
			}
			// now we can add the label
			// readLabel = 1 means: ONE LABEL
			if (readLabel > 1) {
				// More than one label announced marks MULTIBCR; readLabel is forced to 1 so
				// article2User reports just this label.
				extended_status = EXTEND_MULTIBCR;
				readLabel = 1;
			}	
			int k = 0;
			// Layout: byte 0 format, bytes 1-2 length, barcode from byte 3.
			byte barcodeFormat = recMessage[k++];
			int barcodeLength = BaseMessage.getInt16Value(recMessage, k);
			byte[] barcodeData = new byte[barcodeLength];
			k += 2;
		
			logger.trace( "inputAvailable LabelDataMessage ID: " + 
					itemIDtmp + 
					" barcodeFormat: " + barcodeFormat +
					" barcodeLength: " + barcodeLength);			
			System.arraycopy(recMessage, k, barcodeData, 0,	barcodeLength);			
			logger.trace( "inputAvailable Labels: " + readLabel + 
					" barcodeData " + new String(barcodeData));	
			
			// now let's overrule the extended status by the item flags
			int tempFlag = ta.itemFlag;
			// Item flags override the status; the first set bit in the order 0x01, 0x02, 0x04,
			// 0x10, 0x20 wins. Example: flags 0x05 give EXTEND_VOLUME.
			if ((tempFlag & 0x01) > 0) {
				extended_status = EXTEND_VOLUME;
			} else if ((tempFlag & 0x02) > 0) {
				extended_status= EXTEND_NOTMATCH;
			} else if ((tempFlag & 0x04) > 0) {
				extended_status = EXTEND_UNSAFE;
			} else if ((tempFlag & 0x10) > 0) {
				extended_status = EXTEND_NOTMATCH;
			} else if ((tempFlag & 0x20) > 0) {
				extended_status = EXTEND_FALLING;
			}
				
			ScanArticle scanArticle = new ScanArticle(extended_status,
					barcodeLength, itemIDtmp, imageIDtmp, barcodeFormat, (byte)1,
					(byte)0, barcodeData);
			tve = new TunnelVectorElement();
			synchronized (syncvTunnelVec) {
				vTunnel.addElement(tve);		
				tve.setScanArticle(scanArticle);
			}
			logger.trace( "scan article added...");
				
			// With an update pending the item is closed by the update event or its timer instead,
			// and EVTThread7 is not woken here.
			if (!upPendtmp) {
				if (messageSum <= 0) {
					logger.debug("with label - all messages received! ");
					tve = new TunnelVectorElement();
					synchronized (syncvTunnelVec) {
						vTunnel.addElement(tve);
						PortalEndItem tend = new PortalEndItem(messageSum,act_itemID);
						tve.setPortalEndItemEvent(tend);
					}
					logger.trace("end item added in article...");
					// now reset the act_itemID
					initVariable();
				}
				
				synchronized (syncDataReceived) {
					syncDataReceived.notify();
				}
			}		
		} 
		else if (msg instanceof ImageDataMessage) {

			// Image data: looks up the item by act_itemID, not by an ID in the message, then
			// stores the image bytes in vTmpImage.
			int founded = 0;
			int imageIDtmp = msg.getImageID(); 
			TunnelVectorElement tve = null;
			PortalItem ta = null;			

			logger.trace("inputAvailable ImageDataMessage...imageID=%d",imageIDtmp);
			
			if(act_itemID == -1) {
				logger.error("@@* protocol error, image message without itemEvent! ");
				putEvent(new ErrorEvent(callbacks.getEventSource(), JPOS_E_ILLEGAL, 99, JPOS_EL_INPUT, JPOS_ER_CLEAR), null);
			}

			logger.trace("add sync Image...");

			synchronized (syncvTunnelVec) {					
				for (int j=0; j < vTunnel.size(); j++) {
					tve = (TunnelVectorElement) vTunnel.elementAt(j);
					if (tve.getType() == TunnelVectorElement.TYPE_ITEM) {
						ta = tve.getPortalItem();
						if (ta.itemID == act_itemID) {
							founded = 1;
							messageSum = ta.setSubMessage();
							upPendtmp = ta.getUpPending();
							break;
						}
					}
				}
			}
			
			logger.trace("leave sync Image...");
			
			if (founded == 0) {
				logger.error("@@* protocol error, overread image message without itemEvent! ");
				putEvent(new ErrorEvent(callbacks.getEventSource(), JPOS_E_ILLEGAL, 99, JPOS_EL_INPUT, JPOS_ER_CLEAR), null);					
				return;
			}

			// keep a limited number of images: drop the oldest one
			TempScanImage tv = null;			
			// Example with maxImages 20: at 21 stored images one is removed before the new one is
			// added, so the vector holds at most 21.
			int ielement = vTmpImage.size()-1;
			if (ielement >= maxImages) {
				logger.trace("Delete the oldest image");
				synchronized (syncImageMsg) {					
		    		vTmpImage.removeElementAt(0);
				}
			}

			if (ta.imageID == -1) {
				// until now no label produced for this article, so write imageID from image
				ta.setImageID(imageIDtmp);
				act_imageID = imageIDtmp;
				
			}
			else { 
				if (ta.imageID != imageIDtmp) {
					// inconsistent
					logger.error("@@* inputAvailable ImageID is inconsistent to earlier number %d number in label %d",
							new Object[]{Integer.valueOf(ta.imageID), Integer.valueOf(imageIDtmp)});
					putEvent(new ErrorEvent(callbacks.getEventSource(), JPOS_E_ILLEGAL, 99, JPOS_EL_INPUT, JPOS_ER_CLEAR), null);
					return;
				}
			}
			
			// Layout: byte 0 camera orientation, byte 1 image format, image bytes from byte 2 to
			// the end.
			byte cameraOrientation = recMessage[0];
			byte imageFormat = recMessage[1];
			int imageLength = lmessage - 2;
			int cameraID = 1;
			
			byte[] imageData = new byte[imageLength];
			System.arraycopy(recMessage, 2, imageData, 0, imageLength);

			// Written to a file here only when both flags are set; in file mode directIO 1 writes
			// the file later.
			if (image2Memory && image2Store) {
				try {
					storeImgData(imageData, imageLength, imageIDtmp);
				} catch (Exception e) {
					logger.error("error: write into Image file failed! %s", e.getMessage());
				}
			}
			
			TempScanImage tempcam = new TempScanImage();
			vTmpImage.addElement(tempcam);
			tempcam.setTempScanImage(imageIDtmp, cameraOrientation, imageFormat, imageLength, imageData);
			
			// Only announced images create an image entry; an unannounced one gets its message
			// added back with setUpMsgSum(1), so it doesn't count toward completion.
			if (readImage != 0) {
				ScanImage camimg = new ScanImage(act_itemID, imageIDtmp);
				tve = new TunnelVectorElement();
				synchronized (syncvTunnelVec) {						
					vTunnel.addElement(tve);		
					tve.setScanImage(camimg);
				}
				logger.trace("scan image in image added...");
			}
			else {
				logger.trace("inputAvailable Image received, but not announced in ItemEvent Nr.%d",imageIDtmp);
				ta.setUpMsgSum(1);
			}
					
			if (!upPendtmp) {
				if (messageSum <= 0) {
					logger.trace("with image - all messages received! ");
					PortalEndItem tend = new PortalEndItem(messageSum,act_itemID);
					tve = new TunnelVectorElement();
					synchronized (syncvTunnelVec) {
						vTunnel.addElement(tve);
						tve.setPortalEndItemEvent(tend);
					}								
					logger.trace("end item added in image...");
					// now reset the act_itemID
					initVariable();
				}
				
				synchronized (syncDataReceived) {
					syncDataReceived.notify();
				}
			}
		} 
		else if (msg instanceof ItemLocationMessage) {
			
			// A location without an announced count is ignored before any check or count.
			if (readLocate == 0) {
				logger.trace("*** inputAvailable unplanned Item Location Message ...don't use it ***");
				return;
			}
			
			logger.trace("inputAvailable Item Location Message...");
			
			if (updateMode) {
				logger.error("@@* inputAvailable WARNING:Incoming ItemLocationMessage but we have UpdateMode");
				putEvent(new ErrorEvent(callbacks.getEventSource(), JPOS_E_ILLEGAL, 99, JPOS_EL_INPUT, JPOS_ER_CLEAR), null);
				return;
			}
			
			if(act_itemID == -1) {
				logger.error("@@* protocol error, overread location message without itemEvent! ");
				putEvent(new ErrorEvent(callbacks.getEventSource(), JPOS_E_ILLEGAL, 99, JPOS_EL_INPUT, JPOS_ER_CLEAR), null);					
			}

			int founded = 0;
			int imageIDtmp = msg.getImageID();
			int itemIDtmp = msg.getItemID();
			TunnelVectorElement tve = null;
			PortalItem ta = null;
			
			logger.trace("add sync location...");
			
			synchronized (syncvTunnelVec) {					
				for (int j=0; j < vTunnel.size(); j++) {
					tve = (TunnelVectorElement) vTunnel.elementAt(j);
					if (tve.getType() == TunnelVectorElement.TYPE_ITEM) {
						ta = tve.getPortalItem();
						if (ta.itemID == itemIDtmp) {
							founded = 1;
							messageSum = ta.setSubMessage();
							upPendtmp = ta.getUpPending();
							break;
						}
					}
				}
			}

			logger.trace("leave sync location...");
			
			if (founded == 0) {
				logger.error("@@* protocol error, overread label message without itemEvent! ");
				putEvent(new ErrorEvent(callbacks.getEventSource(), JPOS_E_ILLEGAL, 99, JPOS_EL_INPUT, JPOS_ER_CLEAR), null);					
				return;
			}
						
			// the location may belong to another item than the current one
			if (act_itemID != itemIDtmp) {
				// A location may name another item; that is only an error when its image ID also
				// differs from the current one.
				logger.trace("inputAvailable loc ItemID has an other number %d should be %d",
						new Object[]{Integer.valueOf(itemIDtmp), Integer.valueOf(act_itemID)});
				if (act_imageID != imageIDtmp) {
					logger.error("@@* inputAvailable ImageID is inconsistent to earlier number %d number in location %d",
							new Object[]{Integer.valueOf(act_itemID), Integer.valueOf(itemIDtmp)});
					putEvent(new ErrorEvent(callbacks.getEventSource(), JPOS_E_ILLEGAL, 99, JPOS_EL_INPUT, JPOS_ER_CLEAR), null);
				}
			}

			if (ta.imageID == -1) {
				// until now no image produced for this article, so write imageID from location
				ta.setImageID(imageIDtmp);

				logger.trace("inputAvailable loc imageID: " + itemIDtmp + " readImage: "+readImage);
				
				// no image data announced: add the image entry here
				if (readImage == 0) {
					ScanImage camimg = new ScanImage(act_itemID, imageIDtmp);
					tve = new TunnelVectorElement();
					synchronized (syncvTunnelVec) {						
						vTunnel.addElement(tve);		
						tve.setScanImage(camimg);
					}
					logger.trace("scan image in location added...");
				}
			}
			else {
				if (ta.imageID != imageIDtmp) {
					// inconsistent
					logger.error("@@* inputAvailable ImageID is inconsistent to earlier number %d number in label %d",
							new Object[]{Integer.valueOf(ta.imageID), Integer.valueOf(imageIDtmp)});
					putEvent(new ErrorEvent(callbacks.getEventSource(), JPOS_E_ILLEGAL, 99, JPOS_EL_INPUT, JPOS_ER_CLEAR), null);
					return;
				}
			}

			// Layout: byte 0 model type, bytes 1-2 length, samples from byte 3.
			byte locationModelType = recMessage[0];
			int locationModelLength = BaseMessage.getInt16Value(recMessage, 1);
			byte[] locationData;
			if (locationModelLength == 0) {
				locationData = new byte[1];
			} else {
				locationData = new byte[locationModelLength];
				System.arraycopy(recMessage, 3, locationData, 0, locationModelLength);
			}
			ScanLocation localisation = new ScanLocation(itemIDtmp, imageIDtmp, locationModelType, 
									locationModelLength, locationData);
			tve = new TunnelVectorElement();
			synchronized (syncvTunnelVec) {
				vTunnel.addElement(tve);		
				tve.setScanLocation(localisation);
			}
			logger.trace( "inputAvailable Item Location added: %d",itemIDtmp);
			
			if (!upPendtmp) {
				if (messageSum <= 0) {
					logger.trace("with location - all messages received! ");
					tve = new TunnelVectorElement();
					synchronized (syncvTunnelVec) {
						vTunnel.addElement(tve);
						PortalEndItem tend = new PortalEndItem(messageSum,act_itemID);
						tve.setPortalEndItemEvent(tend);
					}
					logger.trace( "end Item in Location added: %d",itemIDtmp);
					initVariable();
				}
				
				synchronized (syncDataReceived) {
					syncDataReceived.notify();
				}
			}		
		}
		else if (msg instanceof ItemVolumeMessage) {
			
			// Same gates as for locations: announced count, update mode and an open item.
			if (readVolume == 0) {
				logger.trace("*** inputAvailable unplanned Item Volume Message ...don't use it ***");
				return;
			}
			
			logger.trace("inputAvailable Item Volume Message...");
			
			if (updateMode) {
				logger.error("@@* inputAvailable Incoming ItemVolumeMessage but we have UpdateMode");
				putEvent(new ErrorEvent(callbacks.getEventSource(), JPOS_E_ILLEGAL, 99, JPOS_EL_INPUT, JPOS_ER_CLEAR), null);
				return;
			}
			
			if (act_itemID == -1) {
				logger.error("@@* protocol error, overread volume message without itemEvent! ");
				putEvent(new ErrorEvent(callbacks.getEventSource(), JPOS_E_ILLEGAL, 99, JPOS_EL_INPUT, JPOS_ER_CLEAR), null);					
			}
			
			int founded = 0;
			int itemIDtmp = msg.getItemID();
			TunnelVectorElement tve = null;
			PortalItem ta = null;
			
			logger.trace("add sync volume...");
			
			synchronized (syncvTunnelVec) {					
				for (int j=0; j < vTunnel.size(); j++) {
					tve = (TunnelVectorElement) vTunnel.elementAt(j);
					if (tve.getType() == TunnelVectorElement.TYPE_ITEM) {
						ta = tve.getPortalItem();
						if (ta.itemID == itemIDtmp) {
							founded = 1;
							messageSum = ta.setSubMessage();
							upPendtmp = ta.getUpPending();
							break;
						}
					}
				}
			}
			
			logger.trace("leave sync volume...");
			
			if (founded == 0) {
				logger.error("@@* protocol error, overread label message without itemEvent! ");
				putEvent(new ErrorEvent(callbacks.getEventSource(), JPOS_E_ILLEGAL, 99, JPOS_EL_INPUT, JPOS_ER_CLEAR), null);					
				return;
			}
			
			// extracting ...
			int estimateLow = BaseMessage.getInt32Value(recMessage, 0);
			// Layout: bytes 0-3 low estimate, 4-7 high estimate, byte 8 model type, bytes 9-10
			// length, model data from byte 11; volume messages are not checked against the image
			// ID.
			int estimateHigh = BaseMessage.getInt32Value(recMessage, 4);
			byte volumeModelType = recMessage[8];
			int volumeModelLength = BaseMessage.getInt16Value(recMessage, 9);
			byte[] volumeData = new byte[volumeModelLength];
			System.arraycopy(recMessage, 11, volumeData, 0,	volumeModelLength);
			ScanVolume volumen = new ScanVolume(itemIDtmp, estimateLow, estimateHigh,
											volumeModelType, volumeModelLength, volumeData);
			tve = new TunnelVectorElement();
			synchronized (syncvTunnelVec) {
				vTunnel.addElement(tve);		
				tve.setScanVolume(volumen);
			}
			logger.trace("item Volume added: %d",itemIDtmp);
				
			if (!upPendtmp) {
				if (messageSum <= 0) {
					logger.trace("with volume - all messages received! ");
					tve = new TunnelVectorElement();
					synchronized (syncvTunnelVec) {
						vTunnel.addElement(tve);
						PortalEndItem tend = new PortalEndItem(messageSum,act_itemID);
						tve.setPortalEndItemEvent(tend);
					}
					logger.trace("end item in volume added");
					initVariable();
				}
				
				synchronized (syncDataReceived) {
					syncDataReceived.notify();
				}
			}		
		}
		else if (msg instanceof ItemTrackingMessage) {
			
			if (readTrack == 0) {
				logger.trace("*** inputAvailable unplanned Item Tracking Message ...don't use it ***");
				return;
			}
		
			logger.trace("inputAvailable Item Tracking Message...");
			
			if (updateMode) {
				logger.error("@@* inputAvailable Incoming ItemTrackingMessage but we have UpdateMode");
				putEvent(new ErrorEvent(callbacks.getEventSource(), JPOS_E_ILLEGAL, 99, JPOS_EL_INPUT, JPOS_ER_CLEAR), null);
				return;
			}
					
			if (act_itemID == -1) {
				logger.error("@@* protocol error, overread tracking message without itemEvent! ");
				putEvent(new ErrorEvent(callbacks.getEventSource(), JPOS_E_ILLEGAL, 99, JPOS_EL_INPUT, JPOS_ER_CLEAR), null);					
			}
					
			int founded = 0;
			int itemIDtmp = msg.getItemID();
			TunnelVectorElement tve = null;
			PortalItem ta = null;
			
			logger.trace("add sync tracking...");
			
			synchronized (syncvTunnelVec) {					
				for (int j=0; j < vTunnel.size(); j++) {
					tve = (TunnelVectorElement) vTunnel.elementAt(j);
					if (tve.getType() == TunnelVectorElement.TYPE_ITEM) {
						ta = tve.getPortalItem();
						if (ta.itemID == itemIDtmp) {
							founded = 1;
							messageSum = ta.setSubMessage();
							upPendtmp = ta.getUpPending();
							break;
						}
					}
				}
			}

			logger.trace("leave sync tracking...");
			
			if (founded == 0) {
				logger.error("@@* protocol error, overread label message without itemEvent! ");
				putEvent(new ErrorEvent(callbacks.getEventSource(), JPOS_E_ILLEGAL, 99, JPOS_EL_INPUT, JPOS_ER_CLEAR), null);
				return;
			}
					
			// Three 16-bit values: position, length and speed.
			int itemPosition = BaseMessage.getInt16Value(recMessage, 0);
			int itemLength = BaseMessage.getInt16Value(recMessage, 2);
			int itemSpeed = BaseMessage.getInt16Value(recMessage, 4);
			ScanTracking tracking = new ScanTracking(itemIDtmp, itemPosition, itemLength, itemSpeed);
			tve = new TunnelVectorElement();
			synchronized (syncvTunnelVec) {
				vTunnel.addElement(tve);		
				tve.setScanTracking(tracking);
			}
			logger.trace("inputAvailable Item Tracking added: %d",itemIDtmp);
			
			if (!upPendtmp) {
				if (messageSum <= 0) {
					logger.trace("with tracking - all messages received! ");
					tve = new TunnelVectorElement();
					synchronized (syncvTunnelVec) {
						vTunnel.addElement(tve);
						PortalEndItem tend = new PortalEndItem(messageSum,act_itemID);
						tve.setPortalEndItemEvent(tend);
					}
					logger.trace("end item in tracking added");
					initVariable();
				}
				
				synchronized (syncDataReceived) {
					syncDataReceived.notify();
				}
			}		
		}
		else if (msg instanceof LabelChoiceMessage) {

			// Label choice: byte 0 gives the number of choices and the rest holds the choices with
			// their own headers, which article2User reads; unlike locations, no announced count is
			// required.
			logger.trace("inputAvailable LabelChoiceMessage...");
			TunnelVectorElement tve = null;
			PortalItem ta = null; 
			
			if(act_itemID == -1) {
				logger.error("@@* protocol error, overread label choice message without itemEvent! ");
				putEvent(new ErrorEvent(callbacks.getEventSource(), JPOS_E_ILLEGAL, 99, JPOS_EL_INPUT, JPOS_ER_CLEAR), null);					
			}

			int founded = 0;
			int imageIDtmp = msg.getImageID();
			int itemIDtmp = msg.getItemID(); 

			logger.trace("add sync choice...");
			
			synchronized (syncvTunnelVec) {					
				for (int j=0; j < vTunnel.size(); j++) {
					tve = (TunnelVectorElement) vTunnel.elementAt(j);
					if (tve.getType() == TunnelVectorElement.TYPE_ITEM) {
						ta = tve.getPortalItem();
						if (ta.itemID == itemIDtmp) {
							founded = 1;
							messageSum = ta.setSubMessage();
							upPendtmp = ta.getUpPending();
							break;
						}
					}
				}
			}
			
			logger.trace("leave sync choice...");
			
			if (founded == 0) {
				logger.error("@@* protocol error, overread label message without itemEvent! ");
				putEvent(new ErrorEvent(callbacks.getEventSource(), JPOS_E_ILLEGAL, 99, JPOS_EL_INPUT, JPOS_ER_CLEAR), null);					
				return;
			}
						
			if (ta.imageID == -1) {
				// until now no image produced for this article, so write imageID from label choice
				ta.setImageID(imageIDtmp);
			}
			else {
				if (ta.imageID != imageIDtmp) {
					// inconsistent
					logger.error("@@* inputAvailable WARNING:is inconsistent to earlier number %d number in label %d",
							new Object[]{Integer.valueOf(ta.imageID), Integer.valueOf(imageIDtmp)});
					putEvent(new ErrorEvent(callbacks.getEventSource(), JPOS_E_ILLEGAL, 99, JPOS_EL_INPUT, JPOS_ER_CLEAR), null);
					return;
				}
			}

			// extract the chosen label
			int k = 0;
			extended_status = EXTEND_MULTICHO;
			// Overwrites the static readChoice with the number in the message.
			readChoice = recMessage[k++];
			int barcodeLength = lmessage - k;
			byte[] barcodeData = new byte[barcodeLength];
			System.arraycopy(recMessage, k, barcodeData, 0, barcodeLength);
			ScanArticle scanArticle = new ScanArticle(extended_status,
					barcodeLength, itemIDtmp, imageIDtmp, (byte)0, (byte)0,
					readChoice, barcodeData);

			tve = new TunnelVectorElement();
			synchronized (syncvTunnelVec) {
				vTunnel.addElement(tve);		
				tve.setScanArticle(scanArticle);
			}
			logger.trace("inputAvailable LabelDataMessage Type%dBACK TYPE: %d",
					new Object[]{Integer.valueOf(messageID), Integer.valueOf(tve.getType())});

			if (!upPendtmp) {
				if (messageSum <= 0) {
					logger.trace("with label - all messages received! ");
					tve = new TunnelVectorElement();
					synchronized (syncvTunnelVec) {
						vTunnel.addElement(tve);
						PortalEndItem tend = new PortalEndItem(messageSum,act_itemID);
						tve.setPortalEndItemEvent(tend);
					}
					logger.trace("end item in choice added");
					initVariable();
				}
				
				synchronized (syncDataReceived) {
					syncDataReceived.notify();
				}
			}		
		}
		else if (msg instanceof UpdateItemEventMessage) {
			// Update event: ends the pending state of an item and counts off the update message
			// itself, then reads image and choice counts; with none announced the item ends at
			// once, otherwise the counts are added to the item.
			logger.trace("inputAvailable UpdateItemEvent Message...");

			int founded = 0;
			// From now on label, location, volume and tracking messages are refused until the next
			// item event.
			updateMode = true;
			int itemIDtmp = msg.getItemID(); 
			act_itemID = itemIDtmp;
			msg.getItemFlag();
			TunnelVectorElement tve = null;
			PortalItem ta = null;
			
			logger.trace("add sync update...");
			
			synchronized (syncvTunnelVec) {					
				for (int j=0; j < vTunnel.size(); j++) {
					tve = (TunnelVectorElement) vTunnel.elementAt(j);
					if (tve.getType() == TunnelVectorElement.TYPE_ITEM) {
						ta = tve.getPortalItem();
						if (ta.itemID == itemIDtmp) {
							founded = 1;
							messageSum = ta.setSubMessage();
							// the update ends the pending state of this item
							ta.setUpPending(false);
							// Completing here lets EVTThread7 start the item even if more images
							// or choices follow.
							tve.setItemComplete();
							break;
						}
					}
				}
			}

			logger.trace("leave sync update...");
			
			if (founded == 0) {
				logger.error("@@* protocol error, overread label message without itemEvent! ");
				putEvent(new ErrorEvent(callbacks.getEventSource(), JPOS_E_ILLEGAL, 99, JPOS_EL_INPUT, JPOS_ER_CLEAR), null);					
				return;
			}
		
			if (lmessage > MAX_ITEM_EVENT) { 
				logger.trace("wrong itemEvent message length reduced automatically%d", lmessage);
				lmessage = MAX_ITEM_EVENT;
			}
			// Only image and choice tags count; any other tag has its count zeroed.
			for (int i = 0; i < lmessage; i += 2) {
				if (recMessage[i] == 80) {
					readImage = recMessage[i+1];
				} else if (recMessage[i] == 79) {
					readChoice = recMessage[i+1];
				} else {
					logger.trace("wrong message received: " + recMessage[i]);
					// reset message
					recMessage[i+1] = 0;
				}
				messageSum += recMessage[i+1];
			}
			if (messageSum == 0) {
				logger.trace("empty update event message - transfer article now");
				tve = new TunnelVectorElement();
				synchronized (syncvTunnelVec) {
					vTunnel.addElement(tve);
					PortalEndItem tend = new PortalEndItem(messageSum,act_itemID);
					tve.setPortalEndItemEvent(tend);
				}
				logger.trace("end item in update event added");
				initVariable();
				
				synchronized (syncDataReceived) {
					syncDataReceived.notify();
				}			
			} else {
				// Adds messageSum to the item's remaining count, so later messages can count it
				// down to the end entry.
				ta.setUpMsgSum(messageSum);
			}
		}
		else if (msg instanceof ConnectedMessage) {
			// Only logged: protocol version, state and connection text.
			byte majorProtocol = recMessage[0];
			byte minorProtocol = recMessage[1];
			byte currentState = recMessage[2];
			int connectLength = BaseMessage.getInt16Value(recMessage, 3);
			byte[] connectData = new byte[connectLength];
			System.arraycopy(recMessage, 5, connectData, 0,connectLength);
			String str = new String(connectData);

			logger.debug("ConnectedMessage: , Protocol= v" + majorProtocol
					+ "." + minorProtocol + ", CurrentState=" + currentState
					+ ", ConnectData=" + str);			
		} 
		else if (msg instanceof IdentificationMessage) {						
			logger.trace("Identification Message...Length:%d", lmessage);
			synchronized (commandIsBusy) {
				// Health, identification and statistics responses all store their body in inBuffer
				// and wake the waiting send4Response.
				answerReceived = true;			
       			inBuffer = new byte[lmessage];
    			System.arraycopy(recMessage, 0, inBuffer, 0, lmessage);
    			responseReceived = true;
    			commandIsBusy.notify();
			}
		}
		else if (msg instanceof HealthMessage) {						
			logger.trace("inputAvailable Health Message...Length:%d", lmessage);
			synchronized (commandIsBusy) {
				answerReceived = true;			
       			inBuffer = new byte[lmessage];
    			System.arraycopy(recMessage, 0, inBuffer, 0, lmessage);
    			responseReceived = true;
    			commandIsBusy.notify();
			}
		}
		else if (msg instanceof HealthExMessage) {						
			logger.trace("inputAvailable Health Extended Message...Length:%d", lmessage);
			synchronized (commandIsBusy) {
				answerReceived = true;			
       			inBuffer = new byte[lmessage];
    			System.arraycopy(recMessage, 0, inBuffer, 0, lmessage);
    			responseReceived = true;
    			commandIsBusy.notify();
			}
		}
		else if (msg instanceof StatisticsMessage) {			
			logger.trace("inputAvailable Statistics Message...Length:%d", lmessage);
			synchronized (commandIsBusy) {
				answerReceived = true;			
       			inBuffer = new byte[lmessage];
    			System.arraycopy(recMessage, 0, inBuffer, 0, lmessage);
    			responseReceived = true;
    			commandIsBusy.notify();
			}
		} else {
			logger.warn("unknown message type...Length:%d ignore", lmessage);
		}
	}

	@Override
	protected boolean preDataEvent(Object additionalData, DataEvent e) {
		// Copies the label info of the DataEvent into the ScanData properties just before
		// delivery; missing info cancels delivery. omitUPCALeadingZero is false and never set in
		// this class, so labels pass unchanged.
		WNScannerScanDataLabelInfo labelInfo =(WNScannerScanDataLabelInfo) additionalData;
        if( labelInfo == null )
            return false;
		boolean omitFirstByte = false;
		if( omitUPCALeadingZero &&
            labelInfo.scanDataLabel != null &&
            labelInfo.scanDataLabel.length > 0 &&
            labelInfo.scanDataLabel[0]==0x30 ) {
			// Example: a 13-byte UPC-A label starting with '0' would lose that byte and leave 12.
			if( labelInfo.scanDataType==SCAN_SDT_UPCA && labelInfo.scanDataLabel.length==13 ) {
				omitFirstByte = true;
			}
			if( labelInfo.scanDataType==SCAN_SDT_UPCA_S && labelInfo.scanDataLabel.length==15 ) {
				omitFirstByte = true;
			}
			if( labelInfo.scanDataType==SCAN_SDT_UPCA_S && labelInfo.scanDataLabel.length==18 ) {
				omitFirstByte = true;
			}
		}
		if( omitFirstByte ) {
			scanData = labelInfo.scanData;
			scanDataType = labelInfo.scanDataType;
			scanDataLabel = new byte[labelInfo.scanDataLabel.length-1];
			System.arraycopy( labelInfo.scanDataLabel, 1, scanDataLabel, 0, scanDataLabel.length );
		}
		else {
			scanData = labelInfo.scanData;
			scanDataType = labelInfo.scanDataType;
			scanDataLabel = labelInfo.scanDataLabel;
		}
		// Each delivered DataEvent clears DataEventEnabled, as JavaPOS specifies, so the
		// application must set it again.
		dataEventEnabled = false;
		dataCount--;
        return true;
    }

	@Override
	protected void postDataEvent(Object additionalData, DataEvent e) {
	}

	@Override
	protected void postDirectIOEvent(Object additionalData, DirectIOEvent e) {
        // After event 82 reaches the application, deletes the image files written by directIO 1 if
        // so configured, resets the file counter and releases EVTThread7 from its wait at the item
        // end.
        logger.trace( "postDirectIOEvent..." );

		if (e.getEventNumber() == 82) {
			logger.trace("PostDirectIOEvent delete Image: delFile %b", delFile);
			if (!image2Memory && delFile) {
				for (int k = 0; k < storeFile; k++) {
					logger.trace("---> Image: %s", imgFiles[k]);
					boolean success = (new File(imgFiles[k])).delete();
					if (!success) {
						logger.debug("Fail to delete picture %s", imgFiles[k]);
					}
				}
			}
			// clear all - maybe not all read
			storeFile = 0;
			waitEndItem = false;
			synchronized (syncEndDirectIO) {
				syncEndDirectIO.notify();
			}
		}
		logger.trace( "postDirectIOEvent syncEndDirectIO LEAVE..." );
    }

	private static int string2Int(String s, int defaultValue, int startsub) {
		// Parses a decimal number, optionally from index startsub; null or non-numeric text gives
		// the default. Example: "x=15" with startsub 2 gives 15, "abc" the default.
		int val = defaultValue;
		if (s == null) {
			return val;
		}
		try {
			if (startsub > 0) {
				val = Integer.parseInt(s.substring(startsub), 10);
			}
			else {
				val = Integer.parseInt(s, 10);
			}
		}
		catch (NumberFormatException ignored) {
		}
		return val;
	}

	public static void  initVariable() {
	 	// Resets the shared announced counts and marks no item as open with -1 IDs; called
	 	// whenever an end entry is queued.
	 	messageSum = 0;
	 	readLabel = 0;
		readChoice = 0;
	 	readImage = 0;
		readLocate = 0;
	 	readVolume = 0;
	 	readTrack = 0;
	 				
	 	act_itemID = -1;
	 	act_imageID = -1;
	}

	public void	deleteInstance() {
	}

	/**
	 * Returns the index of the vTmpImage entry with the same image ID, else the one with the
	 * smallest distance, earlier index on ties. Example: stored IDs 10, 14, 20 and wanted 15 give
	 * index 1. The caller holds syncImageMsg and passes vsize > 0.
	 */
	private int getBestImage(int imageID, int vsize) {
		TempScanImage tv;
		// zuerst den größten Wert nehmen, wenn kein Vergleich paßt
		int subNear = 0x10000000;
		int subNear1;
		int near = vsize - 1;
		logger.trace("getBestImage available image: %d or take %d", near, imageID);
		for (int i = 0; i < vsize; i++) {	
			tv = (TempScanImage)(vTmpImage.elementAt(i));
			if (imageID == tv.imageID) {
				return i;
			}
			subNear1 = Math.abs(imageID - tv.imageID);
			if (subNear1 < subNear) {
				near = i;
				subNear = subNear1;
			}
		}
		logger.trace("getBestImage not found nearest image is %d", near);
		return near;
	}

	/**
	 * Writes the bytes to fPrefix, the image ID and ".jpg", replacing any existing file, and
	 * returns that name, or null if the file can't be created, written or closed.
	 */
	private String storeImgData(byte[] imageData, int imageLength, int imageIDtmp) {
		String imgFileName = fPrefix + imageIDtmp + ".jpg";
		FileOutputStream fos = null;
		
		// Open file for writing
		try {
			fos = new FileOutputStream(imgFileName);
		}
		catch (FileNotFoundException e) {
			logger.error("error: create Image file failed! %s", e.getMessage());
			return null;
		}
		// Write to file and close it
		try {
			fos.write(imageData, 0, imageLength);
		}
		catch (IOException e) {
			logger.error("error: write into Image file failed! %s", e.getMessage());
			try {
				fos.close();
			}
			catch (IOException e1) {
				logger.error("error: close Image file failed! %s", e1.getMessage());
				fos = null;
			}
			imgFileName = null;
		}
		if (fos != null) {
			try {
				fos.close();
				fos = null;
			}
			catch (IOException e) {
				logger.error("error: close Image file failed! %s", e.getMessage());
				imgFileName = null;
			}
		}
		return imgFileName;		
	}

	/**
	 * Removes the vTunnel elements whose indexes EVTThread7 listed, then drops leading entries
	 * until one is an item start or the vector is empty. Indexes were listed in rising order, so
	 * walking the slots from the last down removes the highest first and keeps the lower ones
	 * valid.
	 */
	private void deleteVector(int delList[]) {
		TunnelVectorElement tv;
		int idata = 0;
		int gtype = 0;
		logger.trace("deleteVector: all items are earlier until to begin with next new article");		
		synchronized (syncvTunnelVec) {
			for (int i = 383; i >= 0; i--) {
				if ((idata = delList[i]) != -1) {
					vTunnel.removeElementAt(idata);
					delList[i] = -1;
				}
			}
			while (vTunnel.size() > 0) {	
				tv  = (TunnelVectorElement)vTunnel.elementAt(0);
				gtype = tv.getType();
				if (gtype == TunnelVectorElement.TYPE_ITEM) {
					break;
				}
				vTunnel.removeElementAt(0);
				logger.trace("deleteVector: corrected first item, not a Beginn item %d", gtype);
			}
		}
		logger.trace("deleteVector: leave...");
	}

     /**
      * Returns the first index from fromIndex where Search occurs in Source, or -1. Example: {2,3}
      * in {1,2,3} from 0 gives 1.
      */
     private int BytesIndexOf(byte[] Source,byte[] Search,int fromIndex)
     {
         int i;

         boolean found = false;

         for(i=fromIndex; i <= (Source.length-Search.length); i++)
         {
             if (Source[i] == Search[0])
             {
                 found = true;
                 for(int j=0; j < Search.length; j++)
                     if (Source[i+j] != Search[j])
                         found = false;
             }
             if (found)
                 break;
         }

         if(!found)
             return -1;
         else
             return i;
     }

	/** parseFaultMessage evaluates the fault position in a fault message
	 * and updates the camera states.
	 * @param faultMessage is the fault message
	 * @param faultLen is the length of the fault message
	 * @param faultType is the type of action with fault camera
	 * 1:  Set position camera has fault
	 * 2:  Set position camera reload
	 * 4:  Reset position camera has fault
	 * @return 0 if nothing found, 1 for a measure process fault, 2 or 3 for a camera position
	 */
	private int parseFaultMessage(byte[] faultMessage, int faultLen, int faultType) {
		// Scans the detail from its end for two adjacent hex digits that are both nonzero; the
		// left one selects a group and the right one a position. Example: a detail ending in "23"
		// gives group 2, position 3, index 3 + 8 = 11 in camsX.
		int rvalue = 0;
		int foundIt = 0;
		int tempD = 0;
		int tempE = 0;
		int param;
		// faultLen-- makes i start at the last byte; i > 0 leaves room for the digit before it.
		faultLen--;
		for (int i = faultLen; i > 0; i--) {
			// Character.digit returns -1 for non-hex characters and 0 for '0', so both fail the >
			// 0 tests.
			tempE = Character.digit(faultMessage[i], 16);
			if (tempE > 0) {
				tempD = Character.digit(faultMessage[i-1],16);
				if (tempD > 0) {
					foundIt = 1;
					break;
				}
			}
		}
		if (foundIt == 0) {
			// no fault position found
			return 0;
		}
		// Group 1 with A to F and group 2 with F or E are measurement faults that set bit 0, 1 or
		// 2 of measureProc and return 1; other digits index camsX from 0, 8 or 16; a group above 3
		// returns 0.
		switch (tempD) {
			case 1 : {
				if (tempE > 9) {
					measureProc |= 1; // Bit0
					return 1;
				}
				param = 0;
				
				break;
				}
			case 2 : {
				if (tempE == 15) {
					measureProc |= 2; // Bit1
					return 1;
				}
				if (tempE == 14) {
					measureProc |= 4; // Bit2
					return 1;
				}
				param = 8; 
				
				break;
				}
			case 3 : {
				param = 16;
				
				break;
				}
			default : {
				return 0;
				}
		}
		// Types 1 and 2 count a position as missing only when it was online before, and type 4
		// counts it back only when it was not; group 2 position 5 returns 3, other positions 2,
		// and any other type returns 0.
		if (faultType == 1) {
			if (camsX[tempE + param] == 0) {
				missedCamera++;
			}
			camsX[tempE + param] = 1;
			logger.trace("parseFaultMessage processor offline = " + camsX);
			if ((tempE == 5) && (tempD == 2)) {
				return 3;
			}
			return 2;
		}
		else if (faultType == 2) {
			if (camsX[tempE + param] == 0) {
					missedCamera++;
			}
			camsX[tempE + param] = 2;
			logger.trace("parseFaultMessage processor reload = " + camsX);
			if ((tempE == 5) && (tempD == 2)) {
				return 3;
			}
			return 2;
		}
		else if (faultType == 4) {
			if ((camsX[tempE + param] != 0) && (missedCamera > 0)) {
				missedCamera--;
			}
			camsX[tempE + param] = 0;
			logger.trace("parseFaultMessage processor online = " + camsX);
			if ((tempE == 5) && (tempD == 2)) {
				return 3;
			}
			return 2;
		}
		return rvalue;
	}

	/** parseHealthText parses the health text (EA, XA, BB, PC and SYS parts)
	 * and updates the camera states.
	 * @return always 0
	 */
	private int parseHealthText() {
		// Reads respCommand as whitespace-separated tokens in the order EA, XA, BB, PC and SYS,
		// each followed by a state token. The side tokens update camsX and the camera counters; PC
		// and SYS update dlsCameraInfo, startUpPortal and dlsSystemInfo.
		String camTemp = "";
		int rvalue = 0;
		int camTest = 0;
		int camLength = 0;
		StringTokenizer tokenizer;

		logger.trace("parseHealthText...check health length=%d", respCommand.length());
		camLength = respCommand.length();
		// An empty response changes nothing.
		if (camLength == 0) {
			return rvalue;
		}
		logger.trace("Health String:  %s", respCommand);
		// Calculate missed cameras for health text
		tokenizer = new StringTokenizer(respCommand);
		missCamHealth = 0;
		totalCamera = 0;
		// tokenHelper always consumes one token, so a missing "EA" leaves dlsEntrySide empty and
		// shifts the later parts.
		if (tokenizer.hasMoreTokens()) {
			camTemp = tokenHelper(tokenizer, "EA", 0);
		}
		if (!camTemp.equals(dlsEntrySide)) {
			dlsEntrySide = camTemp;
		}
		logger.trace("EntrySide:  %s", dlsEntrySide);

		camTemp = "";
		if (tokenizer.hasMoreTokens()) {
			camTemp = tokenHelper(tokenizer, "XA", 8);
		}
		if (!camTemp.equals(dlsExitSide)) {
			dlsExitSide = camTemp;
		}
		logger.trace("ExitSide:   %s", dlsExitSide);

		camTemp = "";
		if (tokenizer.hasMoreTokens()) {
			camTemp = tokenHelper(tokenizer, "BB", 16);
		}
		if (!camTemp.equals(dlsBottomScan)) {
			dlsBottomScan = camTemp;
		}
		logger.trace("BottomScan: %s", dlsBottomScan);

		if (tokenizer.hasMoreTokens()) {
			camTest = "PC".compareTo(tokenizer.nextToken());
			logger.trace("PC found: %d", camTest);
			if ((camTest == 0) && (tokenizer.hasMoreTokens())) {
				camTemp = tokenizer.nextToken();
				camTemp = camTemp.replace(',',' ');
				if (!camTemp.equals(dlsCameraInfo)) {
					dlsCameraInfo = camTemp;
				}
				logger.trace("PC State: %s", dlsCameraInfo);
				// charAt(0) is reached only with a non-empty token, which StringTokenizer
				// guarantees.
				if (dlsCameraInfo.charAt(0) == 'R') {
					startUpPortal = true;
				}
				else {
					startUpPortal = false;
				}
				logger.trace("PC found isReady=%b", startUpPortal);
			}
		}

		// SYS is searched among all remaining tokens; ';' in its state turns into spaces.
		while(tokenizer.hasMoreTokens()) {
			camTest = "SYS".compareTo(tokenizer.nextToken());
			if ((camTest == 0) && (tokenizer.hasMoreTokens())) {
				camTemp = tokenizer.nextToken();
				camTemp = camTemp.replace(';',' ');
				if (!camTemp.equals(dlsSystemInfo)) {
					dlsSystemInfo = camTemp;
				}
				logger.trace("SYS State: %s", dlsSystemInfo);
				break;
			}
		}

		logger.trace("Missed Cameras: %d of %d", missCamHealth, totalCamera);
		return rvalue;		
	}

	/** parseHealthExtended parses the health text as XML document.
	 * @return always 0
	 */
	private int parseHealthExtended() throws Exception {
		// Parses respCommand as XML with external general and parameter entities and entity
		// expansion turned off, then normalizes it; no values are read from the document, and any
		// failure is rethrown with its message.
		int rvalue = 0;
		Document doc = null;
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// no external entities
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setExpandEntityReferences(false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			ByteArrayInputStream stream = new ByteArrayInputStream(respCommand.getBytes());
			doc = dBuilder.parse(stream);
			doc.getDocumentElement().normalize();
			return rvalue;
		}
		catch (Exception ex) {
			throw new Exception("parseHealthExtended fails: " + ex.getMessage());
		}
	}

	/** getCharacterDataFromElement returns the character data of the first child of the element */
	private static String getCharacterDataFromElement(Element e) {
	    // Returns the text of the first child when it is character data, else an empty string.
	    Node child = e.getFirstChild();
	    if (child instanceof CharacterData) {
	       CharacterData cd = (CharacterData) child;
	       return cd.getData();
	    }
	    return "";
	}

	/** byteArrayToTextString returns the byte array as text, control characters as '.'
	 * @param b is the data in byte array form
	 * @param offset is the offset in the byte array to output
	 * @param len is the number of bytes to output
	 * @param returnQuotes states if the text is enclosed in quotes
	 */
	private String byteArrayToTextString(byte b[], int offset, int len, boolean returnQuotes) {
		// Bytes below 32 become '.', others the char with the same unsigned value. Example: {0x41,
		// 0x0A} gives "A.".
		StringBuffer sb = new StringBuffer();
		sb.setLength(0);
		if (returnQuotes) {
			sb.append("\"");
		}
		for (int i = offset; i < offset + len; i++) {
			if (((b[i] & 0xFF) >= 32)) {
				sb.append((char) (b[i] & 0xFF));
			}
			else {
				sb.append(".");
			}
		}
		if (returnQuotes) {
			sb.append("\"");
		}
		return sb.toString();
	}

	private String tokenHelper(StringTokenizer tokenizer, String search, int len) {
		// Consumes one token and, when it equals search and another token follows, returns that
		// state token after mapping its characters from index 2 to the last but one onto camsX
		// from offset len. Example: "R(RRxR)" at offset 0 marks positions 0, 1 and 3 online and 2
		// empty, adding 3 to totalCamera.
		String camState = "";
		boolean cam_check = false;
		int result = 0;
		int i = 0;

		result = search.compareTo(tokenizer.nextToken());
		if ((result == 0) && (tokenizer.hasMoreTokens())) {
			camState = tokenizer.nextToken();
			for (i = 2; i < camState.length() - 1; i++) {
				char xState = camState.charAt(i);
				// 'x' is an empty position and 't' or 'R' online; the listed letters fall through
				// to default as reload and any other character counts as faulty, both counting
				// toward totalCamera.
				switch (xState) {
				case 'x' : {
					// Camera x is an empty ID
					camsX[len + i - 2] = -1;
					continue;
				}
				case 't':
				case 'R': {
					// Camera works well
					totalCamera++;
					camsX[len + i - 2] = 0;
					continue;
				}
				case '-':
				case 'u':
				case 's':
				case 'L':
				case 'c':
				case 'V':
				case 'l':
				case 'T': {
					// these states are counted as reload
					cam_check = true;
				}
				// NO BREAK HERE
				default: {
					if (!cam_check) {
						// Faulty camera
						missCamHealth++;
						camsX[len + i - 2] = 1;
					}
					else {
						// Reload camera
						loadCamera++;
						camsX[len + i-2] = 2;
						cam_check = false;
					}
					totalCamera++;
					continue;
				}
				}
			}
		}
		return camState;
	}

	/**
	 * Closes an item whose update event hasn't come within delay_update_event: if the item is
	 * still in vTunnel and incomplete, it is marked complete, an end entry with the current static
	 * messageSum is queued and EVTThread7 is woken. The timer slot is freed in every case.
	 */
	public class RunMeTask extends TimerTask {

		int itemID;
		int number;

		public RunMeTask(int itemID, int number) {
			this.itemID = itemID;
			this.number = number;
		}

		@Override
		public void run() {
			boolean founded = false;
			PortalItem ta = null;
			TunnelVectorElement tve = null;
			PortalEndItem tend;

			logger.trace("add sync runMeTask...");
			synchronized (syncvTunnelVec) {
				for (int j = 0; j < vTunnel.size(); j++) {
					tve = (TunnelVectorElement)vTunnel.elementAt(j);
					if (tve.getType() == TunnelVectorElement.TYPE_ITEM) {
						ta = tve.getPortalItem();
						if (ta.itemID == itemID) {
							if (!tve.getItemComplete()) {
								founded = true;
								tve.setItemComplete();
							}
							break;
						}
					}
				}
			} // end sync	
			logger.trace("leave sync runMeTask...");
			// Freed before the check, so a finished item doesn't keep its slot.
			timeNr[number] = 0;
	
			if (!founded) {
				logger.trace("schedule do nothing, item not further available %d", itemID);
				return;
			}
			
			tve = new TunnelVectorElement();
			synchronized (syncvTunnelVec) {
				vTunnel.addElement(tve);
				tend = new PortalEndItem(messageSum, itemID);
				tve.setPortalEndItemEvent(tend);
			}
			logger.trace("end item in run me task added");
			initVariable();
			upPendtmp = false;
	
			synchronized (syncDataReceived) {	
				syncDataReceived.notify();
			}
		}
	}
	
	/**
	 * Polls vTunnel; when its size changes it finds the first completed item entry and walks the
	 * entries after it. An item opens with DirectIO 81, images give 83, location, volume and
	 * tracking together give 84 once all arrived, labels go to article2User, and the end entry or
	 * a timeout gives error events for missing parts and DirectIO 82. Processed indexes gather in
	 * delList and are removed when the item ends.
	 */
	public class EVTThread7 extends Thread {
		
		public boolean finEVTAsyncThread = false;
		
		@Override
		public void run() {
			// idata_2 is the vector size seen on the last pass; a pass only examines entries when
			// the size changed.
			int idata_2=0;
			int idel=0;
			int timeout=0;
			int idata=0;
			// messageSum and act_itemID are locals that hide the static fields; act_itemID here is
			// the item being delivered.
			int messageSum=0;
			int startElement=0;
			byte addonSum=0;
			boolean articleStart=false;
			boolean imageSend=false;
			boolean barcodeSend=false;
			int act_element=0;
			int act_itemID=0;
			int try_count=0;
			
			// Slots hold vTunnel indexes to remove; -1 marks an empty slot.
			int delList[] = new int[MAX_LIST_ELEMET];
			
			for (int i=0;i<MAX_LIST_ELEMET;i++)
				{
				  delList[i] = -1;
				}// end for
			
			
			 logger.debug("PortalScanner Event Thread started...");
			
		    while (!finEVTAsyncThread) {
			try {
			logger.trace("EVT wait for new item data...");
		    synchronized (syncvTunnelVec) 
		    { 
		      idata = vTunnel.size();
		    }	
		    
			if(idata != idata_2) {
				logger.trace("====>>> EVT Elements of vector: %d old Elements: %d", idata, idata_2);
//				 check Elements of Vector
				if (idata > 0) {

					TunnelVectorElement tv = null;
					logger.trace("sync show vector...");
					synchronized (syncvTunnelVec) 
					{
//					 analyse Elements
					 for (int i=0;i<idata && logger.isTraceEnabled();i++) 
					   {
						 tv  = (TunnelVectorElement)vTunnel.elementAt(i);
						 logger.trace("====>>> EVT: Element-Type [%d]: %d" + "completed: %b <<<=====",i,tv.getType(),tv.isCompleted);
				       }//end for
					}					
					 logger.trace("leave sync show vector...");
					 
					// With no item open, processing starts at the first completed item entry; with
					// none, the pass ends and the next one tries again.
					if (!articleStart) {
					 // ----- find the START element----
					  boolean founded=false;
					  idel=0;
					  logger.trace("sync getType...");
					 synchronized (syncvTunnelVec) {  
					  for (int i=0;i<idata;i++) {
					   tv  = (TunnelVectorElement)vTunnel.elementAt(i);
					   if((tv.getType() == TunnelVectorElement.TYPE_ITEM) && tv.isCompleted) {
					     startElement=i;
						 act_element=i;
						 founded=true;
						 break;
					   } // end if
					  } // end for	
					 }
					 logger.trace("leave sync getType...");
					  if (!founded) {
					   logger.trace("EVT: no start item found wait....");
					   continue;
					  } // end if
					} // end if 
					
					idata_2=idata;
					
					// Allows up to nine 100 ms waits for an unfilled entry before it is passed
					// over.
					try_count=10;
					// ---- main loop for event description
					while ((act_element< idata) ){
					  tv  = (TunnelVectorElement)vTunnel.elementAt(act_element);
					  int gType = tv.getType();
					  logger.trace("====>>> EVT: Element-Type:%dact_element: %d",gType,act_element);
					  switch (gType) {
					   // An entry whose type isn't set yet is retried after 100 ms; when the tries
					   // run out the switch is left and the entry is passed over without being
					   // listed for removal.
					   case -1:
						 logger.trace("====>>> EVT: Element-Type:" + gType + "not complete wait!");
						 try_count--;
						 if (try_count > 0) {
							synchronized (syncDataReceived) {
							  syncDataReceived.wait(100);
							} continue;
						 } else  break;
					   case TunnelVectorElement.TYPE_ITEM:
						 logger.trace("EVT: Element-Type is %d",0);
						 // A second item entry while one is open is skipped and left in the vector
						 // for a later pass.
						 if (articleStart) {
						     logger.trace("EVT: last item is active, go on with next");
						     break;
						 }
						 // delete list	
						 if (idel < 383) {
						 delList[idel++] = act_element;
						 }else throw new Exception("EVT: Item - too much elements for deleting.");
						 // end delete list
						 PortalItem ta = tv.getPortalItem();
						 addonSum = ta.addonSum;
						 act_itemID = ta.itemID;
						 // waitEndItem makes the item end wait for postDirectIOEvent; the start
						 // clears the previous item's results so directIO only returns this item's
						 // data.
						 waitEndItem = true;
						 logger.trace("EVT event Start addonSum: " + addonSum + " itemID: " + act_itemID);
						 synchronized (syncDataDirectIO) 
						 {
						 vImage.clear();
						 vLabel.clear();
						 vLocate.clear();
						 vVolume.clear();
						 vTracking.clear();
						 }
						 directTransNr = 0;
						 directFrameNr = 0;
						 imageSend=false;
						 barcodeSend=false;
						 // DirectIO 81 tells the application that an item has started.
						 putEvent(
									new DirectIOEvent(callbacks.getEventSource(), 81, 0, null), null);
						 articleStart=true;
						 // Starts the gap timer for the next part.
						 timeout=timeout_next_element;
						 break;
					   case TunnelVectorElement.TYPE_ARTICLE:
						 ScanArticle sa = tv.getScanArticle();
						 logger.trace("EVT event ARTICLE received itemID: %d imageID: %d",sa.itemID,sa.imageID);
						 // Entries of other items are skipped and stay in vTunnel.
						 if (sa.itemID != act_itemID) {
							logger.trace("EVT: label ID wrong should be %d is %d",act_itemID,sa.itemID);
							break;
						 }
						 // A label entry without any label count gives error 92 instead of data.
						 if ((sa.readLabel == 0)&&(sa.readChoice == 0))
						 {
						    logger.error("EVT error event timeout NO BARCODE");
				    	    putEvent(new ErrorEvent(callbacks.getEventSource(), JPOS_E_ILLEGAL, 92, JPOS_EL_INPUT, JPOS_ER_CLEAR),null);
				    	    
						 } else {	
						 // directTransNr is what directIO 4 reports as the transaction number.
						 directTransNr = sa.itemID;
						 if (barcodeSend = article2User(tv))
							{
							logger.trace("EVT event ARTICLE  to user return %b", barcodeSend);
							}	
						 }
						 // Counts as sent even when no label was reported, so the end entry
						 // doesn't add error 92 again.
						 barcodeSend=true;
						 timeout=timeout_next_element;
						 // delete list
						 if (idel < 383) {
						 delList[idel++] = act_element;
						 }else throw new Exception("EVT: Item - too much elements for deleting.");
						 // end delete list
						 break;
					   case TunnelVectorElement.TYPE_IMAGE:
					     ScanImage cg = tv.getScanImage();
						 logger.trace("EVT event IMAGE received imageID: %d",cg.imageID);
						 if (cg.itemID != act_itemID) {
						   logger.trace("EVT: image ID wrong item should be %d is %d",act_itemID,cg.itemID);
						   break;
						 }
						 //---------> get best image -------------------------
						 int inr=0;
						 int vsize=0;
						logger.trace("add sync evt image type...");
						 synchronized (syncImageMsg) {
							 vsize = vTmpImage.size();
							 if ( vsize> 0) {
						   		inr = getBestImage(cg.imageID,vsize);
							 }
						 }
						 logger.trace("leave sync evt image type...");
						 // With no stored image no event 83 goes out, and the item end reports
						 // error 91.
						 if (vsize > 0) 
						 {
						 TempScanImage camIO = (TempScanImage)vTmpImage.elementAt(inr);
						 directFrameNr = cg.imageID;
						 directTransNr = cg.itemID;
						logger.trace("--->dircetTransNr: %d --->dircetFrameNr: %d",directTransNr,directFrameNr);	
					     /*******************directIO**********************/
						 synchronized (syncDataDirectIO) {
						  // Queued for directIO 1 before event 83 tells the application to fetch
						  // it.
						  vImage.addElement(camIO);
						 }
						 logger.trace("#######> EVT event IMAGE IMAGE  imageID: %d",cg.imageID);
						 putEvent(new DirectIOEvent(callbacks.getEventSource(), 83, 0, null), null);
						 imageSend=true;
						 timeout=timeout_next_element;
						 }
						 logger.trace("EVT event imageID: %d Position %d",cg.imageID,inr);
						
						 // delete list
						 if (idel < 383) {
						 delList[idel++] = act_element;
						 }else throw new Exception("EVT: Item - too much elements for deleting.");
						 // end delete list
						 break;
					   case TunnelVectorElement.TYPE_LOCATION:
					     ScanLocation sl = tv.getScanLocation();
						 logger.trace("EVT event Location received length...");
						 if (sl.itemID != act_itemID) {
						   logger.trace("EVT: image ID wrong should be %d is %d",act_itemID,sl.itemID);
						   break;
						 }
						 	ScanLocation locIO = new ScanLocation(sl.itemID,sl.imageID,sl.location_type,sl.length,sl.location_data);

						 synchronized (syncDataDirectIO) {
						 vLocate.addElement(locIO);
						 }
						 // Event 84 fires once addonSum reaches zero; with one location and one
						 // volume announced, only the second arrival sends it.
						 addonSum--;
						 if (addonSum <= 0) {
							logger.trace("#######> EVT event LOCATE sends ADD Information itemID%d",sl.itemID);
							putEvent(new DirectIOEvent(callbacks.getEventSource(), 84, 0, null), null);
						 }
						 timeout=timeout_next_element;

						 // delete list
						 if (idel < 383) {
						 delList[idel++] = act_element;
						 }else throw new Exception("EVT: Item - too much elements for deleting.");
						 // end delete list
						 break;
					   case TunnelVectorElement.TYPE_VOLUME:
					     ScanVolume sv = tv.getScanVolume();
						 
						 logger.trace("EVT event Volume received length...");
						 if (sv.itemID != act_itemID) {
						   logger.trace("EVT: image ID wrong should be %d is %d",act_itemID,sv.itemID);
						   break;
						 }
						 ScanVolume volIO = new ScanVolume(sv.itemID,sv.estimateLow,sv.estimateHigh,sv.volume_type,sv.length,sv.volume_data);
						synchronized (syncDataDirectIO) { 
						 vVolume.addElement(volIO);
						}
						 addonSum--;
						 if (addonSum <= 0) {
							logger.trace("#######> EVT event VOLUME sends ADD Information itemID%d",sv.itemID);
							 putEvent(new DirectIOEvent(callbacks.getEventSource(), 84, 0, null), null);
						 }
						 timeout=timeout_next_element;

						 // delete list
						 if (idel < 383) {
						 delList[idel++] = act_element;
						 }else throw new Exception("EVT: Item - too much elements for deleting.");
						 // end delete list
						 break;
					   case TunnelVectorElement.TYPE_TRACKING:
						 ScanTracking st = tv.getScanTracking();
						   
						 logger.trace("EVT event Tracking received length...");
						 if (st.itemID != act_itemID) {
						   logger.trace("EVT: image ID wrong should be %d is %d",act_itemID,st.itemID);
						   break;
						 }
						 ScanTracking traIO = new ScanTracking(st.itemID,st.item_position,st.item_length,st.item_speed);

						synchronized (syncDataDirectIO) {  
						 vTracking.addElement(traIO);
						}
							
						 addonSum--;
						 if (addonSum <= 0) {
							logger.trace("#######> EVT event TRACKING sends ADD Information itemID: %d",st.itemID);
							   putEvent(new DirectIOEvent(callbacks.getEventSource(), 84, 0, null), null);
						   
						 }
						 timeout=timeout_next_element;

						 // delete list
						 if (idel < 383) {
						 delList[idel++] = act_element;
						 }else throw new Exception("EVT: Item - too much elements for deleting.");
						 // end delete list
						 break;
					   // End entry: reports a missing label with 92, a missing image with 91 and
					   // missing add-on data with 98, then sends DirectIO 82.
					   case TunnelVectorElement.TYPE_END_ITEM:
						 logger.trace("EVT: TYPE_END_ITEM received");
						 PortalEndItem ei = tv.getPortalEndItem();
						 if (ei.itemID != act_itemID) {
							logger.trace("EVT: EndItem ID wrong should be %d is %d",act_itemID,ei.itemID);
						    break;
						 }
						 // check if all elements were delivered to user	
						 if (!barcodeSend)  {
							 logger.error("#######> EVT event End_ITEM NO BARCODE");
				    	    putEvent(new ErrorEvent(callbacks.getEventSource(), JPOS_E_ILLEGAL, 92, JPOS_EL_INPUT, JPOS_ER_CLEAR),null);
						 }	 
				    	    
						 if (!imageSend) {
							 ErrorEvent errE = new ErrorEvent(callbacks.getEventSource(), JPOS_E_ILLEGAL, 91, JPOS_EL_INPUT, JPOS_ER_CLEAR);
							 logger.error("#######> EVT event End_ITEM NO PICTURE");
				    	    putEvent(errE,null);
						 }	 
				    	    
						 if (addonSum > 0)
						 {
							 ErrorEvent errE = new ErrorEvent(callbacks.getEventSource(), JPOS_E_ILLEGAL, 98, JPOS_EL_INPUT, JPOS_ER_CLEAR);
							 logger.error("#######> EVT event +2+ End_ITEM ADDON  INCOMPLETE");
				    	    putEvent(errE,null);
						 } // end if
						 // finish itemID 
						 logger.trace("#######> EVT event End_ITEM ARTICEL FINISHED");
						 putEvent(new DirectIOEvent(callbacks.getEventSource(), 82, 0, null), null);
						 
						 articleStart=false;
						 imageSend=false;
						 timeout=0;
						  // Waits up to 1 s for postDirectIOEvent to clear waitEndItem after
						  // delivering event 82, before the next item start clears the result
						  // vectors.
						  synchronized (syncEndDirectIO) { 
							 if (waitEndItem) {
						  		syncEndDirectIO.wait(1000);
							  }
							  
						  }
						 logger.trace("## all parts deliverd act_element:%d",act_element);
						 waitEndItem = false;
						 // delete list
						 if (idel < 383) {
						 delList[idel++] = act_element;
						 }else throw new Exception("EVT: Item - too much elements for deleting.");
						 // end delete list
						 break;
						 
					   // Unknown types are listed for removal.
					   default :
						 logger.trace("EVT: unknown data remove element...type: %d",gType);
						 if (idel < 383) {
						 delList[idel++] = act_element;
						 }else throw new Exception("EVT: Item - too much elements for deleting.");
						 
					  }; // end switch
					  // Once the item has ended, its listed entries are removed and scanning
					  // restarts from index 0 on the next change.
					  if (!articleStart) {
						 deleteVector(delList);
					     act_element=0;
					     idata_2=0;
						 logger.trace("EVT: articleStart false  deleteVector...");
						 break;
					  }
					 act_element++; 
					 try_count=10;
					}// end while
					
				} else {
					// An empty vector resets the remembered size.
					idata_2=0;
				}
			}  else {
			  // With no item open, waits up to 1 s for new data, and ends when opened is false.
			  if (timeout == 0)	{
				  synchronized (syncDataReceived) {
					syncDataReceived.wait(1000);
				  }
				  if (opened)
					  continue;
				  else break;
				  }
			  else	 {
				 // With an item open, waits for the gap time; if nothing woke the thread within it
				 // and the device is enabled, the item is closed as if its end entry had come.
				 // Example: timeout 4000 and no message for 4 s ends the item with event 82 and
				 // error events for missing parts.
				 long start = System.currentTimeMillis();
		          synchronized (syncDataReceived) {
					 syncDataReceived.wait(timeout);
				  }
				  if (!opened ) break;
				  if (deviceEnabled)
				  {
				  long endt = System.currentTimeMillis();
				  long difft = endt - start;
				  if (difft >= timeout)	
				  {
				     if (articleStart) {	
					  logger.trace("----> EVT:  timeout send ACO-END Difftime: " + difft + " timeout: " + timeout);
					  if (!barcodeSend)  {
						 logger.error("#######> EVT event timeout NO BARCODE");
			    	    putEvent(new ErrorEvent(callbacks.getEventSource(), JPOS_E_ILLEGAL, 92, JPOS_EL_INPUT, JPOS_ER_CLEAR),null);
					  }
					if (!imageSend) {
						 ErrorEvent errE = new ErrorEvent(callbacks.getEventSource(), JPOS_E_ILLEGAL, 91, JPOS_EL_INPUT, JPOS_ER_CLEAR);
						 logger.error("#######> EVT event timeout NO PICTURE");
						 putEvent(errE,null);
					}	 
					if (addonSum > 0)
					{
						 ErrorEvent errE = new ErrorEvent(callbacks.getEventSource(), JPOS_E_ILLEGAL, 98, JPOS_EL_INPUT, JPOS_ER_CLEAR);
						 logger.error("#######> EVT event End_ITEM ADDON INCOMPLETE");
						 putEvent(errE,null);
					} // end if
					 articleStart=false;
					 
					 timeout=0;
					 
					 logger.trace("#######> EVT event timeout ACO END");
					 putEvent(new DirectIOEvent(callbacks.getEventSource(), 82, 0, null), null);
							  synchronized (syncEndDirectIO) { 
									  if (waitEndItem) {
								  		// Waits up to 2 s here for the application to handle event
								  		// 82.
								  		syncEndDirectIO.wait(2000);
									  }
								  
								  }
					 logger.trace("EVT event timeout (2000ms) syncEndDirectIO finished delete now");
							 waitEndItem = false;
				     }	  
					 // Entries of the closed item are removed, including an item that never got
					 // its end entry.
					 if (!articleStart) {  	  
					 deleteVector(delList);
			         act_element=0;
			         idata_2=0;  	 
					 logger.trace("----> EVT:  deleteVector...");
					 } 
				  } // end if
				  
				  
			  } else {
				  // While disabled, the open item is kept and the loop polls again.
				  continue;
			  }
			  } // end else
			}
		  }
			catch (Exception e) {
			// Any error, including a full delete list, drops the head of vTunnel, if there is one,
			// so the same element is not retried forever.
			logger.error("Barcode Events WaitSate with error: %s",e.getMessage());
			synchronized (syncvTunnelVec) {
			 if (vTunnel.size() > 0)
			   vTunnel.removeElementAt(0);
			}
			if(finEVTAsyncThread)break;
			}
			
		}
		logger.trace("@@@@@@@@@@  PortalScanner EVENT background has finished ");
		}
		
	}

    /**
     * Background thread that tries to re-enable the device while a reconnect
     * is pending.
     */
    public class SocketThread extends Thread {
        /**
         * Sleeps in two-second waits until socketThreadActive is set, then tries dcal.enable every
         * reconnectTime ms until the dcal reports enabled, the service is closed or the thread is
         * told to finish.
         */
        volatile boolean finSocketThread = false;
        /**
         * Set by errorOccurred and cleared after a successful reconnect or by closeThreads;
         * setDeviceEnabled refuses an enable while it is true.
         */
        volatile boolean socketThreadActive = false;
        int timerSock;

        @Override
        public void run() {
            logger.trace("SocketThread STARTED ... ");
            while (!finSocketThread) {
                synchronized (syncSocketActive) {
                    try {
                        syncSocketActive.wait(2000);
                    } catch (InterruptedException e) {
                    }
                }
                timerSock = reconnectTime;
                while (socketThreadActive) {
                    logger.trace("Socket waiting ...wait %dms before reconnect only for test", timerSock);

                    try {
                        Thread.sleep(timerSock);
                    } catch (InterruptedException e) {
                    }
                    if (opened && !finSocketThread) {
                        logger.trace("--- SocketThread Try reconnect ---");
                        try {
                            logger.trace("socketActive try enable...");
                            dcal.enable();
                            // Only the dcal is enabled again; deviceEnabled stays false as
                            // errorOccurred left it, so the application has to enable the device
                            // again.
                            if (dcal.isEnabled()) {
                                logger.debug("dcal is enabled...");
                                socketThreadActive = false;
                                if (powerNotify == JPOS_PN_ENABLED) {
                                    powerState = JPOS_PS_ONLINE;
                                    // The event carries JPOS_SUE_POWER_ONLINE, while
                                    // statusUpdateOccurred passes the dcal's status on unchanged.
                                    putEvent(new StatusUpdateEvent(callbacks.getEventSource(), JPOS_SUE_POWER_ONLINE), null);
                                }
                                break;
                            } else {
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                }
                            }
                        } catch (Exception e) {
                            logger.error("Re connect with error: %s...wait %dsec",
                                    new Object[]{e.getMessage(), Integer.valueOf(reconnectTime)});
                            // After an exception the next attempt again waits reconnectTime.
                            timerSock = reconnectTime;
                        }
                    } else {
                        break;
                    }
                }
            }
            logger.trace("@@@@@@@@@@ SocketThread Re Connect Thread  background has finished ");
        }
    }

    /**
     * Only writes a trace line.
     */
    public void run() {
        logger.trace("@@@@@@@@@@---->run() in run type: PortalScanner <------ @@@@@@@@@@@@@@@@@");
    }
}
