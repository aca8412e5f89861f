package com.wn.retail.jpos113;
import com.wn.rdbd.dmi.JavaCIMAdapter;
import com.wn.retail.jpos113.acoportal.X7.command.BaseCommand;
import com.wn.retail.jpos113.dcal.DCALX7EventListener;
import com.wn.retail.jpos113.dcal.IRetailDevice;
import java.io.BufferedWriter;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import jpos.JposConst;
import jpos.ScannerConst;
import jpos.services.ScannerService113;

/**
 * Static fields in this class (such as imgFile, debug, messageSum, the read counters and
 * act_itemID) are shared by every instance of the service, so two open devices would overwrite
 * each other's values.
 */
public class WNPortalScannerX7 extends WNBaseServiceWNLoggerBased implements ScannerService113,JposConst, ScannerConst, DCALX7EventListener
{
    public static final String SVN_REVISION = "$Revision: 14924 $";
    public static final String SVN_DATE = "$LastChangedDate:: 2014-02-26 17:10:32#$";
    protected static final String traceModule = "DS-WNPortalScanner";
    protected static final String SufixName = ".jpg";
    private static String imgFile;
    private static boolean debug;

    // Thread
    protected EVTThread7  pEVT7      = null;
    protected SocketThread  pSocket  = null;

    // used Vector objects
    protected Vector vTunnel;               // collects all data events coming from the portal
    protected Vector vImage;
    protected Vector vLabel;
    protected Vector vLocate;
    protected Vector vVolume;
    protected Vector vTracking;
    protected Vector vTmpImage;

    protected static BufferedWriter imageOut;

    // synchro
    private Object syncvTunnelVec = new Object();
    private Object syncDataReceived = new Object();
    private Object syncDataDirectIO = new Object();
    private Object syncEndDirectIO = new Object();
    private Object commandIsBusy = new Object();
    private Object syncImageMsg = new Object();
    private Object syncSocketActive = new Object();
    private Object syncHealthActive = new Object();

    private volatile boolean answerReceived = false;
    private volatile boolean responseReceived = false;
    private volatile boolean addListenerActive = false;

    protected static final int SCAN_MAX_BYTES_ORIGINAL = 100;
    protected static final int SCAN_MAX_BYTES = 10000;

    private static final byte CAM_MAX_PICS = 5;
    private static final byte BCR_MAX_ITEM = 10;
    private static final int MAX_LIST_ELEMET = 384;

    // number of images for camera
    private static final int MAX_CAM_PICTURE = 20;
    private static final int MAX_FILE_LEN = 512;

    // single properties of an article
    public static final int EXTEND_NOTHING = 0;
    public static final int EXTEND_UNSAFE = 1;
    public static final int EXTEND_NOREAD = 2;
    public static final int EXTEND_MULTICHO = 4;
    public static final int EXTEND_VOLUME = 8;
    public static final int EXTEND_MULTIBCR = 16;
    public static final int EXTEND_NOTMATCH = 32;
    public static final int EXTEND_FALLING = 64;

    public static final int MAX_ITEM_EVENT = 14;

    private static final byte[] ZEROBYTEARRAY; // only used to initialize arrays

    private String cfgtemp = "";
    private String fPrefix = "";
    private String filePre = "";
    private String iDirectory = "";
    private boolean delFile = true;
    private boolean image2Store = false;
    private boolean image2Memory = false;
    private String[] imgFiles = new String[5];
    private int storeFile;
    private boolean waitEndItem;
    private boolean firstEnable;

    private int reconnectTime = 1000;
    private int connectResponse = 0;
    private int maxEvents = 200;
    private int maxImages = 0;

    /**
     * These per-item counters are static, so they are shared by all instances of the service
     * rather than held per device.
     */
    private static int messageSum;
    private static byte readLabel;
    private static byte readChoice;
    private static byte readImage;
    private static byte readLocate;
    private static byte readVolume;
    private static byte readTrack;
    private static int act_itemID;
    private static int act_imageID;
    private static String dlsEntrySide;
    private static String dlsExitSide;
    private static String dlsBottomScan;
    private static String dlsCameraInfo;
    private static String dlsSystemInfo;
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
    private static boolean updateMode;
    private static boolean upPendtmp;

    protected JavaCIMAdapter jcim = null;
    protected boolean getCIMData = false;

    private static int SystemStatus;
    private static boolean ReadingEnabled;
    private static int LatStuckStatus;

    /**
     * inBuffer, scanData and scanDataLabel all start out pointing at the same static array, so
     * assign a new array to them instead of writing into the initial one.
     */
    private byte[] inBuffer = WNPortalScannerX7.ZEROBYTEARRAY;
    private String respCommand = "";
    private int[] timeNr = new int[10];
    TimerTask[] myTask = new TimerTask[10];
    Timer myTimer;

    protected boolean decodeData;
    protected byte[] scanData = WNPortalScannerX7.ZEROBYTEARRAY;
    protected byte[] scanDataLabel = WNPortalScannerX7.ZEROBYTEARRAY;
    protected int scanDataType;
    protected boolean opened;

    //variables for jpos
    protected boolean dsrControl;
    protected int notClaimedErrorCode;
    protected byte[] prefix;
    protected int labelType;
    protected int threshold;
    protected int distance;
    protected int timeout_next_element;
    protected int delay_update_event;
    protected int directTransNr;
    protected int directFrameNr;
    GregorianCalendar cal = new GregorianCalendar();
    protected byte[][] controlStrings;
    /**
     * ASCII control codes ACK (0x06) and NAK (0x15).
     */
    static final byte ACK = 6;
    static final byte NAK = 21;
    protected String errorText;
    protected String errorTextextended;
    protected int errorCode;
    protected OSServiceConfiguration serviceConfiguration;

    protected IRetailDevice dcal;
    protected BaseCommand theCommand;

    protected String serviceConfSubkey = "service.Scanner.";
    protected String portSubkey = "WN.Ports.";
    private String logicalname;


    /**
     * Buffer for not yet decoded scan data.
     */
    protected byte [] internalScanDataBuffer;

    protected byte barcode_modifier;
    protected byte barcode_modifier2;

    private boolean omitUPCALeadingZero = false;

    private static final byte[][] changeAIMTypes;
    private static final String[] codeNames;
    private static final int[] codeCodes;

    //
    // Element of the tunnel vector, holding exactly one kind of portal data
    //
    private class TunnelVectorElement
    {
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
        private boolean isCompleted = false;
        private int type = -1;

        /**
         * This is the only setter that leaves isCompleted false; an item element needs a separate
         * setItemComplete() call.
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
     * The read counters passed to the constructor are stored unchanged. imageID stays -1 until
     * setImageID is called.
     */
    private class PortalItem
    {
        int itemID = -1;
        int imageID = -1;
        int messageSum = 0;
        byte addonSum = 0;
        int itemFlag = 0;
        byte readImage = 0;
        byte readLabel = 0;
        byte readLocate = 0;
        byte readTrack = 0;
        byte readVolume = 0;
        byte readChoice = 0;
        boolean upPending = false;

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
            // The byte cast wraps sums above 127; for example 1 + 1 + 0 gives 2, but 100 + 20 + 10
            // gives -126.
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
         * Decrements first and returns the new count, so a sum of 3 returns 2. Extra calls drive
         * the count below zero.
         */
        public int setSubMessage()
        {
            return --messageSum;
        }

        /**
         * Adds to the current count instead of replacing it.
         */
        public void setUpMsgSum( int m_sum )
        {
            messageSum += m_sum;
        }
    }

    private class PortalEndItem
    {
        byte allMessages = 0;
        int itemID = 0;

        PortalEndItem( int m_sum, int i_id )
        {
            // The byte cast keeps only the low 8 bits, so a sum of 200 is stored as -56.
            allMessages = (byte)m_sum;
            itemID = i_id;
        }
    }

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
         * The copy is one byte longer than len and its last byte stays 0. lbcr must hold at least
         * len bytes or the copy throws ArrayIndexOutOfBoundsException, and a negative len throws
         * NegativeArraySizeException.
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
         * mdata must hold at least len bytes. A len of 0 gives an empty array, and a negative len
         * throws NegativeArraySizeException.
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
         * vdata must hold at least len bytes. A len of 0 gives an empty array, and a negative len
         * throws NegativeArraySizeException.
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

    private class TempScanImage
    {
        int         imageID;
        byte        camOrientation;
        byte        cameraID;
        byte        imageFormat;
        int         length;
        byte []     cam_image;

        /**
         * cameraID is only ever set here, so every instance reports camera 1.
         */
        TempScanImage()
        {
            cameraID = 1;
            cam_image = null;
            length = 0;
            imageID = -1;
        }

        /**
         * If len is 0 or less, length and cam_image keep their earlier values, so a reused object
         * can still carry a previous image while imageID, orientation and format change.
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
         * If len is 0 or less, any earlier bcr_label is kept rather than cleared.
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
        int type;
        byte[] precedings = null;
        byte[] postcedings = null;
        byte[] codeHeader = null;
        byte[] matchPattern = null;
        /**
         * There are five length slots, but the String-based constructors fill only the first four;
         * the fifth stays 0.
         */
        byte[] lens = { 0, 0, 0, 0, 0 };
        int cd = 0;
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
         * Lengths are cast to byte, so the 255 used in the table is stored as -1.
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
         * Every array argument is copied, so the new entry shares no arrays with the caller. A
         * null lens keeps the default five zero slots, and the other null arrays stay null.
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
     * Type values are the JavaPOS ScannerConst scan data types; for example 101 is SCAN_SDT_UPCA,
     * 104 is SCAN_SDT_EAN13 and 0 is SCAN_SDT_UNKNOWN. Some headers appear in several rows with
     * different lengths, and a length of 255 is stored as -1 in lens.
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
}
