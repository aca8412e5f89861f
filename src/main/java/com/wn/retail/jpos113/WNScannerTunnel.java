package com.wn.retail.jpos113;

import com.wn.log.liblogger.WNLibLoggerFactory;
import com.wn.rdbd.dmi.JavaCIMAdapter;
import com.wn.retail.jpos113.dcal.DCALEventListener;
import com.wn.retail.jpos113.dcal.IRetailDevice;
import com.wn.retail.jpos113.dcal.TraceRetailDevice;
import com.wn.retail.jpos113.dcal.TunnelBCR;
import com.wn.retail.jpos113.dcal.TunnelCAM;
import com.wn.retail.jpos113base.utils.DirectIOHelperWNLogger;
import com.wn.retail.jpos113base.utils.StringHelper;
import com.wn.retail.jpos113base.utils.WNManifestReader;

import java.io.File;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;
import java.util.Vector;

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
 * Device Service for Scanner Devices via Tunneling (X5,X6) on top of a serial interface.
 * Delivers bar codes as DataEvents and item pictures via DirectIOEvents.
 */
public class WNScannerTunnel extends WNBaseServiceWNLoggerBased implements ScannerService113,
  JposConst, ScannerConst, DCALEventListener {

	/**
	 * getDeviceServiceDescription turns this keyword string into the revision number shown in the
	 * service description, through StringHelper.getVersionFromSVNRevision.
	 */
	public static final String SVN_REVISION = "$Revision: 13136 $";
	/**
	 * Read by getDeviceServiceDescription through StringHelper.getDateFromSVNDate to append the
	 * change date to the description text.
	 */
	public static final String SVN_DATE     = "$LastChangedDate:: 2013-10-17 15:40:27#$";

  /**
   * the following definition is used for the hierarchical LibLogger object name
   */
  protected static final String traceModule = "DS-WNScannerTunnel"; 
  

  /////////////////////////////////////////////////////////////////////
  // Member

	private static boolean debug = false;

  protected BCRThread1 pBCR1  = null;		// Thread for receiving Barcode data from X5 scanner 
  protected BCRThread2 pBCR2  = null; 		// Thread for receiving status data from scanner
  protected BCRThread6 pBCR6  = null;		// Thread for receiving Barcode data from X6 scanner
  protected CAMThread1 pCAM1 = null;		// Thread for receiving Picture data from X5 scanner
  protected CAMThread2 pCAM2 = null;		// Thread for receiving status data from CAM
  protected CAMThread6 pCAM6 = null;		// Thread for receiving Picture data from X6 scanner

  protected EVTThread1 pEVT1 = null;		// EVENT Thread for deliver X5 data to User
  protected EVTThread6 pEVT6 = null;		// EVENT Thread for deliver X6 data to User
  

  /**
   * Queue shared by every producer (bar code threads, camera thread, inputAvailable) and the
   * running event thread; it is recreated on each enable, cleared by clearInput, and only the
   * event thread removes processed entries.
   */
  protected Vector vTunnel;					// Tunnel interface IO
  /**
   * Pictures of the current item waiting to be fetched by directIO 1; cleared whenever an item
   * starts and after event 82 when delFile is set.
   */
  protected Vector vImage;					// Image elements for delivering to the User
  /**
   * Used by X6 only: pending frame numbers from capture packets and picture notifications from
   * CAMThread6, which BCRThread6 pairs with the next label by frame number.
   */
  protected Vector vTmpImage;				// Image elements for barcode 

  /**
   * Producers append to vTunnel and then notify under this lock; the event threads compare the
   * vector size inside the same lock before waiting, so a notification cannot fall between the
   * check and the wait.
   */
  private Object syncDataReceived	= new Object(); 		// used for notify data received from barcode , CAM
  /**
   * Guards vImage between the event thread adding pictures and directIO 1 reading and removing
   * them.
   */
  private Object syncDataDirectIO	= new Object(); 		// protects the image vector delivered by directIO
  /**
   * After posting event 82 the event thread waits here for at most 1 s; postDirectIOEvent notifies
   * it once the end event has been handled.
   */
  private Object syncEndDirectIO	= new Object(); 		// used for notify the end of an item (DirectIOEvent 82)
  /**
   * Held by doEnableScanner and doGetState for the whole send, including retries and pauses, so
   * commands from several callers never interleave on theBCR.
   */
  private Object commandIsBusy		= new Object() ; 		// mutex for protecting send commands to the scanner

  
  /**
   * WNScannerSPSDCAL Device Control Layer delegate 
   */
   protected IRetailDevice SPSdcal = null;		// Interface for the loosly coupled DCAL delegate 

  /**
   * WNScannerBCR calls its methods later (during device enable)
   */
  protected TunnelBCR theBCR; 
  protected TunnelCAM theCAM;
  /**
   * Logical names of the BCR, CAM and SPS configuration entries, read from the service
   * configuration in open; the SPS name is required for X5 only.
   */
  protected String logicalNameBCR = "";
  protected String logicalNameSPS = "";
  protected String logicalNameCAM = "";

  /**
   * these fields will contain the scanner contents, if data arrives,
   * and a DataEvent will be thrown
   */
  protected static final int SCAN_MAX_BYTES_ORIGINAL = 100; // former size of the internal scan data buffer
  /**
   * Capacity of internalScanDataBuffer, which receives one label at a time in article2User; an
   * article whose total length reaches this value is reported with an ErrorEvent of extended code
   * 1.
   */
  protected static final int SCAN_MAX_BYTES 		 = 10000; // Barcode data may 10000  Bytes max (size of the internal scan data buffer)

  private static final byte SCAN_TRAILER_LF 		= (byte) 0x0a;		// LineFeed as delimiter in Barcode data  
  /**
   * Separator between the labels of one article; article2User ends a label at this byte and skips
   * it.
   */
  private static final byte SCAN_TRAILER_CR 		= (byte) 0x0d;		// CarriageReturn as delimiter in Barcode data  

  /**
   * Size of imgFiles, so one item records up to five picture file names; directIO 1 also rejects a
   * buffer holding more than five pictures.
   */
  private static final byte CAM_MAX_PICS 			 	= 5;			// max 5 pictures per label defined
  /**
   * Sizes the delList arrays used by both event threads to remember processed vTunnel indices.
   */
  private static final int MAX_LIST_ELEMET 			= 64;			// pending elements for deleting from Vector 
  
  /**
   * Used for maxImages when the CAM entry is missing or not a number, so vTmpImage holds about 100
   * pending entries at most.
   */
  private static final int MAX_CAM_PICTURE				= 100;					// default for maxImages
  /**
   * Size of the buffers that receive a picture's file name from the camera library; ScanImage
   * copies only the number of bytes actually returned.
   */
  private static final int MAX_FILE_LEN 				= 512;  		// filelength for picture data
  
  
  /**
   * Parity codes handed to TunnelBCR; open maps the configured words none, odd and even onto them.
   */
  public static final int COMM_PARITY_NONE     = 1;
  public static final int COMM_PARITY_ODD      = 2;
  public static final int COMM_PARITY_EVEN     = 3;

  /**
   * Flow-control codes for TunnelBCR; open accepts only the word notused, which gives
   * COMM_FLOWCONTROL_NONE.
   */
  public static final int COMM_FLOWCONTROL_NONE         = 0;
  public static final int COMM_FLOWCONTROL_RTSCTS_IN    = 1;
  public static final int COMM_FLOWCONTROL_RTSCTS_OUT   = 2;
  public static final int COMM_FLOWCONTROL_XONXOFF_OUT  = 8;
  public static final int COMM_FLOWCONTROL_XONXOFF_IN   = 4;
  
  /**
   * Stop-bit codes; open passes the configured stopbits number through string2Int as is, without
   * mapping it through these constants.
   */
  public static final int COMM_STOPBITS_1 = 1;
  public static final int COMM_STOPBITS_2 = 2;
  public static final int COMM_STOPBITS_1_2 = 3;  

  /**
   * Extended status values from getBCRInfo field 5. BCRThread6 and article2User compare them with
   * ==, so a value combining two bits, such as 0x12, matches none of their cases.
   */
  public static final int EXTEND_NOTHING	  = 0;  // nothing
  public static final int EXTEND_UNSAFE	  	  = 0x01;  // not sure all barcodes read 
  public static final int EXTEND_NOREAD	  	  = 0x02;  // no barcode found 
  public static final int EXTEND_FRAGMENT	  = 0x04;  // object fragmentation 
  public static final int EXTEND_MULTIITM	  = 0x08;  // multi item 
  public static final int EXTEND_MULTIBCR	  = 0x10;  // multi barcode
  public static final int EXTEND_NOTMATCH	  = 0x20;  // object not matched
  public static final int EXTEND_IRRSHAPE	  = 0x80;  // irregular article [PLU] 
 

  /**
   * Shared empty array used whenever the scan properties are cleared or hidden, avoiding a new
   * allocation each time.
   */
  private static final byte[] ZEROBYTEARRAY = new byte[0];
  private String cfgtemp = ""; // temporary configuration value
  
  // Picture variables...
  private String fPrefix = ""; 		// Fileprefix for creating image filenames
  /**
   * Name prefix of the camera's picture files, from filePrefix; open joins it to itemDirectory to
   * form fPrefix, which is passed to TunnelCAM.
   */
  private String filePre = ""; 		// Fileprefix
  private String libBCR  = "";		// gotten Barcode library path
  private String libCAM  = "";		// gotten Camera library path
  /**
   * Directory from itemDirectory; open deletes every file in it when delFile is set.
   */
  private String iDirectory = "";	// gotten Camera place of storage
  /**
   * From deleteFile: when true, open empties itemDirectory and postDirectIOEvent deletes each
   * item's pictures after event 82. open sets it false when the entry is missing, overriding this
   * initial true.
   */
  private boolean	delFile	  = true;	// gotten Camera delete image after read
  
  
  /**
   * Picture file names of the current item in arrival order, written by the event thread and
   * deleted by postDirectIOEvent; storeFile counts the used slots.
   */
  private String [] imgFiles = new String [CAM_MAX_PICS];	// image filenames
  /**
   * Count of used imgFiles slots; reset to 0 whenever an item starts and after the pictures were
   * deleted.
   */
  private int storeFile = 0;					// Files stored counter on Directory
  /**
   * Set when an item starts; postDirectIOEvent clears it before notifying syncEndDirectIO, and the
   * event thread waits only while it is still set.
   */
  private boolean waitEndItem = false;		// Flag for waiting on async close for directIO
  /**
   * For X6 this is true from the first successful enable until release, so interfaces and threads
   * are created once. For X5 each disable clears it, and enable rebuilds everything regardless.
   */
  private boolean firstEnable = false;		// Flag for sending the pattern for  LED off/on

  /**
   * communication values required for the BCR library
   */

  private String portName = "";
  /**
   * Serial settings read in open from the BCR configuration; setDeviceEnabled passes them
   * unchanged to the TunnelBCR constructor.
   */
  private int baudrate = 0; 
  private int stopbits = 0; 
  private int databits = 0; 
  private int parity   = 0; 
  private int flowControl = 0; 
  /**
   * Bound for vTmpImage: both X6 producer threads drop the oldest entry once the vector holds more
   * than this many entries.
   */
  private int maxImages   = 0; 
 
  /////////////////////////////////////////////////////////////////////
  // additional items for CIM
  
  protected JavaCIMAdapter jcim = null;
  /**
   * Set by getDMIInfo; open clears it again when the CIM adapter is missing or globally disabled,
   * and every jcim call checks it together with jcim != null.
   */
  protected boolean getCIMData = false;

  /**
   * When false, getScanDataLabel and getScanDataType report an empty label and type 0, although
   * preDataEvent still stores the decoded values.
   */
  protected boolean decodeData = false;
  /**
   * Properties of the last delivered DataEvent, filled by preDataEvent from the attached label
   * info and reset by clearInput.
   */
  protected byte[] scanData = ZEROBYTEARRAY;
  protected byte[] scanDataLabel = ZEROBYTEARRAY;
  protected int scanDataType = 0;

  /**
   * Set at the end of a successful open and cleared by initializeMembers; the X6 threads and both
   * status threads leave their loops once it is false.
   */
  protected boolean opened = false;
  protected boolean dsrControl = false;
  /**
   * Error code reported when a caller needs a claim; claim switches it to JPOS_E_CLAIMED when the
   * DCAL claim failed with that code.
   */
  protected int notClaimedErrorCode  = JposConst.JPOS_E_NOTCLAIMED;
  protected byte[] prefix ;              					// labelPrefix 
  protected int labelType;               					// scannerLabelTypes
  /**
   * threshold and distance are read in open, with defaults 10000 and 1000 when the entries are
   * missing.
   */
  protected int threshold;               					// SoPi threshold
  protected int distance;                					// SoPi distance
  /**
   * Milliseconds an event thread waits for the missing part of an item (bar code or picture)
   * before closing it with error events; default 4000.
   */
  protected int timeout_next_element ;                  	// timeout for missing elements
  /**
   * Milliseconds clearInput waits after switching the X6 illumination off before going on; default
   * 3000.
   */
  protected int delay_next_command	 ;                      // delay for sending the next command
  /**
   * Transaction and frame number of the last picture placed in vImage, returned as decimal strings
   * by directIO 4; the transaction number resets to 0 when an item starts.
   */
  protected long directTransNr;								// transaction number for directIO
  protected long directFrameNr;								// FrameNr directIO
  /**
   * 5 for X5 and 6 for X6, from deviceType; it selects the SPS DCAL, the thread set and whether
   * doEnableScanner sends anything at all.
   */
  private   int  devType;										// Retail Device Type 5/6

  GregorianCalendar cal = new GregorianCalendar();

  /**
   * Byte sequences from controlSequence, indexed by the CTL_ constants below; doEnableScanner and
   * doGetState send entries through theBCR.
   */
  protected byte[][] controlStrings; 					// container with ordered control strings for led on/off 

  /**
   * Indices into controlStrings, following the order of the configured items. CTL_ILLUM_ON and
   * CTL_ILLUM_OFF must be configured, yet doEnableScanner sends the CTL_ENABLE and CTL_DISABLE
   * entries in their place.
   */
  private static final int CTL_ENABLE 			= 0;
  private static final int CTL_DISABLE 			= 1;
  private static final int CTL_RESET 			= 2;
  private static final int CTL_BEEP 			= 3;
  private static final int CTL_FLASH 			= 4;
  private static final int CTL_BEEP_FLASH 		= 5;
  private static final int CTL_ILLUM_ON 		= 6;
  private static final int CTL_ILLUM_OFF 		= 7;
  private static final int CTL_DEV_STATUS		= 8;
  
  /**
   * Bit tested in the third byte of an ASB block; inputAvailable queues an ASB element only when
   * this bit is clear.
   */
  private static final char ASB_CLOCK_SENSOR = 0x20;

  /**
   * constant for ASB positive ACK character  (6)
   */
  static final byte   ACK = (byte) 0x06;           // for ASB protocol

  /**
   * constant for ASB negative NAK character (21)
   */
  static final byte   NAK = (byte) 0x15;           // for ASB protocol
  

  /**
   * special values for the errorText and errorTextExtended fields used in errorOccurred() events
   */
  protected String errorText   = "";
  protected String errorTextextended = "";
  protected int    errorCode=0; 


  /**
   * OSServiceConfiguration object for service informations 
   */
  protected OSServiceConfiguration serviceConfiguration;
  /**
   * open reads these configurations through local variables of the same names, so these fields are
   * not assigned there.
   */
  protected OSServiceConfiguration osscBCR ;
  protected OSServiceConfiguration osscCAM ;
  protected OSServiceConfiguration osscSPS ;

  
  /**
   * the subkey strings for all subkeys of this service
   */ 
  protected String serviceConfSubkey = "service.Scanner.";
  protected String portSubkey        = "WN.Ports.";
  
  /**
   * Holds the ASB block being assembled by inputAvailable; seven bytes, the length of a plain
   * block.
   */
  protected byte[] ASBBuffer ;

  /**
   * Assembly state of inputAvailable: startedASB is true inside a block, and countASB is the
   * number of its bytes stored so far.
   */
  private volatile boolean startedASB = false;
  private volatile int countASB  = 0;
  /**
   * Set true by inputAvailable when a block's clock-sensor bit is clear, and false when it is set.
   */
  protected volatile boolean newImageReady = false;

  
  /**
   * these strings holds the service strings for accessing other (lower-layer)
   * services like COMPort or Printer objects
   */
  private String usesSPS = "";
  /**
   * Logical name passed to open; the service configuration is read under it.
   */
  private String logicalname ;
  
  /**
   * Scratch buffer of SCAN_MAX_BYTES into which article2User copies one label before trimming it
   * into a fresh array.
   */
  protected byte[] internalScanDataBuffer ; 

  
  /**
   * fields for Label Validation
   */
  private boolean omitUPCALeadingZero=false;
  
  /**
   * Code names accepted as the first field of a scanLabelTypesN entry; getScanLabelTypes takes the
   * type at the same index in codeCodes, so both arrays must keep the same order and length.
   */
  private static final String[] codeNames = new String[]{
	  // codes are ordered in same sequence as in legacy (ACO) package
	  "UPCA",    //101
	  "UPCE",    //102 (6/7)
	  "JAN8",    //103
	  "EAN8",    //103
	  "JAN13",   //104
	  "EAN13",   //104
	  "TF",      //105
	  "ITF",     //106
	  "Codabar", //107
	  "Code39",  //108
	  "Code93",  //109
	  "Code128", //110
	  "UPCA_S",  //111
	  "UPCE_S",  //112 (6/7)
	  "UPCD1",   //113
	  "UPCD2",   //114
	  "UPCD3",   //115
	  "UPCD4",   //116
	  "UPCD5",   //117
	  "EAN8_S",  //118
	  "EAN13_S", //119
	  "EAN128",  //120
	  "OCRA",    //121
	  "OCRB",    //122
	  "PDF417",  //201
	  "MAXICODE",//202
	  "GS1", 	 //131(14)
	  "GS1E",    //132(16)
	  "DATAMATRIX",		//203
	  "OTHER"  //501
  };

  /**
   * Type codes parallel to codeNames; the JAN and EAN names share a code, so either spelling
   * yields the same type.
   */
  private static final int[] codeCodes = new int[]{
	  101, // "UPCA"
	  102, // "UPCE" 
	  103, // "JAN8"
	  103, // "EAN8"
	  104, // "JAN13"
	  104, // "EAN13"
	  105, // "TF"
	  106, // "ITF"
	  107, // "Codabar"
	  108, // "Code39"
	  109, // "Code93"
	  110, // "Code128"
	  111, // "UPCA_S"
	  112, // "UPCE_S"
	  113, // "UPCD1"
	  114, // "UPCD2" 
	  115, // "UPCD3" 
	  116, // "UPCD4" 
	  117, // "UPCD5" 
	  118, // "EAN8_S"
	  119, // "EAN13_S"
	  120, // "EAN128"
	  121, // "OCRA"
	  122, // "OCRB"
	  201, // "PDF417"
	  202, // "MAXICODE"
	  131, // "GS1"
	  132, // "GS1E" 
	  203, // "DATAMATRIX" 
	  501, // "OTHER"
  };

  // additional debug output can be switched on by a system property
  static {
    // Boolean.getBoolean is true only when the system property exists and equals true ignoring
    // case; a SecurityException leaves debug false.
    try {
      debug = Boolean.getBoolean("WNJavaPOS.debug.ds.ScannerTunnel");
    } catch (SecurityException e) {}
  }
  
  /**
   * Standard Constructor.
   */
  public WNScannerTunnel () {
    super(traceModule,true);

    initializeMembers();
  }

  /**
   * initializes members: this is either called by the constructor
   * or typically by the close() method
   */
  protected void initializeMembers() 
  {
    // Resets to the closed state; called by the constructor and by close().
    autoDisable = false;
    // Every capability is off: no power reporting, no statistics and no firmware handling.
    capCompareFirmwareVersion = false;       
    capPowerReporting =  JposConst.JPOS_PR_NONE ;                    
    capStatisticsReporting =  false ;           
    capUpdateFirmware = false;              
    capUpdateStatistics = false;               
    checkHealthText = "";                    
    claimed = false;                          
    dataCount = 0;                            
    dataEventEnabled = false;                
    deviceEnabled = false;                  
    freezeEvents = false;                     
    powerNotify = JposConst.JPOS_PN_DISABLED;
    powerState = JposConst.JPOS_PS_UNKNOWN ;
    // State CLOSED makes setDeviceEnabled reject calls until the next open sets IDLE.
    state = JposConst.JPOS_S_CLOSED ;
    
    physicalDeviceDescription = "";   
    // This placeholder stays until open calls getConfigurationStrings.
    physicalDeviceName = "[Error]"; 
    decodeData = false;
    scanData = ZEROBYTEARRAY; 
    scanDataLabel = ZEROBYTEARRAY;
    scanDataType = 0;
    opened = false;
    dsrControl = false;
    
    // A fresh buffer on each reset, so article2User has room for a label before the first article
    // arrives.
    internalScanDataBuffer = new byte[SCAN_MAX_BYTES];
    // open reads controlStrings again; until then doEnableScanner finds no entry and returns -1
    // for X6.
    controlStrings =null;
    
    firstEnable 			= false;
    ASBBuffer				= new byte[7];   // length of a plain ASB message
    startedASB				= false;
    countASB				= 0;
    
    errorText				= "";
    errorTextextended		= "";
    errorCode				= 0;
    notClaimedErrorCode		= JposConst.JPOS_E_NOTCLAIMED;
    // Callbacks and the DCAL are dropped; open assigns callbacks again and, for X5, creates a new
    // DCAL because SPSdcal is null.
    callbacks				= null;
    SPSdcal					= null ;
    System.gc(); 
  }
  
  /**
   * initialize the runtime for a new connection:
   * the service configuration is read for the scanner and
   * for the BCR, CAM (and for X5 the SPS) interfaces
   */
  public void open (String logicalName, EventCallbacks inCallbacks)
    throws JposException {
		
	// The logger is created first because every following step, including
	// traceAndThrowJposException, logs through it.
	String loggerBaseName = loggerBaseName(logicalName);
	logger = WNLibLoggerFactory.getLogger(loggerBaseName, WNScannerTunnel.class.getName());
	
    logicalname = logicalName;
    callbacks = inCallbacks;
    logger.debug("open(logicalName = \"%s\", ...)", logicalName);
    
    // A repeated open only warns; the configuration is read again and the members overwritten.
    if (state != JposConst.JPOS_S_CLOSED) {
    	logger.warn("Scanner already open.");
    }

    // create an OSServiceConfiguration object
    try {
      // All keys of this section are read from this object; failing to create it ends the open
      // with JPOS_E_ILLEGAL.
      serviceConfiguration = new OSServiceConfiguration(logicalname);
    } catch (Exception e) {
      logger.error("can't create object: OSServiceConfiguration");
      JposException je = new JposException (
        JposConst.JPOS_E_ILLEGAL, 
        "can't create object" + logicalname);
      traceAndThrowJposException (je);
    }
    // read additional debug option
    logger.info ("the debug option for added debug: %b", Boolean.valueOf(debug));
    
       
    // deviceType X5 or X6, in any case, sets devType to 5 or 6; a missing entry means X6, and any
    // other value fails the open.
    cfgtemp = serviceConfiguration.getValue ("deviceType");
	if (cfgtemp != null) { 
		if (cfgtemp.equalsIgnoreCase("X5"))	{ 
			devType = 5; 
		} else if (cfgtemp.equalsIgnoreCase("X6"))	{ 
            devType = 6; 
        } else { 
        	logger.error ("illegal deviceType = %s", cfgtemp);
        	traceAndThrowJposException (new JposException (
        			JposConst.JPOS_E_FAILURE, "llegal deviceType value" + cfgtemp));
        }
    }
    else	{ 
    	logger.warn ("entry 'deviceType ' not found: set to default (X6)");
    	devType = 6; 
    }
     

    // read threshold 
    cfgtemp =  serviceConfiguration.getValue("threshold");
    // Missing values get defaults; a value that is present but not a number becomes -2 through
    // string2Int.
    if (cfgtemp == null)	{ 
    	threshold = 10000; 
    	logger.warn ("threshold for SoPi is missing use default 10000"); 
    } else       { threshold  = string2Int (cfgtemp,-2,0); }

    // read distance
    cfgtemp =  serviceConfiguration.getValue("distance");
    if (cfgtemp == null)	{ 
    	distance = 1000; 
    	logger.warn ("distance for SoPi is missing use default 1000"); 
    } else			{ distance = string2Int (cfgtemp,-2,0 ); }

    // read timeout
    cfgtemp =  serviceConfiguration.getValue("timeout");
    // timeout_next_element sets how long an event thread waits for the rest of an item before
    // closing it.
    if (cfgtemp == null)	{ 
    	timeout_next_element = 4000; 
    	logger.warn ("timeout for next data element missing from interface use default 4000"); 
    }  else		{ timeout_next_element  = string2Int(cfgtemp,-2,0); }

    // read delay
	cfgtemp =  serviceConfiguration.getValue("delay");
	// When delay is missing, delay_next_command becomes 3000; clearInput pauses this long after
	// switching the X6 illumination off.
	if (cfgtemp == null)	{ 
    	delay_next_command = 3000; 
    	logger.warn ("delay for next command to x6 scanner after disable default 2000"); 
    } else		{ delay_next_command  = string2Int (cfgtemp,-2,0); }

    // read getDMIInfo option
	cfgtemp =  serviceConfiguration.getValue("getDMIInfo");
    // getDMIInfo accepts on or off in any case; another value fails the open, and a missing entry
    // disables CIM.
    if (cfgtemp != null) {
    	if (cfgtemp.equalsIgnoreCase("on"))	{ getCIMData = true; }
        else if (cfgtemp.equalsIgnoreCase("off"))	{ getCIMData = false; }
        else {
        	logger.error ("illegal getDMIInfo value = %s", cfgtemp);
            traceAndThrowJposException (
            		new JposException (
            				JposConst.JPOS_E_FAILURE, "llegal getDMIInfo valueg" + cfgtemp));
        }
    } else {
    	logger.warn ("entry 'getCIMData ' not found: set to default (false)");
    	getCIMData = false;
    }
    
    // The BCR and CAM names are required for both device types; each names the configuration read
    // further down.
    logicalNameBCR = serviceConfiguration.getValue("logicalNameBCR"); 
    if (logicalNameBCR == null) {
    	traceAndThrowJposException ( new JposException (JposConst.JPOS_E_FAILURE, "logical name of BCR interface is missing"));
    }
    logger.debug ("logical Name of BCR interface was set to  %s", logicalNameBCR);

    logicalNameCAM = serviceConfiguration.getValue("logicalNameCAM"); 
    if (logicalNameCAM == null) {
    	traceAndThrowJposException ( new JposException (JposConst.JPOS_E_FAILURE, "logical name of CAM interface is missing"));
    }
    logger.debug ("logical Name of CAM interface was set to  %s", logicalNameCAM);
  
    // Only X5 uses the SPS DCAL, which delivers the ASB blocks to inputAvailable.
    if ( devType == 5 ) {

        logicalNameSPS = serviceConfiguration.getValue("logicalNameSPS"); 
        if (logicalNameSPS == null) {
          	traceAndThrowJposException ( new JposException (JposConst.JPOS_E_FAILURE, "logical name of SPS interface is missing"));
        }
        logger.debug ("logical Name of SPS interface was set to  %s", logicalNameSPS);

        // create the DCAL object 
        // (theBCR is instantiated later during enable)
        if (SPSdcal == null) {
          try {
      		// instanciate an object of an DCAL (UncoupledRetailDevice) class
              SPSdcal = TraceRetailDevice.instanciateRetailDevice("Scanner."+logicalNameSPS, "DS-WNScannerTunnel");
          } catch (JposException e) {
             logger.error("  ! SPS-Dcal could not be started or wasn`t configured !");
        	 // The DCAL's error and extended codes are kept, and its message is prefixed with the
        	 // step that failed.
        	 throw new JposException(e.getErrorCode(), e.getErrorCodeExtended(), "DCAL(instantiate): " + e.getMessage(), e);
          }
        }
    }
    
    /**
     * read important values required for the BCR library and
     * write this data into the variables
     */
    try {
      // This local variable hides the field osscBCR; osscCAM and osscSPS below behave the same
      // way.
      OSServiceConfiguration osscBCR = new OSServiceConfiguration(logicalNameBCR);

      // read bcrLibrary
      cfgtemp = osscBCR.getValue("bcrLibrary");
      // An empty or missing bcrLibrary selects the default library name given to TunnelBCR.
      if ( (cfgtemp == null) || (cfgtemp.length()== 0 )) {
    	  libBCR = "BCR_ACO_Interface";
      } else {
    	  libBCR = cfgtemp;
      }
      
    
      // read portName
      cfgtemp = osscBCR.getValue("port");
      // port, baudrate, stopbits and bits are mandatory; string2Int returns -2 for a missing or
      // non-numeric value, and that fails the open.
      if ( (cfgtemp == null) || (cfgtemp.length()== 0 ) ) {
        throw new Exception ("BCR Device portName not set.");
      } else {
        portName = cfgtemp;
      }

      // read baudrate
      cfgtemp = osscBCR.getValue("baudrate");
      baudrate = string2Int (cfgtemp,-2,0);
      if (baudrate == -2) {
        throw new Exception ("BCR Device baudrate not set.");
      }

      // read stopbits
      cfgtemp = osscBCR.getValue("stopbits");
      stopbits = string2Int (cfgtemp,-2,0 );
      if (stopbits == -2) {
        throw new Exception ("BCR Device stop bits not set.");
      }

      // read data bits
      cfgtemp = osscBCR.getValue("bits");
      databits = string2Int (cfgtemp,-2,0 );
      if (databits == -2) {
        throw new Exception ("BCR Device data bits not set.");
      }

      // read parity
      cfgtemp = osscBCR.getValue("parity");
      // parity must be none, odd or even, in any case.
      if (cfgtemp == null) {
        throw new Exception ("BCR Device parity not set.");
      }else {
        if (cfgtemp.equalsIgnoreCase("none")) { 
        	parity = COMM_PARITY_NONE; 
        }
        else if (cfgtemp.equalsIgnoreCase("odd")) { 
        	parity = COMM_PARITY_ODD; 
        }
        else if (cfgtemp.equalsIgnoreCase("even")) { 
        	parity = COMM_PARITY_EVEN; 
        }
        else {
          throw new Exception ("BCR Device parity not set.");
        }
      }

      // read flowControl
      cfgtemp = osscBCR.getValue("flowControl");
      // Only notused is accepted for flowControl; any other word fails the open just like a
      // missing entry.
      if (cfgtemp == null) {
        throw new Exception ("BCR Device flow control not set.");
      } else if (cfgtemp.equalsIgnoreCase("notused")) { flowControl = COMM_FLOWCONTROL_NONE;
      } else {
    	  throw new Exception ("BCR Device flow control not set.");
      }
      logger.debug("open(logicalName = \"%s\", ...)", logicalName);

      {
    	  // read optional entry omitUPCALeadingZero
          String s = osscBCR.getValue("omitUPCALeadingZero");
          // Only the exact lowercase string true enables omitUPCALeadingZero, which preDataEvent
          // applies to UPCA labels.
          if (s != null) {
            if (s.compareTo("true") == 0) {
              omitUPCALeadingZero = true;
              logger.debug ("getConfiguration(): omitUPCALeadingZero set to 'true'");
            }
          }
      }
      
      // read controlSequence
      String s = osscBCR.getValue("controlSequence");
      // getControlStrings returns null for a missing entry, and the check below then fails the
      // open; each comma-separated item becomes one entry, indexed by the CTL_ constants.
      controlStrings = getControlStrings(s, null);
      if (s == null) {
    	throw new Exception ("BCR Device control Sequences not set.");
      }else if (logger.isTraceEnabled() && controlStrings != null) 
      {
        logger.trace("controlSequences:");
        for (int i=0; i < controlStrings.length; i++) {
          logger.trace("    ControlString #%d:%s", 
        		  		new Object[] {Integer.valueOf(i), transformFromByteArray(controlStrings[i])});
        }
      }
      // calculate default values in scanLabelTypes
      // --> scanLabelTypesNo
      {
    	  // scanLabelType chooses the built-in table: 0 uses scanLabelTypes0 as it is, 1 copies
    	  // scanLabelTypes1 and adjusts the copy with the options read next; anything else fails
    	  // the open.
    	  s = osscBCR.getValue("scanLabelType");
          int scanLabelTypesNo = 0;
          if (s == null) {
            logger.warn("entry 'scanLabelType' not found: set to default (0)");
            scanLabelTypesNo = 0;
          } else
          if (s.equalsIgnoreCase("0")) {
            scanLabelTypesNo = 0;
          } else
          if (s.equalsIgnoreCase("1")) {
        	scanLabelTypesNo = 1;
          } else
          {
        	throw new Exception("illegal scanLabelType value '" + s + "'");
          }
          // read optional entry scanLabelTypeEAN13
          s = osscBCR.getValue("scanLabelTypeEAN13");
          if (s == null) {
            logger.warn("entry 'scanLabelTypeEAN13' not found: set to default ('')");
          } else {
            // scanLabelTypeEAN13 may contain only the digits 0 to 9; it later becomes the match
            // pattern of the EAN13 entries of table 1.
            for (int i = 0; i < s.length(); i++) {
              char c = s.charAt(i);
              if (c < '0' || c > '9') {
                throw new Exception("illegal scanLabelTypeEAN13 '" + s + "'");
              }
            }
          }

          String scanLabelTypeEAN13 = s;
          // read optional entry UPCA_PreambleLength 
          s = osscBCR.getValue("UPCA_PreambleLength");
          // The UPC preamble lengths (0, 1 or 2) are added to each non-zero length of the table 1
          // UPCA and UPCE entries; for example, UPCA lengths 12 and 11 become 13 and 12 with the
          // default preamble of 1.
          int UPCA_PreambleLength = 1;
          if (s == null) {
            logger.warn("entry 'UPCA_PreambleLength' not found: set to default (1)");
            UPCA_PreambleLength = 1;
          } else
          if (s.equalsIgnoreCase("0")) {
        	  UPCA_PreambleLength = 0;
          } else
          if (s.equalsIgnoreCase("1")) {
            UPCA_PreambleLength = 1;
          } else
          if (s.equalsIgnoreCase("2")) {
            UPCA_PreambleLength = 2;
          } else {
            throw new Exception("illegal UPCA_PreambleLength value '" + s + "'");
          }
          // read optional entry UPCE_PreambleLength
          s = osscBCR.getValue("UPCE_PreambleLength");
          
          int UPCE_PreambleLength = 0;
          if (s == null) {
            logger.warn("entry 'UPCE_PreambleLength' not found: set to default (0)");
            UPCE_PreambleLength = 0;
          } else
          if (s.equalsIgnoreCase("0")) {
        	  UPCE_PreambleLength = 0;
          } else
          if (s.equalsIgnoreCase("1")) {
        	  UPCE_PreambleLength = 1;
          } else
          if (s.equalsIgnoreCase("2")) {
        	  UPCE_PreambleLength = 2;
          } else {
            throw new Exception("illegal UPCE_PreambleLength value '" + s + "'");
          }          
          
          if (scanLabelTypesNo == 1) {
            // Entries are copied with the copying constructor, so the length changes below leave
            // scanLabelTypes1 unchanged, and a later open starts again from its original values.
            scanLabelTypes = new ScanLabelTypes[scanLabelTypes1.length];
            for (int i = 0; i < scanLabelTypes.length; i++) {
            	scanLabelTypes[i] = new ScanLabelTypes(scanLabelTypes1[i].type,
            											scanLabelTypes1[i].precedings,
            											scanLabelTypes1[i].postcedings,
            											scanLabelTypes1[i].codeHeader,
            											scanLabelTypes1[i].matchPattern,
            											scanLabelTypes1[i].lens,
            											scanLabelTypes1[i].cd,
            											scanLabelTypes1[i].cdToDeliver);
	              if (scanLabelTypes[i].type == ScannerConst.SCAN_SDT_EAN13 ||
	                  scanLabelTypes[i].type == ScannerConst.SCAN_SDT_EAN13_S) {
	                  if (scanLabelTypeEAN13 != null) 
	                  {
	                	  // The configured digits replace the whole pattern; for example, 0
	                	  // produces the pattern string [0]* before conversion.
	                	  scanLabelTypes[i].matchPattern = transformToByteArray("[" + scanLabelTypeEAN13 + "]*");
	                  }
	              } else
	              if (scanLabelTypes[i].type == ScannerConst.SCAN_SDT_UPCA ||
	                  scanLabelTypes[i].type == ScannerConst.SCAN_SDT_UPCA_S) 
	              {
	                for (int j = 0; j < scanLabelTypes[i].lens.length; j++) 
	                {
	                	// Zero marks an unused length slot and must stay zero, because
	                	// ConvScanData stops at the first zero.
	                	if (scanLabelTypes[i].lens[j] > 0) 
	                	{
	                		scanLabelTypes[i].lens[j] += UPCA_PreambleLength;
	                	}
	                }
	              } else 
	              if(scanLabelTypes[i].type == ScannerConst.SCAN_SDT_UPCE ||
	                 scanLabelTypes[i].type == ScannerConst.SCAN_SDT_UPCE_S) 
	              {
	            	  for (int j = 0; j < scanLabelTypes[i].lens.length; j++) 
	            	  {
	            		  if (scanLabelTypes[i].lens[j] > 0) 
	            		  {
	            			  scanLabelTypes[i].lens[j] += UPCE_PreambleLength;
	            		  }
	            	  }
              }
            }
          } else { // ScanLabelTypesNo = 0
            // Table 0 is used directly without a copy; open does not modify it.
            scanLabelTypes = scanLabelTypes0;
          }
      }
          
      
      // read optional entries scanLabelTypes[1...n]
      // that replace the default entries
      Vector configuredTypes = new Vector();
      
      // scanLabelTypes1, scanLabelTypes2, and so on are read until the first missing number; an
      // erroneous entry is skipped with a warning and does not stop the loop.
      for (int i = 1; ; i++) {
    	  s = osscBCR.getValue("scanLabelTypes" + i);
          if (s == null) {
            break;
          }
          ScanLabelTypes st = getScanLabelTypes(s);
          if (st == null) {
            logger.warn("entry scanLabelTypes%d is erroneous defined .. ignored", Integer.valueOf(i) );
          } else {
            configuredTypes.addElement(st);
          }
      }
      
      // Any valid configured entry replaces the chosen built-in table completely rather than
      // adding to it.
      if (configuredTypes.size() > 0) {
        scanLabelTypes = new ScanLabelTypes[configuredTypes.size()];
        for (int i = 0; i < configuredTypes.size(); i++) {
          scanLabelTypes[i] = (ScanLabelTypes) configuredTypes.elementAt(i);
        }
      }
      if (logger.isTraceEnabled()) {
        logger.trace("ScanLabelTypes:");
        for (int i = 0; i < scanLabelTypes.length; i++) {
          String lensStr = "";
          for (int j = 0; j < scanLabelTypes[i].lens.length; j++) {
        	  lensStr += " " + scanLabelTypes[i].lens[j];
          }
          logger.trace("   ScanLabelTypes #%d: type=%d, precedings='%s', postcedings='%s', codeHeader='%s', matchPattern='%s', lens=%s, cd=%d, cdTD=%d",
    		  		new Object[] {Integer.valueOf(i),
	                Integer.valueOf(scanLabelTypes[i].type),
	                transformFromByteArray(scanLabelTypes[i].precedings),
	                transformFromByteArray(scanLabelTypes[i].postcedings),
	                transformFromByteArray(scanLabelTypes[i].codeHeader),
	                transformFromByteArray(scanLabelTypes[i].matchPattern),
	                lensStr,
	                Integer.valueOf(scanLabelTypes[i].cd),
	                Integer.valueOf(scanLabelTypes[i].cdToDeliver)
          });
        }
      }
    } catch (Exception e) {
      // Every failure of the BCR section, including the explicit Exceptions above, is reported
      // here as JPOS_E_ILLEGAL with the original message.
      traceAndThrowJposException (new JposException(
        JposConst.JPOS_E_ILLEGAL,
        "can't create object: " + e.getMessage(),
        e));
    }
    
    /**
     *  read important values required of CAM
     */
    try{
         // CAM section: the itemDirectory, maxImages, camLibrary, filePrefix and deleteFile
         // entries are all optional.
         OSServiceConfiguration osscCAM = new OSServiceConfiguration(logicalNameCAM);
         // read itemDirectory
         cfgtemp = osscCAM.getValue("itemDirectory");
         if ( (cfgtemp == null) || (cfgtemp.length()== 0 ) ) {
           iDirectory = "";
         } else {
           iDirectory = cfgtemp;
         }
         
     	// read maxImages
         cfgtemp = osscCAM.getValue("maxImages");
         // A missing or non-numeric maxImages falls back to MAX_CAM_PICTURE (100).
         maxImages = string2Int (cfgtemp,-2,0 );
         if (maxImages == -2) {
        	maxImages = MAX_CAM_PICTURE;
         }

         // read camLibrary
         cfgtemp = osscCAM.getValue("camLibrary");
         if ( (cfgtemp == null) || (cfgtemp.length()== 0 )) {
        	 libCAM = "CAM_ACO_Interface";
         } else {
        	 libCAM = cfgtemp;
         }

         // read filePrefix
         cfgtemp = osscCAM.getValue("filePrefix");
         if ( (cfgtemp == null) || (cfgtemp.length()== 0 ) ) {
       	  filePre = "uEye-";
         } else {
       	  filePre = cfgtemp;
         }
         
       	 // read deleteFile
         cfgtemp = osscCAM.getValue("deleteFile");
         // deleteFile is true only for the word true, trimmed and in any case; a missing entry
         // means false.
         if ( (cfgtemp == null) || (cfgtemp.length()== 0 ) ) { delFile	= false; }
         else 		
         { 
        	delFile = cfgtemp.trim().equalsIgnoreCase("true") ? true : false; 
         }

         // add the file separator to the directory if needed
         char c = File.separatorChar;
         // fPrefix joins directory and prefix with exactly one separator: /img with pic- gives
         // /img/pic-, and /img/ gives the same result.
         String fileSeparator = String.copyValueOf(new char[] { c });
         if (iDirectory.endsWith (fileSeparator) ) { fPrefix = iDirectory + filePre; }
         else 											{ fPrefix = iDirectory + fileSeparator + filePre; }

    } catch (Exception e) {
        traceAndThrowJposException (new JposException(
          JposConst.JPOS_E_ILLEGAL,
          "can't create object: " + e.getMessage(),
          e));
    }
     
 	if ( devType == 5 ){   
  	    // read dcal name
  	    try {
  	    	// For X5, the uses entry of the SPS configuration is stored with a service. prefix in
  	    	// usesSPS.
  	    	OSServiceConfiguration osscSPS = new OSServiceConfiguration (logicalNameSPS)  ;
  	    	usesSPS = osscSPS.getValue("uses");
  	    	if (usesSPS != null) { usesSPS = "service." + usesSPS; }
  	    	else {	logger.warn ("configuration entry 'uses' not found"); }
  	    }
  	    catch (Exception e)	{ 
  	      traceAndThrowJposException (new JposException(
  	      JposConst.JPOS_E_ILLEGAL,
  	      "can't create object: " + e.getMessage(),e)); }
 	}
      
    // read all interesting attributes
    String err = getConfigurationStrings (logicalName);
    // getConfigurationStrings in this class always returns null, so this error branch is taken
    // only when it reports an error.
    if (err != null) {
      try {
        throw new Exception ("getConfigurationString(): " + err);              
      } catch (Exception e) {
        traceAndThrowJposException (new JposException (
          JposConst.JPOS_E_ILLEGAL, 
          "WNScannerTunnel Open(): " + e.getMessage(),
          e));
        throw new JposException (
          JposConst.JPOS_E_ILLEGAL, 
          "WNScannerTunnel Open(): " + err);              
      } 
    }
    // The service counts as open only after all required configuration was read without an
    // exception.
    opened = true;                     
    state = JposConst.JPOS_S_IDLE;
    firstEnable = false;
    
    /**
     * delete all picture from the specific directory
     */
    if ( delFile ){
        // Every file in itemDirectory is deleted, not only those starting with filePrefix; a
        // failed delete is only logged.
        try {
              File dir = new File(iDirectory);
              if (dir.isDirectory()) {
                 // remove all files in it's list
                 String[] children = dir.list();
                 for (int i=0; i<children.length; i++) {
                 boolean success = (new File(dir, children[i])).delete();
                     if (!success) {
               	        logger.warn("Fail to delete picture %s...", fPrefix);
                     }
                 }
               } // end of if , nothing will do on error
        } catch (Exception e) { logger.debug ("open Error in Reading data%s", e.getMessage()); }
    }

    // create CIM monitoring
    if ( getCIMData && jcim == null) {
        // CIM support is optional: a missing adapter class (NoClassDefFoundError) or an adapter
        // without getEnabled (NoSuchMethodError) simply switches getCIMData off.
        try {
          // if CIM is enabled do the monitoring via JMX
          jcim = new JavaCIMAdapter ("JavaPOS_Scanner", logicalName);
          try {
            if (!jcim.getEnabled())  {
              getCIMData = false;
              jcim.dispose();
              jcim = null;
              logger.debug ("open(): CIM disabled since globaly disabled");
            }
          } catch (NoSuchMethodError e2) {
            getCIMData = false;
            jcim.dispose();
            jcim = null;
            logger.warn ("open(): CIM disabled :cannot call getEnabled() (NoSuchMethodError):%s", e2.getMessage());
          }
        } catch (NoClassDefFoundError e1) { 
          jcim = null; 
          getCIMData = false; 
          logger.warn ("open(): CIM disabled: cannot find class in classpath (NoClassDefFoundError):%s", e1.getMessage());
        }
    }

    /**
     * write the initial monitoring entry and the configuration data entries
     * into the DMI tree, if JMX is active
     */
    if (getCIMData && jcim != null) {
      // The inventory entries are set one by one and published together by updateInventoryEntries
      // at the end.
      jcim.addMonitoringEntry (1, 0, 1, "Scanner is opened", "");
      jcim.setInventoryEntry ("CONF_OPENNAME", "" + logicalName + "");
      jcim.setInventoryEntry ("CONF_SERVICECLASS", "" + this.getClass().getName() + "");
      jcim.setInventoryEntry ("CONF_CATEGORY", "JavaPOS_ScannerACO");
      jcim.setInventoryEntry ("CONF_DESCRIPTION", "" + serviceConfiguration.getValue("productDescription")+ ""); 
      jcim.setInventoryEntry ("CONF_DRIVER_VERSION", "" + getDeviceServiceVersion() + "");
      jcim.setInventoryEntry ("CONF_DRIVER_DESCRIPTION", "" + getDeviceServiceDescription() + "");
      // Only X5 has a DCAL, whose description is recorded as the connection.
      if ( devType == 5 ) { jcim.setInventoryEntry ("CONF_CONNECTION", "" + SPSdcal.getDescription(0) + ""); }
      jcim.setInventoryEntry ("CONF_CONTROLSEQUENCES", "" + serviceConfiguration.getValue("controlSequence") + "");
      jcim.setInventoryEntry ("CONF_READTIMEOUT", "" + serviceConfiguration.getValue("readTimeout") + "");
      jcim.updateInventoryEntries(); // necessary after the last inventory entry
    }  
        
    logger.debug("open() returns");

  } //open

  /**
   * Builds the hierarchical logger name; for example, the logical name Scan1 gives
   * Scanner.Scan1.DS.
   */
  private String loggerBaseName(final String logicalName) {
    return String.format("Scanner.%s.DS", logicalName);
  }

  /**
   *  claims the device (and the SPS DCAL for X5) and starts the event thread
   */
  public void claim (int timeout)
    throws JposException {
    logger.debug("claim(timeout = %d)", Integer.valueOf(timeout));
    // Any negative timeout other than JPOS_FOREVER is rejected before anything is claimed.
    if ((timeout < 0) && (timeout != JposConst.JPOS_FOREVER)) {
      traceAndThrowJposException (new JposException(JposConst.JPOS_E_ILLEGAL, "illegal parameter"));
    }
    // A second claim returns at once, without claiming the DCAL again or starting a second event
    // thread.
    if (claimed) {
      logger.warn("device already claimed");
      return;
    }
    claimed = false;
            
    if ( devType == 5 ){     
    	// A failed DCAL claim is logged and remembered in notClaimedErrorCode (JPOS_E_CLAIMED if
    	// the DCAL reported that code); the method still continues and marks the service claimed.
    	try { SPSdcal.claim(timeout); } 
    	catch (JposException e) {
        	logger.error ("can't claim. %s", e.getMessage());
         	notClaimedErrorCode = JposConst.JPOS_E_NOTCLAIMED; if (e.getErrorCode() == JposConst.JPOS_E_CLAIMED)  { notClaimedErrorCode = JposConst.JPOS_E_CLAIMED; }
         }
    }

    // Events left from an earlier claim are discarded before the base class event thread starts
    // delivering.
    clearAllEvents();
    claimed = true;
    

    startEventThread ("WNScannerTunnel-EventThread", 50); 
    logger.debug("claim() returns");
  } // claim

  /**
   * setDeviceEnabled sets the DeviceEnabled property
   * (creates the BCR and CAM interfaces and starts or stops the receiving threads)
   */
  public void setDeviceEnabled (boolean deviceEnabled) 
    throws JposException {
	    
      logger.debug("setDeviceEnabled(%b)", deviceEnabled);
      // The closed and unclaimed checks come before the no-change check, so even setting the
      // current value requires an open, claimed device.
      if (state == JposConst.JPOS_S_CLOSED) {
        traceAndThrowJposException(new JposException(JposConst.JPOS_E_CLOSED, "setDeviceEnabled: device closed"));
      }
      if (!claimed) {
        traceAndThrowJposException(new JposException(notClaimedErrorCode, "setDeviceEnabled: device not claimed"));
      }
      if (this.deviceEnabled == deviceEnabled) {
        return;
      }

      if (deviceEnabled) {

  		// Fresh vectors on every enable drop anything queued while disabled; the X6 threads, which
  		// keep running, read these fields on each use and so pick up the new vectors.
  		vTunnel = new Vector(); 			// Initialize Tunnel interface IO
  		vImage  = new Vector(); 			// Initialize Image for user
  		vTmpImage = new Vector();			// Initialize temporary picture elements

    	if ( devType == 5 ){     
            try {
            	
              if (debug) {
            	System.out.println("dcal.isEnabled: " + SPSdcal.isEnabled());
              }
              
              // The listener is added before the DCAL is enabled, so inputAvailable is registered
              // when the DCAL starts delivering ASB data.
              if (!SPSdcal.isEnabled()) {
	  		      try	{ SPSdcal.addEventListener(this);	}// For ASB Status Events
	              catch (JposException je)  { 
	                  logger.error("can't addEventListener for Scanner");
	                  traceAndThrowExceptionFromDCAL (je, "can't addEventListener for SPS ASB");
	              }
	              logger.trace ("setDeviceEnabled():activating  scanner.");
	              SPSdcal.enable();
              } // end of if not enables
            }
            catch  (JposException je)
            { 
                // The listener is removed and the DCAL is disabled again, then the original
                // exception is reported.
                logger.error("can't call SPSdcal methods");
                try {
                	SPSdcal.removeEventListener(this); if(SPSdcal.isEnabled() ) { SPSdcal.disable();} }
                catch  (JposException je2)
                { 
                	traceAndThrowExceptionFromDCAL (je, "can't call SPSdcal.enable() method"); 
                }
                traceAndThrowExceptionFromDCAL (je, "can't call SPSdcal.enable() method");
            }
    	} // end of dcal part
           
        // X5 closes its interfaces on every disable, so they are rebuilt on each enable; X6 builds
        // them only on the first enable after claim and keeps them until release.
        if (devType == 5 || ! firstEnable )
        {
    	    logger.debug("open(TunnelBCR is o.k. theBCR= "+theBCR);
            try {
            	theBCR = new TunnelBCR(libBCR, portName, baudrate, parity, 
                                   		stopbits, databits, flowControl );
            } catch (Exception e) {
              traceAndThrowJposException (new JposException(
                JposConst.JPOS_E_ILLEGAL,
                "can't create object: " + e.getMessage(),
                e));
            }

      	    logger.debug("open(TunnelCAM is o.k. theCAM= "+theCAM);
            try {
            	theCAM = new TunnelCAM(libCAM, fPrefix, maxImages);
            } catch (Exception e) {
              traceAndThrowJposException (new JposException(
                JposConst.JPOS_E_ILLEGAL,
                "can't create object: " + e.getMessage(),
                e));
            }
        }
            
        try {
        	// A failed flush fails the enable with JPOS_E_ILLEGAL without closing the interfaces
        	// just created.
        	theBCR.flush(1000);
        } catch (Exception e) { 
        	traceAndThrowJposException (new JposException (
        			JposConst.JPOS_E_ILLEGAL, 
        			"can't flush Scanner device: " + e.getMessage(), 
        			e)); 
        }

        try {
        	theCAM.flush(1000);
        } catch (Exception e) { 
        	traceAndThrowJposException (new JposException (
        			JposConst.JPOS_E_ILLEGAL, 
        			"can't flush Camera device: " + e.getMessage(), 
        			e)); 
        }
        
            
        /**
         * start a EVENT- Thread here
         */	 
        
        this.deviceEnabled = deviceEnabled;

        
        // deviceEnabled was set just above, before the threads start, because the X5 threads leave
        // their loops as soon as they see it false after a wait.
        if (devType == 5) { 
	            
	    	pEVT1 = new EVTThread1();
	    	pEVT1.setName("ScannerTunnelEVT");
	        pEVT1.finEVTAsyncThread = false; 
	        pEVT1.start( );
        
	        /**
	         * start a BARCODE- Thread here
	         */
	    	 
		    pBCR1 = new BCRThread1();
	    	pBCR1.setName("ScannerTunnelBCR");
		    pBCR1.finBCRAsyncThread = false;                       
		    pBCR1.start( );
        } else {	// devType = 6
            // X6 starts its event, bar code and camera threads only once; while the device is
            // disabled they keep running and discard input.
            if ( !firstEnable ) {
	    	pEVT6 = new EVTThread6();
	    	pEVT6.setName("ScannerTunnelEVT");
	        pEVT6.finEVTAsyncThread = false;                            
	        pEVT6.start( );
        
                /**
                 * start a BARCODE- Thread here
                 */
		    pBCR6 = new BCRThread6();
	    	pBCR6.setName("ScannerTunnelBCR");
		    pBCR6.finBCRAsyncThread = false;                       
		    pBCR6.start( );

            }
        }

	    // The status threads are started only once per first enable; for X5 firstEnable is false
	    // on every enable, so they start each time.
	    if ( !firstEnable ) {
        /**
         * start another BARCODE STATE- Thread here
         */
            pBCR2 = new BCRThread2();
	    	pBCR2.setName("ScannerTunnelBCRState");
            pBCR2.finBCR2AsyncThread = false;                       
            pBCR2.start( ); }


        if (devType == 5) {
	            
	    	pCAM1 = new CAMThread1();
	    	pCAM1.setName("ScannerTunnelCAM");
	        pCAM1.finCAMAsyncThread = false;                            
	        pCAM1.start( );
       } else {
            if ( !firstEnable ) {
	    	pCAM6 = new CAMThread6();
	    	pCAM6.setName("ScannerTunnelCAM");
	        pCAM6.finCAMAsyncThread = false;
	        pCAM6.start( );
            }
        }

        if ( !firstEnable ) {
        /**
         * start another CAM STATE - Thread here
         */
            pCAM2 = new CAMThread2();
	    	pCAM2.setName("ScannerTunnelCAMState");
            pCAM2.finCAM2AsyncThread = false;                       
            pCAM2.start( ); 
        }

		// Item bookkeeping starts empty on every enable: no pending pictures, no stored file
		// names, no end event awaited.
		vImage.clear();
    	vTmpImage.clear();
		storeFile = 0;
		waitEndItem = false;
        directTransNr = 0;
        vTunnel.clear(); 			 	// Initialize Tunnel interface IO
            
            if (getCIMData && jcim != null) 
            {
              jcim.addMonitoringEntry (1, 0, 3, "Scanner is enabled", "");
              jcim.addMonitoringEntry (2, 0, 5, "Scanner is online", "");
          }
            
        // Power reporting follows powerNotify: with JPOS_PN_ENABLED a POWER_ONLINE
        // StatusUpdateEvent is queued; otherwise the state stays unknown.
        if (powerNotify == JposConst.JPOS_PN_ENABLED) {
          powerState = JposConst.JPOS_PS_ONLINE;
          putEvent (new StatusUpdateEvent (callbacks.getEventSource(), 
                                            JposConst.JPOS_SUE_POWER_ONLINE),null );
        } else {
          powerState = JposConst.JPOS_PS_UNKNOWN;
        }

        /**
         * check all events
         */
         checkEvents();
         
	     if ( getCIMData && jcim != null ) {
        	
	     }

    	int ret;

    	// On the first X6 enable, the illumination-on command sends the CTL_ENABLE entry and gives
    	// the scanner 200 ms; later enables request CTL_ENABLE, which doEnableScanner does not
    	// send. For X5 both calls return 0.
    	if ( !firstEnable ){    
        	state = JposConst.JPOS_S_IDLE;
        	ret = doEnableScanner(CTL_ILLUM_ON);
        	try { Thread.sleep(200); } // give the scanner time to switch the illumination on
        	catch(InterruptedException e){}
    	}else{
        	ret = doEnableScanner(CTL_ENABLE);
    	}

      // on error the threads are stopped and the device remains disabled
      if (ret < 0) {
        // ret can be negative only for X6, since doEnableScanner returns 0 for X5, so closeThreads
        // here stops the X6 thread set; the enable then fails with the send result as the extended
        // code.
        logger.debug ("device enable send command with error %d", Integer.valueOf(ret));
        state = JposConst.JPOS_S_ERROR;
        this.deviceEnabled = false;
        
      	try { closeThreads(); } catch(Exception e) { logger.error ("can't close Threads");}
            
        traceAndThrowJposException (
          new JposException (
            JposConst.JPOS_E_FAILURE, 
            ret,
            "cannot send enable to tunnel device DeviceEnable=false"));
      }
      
      // mark as enabled and init
      firstEnable = true;       // mark that enabled Scanner was done
      
    } else {
      logger.trace ("setDeviceEnabled():deactivating  scanner.");


    	// Disabling X5 clears firstEnable and detaches this service from the DCAL, so
    	// inputAvailable receives no further ASB blocks.
    	if ( devType == 5 ){ 
		       firstEnable = false;
		       if (SPSdcal.isEnabled()) {
		    	   SPSdcal.disable();
		    	   SPSdcal.removeEventListener(this);
		       }
        }
             /**
               * switch scanner off
               */
            powerState = JposConst.JPOS_PS_UNKNOWN;                                   
            // deviceEnabled is cleared before the X5 threads are woken, so each of them sees it
            // false and leaves its loop; for X6 it only makes the threads skip input.
            this.deviceEnabled = deviceEnabled;
            // CTL_DISABLE is below CTL_RESET, so doEnableScanner returns here without sending a
            // command.
            doEnableScanner(CTL_DISABLE);
    
                 /**
                   * Stop all X5 threads (the X6 threads run until release)
                   */ 
    	    if ( devType == 5 ){               
    	        /**  first of all  stop barcode thread
    	          */             
	    	    pBCR1.finBCRAsyncThread = true;                            
        		theBCR.bcrSetEvent(1);   // wake up the waiting barcode thread
                    
                // Each X5 thread stops the same way: its flag is set first, then its blocking wait
                // is released, and only then is it joined, so the thread finds the flag when its
                // wait returns.
                try { pBCR1.join(); } 
                catch(InterruptedException ie) { logger.debug ("Barcode X5 thread join"); }
            
	    		pBCR1 = null;
            
                /**
                 * stop another BARCODE STATE- Thread here
                 */
                
                pBCR2.finBCR2AsyncThread = true;
                theBCR.bcrSetEvent(2);   // wake up the waiting barcode state thread
                    
                try { pBCR2.join(); } 
                catch(InterruptedException ie) { 
                    logger.error ("Barcode status thread join %s", ie.getMessage());                
                }
                
                pBCR2 = null;

                /**
                 * stop CAM IMAGE thread
                 */

                pCAM1.finCAMAsyncThread = true;                            
            	theCAM.camSetEvent(1);   // wake up the waiting camera thread
                   
                try { pCAM1.join(); } 
                catch(InterruptedException ie) { logger.error ("Camera thread join %s", ie.getMessage()); }
                
                pCAM1 = null;
                    
                /**
                 * stop camera state thread
                 */

            	pCAM2.finCAM2AsyncThread = true;
            	theCAM.camSetEvent(2);   // wake up the waiting camera state thread

            	try { pCAM2.join(); } 
                catch(InterruptedException ie) { 
                        logger.error ("Camera status thread join %s", ie.getMessage()); }
                        pCAM2 = null;     
                    
                // stop the event thread
                pEVT1.finEVTAsyncThread = true;
        		synchronized (syncDataReceived) { syncDataReceived.notify(); }
                // The event thread may be in its wait on syncDataReceived; the notify above wakes
                // it to see its flag.
                try { pEVT1.join(); } 
                catch(InterruptedException ie) { logger.error("Event thread join %s", ie.getMessage());}   
                pEVT1 = null;

                // close Barcode
                try { theBCR.close(); } catch(Exception e) { logger.error ("can't close BCR");}

                // close Camera Interface
                try { theCAM.close(); } catch(Exception e) { logger.error ("can't close CAM");}
    	    }

	        // The CIM entry is written for both device types, although only X5 stopped its threads
	        // here.
	        if (getCIMData && jcim != null) {
	          jcim.addMonitoringEntry (1, 0, 4, "Scanner is disabled", "");
	        }
        }

      logger.debug ("setDeviceEnabled() returns");
  } // setDeviceEnabled

  /**
   * release releases the device from claim 
   */
  public void release () 
    throws JposException {
      logger.debug("release()"); 

	  // For X5 doEnableScanner sends nothing, so this only disables the DCAL, removes this
	  // service as its listener and releases it.
	  if ( devType == 5 ){ 
	  try { 
		  if ( SPSdcal.isEnabled() ) {
			  doEnableScanner(CTL_DISABLE); 
			  SPSdcal.disable();
			  SPSdcal.removeEventListener(this);}
  		  if (SPSdcal.isClaimed()) { SPSdcal.release(); } }
	  catch (JposException je) { 
          logger.error ("can't release");
          traceAndThrowExceptionFromDCAL (je, "can't release"); }
	  }

      // This must run while claimed is still true, because setDeviceEnabled rejects an unclaimed
      // device.
      if (deviceEnabled) { setDeviceEnabled (false); }
            
      logger.debug("release()");
      claimed = false;
      // The base event thread is stopped and pending events are dropped before the X6 threads are
      // closed.
      stopEventThread();
      clearAllEvents();
            
      dataCount = 0;
      
      // For X6 the illumination is switched off, with 200 ms to settle, before threads and
      // interfaces are closed; firstEnable is then cleared, so the next enable rebuilds them.
      if (devType == 6 && firstEnable) {
          	doEnableScanner(CTL_ILLUM_OFF);
        	try { Thread.sleep(200); }
        	catch(InterruptedException e){}

      	try { closeThreads(); } catch(Exception e) { logger.error ("can't close Threads");}
           firstEnable = false;
           } 
            
      logger.debug("release() returns");
  } // release
  
  /**
   * closes the device and associated objects.
   */
  public void close() throws JposException {
    logger.debug("close()");
    // Disable and release run first, so threads and DCAL are stopped before the members are reset.
    if (deviceEnabled) { setDeviceEnabled(false); }
    if (claimed) { release(); } 
    							
	if ( devType == 5 ){ 
  	  // SPSdcal becomes null only when its close succeeds; initializeMembers below sets it to null
  	  // anyway if the close throws no exception.
  	  try { SPSdcal.close(); SPSdcal = null; }
  	  catch (JposException e) { logger.error ("can't closem. %s", e.getMessage()); 
  	  							traceAndThrowExceptionFromDCAL (e, "can't close"); }
	}
		   
    // initializeMembers resets the state to closed and drops callbacks, but keeps getCIMData and
    // jcim, so the closing CIM entry below can still be written.
    initializeMembers();

    if ( getCIMData && jcim != null ) {
    	jcim.addMonitoringEntry (1, 0, 2, "Scanner is closed", "");
    	jcim.dispose();
    	jcim = null;
    }
    logger.debug("close() leave...");
  }// close

  /**
   * checkHealth is currently implemented very simple. Only level=1
   * (internal check) is implemented.
   */
  public void checkHealth(int level)
    throws JposException { 
    logger.debug("checkHealth(level = %s)", Integer.valueOf(level));
    if (!claimed) {
      traceAndThrowJposException(new JposException(notClaimedErrorCode, "device not claimed"));
    }
    if (!deviceEnabled) {
      traceAndThrowJposException(new JposException(JposConst.JPOS_E_DISABLED, "device not enabled"));
    }
    // Only the internal level succeeds, and it only sets checkHealthText; no command reaches the
    // scanner.
    switch (level) {
      case JposConst.JPOS_CH_INTERNAL:
        checkHealthText = "internal test for Scanner: successful";
        break;
      case JposConst.JPOS_CH_EXTERNAL:
        checkHealthText = "this health check level for WNScanner is not supported";
        traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "level not supported"));
      case JposConst.JPOS_CH_INTERACTIVE:
        checkHealthText = "this health check level for WNScanner is not supported";
        traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "level not supported"));
      default:
        checkHealthText = "unknown level for health check";
        traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "unknown level"));
    }
  } // checkHealth

  /**
   * Include several directIO commands, which are specific to WNScanner
   */

  public void directIO (int command, int[] data, Object object)
    throws JposException {
	logger.debug("directIO(command = %d, ...)", Integer.valueOf(command));
    // preliminary checks
    
    if (command== 51 || command== 50) {
        // Commands 50 and 51 need the device open, enabled and claimed, even though both only
        // report that they are unavailable.
        if (!opened) { traceAndThrowJposException (new JposException (JposConst.JPOS_E_DISABLED, "device not opened")); }
        if (!deviceEnabled) { traceAndThrowJposException (new JposException (JposConst.JPOS_E_DISABLED, "device not enabled")); }        
        if (!claimed) { traceAndThrowJposException (new JposException (JposConst.JPOS_E_NOTCLAIMED, "device not claimed")); }
    }
    
      // retrieve picture, bar code and transaction data

	  if (command== 1 || command == 2 || command == 3 || command == 4 || command == 5) {
	    	
	    if (!opened) { traceAndThrowJposException (new JposException (JposConst.JPOS_E_DISABLED, "device not opened")); }	    	
	    if (!deviceEnabled) { traceAndThrowJposException (new JposException (JposConst.JPOS_E_DISABLED, "device not enabled")); }	    
	    if (!claimed) { traceAndThrowJposException (new JposException (JposConst.JPOS_E_NOTCLAIMED, "device not claimed")); }
	    
	  }
      // data base commands 52 to 55 and the command list
	  if (command== 52 || command == 53 || command == 54 || command == 55 || command == 999) {
	    	
	    // The data base commands and 999 need only an open device; commands 6 and 7 have no state
	    // check.
	    if (!opened) { traceAndThrowJposException (new JposException (JposConst.JPOS_E_DISABLED, "device not opened")); }	    	
	  }
	  
	  switch (command) {
        // retrieve the picture file names of the current item
        case 1:
          // Case 1 needs data with at least two ints, checked by the helper, and an Object[] whose
          // first slot receives a String[] of file names.
          DirectIOHelperWNLogger.checkDirectIODataParameter(command, data, 2, logger);
          if (object == null) { traceAndThrowJposException (new JposException (JposConst.JPOS_E_ILLEGAL, "directIO: argument object is null! ")); }

          // The lock is shared with the event thread, which adds pictures to vImage under the same
          // monitor.
          synchronized (syncDataDirectIO) {
              String filenames[];
              int icount = vImage.size(); // how many elements are in vector

              // More than five buffered pictures fail the call, and vImage keeps them.
              if (icount > 5) {
            	  traceAndThrowJposException (new JposException (JposConst.JPOS_E_ILLEGAL, "too much pictures in buffer, maximum = 5, buffered picuters "+ icount));
            	  icount = 5; 
              }              
              
              // With no pictures, data and object are left untouched. Otherwise data[0] is the
              // count, data[1] is the camera id of the last returned picture, and the returned
              // pictures leave vImage; for example, three pictures give data[0]=3 and an empty
              // vImage.
              if ( icount != 0 ) {
            	  filenames = new String[icount];
            	  for (int i=0; i < icount; i++){
            		  ScanImage ci = (ScanImage) vImage.elementAt(i);
            		  data[1] = ci.camera_id;
            		  // cam_image holds the picture's file name as bytes; postDirectIOEvent uses
            		  // the same name to delete the file.
            		  filenames[i] = new String (ci.cam_image);
            	  }
            	  data[0] = icount; 
            	  while (icount > 0) { icount--;  vImage.removeElementAt(0); }                  
            	  Object[] obj = (Object[]) object; 
            	  obj[0] = filenames;
              }
          } // end of sync on   	  
          
          break;

        // read current bar codes
        case 2:
            DirectIOHelperWNLogger.checkDirectIODataParameter(command, data, 1, logger);
    		if (object == null) { traceAndThrowJposException (new JposException (JposConst.JPOS_E_ILLEGAL, "directIO: argument object is null! ")); }
            // Bar codes are delivered only as DataEvents, so this command always reports zero;
            // object must still be non-null.
            data[0] = 0;
            break;


        case 3:
          traceAndThrowJposException (new JposException (JposConst.JPOS_E_ILLEGAL, "no further information available"));
          break;

        // read current transaction and frame number
        case 4:
    		if (object == null) { traceAndThrowJposException (new JposException (JposConst.JPOS_E_ILLEGAL, "directIO: argument object is null! ")); }

    		// These are the numbers of the last picture placed in vImage, as decimal strings;
    		// object must be an Object[] with at least two slots.
    		String transNr   = Long.toString(directTransNr);
    		String frameNr   = Long.toString(directFrameNr);

			Object[] obj = (Object[]) object;
            obj[0] = transNr;
            obj[1] = frameNr;
    		break;


       case 5:
           traceAndThrowJposException (new JposException (JposConst.JPOS_E_ILLEGAL, "no meta data available"));
           break;

		     // switch the illumination of the scanner off (0) or off and on again (1)
		     case 6:
               // data[0] = 0 switches the illumination off and waits 500 ms; 1 switches it off,
               // waits 3 s and switches it on again with 200 ms to settle; other values fail. On
               // X5 doEnableScanner returns 0, so nothing is sent and the call succeeds.
               logger.debug("directIO Illumination = %d, ...", Integer.valueOf(data[0]));
		       int rvalue;
               if ( data[0] == 0 ){
		    	   rvalue = doEnableScanner(CTL_ILLUM_OFF); 
		    	   try { Thread.sleep(500); } // get actual state
		    	   catch(InterruptedException e){}
		       }
		       else if ( data[0] == 1 ){
		    	   // rvalue keeps only the result of the last command, so a failed off followed by
		    	   // a successful on counts as success.
		    	   rvalue = doEnableScanner(CTL_ILLUM_OFF); 
		    	   try { Thread.sleep(3000); } catch(InterruptedException e){}
		    	   rvalue = doEnableScanner(CTL_ILLUM_ON); 
		    	   try { Thread.sleep(200); }  
	    	   	   catch(InterruptedException e){}

               }else rvalue = -1;
               if ( rvalue < 0 ) 
               {
                 traceAndThrowJposException (new JposException (JposConst.JPOS_E_FAILURE, rvalue,"cannot send Illumination")); 
               }
		       break;


            // write good read indication to the scanner
            case 7:
	    		// data[0] selects beep (0), flash (1) or both (2), each followed by 100 ms; object
	    		// must be non-null although it is not used.
	    		if (object == null) { traceAndThrowJposException (new JposException (JposConst.JPOS_E_ILLEGAL, "directIO: argument object is null! ")); }
                  if ( data[0] == 0 ){
		    	         rvalue = doEnableScanner(CTL_BEEP); 
		    	         try { Thread.sleep(100); } // get actual state
		    	         catch(InterruptedException e){}
		         }
		         else if ( data[0] == 1 ){
		    	       rvalue = doEnableScanner(CTL_FLASH); 
		    	       try { Thread.sleep(100); } // get actual state
		    	       catch(InterruptedException e){}
		          }
		         else if ( data[0] == 2 ){
		    	       rvalue = doEnableScanner(CTL_BEEP_FLASH); 
		    	       try { Thread.sleep(100); } // get actual state
		    	       catch(InterruptedException e){}
	              }
                 else rvalue = -1;
                 if ( rvalue < 0 ) 
                 {
                  traceAndThrowJposException (new JposException (JposConst.JPOS_E_FAILURE, rvalue,"cannot send good read indicator")); 
                 }
                break;

     // data base commands 50 to 55 are not available

     case 50: // learn mode
         // Commands 50 to 55 only raise JPOS_E_ILLEGAL.
         traceAndThrowJposException (new JposException (JposConst.JPOS_E_ILLEGAL, "no  learn mode available"));
         break;

        case 51: // configuration data
            traceAndThrowJposException (new JposException (JposConst.JPOS_E_ILLEGAL, "Configuration not available"));
            break;

        case 52: // delete article in the database
            traceAndThrowJposException (new JposException (JposConst.JPOS_E_ILLEGAL, "Delete article in database not available"));
            break;

        case 53: // export database
            traceAndThrowJposException (new JposException (JposConst.JPOS_E_ILLEGAL, "Export database not available"));
            break;

       case 54: // import database
          traceAndThrowJposException (new JposException (JposConst.JPOS_E_ILLEGAL, "Import database  not available"));
          break;

       case 55: // progress of data base commands
          traceAndThrowJposException (new JposException (JposConst.JPOS_E_ILLEGAL, "Progress database access not available"));
          break;

       // return command list and description
       case 999:
        {
          // object must be an Object[] with at least two slots: slot 0 gets the command numbers
          // and slot 1 the descriptions, paired by index.
          if (object == null) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL,
                "directIO(999): object must be new Object[2] and not null!");
          }
          String[] sCommands = {"get directIO command list",
                             "read item picture",
                             "read current bar codes",
                             "read current bar codes -additional infos",
                             "read current transaction number",
                             "read picture metadata",
                             "on/off illumination of the scanner", 
                             "write good read indication to the scanner", 
                             "write item data to data base", 
                             "write ACO Config data",
                             "delete  item in data base", 
                             "import into ACO database",
                             "send not on file beep",
                             "get database progress value"
                          };

          int[] iCommands = {999,
                             1,
                             2,
                             3,
                             4,
                             5,
                             6,
                             7,
                             50,
                             51,
                             52,
                             53,
                             54,
                             55,
          						};

          // convert to Object []
          Object [] resultObj = new Object[2];
          try {
              resultObj[0] = iCommands;
              resultObj[1] = sCommands;
              // arraycopy throws ArrayStoreException when object is not a suitable array; that
              // case is swallowed, and object stays unfilled.
              System.arraycopy(resultObj, 0, object, 0, 2);
          } catch (ArrayStoreException e) {
            }
          logger.debug("directIO(commandType = %d, ...) returns.", Integer.valueOf(command));
        }
          break;

         	default: { traceAndThrowJposException (new JposException (JposConst.JPOS_E_ILLEGAL, "directIO command not defined")); }
      }
    logger.debug("directIO() returns");
  }// directIO

  /**
   * clearInput 
   */
  public void clearInput() throws JposException {
    int ret;
    logger.debug("clearInput()");
    
    // For X6 with open interfaces, clearing is bracketed by illumination off, followed by
    // delay_next_command ms, and illumination on at the end; send failures are only logged.
    if (devType == 6 && firstEnable) {
        ret = doEnableScanner(CTL_ILLUM_OFF);
    	 if ( ret < 0 ) {
            logger.warn ("set Illumination(disable) off with failure %d", Integer.valueOf(ret));
         } 
    	 try { Thread.sleep(delay_next_command); } // wait before the next command to the scanner
    	 catch(InterruptedException e){}
    }
    
        
    // Before the first enable (on X5: while disabled) the interfaces are not open, and the next
    // enable makes new vectors.
    if (firstEnable) {
      // For X5 firstEnable is true only while enabled, and for X6 from the first enable until
      // release, matching the time the interfaces are open.
      try { theBCR.flush(1000); } 
      catch (Exception e) { 
      	traceAndThrowJposException (new JposException (JposConst.JPOS_E_ILLEGAL, "clearInput can't flush Scanner device: "  + e.getMessage(), e)); 
      }
 
      try { theCAM.flush(1000); } 
      catch (Exception e) { 
      	traceAndThrowJposException (new JposException (JposConst.JPOS_E_ILLEGAL, "clearInput can't flush Camerar device: "  + e.getMessage(), e)); 
      }
    
      /**
       * clear the Vectors
       */
        
      vImage.clear();
      vTmpImage.clear();
      // The item's transaction number starts over; vTmpImage is cleared too, so X6 frame numbers
      // and pictures pending before the call are not paired with later labels.
      directTransNr = 0;
      vTunnel.clear();
    }
    
    // clear the queue, reset the dataCount variable and clear all
    // internal scanData buffers
    dataCount = 0;
    // Scan properties are reset whether or not the device was ever enabled; clearInputEvents then
    // drops the queued input events.
    scanData = ZEROBYTEARRAY;
    scanDataLabel = ZEROBYTEARRAY;
    scanDataType  = 0;
    clearInputEvents();
	
    if ( devType == 6 && firstEnable ) {
    	ret = doEnableScanner(CTL_ILLUM_ON);   
    	 if ( ret < 0 ) {
     	    logger.warn ("set Illumination(enable) on with failure %d ", Integer.valueOf(ret));
          } 
    }
      
    logger.debug("clearInput() returns");
  } // clearInput 

  /**
   * getDeviceServiceDescription
   */
  public String getDeviceServiceDescription() 
    throws JposException {
    logger.debug("getDeviceServiceDescription()");
    String S = "Example Vendor JavaPOS Tunnel Scanner Device Service, ";
	// The version text is derived from getDeviceServiceVersion: 1013000 gives 1.13.0 and 1013007
	// gives 1.13.7; revision and date come from the SVN constants.
	S += "version 1." + "13." + (getDeviceServiceVersion() - 1013000) +
		 " (SVN rev=" + StringHelper.getVersionFromSVNRevision(WNScannerTunnel.SVN_REVISION) + ")";
	S += " from " + StringHelper.getDateFromSVNDate(WNScannerTunnel.SVN_DATE);
	S += ", \u00a9 Example Vendor 2010";
	logger.debug("returns deviceServiceDescription = \"%s\"", S);
	return S;
  }

  /**
   * getDeviceServiceVersion
   */
	public int getDeviceServiceVersion () throws JposException {
		logger.debug ("getDeviceServiceVersion()");
		// WNManifestReader supplies the version; 0 means none was found, and 1013000 (1.13.0) is
		// used instead.
		int dsVersion = WNManifestReader.getDeviceServiceVersion(this.getClass());
		if (dsVersion == 0) {
		  dsVersion = 1013000; // default version 1.13.0
		}
		logger.debug("returns deviceServiceVersion = %d", Integer.valueOf(dsVersion));
		return dsVersion;
	}




  /////////////////////////////////////////////////////////////////////
  // the following properties are inherited from
  // the JposBaseDevice class 
 
  /**
   * setFreezeEvents sets the FreezeEvents property. When events are
   * unfrozen, the pending events are delivered.
   */
  public void setFreezeEvents (boolean freezeEvents) 
    throws JposException {
      logger.debug("setFreezeEvents (%b)", freezeEvents);
      this.freezeEvents = freezeEvents;
      // Unfreezing delivers the queued events at once through checkEvents.
      if (! freezeEvents)
    	  checkEvents();
      logger.debug("setFreezeEvents() returns");
  } // setFreezeEvents 


  /**
   * setAutoDisable sets the AutoDisable property. AutoDisable means that
   * the device will be automatically disabled after a DataEvent() is fired
   * and deliviered.
   */
	public void setAutoDisable (boolean autoDisable) throws JposException {
      logger.debug("setAutoDisable (%b)", autoDisable);
      this.autoDisable = autoDisable;
      logger.debug("setAutoDisable() returns");
	} // setAutoDisble 

  /** 
   * setDataEventEnabled sets the DataEventEnabled property. When enabled,
   * the pending events are delivered.
   */
  public void setDataEventEnabled(boolean dataEventEnabled) 
    throws JposException { 
    logger.debug("setDataEventEnabled(%b)", dataEventEnabled);
    if (this.dataEventEnabled == dataEventEnabled) {
      return;
    }
    // Only the switch to true triggers checkEvents, so queued DataEvents are delivered
    // immediately; preDataEvent sets the property false again for each delivered DataEvent.
    if (dataEventEnabled) {
      this.dataEventEnabled = dataEventEnabled;
      /**
       * check all events
       */
       checkEvents();      
    } else {
      this.dataEventEnabled = dataEventEnabled;
    }
    logger.debug("setDataEventEnabled() returns");
  } // setDataEventEnabled

  /**
   * getDecodeData() just returns a boolean if decoding is enabled or not
   */
  public boolean getDecodeData() throws JposException {
    return returnGetBooleanProperties("getDecodeData()", decodeData);
  }

  /**
   * setDecodeData() activate/deactivate decoding
   */
  public void setDecodeData (boolean decodeData) throws JposException { 
      logger.debug("setDecodeData(%b)", decodeData);
      this.decodeData = decodeData;
      logger.debug("setDecodeData() returns");
  } // setDecodeData 

  /**
   * getScanData retrieves the scan data of the last delivered DataEvent
   */
  public byte[] getScanData() throws JposException {
    return returnGetByteArrayProperties ("getScanData()", scanData, scanData.length);
  } // getScanData

   /**
   * getScanDataLabel retrieves the decoded label (empty if decodeData is false)
   */
  public byte[] getScanDataLabel() throws JposException {

	byte b[] = scanDataLabel;
    // With decodeData false the decoded label is hidden but kept, so enabling decoding later shows
    // the last label.
    if (! decodeData) {b = ZEROBYTEARRAY; }

    return returnGetByteArrayProperties ("getScanDataLabel()", b, b.length);
  } 

  /**
   * Reports type 0 while decodeData is false, the same way getScanDataLabel hides the label.
   */
  public int getScanDataType() throws JposException {

	int v = scanDataType;
    if (! decodeData) { v = 0; }
    return returnGetIntProperties ("getScanDataType()", v);
  }

  /** 
   * setPowerNotify activates/desactivates the reporting of issues concerning
   * power reports.
   */
  public void setPowerNotify (int powerNotify) 
    throws JposException { 
      logger.debug("setPowerNotify(%d)", powerNotify);
      // check the values - see if they are supported
      if (deviceEnabled) {
        traceAndThrowJposException (new JposException (JposConst.JPOS_E_ILLEGAL, "device is enabled"));
      }

	  // initializeMembers sets capPowerReporting to JPOS_PR_NONE, so only JPOS_PN_DISABLED is
	  // accepted unless that capability is changed.
	  if ((capPowerReporting == JposConst.JPOS_PR_NONE) && (powerNotify != JposConst.JPOS_PN_DISABLED)) 
	  {
        traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "illegal PowerNotify"));
      }
	  this.powerNotify = powerNotify;
      logger.debug("setPowerNotify() returns");
  } // setPowerNotify 

  /**
   * the function getConfigurationStrings sets the physical device
   * description and name
   */
  protected String getConfigurationStrings (String logicalName) {
    // Always returns null in this class; open treats a non-null result as a configuration error.
    String err = null;
    physicalDeviceDescription = "Scanner Tunnel, logicalName=" + 
                                logicalName + ", " +
                                serviceConfiguration.getValue("productDescription"); 
    physicalDeviceName = "Datalogic Scanner X5 System or higher"; 
    return err;
  } // getConfigurationStrings

     
  /**
   * stops the X6 threads and closes the BCR and CAM interfaces
   */
  private void closeThreads() throws JposException
  {
	    
      // Stops the X6 thread set in the same order as the X5 disable (flag, wake-up, join) and then
      // closes both interfaces; it expects pBCR6, pCAM6 and pEVT6 to exist, as they do after an X6
      // first enable.
      pBCR6.finBCRAsyncThread = true;                            
      theBCR.bcrSetEvent(1);   // wake up the waiting barcode thread
            
      try { pBCR6.join(); } 
      catch(InterruptedException ie) { logger.error("Barcode X6 thread join"); }
    
	  pBCR6 = null;
    
      /**
       * stop another BARCODE STATE- Thread here
       */
        
      pBCR2.finBCR2AsyncThread = true;
      theBCR.bcrSetEvent(2);   // wake up the waiting barcode state thread
            
      try { pBCR2.join(); } 
      catch(InterruptedException ie) { 
          logger.error ("Barcode status thread join %s", ie.getMessage());                
      }
        
      pBCR2 = null;

      /**
       * stop CAM IMAGE thread
       */

      pCAM6.finCAMAsyncThread = true;                            
      theCAM.camSetEvent(1);   // wake up the waiting camera thread
           
      try { pCAM6.join(); } 
      catch(InterruptedException ie) { logger.error("Camera thread join %s", ie.getMessage()); }
        
      pCAM6 = null;
            
      /**
       * stop camera state thread
       */

      pCAM2.finCAM2AsyncThread = true;
      theCAM.camSetEvent(2);   // wake up the waiting camera state thread

      try { pCAM2.join(); } 
      catch(InterruptedException ie) { logger.error ("Camera status thread join %s", ie.getMessage()); }
      pCAM2 = null;     
            
      // stop the event thread
      pEVT6.finEVTAsyncThread = true;
	  // The event thread may be waiting on syncDataReceived, so it is notified under that lock
	  // after its flag is set.
	  synchronized (syncDataReceived) { syncDataReceived.notify(); }
      try { pEVT6.join(); } 
      catch(InterruptedException ie) { logger.error("Event thread join %s", ie.getMessage());}   
      pEVT6 = null;
             
	        
      // close Barcode
      try { theBCR.close(); } catch(Exception e) { logger.error ("can't close BCR");}
      //  close Camera Interface
      try { theCAM.close(); } catch(Exception e) { logger.error ("can't close CAM");}

  }

  /**
   * makes a control action at the opened device (X6 only)
   * The parameter is used as index in preconfigured controls in the property;
   * enable/disable are not sent, illumination on/off use the enable/disable strings
   */
  private int doEnableScanner(int what)       
  {
    int timeout = 1000;
    int rvalue = 0;
    // Up to two attempts, each a sendSync with a 1000 ms timeout, with a 1 s pause after every
    // failed attempt; the method returns the last result, where 0 means success.
    int try_again = 2;
       
    // Only X6 sends commands; for X5 the method returns 0 at once.
    if ( devType > 5 ) {
        logger.debug("1 doEnableScanner command what: "+what);
  	  // The requested index itself must hold a non-empty entry, even for the illumination commands
  	  // that send another entry.
  	  if ( isControlStringSet(what) ) 
  	  {
  	    logger.debug("2 doEnableScanner command: " + controlStrings[what] + "length: "+controlStrings[what].length+" what: "+what);
            if ( what < CTL_RESET ) { logger.error("2a doEnableScanner command: return"); return rvalue; }
            else if ( what ==  CTL_ILLUM_ON ) what = CTL_ENABLE;
            else if ( what ==  CTL_ILLUM_OFF ) what = CTL_DISABLE;

            logger.debug ("doEnableScanner command: " + controlStrings[what] + "length: "+controlStrings[what].length+" what: "+what);
        
  		// commandIsBusy keeps commands from several callers, such as postDataEvent, directIO and
  		// clearInput, from interleaving on theBCR.
  		synchronized (this.commandIsBusy) 
  		{
            while ( try_again-- > 0 ) {
                rvalue = theBCR.sendSync (controlStrings [what], controlStrings [what].length, timeout); 
                logger.debug("3 doEnableScanner command: " + controlStrings[what] + "length: "+controlStrings[what].length+" what: "+what);
                if ( rvalue == 0 ) break;
                else {
                    try { Thread.sleep(1000); }
                	catch(InterruptedException e){}
                }
            }
  		}
      }
      else {
              // A missing control string gives -1, which setDeviceEnabled and directIO report as a
              // failure.
              logger.error ("doEnableScanner command with error "); rvalue = -1; 
           }
    }
 
    return rvalue;
  }

  /**
   * reads the X6 status
   */
  private int doGetState()       
  {
    // For any device other than X5, sends the CTL_DEV_STATUS entry and keeps the command lock for
    // another 100 ms; it returns the sendSync result, or 0 for X5. The entry is not checked with
    // isControlStringSet.
    int rvalue = 0;
    int timeout = 1000;
       
    if ( devType != 5 ) {
          logger.debug("doGetState: " + controlStrings[CTL_DEV_STATUS] + "\", ...length: "+controlStrings[CTL_DEV_STATUS].length);
  		synchronized (this.commandIsBusy) 
  		{
  		rvalue = theBCR.sendSync (
             controlStrings [CTL_DEV_STATUS], controlStrings [CTL_DEV_STATUS].length, timeout); 
    	try { Thread.sleep(100); }  // get actual state
    	catch(InterruptedException e){}
    	}
    }
 
    return rvalue;
  }
  
  /**
	   * get the actual time
	   * @return String current Time
	   */
	  private static String time2String() 
	  {
		  GregorianCalendar cal = new GregorianCalendar();

		  // Fields are not zero-padded, and the month is Calendar's zero-based value plus one; a
		  // time of 9:07:03.045 prints as 9:7:3.45.
		  String recTime = "(" + 
	       				  cal.get(cal.DAY_OF_MONTH) + "-" +
						  (cal.get(cal.MONTH) + 1) + "-" +
						  cal.get(cal.YEAR) + "  " +
						  cal.get(cal.HOUR_OF_DAY) + ":" +
						  cal.get(cal.MINUTE) + ":" +
						  cal.get(cal.SECOND) + "." +
						  cal.get(cal.MILLISECOND) + ")";
		  return recTime;
	  }
	  
  private static byte[][] getControlStrings (String s, byte[][] defaultValue) {
    // A null entry returns defaultValue unchanged; open passes null, so a missing controlSequence
    // yields null.
    if (s == null) return defaultValue;

    // StringTokenizer merges adjacent commas and drops empty items, so a,,b yields two entries,
    // and every later CTL_ index shifts down by one.
    StringTokenizer st = new StringTokenizer(s, ",");
    int No = 0;
    while ( st.hasMoreTokens() ) { 
      String s1 = st.nextToken(); 
      No++;
    } 
    // create array with known length 
    byte [][] bret = new byte [No][];
    // The items are counted first so the array gets exactly one slot each; the second pass trims
    // every item and converts it with transformToByteArray.
    st = new StringTokenizer(s, ",");
    No = 0;
    while ( st.hasMoreTokens() ) {
      String s1 = st.nextToken().trim();
      bret [No] = transformToByteArray(s1);
      No++;
    }
    return bret;
  }
  
  /**
   * False for a missing table, an index past its end or an empty entry, so a true result means
   * controlStrings[idx] holds at least one byte.
   */
  boolean isControlStringSet(int idx) {
    if (controlStrings == null) { return false; }
    if (controlStrings.length <= idx) { return false; }
    if (controlStrings[idx].length == 0) { return false; }
    return true;
  }

  /**
   * Parses name:precedings:postcedings:header:pattern:lens[:cd:cdToDeliver]. A missing colon up to
   * lens, an unknown name or a bad length returns null, which open skips with a warning. For
   * example, EAN8:::B::7,8:2:1 gives type 103, header B, lens {7,8}, cd 2 and cdToDeliver 1.
   */
  protected ScanLabelTypes getScanLabelTypes(String s) {
    // Starts with type 0 and the default lens {0,0,0,0,0}; the type stays 0 for an unknown name,
    // which rejects the entry.
    ScanLabelTypes e = new ScanLabelTypes(0, "", 0);
    String entry = null;
    int pos = 0;
    if ((pos = s.indexOf(':')) < 0) { return null; }
    entry = s.substring(0, pos);
    s = s.substring(pos + 1);
    String codeName = entry.trim();
    
    // Linear search in codeNames; JAN8 and EAN8, like JAN13 and EAN13, map to the same code.
    int i = 0;  // type determination
    while (i < codeNames.length) {
      if (codeNames[i].equals(codeName)){ e.type = codeCodes[i]; break; }
      i++;
    }
    if (e.type == 0) { return null; }
    
    if ((pos = s.indexOf(':')) < 0) { return null; }
    entry = s.substring(0, pos);
    s = s.substring(pos + 1);
    // precedings, postcedings, header and pattern are trimmed and stored with String.getBytes, so
    // an empty field gives an empty array.
    e.precedings = entry.trim().getBytes();
    if ((pos = s.indexOf(':')) < 0) { return null; }
    entry = s.substring(0, pos);
    s = s.substring(pos + 1);
    e.postcedings = entry.trim().getBytes();
    if ((pos = s.indexOf(':')) < 0) { return null; }
    entry = s.substring(0, pos);
    s = s.substring(pos + 1);
    e.codeHeader = entry.trim().getBytes();
    
    if ((pos = s.indexOf(':')) < 0) { return null; }
    entry = s.substring(0, pos);
    s = s.substring(pos + 1);
    e.matchPattern = entry.trim().getBytes();
    
    if ((pos = s.indexOf(':')) < 0) { return null; }
    entry = s.substring(0, pos);
    s = s.substring(pos + 1);
    
    // lens is a comma list of numbers from -128 to 127, or *, which is stored as -1 and read as
    // 255 (any length) by ConvScanData; an empty item or a non-number rejects the whole entry.
    if (entry.length() > 0) {
      String lenStr = entry.trim();
      StringTokenizer st2 = new StringTokenizer(lenStr, ",");
      int No = 0;
      while (st2.hasMoreTokens()) {
        String s1 = st2.nextToken().trim();
        No++;
      }
      if (No == 0) { e.lens[0] = -1; } else {
      i = 0; 
      st2 = new StringTokenizer(lenStr, ",");
      e.lens = new byte[No];
      while (st2.hasMoreTokens()) {
        String s1 = st2.nextToken().trim();
        e.lens[i] = 0;
        if (s1.length() == 0) {
          return null;
        } else if (s1.length() == 1 && s1.charAt(0) == '*') {
          e.lens[i] = -1;  // '*' means 255
        } else {
          try {
            e.lens[i] = Byte.parseByte(s1);
          } catch (NumberFormatException ne) {
            return null;
          }
        }
        i++;
      }
     }
      // Without a further colon the entry ends after lens, and cd and cdToDeliver stay 0.
      if ((pos = s.indexOf(':')) < 0) { return e; }
      entry = s.substring(0, pos);
      s = s.substring(pos + 1);
      if (entry.length() > 0) {
        // Only the low four bits of the first character are kept, so the characters 0, 1 and 2
        // give 0, 1 and 2.
        e.cd = (entry.charAt(0) & 0x000f);
      }
      entry = s.trim();
      if (entry.length() > 0) {
        e.cdToDeliver = (entry.charAt(0) & 0x000f);
      }
    }
    return e;
  }
      
  /*
  * Element of the tunnel vector: an ASB block, a scanned article or an image
  */
 private class TunnelVectorElement {

  /**
   * Element kinds; a fresh element has type -1, which the event threads treat as unknown and
   * remove.
   */
  public static final int TYPE_ASB      = 0;
  public static final int TYPE_ARTICLE  = 1;
  public static final int TYPE_IMAGE    = 2;

 	// data slots of the Vector
 	
 	private TunnelASB  tunnelASB = null;
 	private ScanArticle  scanArticle = null;
 	private ScanImage scanImage = null;
 	
 	/**
 	 * Producers queue an element before filling it; each setter marks it completed, and the event
 	 * threads wait up to about 1 s for this flag.
 	 */
 	private boolean isCompleted = false;
 	private int type = -1 ;
 	
 	public TunnelVectorElement() 
 	{
 	}

 	public void setTunnelASBTunnel(TunnelASB tunnelASB)
	{
 		this.tunnelASB = tunnelASB;
 		type = TYPE_ASB;
 		isCompleted = true;
	}
		
	public void setScanArticle(ScanArticle scanArticle)
	{
		this.scanArticle = scanArticle;
		type = TYPE_ARTICLE;
		isCompleted = true;
	}

	public void setScanImage(ScanImage scanImage)
	{
		this.scanImage = scanImage;
		type = TYPE_IMAGE;
		isCompleted = true;
	}

	public int getType()
	{
		return type;
	}
 	
	public TunnelASB getTunnelASB()
	{
		return tunnelASB;
	}
	
	public ScanArticle getScanArticle()
	{
		return scanArticle;
	}

	public ScanImage getScanImage()
	{
		return scanImage;
	}
 	
   }  // end of class TunnelVectorElement

  /**
   *  Element from an ACO Article  
   */
  private class TunnelASB {
	  
  	/**
  	 * Holds the clock-sensor bits of the block; inputAvailable queues a block only when they are
  	 * 0.
  	 */
  	int   synchASB = 0;

  	TunnelASB (int  sps_asb){
  		synchASB = sps_asb;
  	}
  	
     }  // end private class TunnelASB


  /**
   *  Barcode Label received by serial interface
   */
  private class ScanArticle {
  		long transaction_nr = 0;
  		int length          = 0;        
  		int wn_vendor       = 0;
  		int packet_status   = 0;
  		int extended_status = 0    ;
  		byte wn_specific	= 0x00;
  		byte wn_version		= 0x00;
  		byte label_count    = 0;
  		/**
  		 * Holds label_count labels, each followed by CR, as read from the interface.
  		 */
  		byte[]  bcr_label = null; 
  		
  		public ScanArticle (long t_nr, int len, int wn_vend, int pstat, int estat, byte wn_spec, byte wn_ver, byte lcount, byte[] lbcr) {
  			
  			transaction_nr = t_nr;
  			length         = len;        
  			wn_vendor      = wn_vend;
  			packet_status  = pstat;
  			extended_status = estat;
  			wn_specific    = wn_spec;
  			wn_version     = wn_ver;
  			label_count    = lcount;
  			// One byte longer than the data, so article2User can read index 1 when it checks for a
  			// leading XX in a one-byte article.
  			bcr_label	   = new byte [len+1];
  			for (int i = 0; i < len; i++)
  			{
  				this.bcr_label[i]		   = lbcr[i];
  			}
  		}

  }

  /**
   *  Image received by serial interface
   */
  private class ScanImage {
		int camera_id		= 0; 
  		long transaction_nr	= 0;
  		int length			= 0; 
  		int BitsPerPixel	= 0; 
  		int SizeX			= 0; 
  		int SizeY			= 0;
  		long imgFrameNr		= 0;
  		/**
  		 * cam_image holds the picture's file name as bytes, not pixel data; camera_id 255 marks an
  		 * element that carries no picture.
  		 */
  		byte[]  cam_image	= null;
  		
  		public ScanImage (int c_id, long t_nr, int len, int BiPePi, int SiX, int SiY, long f_nr, byte[] lcam) {
  			
  			camera_id		= c_id;
  			transaction_nr	= t_nr;
  			length         	= len; 
  			BitsPerPixel   	= BiPePi; 
  			SizeX           = SiX; 
  			SizeY          	= SiY; 

  			imgFrameNr	    = f_nr;
  			// length bytes are copied, so the producer can reuse its buffer; with length 0 a null
  			// source is accepted.
  			cam_image      	= new byte [length];
  			for (int i = 0; i < length; i++) {
  				this.cam_image[i]	= lcam[i];
  			}
  		}

}
  
  /**
   * Searching for ImageFromCamera  
   */
  private class TempScanImage {
  		/**
  		 * Pairs a frame number from a capture packet (isFrame) with picture data from the camera
  		 * (isImage) for X6; BCRThread6 fills one half and CAMThread6 the other, in either order.
  		 */
  		char  	cameraID = 0; 
  		long 	imgFrameNr = 0;
  		boolean isImage    = false;
	    boolean	isFrame    = false;
	    int 	camId	= 0; 

  		long transaction_nr;
  		int length; 
  		int BitsPerPixel; 
  		int SizeX; 
  		int SizeY;
  		byte[]  cam_image = null;

  		TempScanImage () {
  			cameraID		= 0; 
  			imgFrameNr		= 0;
  			isImage			= false;
  		    isFrame    		= false;
  		}

  		public boolean getIsImage() {
  			return this.isImage;
  		}
  		
  		public boolean getIsFrame() {
  			return this.isFrame;
  		}

  		public void setFrameNumber (char cameraID, long imgFrameNr) {
  			this.cameraID  = cameraID;
  			this.imgFrameNr = imgFrameNr;
  			isFrame = true;
  		}

  		public void setTempScanImage (long t_nr, int len, int BiPePi, int SiX, int SiY, byte[] lcam) {
  			isImage    = true;
  			transaction_nr	= t_nr;
  			length         	= len; 
  			BitsPerPixel   	= BiPePi; 
  			SizeX           = SiX; 
  			SizeY          	= SiY; 
  			// Only the picture's transaction number and size matter later: CAMThread6 passes a
  			// zero-filled array, and BCRThread6 fetches the file name by transaction number.
  			cam_image      	= new byte [length];
  			for (int i = 0; i < length; i++) {
  				this.cam_image[i]	= lcam[i];
  			}
  		}
  }

  /**
   * Describes one decodable label type for ConvScanData: the header that raw data must start with,
   * up to five accepted lengths after the header (0 ends the list, 255 means any), an optional
   * match pattern, bytes placed before and after the label, and check digit handling.
   */
  class ScanLabelTypes {
    int type;
    byte[] precedings = null;
    byte[] postcedings = null;
    byte[] codeHeader= null;
    byte[] matchPattern= null;
    /**
     * Length slots; the int constructors fill the first four as bytes, so 255 is stored as -1, and
     * the fifth slot stays 0.
     */
    byte[] lens = new byte[]{0, 0, 0, 0, 0};
    /**
     * cd 0 means the data has no check digit; a value above 0 means the last label byte is the
     * scanner's check digit and is cut off, and 2 also requires it to equal checkDigit1.
     * cdToDeliver 0 appends no digit, 1 appends the scanner's digit, and other positive values
     * append the calculated one.
     */
    int cd = 0;
    int cdToDeliver = 0;
    
    ScanLabelTypes(int type, String header, int len1) {
      this(type, header, len1, 0, 0, 0, null);
    }
    ScanLabelTypes(int type, String header, int len1, int len2) {
      this(type, header, len1, len2, 0, 0, null);
    }
    ScanLabelTypes(int type, String header, int len1, int len2, int len3) {
      this(type, header, len1, len2, len3, 0, null);
    }
    /**
     * Base constructor: the header and optional precedings are converted with
     * transformToByteArray; postcedings stays null, and matchPattern is set only by the overloads
     * below.
     */
    ScanLabelTypes(int type, String header, int len1, int len2, int len3, int len4, String precedings) {
      this.type = type;
      this.codeHeader = transformToByteArray(header);
      this.lens[0] = (byte) len1;
      this.lens[1] = (byte) len2;
      this.lens[2] = (byte) len3;
      this.lens[3] = (byte) len4;
      if (precedings != null) {
        this.precedings = transformToByteArray(precedings);
      }
    }
    ScanLabelTypes(int type, String header, int len1, int len2, int len3, int len4, String precedings, String matchPattern) {
      this(type, header, len1, len2, len3, len4, precedings);
      if (matchPattern != null) {
        this.matchPattern = transformToByteArray(matchPattern);
      }
    }
    ScanLabelTypes(int type, String header, int len1, int len2, int len3, int len4, String precedings, String matchPattern, int cd, int cdToDeliver) {
      this(type, header, len1, len2, len3, len4, precedings, matchPattern);
      this.cd = cd;
      this.cdToDeliver = cdToDeliver;
    }
    /**
     * Copying constructor: each array is duplicated, so changing the copy's lengths or pattern
     * leaves the source entry untouched.
     */
    ScanLabelTypes(int type, byte[] precedings, byte[] postcedings, byte[] header, byte[] matchPattern, byte[] lens, int cd, int cdToDeliver) {
      this.type = type;
      if (precedings != null) {
        this.precedings = new byte[precedings.length];
        System.arraycopy(precedings, 0, this.precedings, 0, precedings.length);
      }
      if (postcedings != null) {
        this.postcedings = new byte[postcedings.length];
        System.arraycopy(postcedings, 0, this.postcedings, 0, postcedings.length);
      }
      if (header != null) {
        this.codeHeader = new byte[header.length];
        System.arraycopy(header, 0, this.codeHeader, 0, header.length);
      }
      if (matchPattern != null) {
        this.matchPattern = new byte[matchPattern.length];
        System.arraycopy(matchPattern, 0, this.matchPattern, 0, matchPattern.length);
      }
      if (lens != null) {
        this.lens = new byte[lens.length];
        System.arraycopy(lens, 0, this.lens, 0, lens.length);
      }
      this.cd = cd;
      this.cdToDeliver = cdToDeliver;
    }
  }
  
  /**
   * With equal header lengths the earlier entry wins, so data A followed by 13 digits becomes UPCA
   * when compareStringPattern accepts it for 0*, and EAN13 otherwise; the last entry takes header
   * X with type 0 and any length.
   */
  private ScanLabelTypes[] scanLabelTypes0 = new ScanLabelTypes[] {
              // the entry with the longest matching header will
              // be used for decoding any received scan data item
              // 
              // UPCA ****************************************************************************************
              // type, header, len1, len2, len3, len4, precedings, matchPattern, cd, cdToDeliver
              new ScanLabelTypes(101, "A",   13,   0,     0,  0,  null,      "0*"), // 0 UPCA
              new ScanLabelTypes(111, "A",   15,   18,    0,  0,  null,      "0*"), // 1 UPCA_S
              // UPCE ****************************************************************************************
              new ScanLabelTypes(102, "C",    6,    0,     0,  0,  "0"), // 2 UPCE 6 digit
              new ScanLabelTypes(102, "C",    7),         // 3 UPCE 7 digit
              new ScanLabelTypes(112, "C",    8,    11,    0,  0,  "0"), // 4 UPCE_S 8 digit 
              new ScanLabelTypes(112, "C",    9,    12),        // 5 UPCE_S 9 digit
              // Supplements *****************************************************************************
              new ScanLabelTypes(113, "D1", 255),            // 6 UPCD1
              new ScanLabelTypes(114, "D2", 255),            // 7 UPCD2
              new ScanLabelTypes(115, "D3", 255),            // 8 UPCD3
              new ScanLabelTypes(116, "D4", 255),            // 9 UPCD4
              new ScanLabelTypes(117, "D5", 255),            // 10 UPCD5
              // JAN8 ********************************************************************************
              new ScanLabelTypes(103, "B",    7,       8),        // 11 EAN8-7digit
              new ScanLabelTypes(118, "B",   10,      13),        // 12 EAN8-10digit
              // JAN13 *******************************************************************************
              new ScanLabelTypes(104, "A",   13),                // 13 EAN13
              new ScanLabelTypes(119, "A",   15,      18),        // 14 EAN13_S
              // *******************************************************************
              new ScanLabelTypes(120, "P", 255),            //15 EAN128
              new ScanLabelTypes(105, "H", 255),            //16 TF
              new ScanLabelTypes(106, "I", 255),            //17 ITF
              new ScanLabelTypes(107, "N", 255),            //18 Codabar
              new ScanLabelTypes(108, "M", 255),            //19 Code39
              new ScanLabelTypes(109, "L", 255),            //20 Code93
              new ScanLabelTypes(110, "K", 255),            //21 Code128
              new ScanLabelTypes(121, "F", 255),            //22 OCRA
              new ScanLabelTypes(122, "G", 255),            //23 OCRB
              new ScanLabelTypes(201, "Q", 255),            //24 PDF417_1 P was used by EAN 128
              new ScanLabelTypes(201, "S", 255),            //25 PDF417_2
              new ScanLabelTypes(202, "T", 255),            //26 MAXICODE
              new ScanLabelTypes(203, "R", 255),            //27 DATAMATRIX
              new ScanLabelTypes(131, "E", 14,16),			//28 GS1 variables
              new ScanLabelTypes(132, "E", 255),            //29 GS1E
              new ScanLabelTypes(  0, "X", 255)
    };

  /**
   * Used for scanLabelType 1 only after copying; open adds the UPC preamble lengths to the copy
   * and may replace its EAN13 pattern.
   */
  private ScanLabelTypes[] scanLabelTypes1 = new ScanLabelTypes[] {
              // the entry with the longest matching header will
              // be used for decoding any received scan data item

              // EAN 13 ************************************************************************
              // type, header, len1, len2, len3, len4, precedings, matchPattern, cd, cdToDeliver
              new ScanLabelTypes(104, "A",   13,   0,     0,  0,  null,  "[x]*"), 
              new ScanLabelTypes(119, "A",   15,   18,    0,  0,  null,  "[x]*"), 
              // UPCA ****************************************************************************
              new ScanLabelTypes(101, "A",   12,   11), 
              // UPCA_S **************************************************************************
              new ScanLabelTypes(111, "A",   14,   13), 
              new ScanLabelTypes(111, "A",   17,   16), 
 
              // UPCE ****************************************************************************
              new ScanLabelTypes(102, "C",   8,    7),    
              new ScanLabelTypes(112, "C",  10,    9),  
              new ScanLabelTypes(112, "C",  13,  12),  
         
              // Supplements **********************************************************************
              new ScanLabelTypes(  113, "D1", 255),            // UPCD1
              new ScanLabelTypes(  114, "D2", 255),            // UPCD2
              new ScanLabelTypes(  115, "D3", 255),            // UPCD3
              new ScanLabelTypes(  116, "D4", 255),            // UPCD4
              new ScanLabelTypes(  117, "D5", 255),            // UPCD5

              // 8 digit *************************************************************************
              new ScanLabelTypes( 103, "B",    7,     8),   // EAN8
              new ScanLabelTypes( 118, "B",   10,    13),   // EAN8S 
             
              new ScanLabelTypes(  120, "P", 255),            //15 EAN128
              new ScanLabelTypes(  105, "H", 255),            //16 TF
              new ScanLabelTypes(  106, "I", 255),            //17 ITF
              new ScanLabelTypes(  107, "N", 255),            //18 Codabar
              new ScanLabelTypes(  108, "M", 255),            //19 Code39
              new ScanLabelTypes(  109, "L", 255),            //20 Code93
              new ScanLabelTypes(  110, "K", 255),            //21 Code128
              new ScanLabelTypes(  121, "F", 255),            //22 OCRA
              new ScanLabelTypes(  122, "G", 255),            //23 OCRB
              new ScanLabelTypes(  201, "Q", 255),            //24 PDF417_1 P was used by EAN 128
              new ScanLabelTypes(  201, "S", 255),            //25 PDF417_2

              new ScanLabelTypes(  202, "T", 255),            //26 MAXICODE
              new ScanLabelTypes(203,   "R", 255),            //27 DATAMATRIX
              new ScanLabelTypes(131,   "E", 14,16),          //28 GS1 variables
              new ScanLabelTypes(132,   "E", 255),            //29 GS1E
              new ScanLabelTypes(  0,  "X", 255)
  };

  /**
   * The table ConvScanData searches; open sets it, so labels can be decoded only after a
   * successful open.
   */
  private ScanLabelTypes[] scanLabelTypes = null;
  
  
  /**
   * Event thread for X5: takes the ASB, article and image elements from the
   * tunnel vector and delivers them as events to the user
   */
  public class EVTThread1 extends Thread {
	  /**
	   * Set by setDeviceEnabled(false) before it notifies syncDataReceived; the loop also ends
	   * when deviceEnabled is false after a wait.
	   */
	  public boolean finEVTAsyncThread = false;
	  /**
	   * Each pass walks the elements present at its start in queue order and drives one item
	   * through event 81, picture events 83, ErrorEvents 91 (no picture) and 92 (no bar code), and
	   * event 82. An ASB element ends the bar code part; if no picture came yet, the thread waits
	   * up to timeout_next_element ms for one and then closes the item.
	   */
	  public void run() {

			int idata;
			// Item state: articleStart after event 81, searchIMG while waiting for a picture after
			// an ASB, imageSend and barcodeSend once each part was delivered or reported missing,
			// and isarticle to hold back an article that arrived while a picture was awaited.
			boolean searchIMG 	= false;
			boolean articleStart	= false;
			boolean imageSend	= false;
			boolean barcodeSend	= false;
			boolean isarticle	= false;
			
			// Indices of processed elements. They are removed only after the pass (or when it is
			// aborted), so the indices used during the pass stay valid. -1 marks a free slot.
			int delList[] = new int [MAX_LIST_ELEMET];
			
			for (int i=0; i< MAX_LIST_ELEMET; i++) { delList[i] = -1; }
	    	
		    // 0 means no item is waiting, so the idle wait lasts 1 s; otherwise it is the number
		    // of milliseconds to wait for the rest of the current item.
		    int timeout = 0; 
		    
			if (debug) { System.out.println("ScannerTunnel Event Thread started..."); }
			logger.trace("ScannerTunnel Event Thread started..."); 
			                 
		    while (! finEVTAsyncThread) {
			    try {
			    	
			    	idata = vTunnel.size();
			    	// While an article is held back the queue is not walked; the loop goes
			    	// straight to the timed wait, so the item in progress can end first.
			    	if ( idata != 0 && ! isarticle ) {
				    	if (debug) {System.out.println("Elements of vector: " + idata); }
		    
				    	if ( idata > 0 ) {
				    		int idel = 0;		
	                     
				    		// Only the idata elements present at the start are handled; producers
				    		// append at the end, so these indices stay valid until the marked ones
				    		// are removed below.
				    		for(int i = 0; i < idata; i++) {
	                    
				    			TunnelVectorElement tv = null; 
	                    
				    			int cnt = 10;
				    			// Waits up to about 1 s (10 × 100 ms) for a producer to finish
				    			// filling the element. After that the element is removed and the
				    			// pass is aborted; the exception handler removes the elements marked
				    			// so far and sleeps 1 s before the next pass.
				    			while (true) {
				    				tv = (TunnelVectorElement)vTunnel.elementAt(i);
	                        		if ( !tv.isCompleted ) {
	                        			if (cnt-- == 0) 
	                        			{ 
	                        				vTunnel.removeElementAt(i);
	                        				if (debug) { System.out.println(" Element not completed delete now"); }
	                        				throw new Exception("EVT: Element won't completed"); 
	                        			}                 
	                        			try { Thread.sleep(100); } catch(InterruptedException e){}
	                        		}
	                           		else break;
					    		}
	                    
				    			switch (tv.getType()) {

				    			case TunnelVectorElement.TYPE_ASB:
				    				if (debug) { System.out.println("EVT: Element-Type is 0"); }
				    				   // An ASB with no item in progress starts one, clearing the
				    				   // previous item's pictures and numbers.
				    				   if ( ! articleStart ) 
				    				   {
				    					   vImage.clear();
				    					   storeFile = 0;              
				    					   directTransNr = 0;
				    					   waitEndItem = true;
										   if ( debug) { System.out.println("#######> EVT event ASB ACO_START"); }
				    					   putEvent (new DirectIOEvent (callbacks.getEventSource(), 81, 0, null), null);  // ACO start
				    					   articleStart = true;
				    					   imageSend = false;
				    					   barcodeSend = false;
				    					   searchIMG = false;
				    				   } 
				    				   
				    				   TunnelASB ta = tv.getTunnelASB();
				    				   if ( debug) { System.out.println("EVT: ASB Data are available " + ta); }
				    				   // A second ASB while a picture is awaited reports the
				    				   // missing picture and closes the item; this ASB is not
				    				   // marked, so the next pass starts a new item with it.
				    				   if ( searchIMG ) {
				    					   ErrorEvent errE = new ErrorEvent (
				    							   callbacks.getEventSource(), 
				    							   JposConst.JPOS_E_ILLEGAL, 
				    							   91,   // no picture
				    							   JposConst.JPOS_EL_INPUT, 
				    							   JposConst.JPOS_ER_CLEAR);
				    					   if ( debug) { System.out.println("#########> EVT event ASB NO PICTURE"); }
				    					   putEvent (errE, null );
				    					   imageSend = true;
				    				   } else {
				    					   // At most MAX_LIST_ELEMET - 1 (63) elements can be
				    					   // marked per pass. One more raises an exception; the marked
				    					   // ones are removed and the rest is taken after 1 s.
				    					   if (idel < MAX_LIST_ELEMET -1 ) { delList[idel++] = i; }
				    					   else { throw new Exception("EVT: too much elements for deleting."); }
				    					   // An ASB before any article means the item had no bar
				    					   // code, which is reported once as 92.
				    					   if (!barcodeSend) {			                    				  
				    						   if ( debug) { System.out.println("#######> EVT event ASB NO BARCODE"); }				    				  
				    						   putEvent (
				    								   new ErrorEvent (callbacks.getEventSource(), 
				    										   JposConst.JPOS_E_ILLEGAL, 
				    										   92,   // no barcode
				    										   JposConst.JPOS_EL_INPUT, 
				    										   JposConst.JPOS_ER_CLEAR), 
				    								    null);
				    						   barcodeSend = true;
				    					   }
				    				   }
				    				   // If the picture already came, the item ends here;
				    				   // otherwise the thread starts waiting timeout_next_element
				    				   // ms for it.
				    				   if (imageSend) {
				    					   if ( debug) { System.out.println("#######> EVT event ASB ACO_END"); }
				    					   putEvent (new DirectIOEvent (callbacks.getEventSource(), 82, 0, null), null);  // ACO end
				    					   // Waits up to 1 s until postDirectIOEvent has handled
				    					   // event 82, so the next item's start does not reset
				    					   // imgFiles and storeFile before this item's pictures
				    					   // are deleted.
				    					   synchronized (syncEndDirectIO) { if (waitEndItem) { syncEndDirectIO.wait(1000); } } // wait until DirectIOEvent 82 is delivered
				    					   waitEndItem = false;
				    					   articleStart = false;
				    					   imageSend = false;
				    					   searchIMG = false;
				    					   timeout   = 0;                	
				    				   } else {
				    					   searchIMG = true;
				    					   timeout   = timeout_next_element;
				    				   }
				    				   break;

				    			case TunnelVectorElement.TYPE_ARTICLE:
				    				if (debug) { System.out.println("EVT: ARTICLE received"); }                    
				    				// An article arriving while a picture is awaited belongs to
				    				// the next item; it stays queued, and isarticle pauses the
				    				// walk until new data arrives or the timeout closes the
				    				// current item.
				    				if ( searchIMG ) { 
				    					if (debug) { System.out.println("EVT: ARTICLE wait for image go on"); }
				    					isarticle = true; 
				    					break;	                    	
				    				}	                    

				    				if ( !articleStart ) 
				    				{
				    					vImage.clear();
				    					storeFile = 0;              
				    					directTransNr = 0;
				    					waitEndItem = true;       
				    					if ( debug) { System.out.println("#########> EVT event ARTICLE ACO_START"); }
				    					putEvent (new DirectIOEvent (callbacks.getEventSource(), 81, 0, null), null);
				    					articleStart = true;
				    					imageSend = false;
				    					searchIMG = false;
				    					timeout   = timeout_next_element;
				    				}

				    				// article2User posts the labels and returns true, so
				    				// barcodeSend becomes true and the article is marked for
				    				// removal.
				    				if ( barcodeSend = article2User (tv) ) {
				    					if (idel < MAX_LIST_ELEMET -1 ) { delList[idel++] = i; }
				    					else { throw new Exception("EVT: too much elements for deleting."); } 
				    					break;
				    				}
				    				break;
	                            
				    			case TunnelVectorElement.TYPE_IMAGE:
				    				if (debug) {System.out.println("EVT: IMAGE received"); }
				    				if ( !articleStart ) 
				    				{
				    					vImage.clear();
				    					storeFile = 0;
				    					directTransNr = 0;
				    					waitEndItem = true;
				    					if ( debug) { System.out.println("#######> EVT event IMAGE ACO_START"); }
				    					putEvent (new DirectIOEvent (callbacks.getEventSource(), 81, 0, null), null);
				    					articleStart = true;               
		                        		barcodeSend = false;		                    					
				    					searchIMG = false;
				    					timeout   = timeout_next_element;                    
				    				}
				    				imageSend = true;
				    				ScanImage	cg = tv.getScanImage();
				    				// camera_id 255 marks a missing picture; it is reported as 91
				    				// and then closes the item like a picture that came after the
				    				// ASB.
				    				if ( cg.camera_id != 255 )
				    				{
				    					// A copy goes to vImage for directIO 1, while the file
				    					// name goes to imgFiles for deletion after event 82.
				    					ScanImage	camIO = new ScanImage(
				    														  cg.camera_id,
				    														  cg.transaction_nr,
				    														  cg.length, 
				    														  cg.BitsPerPixel,
				    														  cg.SizeX,
				    														  cg.SizeY,
				    														  cg.imgFrameNr,
				    														  cg.cam_image );

				    					imgFiles[storeFile++] = new String(cg.cam_image);
				    					directTransNr = cg.transaction_nr;
				    					directFrameNr = cg.imgFrameNr;

				    					synchronized (syncDataDirectIO) {
				    						vImage.addElement(camIO);
				    					}
				    					if ( debug) { System.out.println("#######> EVT event IMAGE IMAGE  transNr: " + cg.transaction_nr); }
				    					putEvent (new DirectIOEvent (callbacks.getEventSource(), 83, 0, null), null);  // picture available
				    				} else {
				    					ErrorEvent errE = new ErrorEvent (
				    							callbacks.getEventSource(), 
				    							JposConst.JPOS_E_ILLEGAL, 
				    							91,   // no picture
				    							JposConst.JPOS_EL_INPUT, 
				    							JposConst.JPOS_ER_CLEAR);
				    					if ( debug) { System.out.println("#########> EVT event ASB NO PICTURE"); }
				    					putEvent (errE, null );
				    					searchIMG = true;
				    				}

				    				// searchIMG is true here either because an ASB came earlier or
				    				// because the picture was missing; either way the item is
				    				// complete.
				    				if (searchIMG ) 
				    				{
				    					if ( debug) { System.out.println("#######> EVT event IMAGE ACO_END"); }
				    					putEvent (new DirectIOEvent (callbacks.getEventSource(), 82, 0, null), null);
				    					synchronized (syncEndDirectIO) { if (waitEndItem) { syncEndDirectIO.wait(1000); } }
				    					waitEndItem = false;
				    					articleStart = false;
				    					imageSend = false;
				    					searchIMG = false;
				    					timeout   = 0;
				    				}                    		
				    				if (idel < MAX_LIST_ELEMET -1 ) { delList[idel++] = i; }
				    				else { throw new Exception("EVT: too much elements for deleting."); }                               
				    				break;
	                                                    
				    			// Elements of unknown or unset type are only removed.
				    			default:
				    				if (idel < MAX_LIST_ELEMET -1 ) { delList[idel++] = i; }
				    				else { throw new Exception("EVT: too much elements for deleting."); }                               
				    				if (debug) { System.out.println("EVT: unknown data "); }
				    				break;
				    			} // switch type of element
				    		} // for loop for element search
	                
				    		/**
				    		 * delete the processed tunnel elements 
				    		 */
				    		synchronized (syncDataReceived) {                         
		                        // Marks were stored in rising index order, so removing from the
		                        // highest slot down keeps the lower indices valid; idata is reused
		                        // here, and the continue reads the size again.
		                        for (int i= MAX_LIST_ELEMET -1; i >= 0; i--) {
		                        	if ( (idata = delList[i]) != -1 ) {
		                        		vTunnel.removeElementAt (idata); 
		                        		delList[i] = -1;                              
		                        	}
				    		    }
		            		}
				    		continue;
						}
					}  // check if ( idata != 0
				    	
				    isarticle = false;
	 
				    // The size is compared again under the lock producers notify with, so an
				    // element queued since the loop start is handled without waiting, and a later
				    // one ends the wait.
				    if ( timeout == 0 ) {
				    	
				    	synchronized (syncDataReceived) {
                	
				    		int idata_2 = vTunnel.size();
				    		if ( idata == idata_2 ) { syncDataReceived.wait(1000); }
                    
				    	}
				    	// The X5 thread ends once the device is disabled.
				    	if ( ! deviceEnabled ) { break; }
				    } else { // timeout 				   
				    	
					    long start = System.currentTimeMillis();                
					    synchronized (syncDataReceived) {

					    	int idata_2 = vTunnel.size();
					    	if ( idata == idata_2 ) { syncDataReceived.wait(timeout); }
					    }
				    	if ( ! deviceEnabled ) { break; }
				    	
	                	long endt = System.currentTimeMillis();
	                         
	                	// The wait ran out without new data: an open item is closed with 92 and 91
	                	// for its missing parts and then event 82; for example, an ASB with no
	                	// picture within 4000 ms gives 91 and then 82.
	                	if ( endt - start >= timeout ) {
	                		if ( articleStart ) {
	                			if ( debug) { System.out.println("EVT:  timeout send ACO-END"); }               			
	                			if ( !barcodeSend) {
	                				if ( debug) { System.out.println("#######> EVT event timeout NO BARCODE"); }
	                				putEvent (
	                						new ErrorEvent (callbacks.getEventSource(), 
	                								JposConst.JPOS_E_ILLEGAL, 
	                								92,   // no barcode
	                								JposConst.JPOS_EL_INPUT, 
	                								JposConst.JPOS_ER_CLEAR), 
	                						null); }
				    				if ( ! imageSend ) {
				    					ErrorEvent errE = new ErrorEvent (
				    							callbacks.getEventSource(), 
				    							JposConst.JPOS_E_ILLEGAL, 
				    							91,   // no picture
				    							JposConst.JPOS_EL_INPUT, 
				    							JposConst.JPOS_ER_CLEAR);
				    					if ( debug) { System.out.println("#######> EVT event timeout NO PICTURE"); }
				    					putEvent (errE, null );
				    				}
				    				articleStart = false;
				    				searchIMG = false;
				    				timeout = 0;
                        			if ( debug) { System.out.println("#######> EVT event timeout ACO END"); }
				    				putEvent (new DirectIOEvent (callbacks.getEventSource(), 82, 0, null), null);
				    				synchronized (syncEndDirectIO) { if (waitEndItem) { syncEndDirectIO.wait(1000); } }
				    				waitEndItem = false;
	                                
				    			} // end articleStart
	                	}
				    } // else timeout	
			    }
				catch (Exception e) { 			
		                 logger.error ("Barcode Events WaitSate with error: %s", e.getMessage());
		                 // The elements marked before the pass was aborted have been delivered: they are
		                 // removed as after a whole pass, unless clearInput has emptied the vector since.
		                 synchronized (syncDataReceived) {
		                     for (int i= MAX_LIST_ELEMET -1; i >= 0; i--) {
		                         if ( delList[i] != -1 && delList[i] < vTunnel.size() ) { vTunnel.removeElementAt (delList[i]); }
		                         delList[i] = -1;
		                     }
		                 }
		                 // After an error the thread pauses 1 s before the next pass.
		                 try { Thread.sleep(1000); }  catch(InterruptedException ie) {}
		                 continue;
				}
		    } // while !finished
		    if (debug) { System.out.println("@@@@@@@@@@  TunnelScanner EVENT background has finished "); }
		    logger.debug("TunnelScanner EVENT background has finished");
	  	}
	 } /*class EVTThread1 extends Thread */
  
  /**
   * Event thread for X6: takes the article and image elements from the
   * tunnel vector and delivers them as events to the user
   */
  public class EVTThread6 extends Thread {
	  public boolean finEVTAsyncThread = false;
	  /**
	   * X6 variant without ASB: an item ends once both its article and its picture element were
	   * handled, in either order, or when timeout_next_element ms pass without the missing part.
	   * BCRThread6 queues a picture element right after the article when one is available, so both
	   * usually meet in one pass.
	   */
	  public void run() {

			int idata;
			boolean articleStart	= false;
			boolean imageSend	= false;
			boolean barcodeSend	= false;
			
			int delList[] = new int [MAX_LIST_ELEMET];
			
			for (int i=0; i< MAX_LIST_ELEMET; i++) { delList[i] = -1; }
	    	
		    int timeout = 0; 
		    
			if (debug) { System.out.println("ScannerTunnel Event Thread started..."); }
			logger.trace("ScannerTunnel Event Thread started..."); 
			                 
		    while (! finEVTAsyncThread) {
			    try {
			    	
			    	idata = vTunnel.size();
			    	if ( idata != 0 ) {
				    	if (debug) {System.out.println("Elements of vector: " + idata); }
		    
				    	if ( idata > 0 ) {
				    		int idel = 0;		
	                     
				    		for(int i = 0; i < idata; i++) {
	                    
				    			TunnelVectorElement tv = null; 
	                    
				    			int cnt = 10;
				    			// As in EVTThread1, an element still incomplete after ten 100 ms
				    			// polls is removed and the pass is aborted.
				    			while (true) {
				    				tv = (TunnelVectorElement)vTunnel.elementAt(i);
	                        		if ( !tv.isCompleted ) {
	                        			if (cnt-- == 0) 
	                        			{ 
	                        				vTunnel.removeElementAt(i);
	                        				logger.error(" Element not completed delete now");
	                        				throw new Exception("EVT: Element won't completed"); 
	                        			}                 
	                        			try { Thread.sleep(100); } catch(InterruptedException e){}
	                        		}
	                           		else break;
					    		}
	                    
				    			switch (tv.getType()) {
	                            
				    			case TunnelVectorElement.TYPE_ARTICLE:
				    				if (debug) { System.out.println("EVT: ARTICLE received"); }                    

				    				if ( !articleStart ) 
				    				{
				    					vImage.clear();
				    					storeFile = 0;              
				    					directTransNr = 0;
				    					waitEndItem = true;       
								    	logger.trace("#########> EVT event ARTICLE ACO_START");
				    					putEvent (new DirectIOEvent (callbacks.getEventSource(), 81, 0, null), null);  // ACO start
				    					articleStart = true;
				    					imageSend = false;
				    					timeout   = timeout_next_element;
				    				}
		                    		// barcodeSend is set before the call, so a picture handled
		                    		// later in this pass closes the item.
		                    		barcodeSend = true;		                    					                    		
				    				if ( barcodeSend = article2User (tv) ) {
				    					if (idel < MAX_LIST_ELEMET -1 ) { delList[idel++] = i; }
				    					else { throw new Exception("EVT: too much elements for deleting."); } 
				    				}
				    				// If the item's picture was already handled, the article
				    				// completes the item.
				    				if (imageSend) {
		                     			logger.error("#######> EVT event IMAGE ACO_END");
				    					putEvent (new DirectIOEvent (callbacks.getEventSource(), 82, 0, null), null);  // ACO end
				    					synchronized (syncEndDirectIO) { if (waitEndItem) { syncEndDirectIO.wait(1000); } } // wait until DirectIOEvent 82 is delivered
				    					waitEndItem = false;
				    					articleStart = false;
				    					imageSend = false;
		                        		barcodeSend = false;		                    					
				    					timeout   = 0;                	
				    				}
				    				break;
	                            
				    			case TunnelVectorElement.TYPE_IMAGE:
				    				if (debug) {System.out.println("EVT: IMAGE received"); }
				    				if ( !articleStart ) 
				    				{
				    					vImage.clear();
				    					storeFile = 0;
				    					directTransNr = 0;
				    					waitEndItem = true;
				    					logger.error("#######> EVT event IMAGE ACO_START");
				    					putEvent (new DirectIOEvent (callbacks.getEventSource(), 81, 0, null), null);
				    					articleStart = true;               
		                        		// A picture that starts an item waits for its article,
		                        		// since barcodeSend is cleared.
		                        		barcodeSend = false;		                    					
				    					timeout   = timeout_next_element;                    
				    				}
				    				imageSend = true;
				    				ScanImage	cg = tv.getScanImage();
		                     		logger.error("EVT event IMAGE IMAGE  camera_id: " + cg.camera_id + " transNr: " + cg.transaction_nr);
				    				if ( cg.camera_id != 255 )
				    				{
				    					ScanImage	camIO = new ScanImage(
				    														  cg.camera_id,
				    														  cg.transaction_nr,
				    														  cg.length, 
				    														  cg.BitsPerPixel,
				    														  cg.SizeX,
				    														  cg.SizeY,
				    														  cg.imgFrameNr,
				    														  cg.cam_image );

				    					imgFiles[storeFile++] = new String(cg.cam_image);
				    					directTransNr = cg.transaction_nr;
				    					directFrameNr = cg.imgFrameNr;

		                     			logger.error("--->dircetTransNr: " + directTransNr + " --->dircetFrameNr: " + directFrameNr);

				    					synchronized (syncDataDirectIO) {
				    						vImage.addElement(camIO);
				    					}
		                     			logger.trace("#######> EVT event IMAGE IMAGE  transNr: " + cg.transaction_nr);
				    					putEvent (new DirectIOEvent (callbacks.getEventSource(), 83, 0, null), null);  // picture available
				    				} else {
		                     			logger.error("EVT: No picture found send NO_PICTURE");
				    					ErrorEvent errE = new ErrorEvent (
				    							callbacks.getEventSource(), 
				    							JposConst.JPOS_E_ILLEGAL, 
				    							91,   // no picture
				    							JposConst.JPOS_EL_INPUT, 
				    							JposConst.JPOS_ER_CLEAR);
				    					if ( debug) { System.out.println("#########> EVT event ASB NO PICTURE"); }
				    					putEvent (errE, null );
				    				}

				    				// If the article was handled first, the picture completes the
				    				// item.
				    				if (barcodeSend ) 
				    				{
		                     			logger.trace("#######> EVT event IMAGE ACO_END");
				    					putEvent (new DirectIOEvent (callbacks.getEventSource(), 82, 0, null), null);
				    					synchronized (syncEndDirectIO) { if (waitEndItem) { syncEndDirectIO.wait(1000); } }
				    					waitEndItem = false;
				    					articleStart = false;
				    					imageSend = false;
		                        		barcodeSend = false;		                    					
				    					timeout   = 0;
				    				}                    		
				    				if (idel < MAX_LIST_ELEMET -1 ) { delList[idel++] = i; }
				    				else { throw new Exception("EVT: too much elements for deleting."); }                               
				    				break;
	                                                    
				    			default:
				    				if (idel < MAX_LIST_ELEMET -1 ) { delList[idel++] = i; }
				    				else { throw new Exception("EVT: too much elements for deleting."); }                               
				    				if (debug) { System.out.println("EVT: unknown data "); }
				    				break;
				    			} // switch type of element
				    		} // for loop for element search
	                
				    		synchronized (syncDataReceived) {
                         
		                        // Each element marks at most one slot, so scanning slots from
		                        // idata-1 downward covers every mark.
		                        for (int i= idata-1; i >= 0; i--) {
		                        	if ( (idata = delList[i]) != -1 ) {
		                        		vTunnel.removeElementAt (idata); 
		                        		delList[i] = -1;                              
		                        	}
				    		    }
		            		}
				    		continue;
						}
					}  // check if ( idata != 0

				    if ( timeout == 0 ) {
				    	
				    	synchronized (syncDataReceived) {                	
				    		int idata_2 = vTunnel.size();
				    		if ( idata == idata_2 ) { syncDataReceived.wait(1000); }
				    	}
				    	// The X6 thread survives disable and ends only when the service is no
				    	// longer open.
				    	if ( !opened ) { break; }
				    } else { // timeout
					    long start = System.currentTimeMillis();                
					    synchronized (syncDataReceived) {
					    	int idata_2 = vTunnel.size();
					    	if ( idata == idata_2 ) { syncDataReceived.wait(timeout); }
					    }
				    	if ( ! opened ) { break; }
				    	// While disabled, an item in progress is not closed by the timeout.
				    	if ( ! deviceEnabled ) { continue; }
				    	
	                	long endt = System.currentTimeMillis();
				    			                         
	                	if ( endt - start >= timeout ) {
	                		if ( articleStart ) {
		                        logger.error("EVT:  timeout send ACO-END");
	                			if ( !barcodeSend) {
	                				logger.error("#######> EVT event timeout NO BARCODE");
	                				putEvent (
	                						new ErrorEvent (callbacks.getEventSource(), 
	                								JposConst.JPOS_E_ILLEGAL, 
	                								92,   // no barcode
	                								JposConst.JPOS_EL_INPUT, 
	                								JposConst.JPOS_ER_CLEAR), 
	                						null); }
				    			if ( ! imageSend ) {
	                        		logger.error("#######> EVT event timeout NO PICTURE");
				    				ErrorEvent errE = new ErrorEvent (
				    							callbacks.getEventSource(), 
				    							JposConst.JPOS_E_ILLEGAL, 
				    							91,   // no picture
				    							JposConst.JPOS_EL_INPUT, 
				    							JposConst.JPOS_ER_CLEAR);
				    				putEvent (errE, null );
				    			}
				    			articleStart = false;
				    			timeout = 0;
				    			logger.trace("#######> EVT event timeout ACO END");
				    			putEvent (new DirectIOEvent (callbacks.getEventSource(), 82, 0, null), null);
				    			synchronized (syncEndDirectIO) { if (waitEndItem) { syncEndDirectIO.wait(1000); } }
				    			waitEndItem = false;
                                
				    		} // end articleStart
	                	}
				    } // else timeout	
			    }
			    catch (Exception e) { 			
		                 logger.error ("Barcode Events WaitSate with error: %s", e.getMessage());
		                 // The elements marked before the pass was aborted have been delivered: they are
		                 // removed as after a whole pass, unless clearInput has emptied the vector since.
		                 synchronized (syncDataReceived) {
		                     for (int i= MAX_LIST_ELEMET -1; i >= 0; i--) {
		                         if ( delList[i] != -1 && delList[i] < vTunnel.size() ) { vTunnel.removeElementAt (delList[i]); }
		                         delList[i] = -1;
		                     }
		                 }
		                 try { Thread.sleep(1000); }  catch(InterruptedException ie) {}
		                 continue;
				}
		    } // while !finished
		    if (debug) { System.out.println("@@@@@@@@@@  TunnelScanner EVENT background has finished "); }
		    logger.debug("TunnelScanner EVENT background has finished");
	  	}
	 } /*class EVTThread6 extends Thread */

     /**
      * Thread for receiving Barcode from X5 Scanner data
      */
	 public class BCRThread1 extends Thread {
		  public boolean finBCRAsyncThread = false;

	  	/**
	  	 * Waits on the library for each bar code packet with timeout -1 and turns each one into an
	  	 * article element; input returned after disable ends the thread.
	  	 */
	  	public void run() {

	  			TunnelVectorElement tve;
	  			long transaction_nr	= 0;
	  			int timeout			= -1;
	  			int length			= 0 ;        
	  			int wn_vendor		= 0 ;
	  			int packet_status   = 0 ;
	  			int extended_status = 0  ;
	  			byte wn_specific	= 0x00;
	  			byte wn_version		= 0x00;
	  			byte label_count   = 0;
	  			byte[]  bcr_label = new byte[256];
	  			
	  			long bcrInfo[];
	  			
				if (debug) { System.out.println("ScannerTunnel BCR Thread started..."); }
		
				logger.trace("ScannerTunnel BCR Thread started..."); 
	  			
	  			while (! finBCRAsyncThread) {
	  			    // wait for barcode data
	  				// (calls the function waitInput of the library)
	  				if (debug) { System.out.println("---------> READ Barcode from Scanner <---------"); }
	  					try 
	  					{
	  						
	  						tve = null; 
	  						// bcr_label is reused for every packet; ScanArticle copies length
	  						// bytes out of it.
	  						length			= theBCR.waitForBarcode (bcr_label, timeout);
		                    if ( deviceEnabled ) {
	
	  							if ( length > 0 ) {			
	
	  								if (debug) { System.out.println(time2String() + "------> TAEST: barcode received"); }
		                               
	  								tve = new TunnelVectorElement();
	  								// The element is queued empty and filled afterwards; the event
	  								// thread waits up to about 1 s for it to be completed.
	  								vTunnel.addElement(tve);
		                                    
	  								if (debug) { System.out.println(time2String() + "------> TAEST: barcode added into TunnelVector Label: <" + new String(bcr_label) + ">"); }
		                                    
	  								// getBCRInfo fields used: 0 transaction number, 1 vendor, 2
	  								// specific byte, 3 version, 4 packet status, 5 extended
	  								// status, 6 label count.
	  								bcrInfo = theBCR.getBCRInfo();
	  								transaction_nr		= bcrInfo[0];
	  								wn_vendor			= (int) bcrInfo[1];
	  								packet_status 		= (int) bcrInfo[4];
	  								extended_status		= (int) bcrInfo[5];
	  								wn_specific			= (byte) bcrInfo[2];
	  								wn_version			= (byte) bcrInfo[3];
	  								label_count		= (byte) bcrInfo[6];
	
	  								if (debug) { System.out.println("--> BCR Info: TransNr:" + transaction_nr + 
	          								" Vendor:" + wn_vendor + 
	          								" Specific:" + wn_specific + 
	          								" Version:" + wn_version + 
	          								" State:" + packet_status + 
	          								" ExtState:" + bcrInfo[5] + 
	          								" Prefix:" + bcrInfo[6]);
	  								}
		                                    
		                               // Build a Barcode Scan Element 
	  								ScanArticle scanArticle = new ScanArticle(
	  										transaction_nr,
	  										length, 
	  										wn_vendor, 
	  										packet_status, 
	  										extended_status, 
	  										wn_specific, 
	  										wn_version, 
	  										label_count, 
	  										bcr_label );
	  								tve.setScanArticle(scanArticle);
	
	  								// Notifying under syncDataReceived wakes the event thread if
	  								// it is waiting for new data.
	  								synchronized (syncDataReceived) {
	  									syncDataReceived.notify();
	  								}
	  								if (debug) {System.out.println("New Barcode Scanner State: " + state); }
		                               
	  							}
	  							else    { if (debug) { System.out.println(time2String() + "Barcode back but length == 0"); } }    
	  						}
		                    else { break; }
	  					}
	  					catch (Exception e) { 
	  			                 logger.error ("Barcode Scanner X5 WaitSate with error: %s", e.getMessage());
	  			                 try { Thread.sleep(1000); }  catch(InterruptedException ie) {}
	  			                 continue;
	  					}
	                } // end while(!finBCRAsnycThread)
	                if (debug) { System.out.println("@@@@@@@@@@  TunnelScanner BARCODE background has finished "); }
	                logger.debug("TunnelScanner BARCODE background has finished");

	      	}
	     }

	  
  	   /**
  	    * Thread for receiving Barcode from X6 Scanner data
  	    */
  	 public class BCRThread6 extends Thread {
  		  public boolean finBCRAsyncThread = false;
  	
  	  		/**
  	  		 * Handles two kinds of X6 packets: capture packets (status 128) record a frame number
  	  		 * in vTmpImage, and bar code packets queue an article element followed, when pending
  	  		 * entries exist, by a picture element chosen by frame number.
  	  		 */
  	  		public void run() {
  	
  	  			TunnelVectorElement tve;
  	  			long transaction_nr	= 0;
  	  			int timeout			= -1;
  	  			int length			= 0 ;        
  	  			int wn_vendor		= 0 ;
  	  			int packet_status   = 0 ;
  	  			int extended_status = 0  ;
  	  			byte wn_specific	= 0x00;
  	  			byte wn_version		= 0x00;
  	  			byte label_count   = 0;
  	  			byte[]  bcr_label = new byte[256];
  	  			
  	  			long bcrInfo[];
  	  			
		  		int vsize = 0;
		  		int nextNr = 0;
		  		// Receives the picture's file name from getPicture; MAX_FILE_LEN bytes at most.
		  		byte cam_image[] = new byte[MAX_FILE_LEN];

				if (debug) { System.out.println("ScannerTunnel BCR Thread started..."); }
		
				logger.trace("ScannerTunnel BCR Thread started..."); 
  	  			
  	  			while (! finBCRAsyncThread) {
  	  			    // wait for barcode data
  	  				// (calls the function waitInput of the library)
  	  					try {
  	  						
  	  						tve = null; 
  	  						length			= theBCR.waitForBarcode (bcr_label, timeout);
  	                                // break after disabled without exception
  	          		                if ( !opened ) { break; }
  	          		                // Labels read while disabled are dropped; the thread keeps
  	          		                // running until the service is closed.
  	          		                if ( !deviceEnabled ) {
  	        		                	try { Thread.sleep(50); }
  	        		                	catch(InterruptedException e){}
  	          		                	continue; // jump over label barcode while device is disabled
  	          		                }
  	                             		  								
	  								bcrInfo = theBCR.getBCRInfo();
	  								transaction_nr		= bcrInfo[0];
	  								wn_vendor			= (int) bcrInfo[1];
	  								packet_status 		= (int) bcrInfo[4];
	  								extended_status		= (int) bcrInfo[5];
	  								wn_specific			= (byte) bcrInfo[2];
	  								wn_version			= (byte) bcrInfo[3];
	  								label_count			= (byte) bcrInfo[6];
	  								// Fields 7 and 8 add the camera id and frame number to the
	  								// fields BCRThread1 uses.
	  								long imgFrameNr			=  bcrInfo[8];
	  								char cameraID		= (char) bcrInfo[7]; 

	  								// a capture packet only announces the frame number of a picture
                                   if ( packet_status == 128  ) 
                                   {

                                	   TempScanImage tv = null;
                                       int ielement = vTmpImage.size() - 1; 

                            		   logger.trace("DS ###-> BARCODE Trigger: TransNr:" + transaction_nr + 
                                		   " Elements: " + ielement + " PacketState:" + packet_status + " ExtState:" + bcrInfo[5] + " FrameNr:" + bcrInfo[8] + " Labels:" + bcrInfo[6] );

                                	   // Bounds vTmpImage: when it holds more than maxImages
                                	   // entries the oldest is dropped; with maxImages 100, a
                                	   // 101st pending entry removes the first.
                                	   if ( ielement >= maxImages ) {
                                		   logger.debug("DS Delete 1 Element ");
                                		   vTmpImage.removeElementAt(0); 
                                		   ielement = vTmpImage.size() - 1;
                                	   }
                                       boolean success = false;
                                       // The frame number goes into the newest entry if CAMThread6
                                       // created it without one; otherwise a new entry is appended
                                       // for the picture still to come.
                                       if ( ielement >= 0 ) {
                                    	   tv = (TempScanImage) vTmpImage.elementAt (ielement); 
                                    	   if ( ! tv.getIsFrame() ) {
                                    		   tv.setFrameNumber (cameraID, imgFrameNr );
                                    		   logger.trace("DS-   BARCODE: element used: "+ ielement + " FrameNr: " + imgFrameNr);
                                    		   success = true;
                                    	   }
                                       }
                                       if ( ! success ) {
                                    	   TempScanImage camimg = new TempScanImage();
                                    	   vTmpImage.addElement(camimg);
                                    	   ielement = vTmpImage.size() - 1;
                                    	   logger.trace("DS-  BARCODE: new element Nr:"+ ielement + " FrameNr: " + imgFrameNr);
                                    	   tv = (TempScanImage) vTmpImage.elementAt (ielement); 
                                    	   tv.setFrameNumber (cameraID, imgFrameNr );
  	                                   }
                                   } else {
                                	   	tve = new TunnelVectorElement();
                                	    vTunnel.addElement(tve);
                                	    
                                	   	// Only these exact values are known; any other, including
                                	   	// UNSAFE, FRAGMENT and IRRSHAPE, clears length and label
                                	   	// count, so article2User reports 92 (no bar code).
                                	   	switch ( extended_status ) {
                                	   		case EXTEND_NOTHING:
          	                                  if (length == 0 ) logger.warn("Label signaled without length - not allowed ");
                                	   		   break;
                                	   
                                	   		case EXTEND_NOREAD:
          	                                    if (length != 0 ) { 
          	                                    	if ( logger.isWarnEnabled() ) { 
          	                                    	    logger.warn("No Read signaled with data length - not allowed "); 
          	                                    	    length = 0;
          	                                    	}
          	                                    }
                                	   		   break;
                                	   
                                	   		case EXTEND_MULTIBCR:
          	                                    logger.warn("Multibarcode found labels: " + label_count + " length of labels: " + length); 
                                	   			break;
                                	   
                                	   		case EXTEND_NOTMATCH:
          	                                    logger.warn("Item not matched Labels found " + label_count + " length of labels: " + length); 
                                	   			break;
                                	   			
                                	   		case EXTEND_MULTIITM:
                                	   			logger.warn("Item too close Labels found " + label_count + " length of labels: " + length); 
                                	   			break;
                                	   	    
                                	   			
                                	   		default: 
                                	   			length = 0;
                                	   			label_count = 0;
                                	   			logger.warn ("unknown or not implemented extStatus: %d", Integer.valueOf(extended_status) );
                                	   			break;
                                	   	}
                                	   	
                                	   	logger.trace("======= ##### @@@@@ --> BARCODE Data: TransNr:"+ transaction_nr + 
                                		   " PacketState:" + packet_status + " ExtState:" + bcrInfo[5] + " FrameNr:" + bcrInfo[8] + " Labels:" + bcrInfo[6] );

                                	   	ScanArticle scanArticle = 
                                	   		new ScanArticle(
                                				  transaction_nr, 
                                                  length, 
                                                  wn_vendor, 
                                                  packet_status, 
                                                  extended_status, 
                                                  wn_specific, 
                                                  wn_version, 
                                                  label_count, 
                                                  bcr_label );
									 
                                	   	tve.setScanArticle(scanArticle);

                                	   TempScanImage tv = null;
                                	   vsize = vTmpImage.size();
                                	   boolean success = false;

                                	   if (debug) {System.out.println ("BARCODE Data search for picture size: " + vsize); }

                                	   // With no pending entry, no picture element is queued, and
                                	   // the event thread closes the item by timeout with 91.
                                	   if ( vsize > 0 ) {
                                		   	tve = new TunnelVectorElement();
                                		   	vTunnel.addElement(tve);

                                		   nextNr  = 0;
                                		   logger.trace("BARCODE Data: TransNr:"+ transaction_nr + 
                                				   " PacketState:" + packet_status + " ExtState:" + bcrInfo[5] + " CameraID:" + bcrInfo[7] + " FrameNr:" + bcrInfo[8] + " Labels:" + bcrInfo[6] );
                                		   int i = 0;

                                		   // Search rule: the first entry with the label's frame
                                		   // is used if it has a picture, otherwise its neighbour
                                		   // i-1 or i+1 with a picture; an earlier entry with a
                                		   // picture and a newer frame is taken instead. Frames 15
                                		   // (picture), 16 (none) and 17 (picture) for label frame
                                		   // 16 choose 15.
                                		   for ( i = 0; i < vsize; i++) {	 
                                			   tv = (TempScanImage) vTmpImage.elementAt(i);
                                			   logger.trace("BARCODE Vector Element "+ i + " FrameNumber: "+ tv.imgFrameNr + " actual FrameNumber: "+ imgFrameNr + " Image available: "+tv.isImage + " picture number: " + tv.transaction_nr + " i: " + i);
                                			   if ( tv.imgFrameNr != imgFrameNr ) 
                                			   {
                                				   logger.error("Image not found "+tv.isImage );
                                				   if ( tv.isImage ) {
                                					   if ( tv.imgFrameNr > imgFrameNr ) {
                                						   logger.error("Frame "+imgFrameNr+" not found take Frame "+tv.imgFrameNr );
                     			   
                                						   if ( tv.isImage ) {
                                							   success = true;
                                							   logger.debug("Image available " + tv.isImage );
                                							   nextNr = i; 
                                							   break;
                                						   }
                                					   } // take the next newer frame with a picture
                                				   } // no Image in this element  
                                			   } // else found frame in this element 
                                			   else {
                                				   if (tv.isImage ) {
                                					   success = true;
                                					   logger.debug("Image available " + tv.isImage );
                                					   nextNr = i;
                                					   break;
                                				   } else {
                                					   logger.debug("BARCODE Data look next picture...");
                     	                      
                                					   if ( i > 0 ) {
                                						   tv = (TempScanImage) vTmpImage.elementAt(i - 1);
                                						   logger.trace("BARCODE Data is there a picture <"+tv.isImage +"> FrameNumber: " + tv.imgFrameNr );
                                						   if ( tv.isImage ) {
                                							   success = true;
                                							   nextNr = i - 1;
                                						   } else {
                                							   logger.debug("BARCODE Data look picture before ...");
                                							   if ( (i+1) < vsize ) 
                                							   {
                                								   tv = (TempScanImage) vTmpImage.elementAt(i+1);
                                								   logger.trace("BARCODE Data is there a picture "+tv.isImage + " FrameNumber: " + tv.imgFrameNr);
                                								   if ( tv.isImage ) {
                                									   success = true;
                                									   nextNr = i+1;
                                								   }
                                							   }  // end of if more after
                                						   } // end of if before
                                					   } // end of if first
                                					   break; // the search ends at the matching frame
                                				   } // end of if Image to Search
                                			   } // end of Image - else
                                		   } // end of search
	      			               
                                		   if (debug) { System.out.println("BARCODE Data picture found: " + success); }
	      			               
                                		   logger.debug("Image taken success  <" + success + "> Get NextNr.: " + nextNr);
                                		   if ( success ) {
	                                  				 
                                			   tv = (TempScanImage) vTmpImage.elementAt(nextNr);
                                			   logger.trace("BARCODE Data Nr. "+ nextNr +" get picture number: " + tv.transaction_nr);

                                			   // getPicture fills cam_image with the file name for
                                			   // the entry's transaction number; the entry leaves
                                			   // vTmpImage whether or not this succeeds.
                                			   length = theCAM.getPicture (MAX_FILE_LEN, (int) tv.transaction_nr, cam_image);
                          			               
                                			   if (debug) { System.out.println("BARCODE Data get picture length: " + length ); }

                                			   if ( length > 0 ) {

                                				   logger.trace("---> SET FrameNr transaction_nr : "+ tv.transaction_nr + " frameNr : "+tv.imgFrameNr );
                                				   
                                				   ScanImage	camimg = new ScanImage (
                                						   									tv.cameraID,
                                						   									tv.transaction_nr,
                                						   									length, 
                                						   									tv.BitsPerPixel,
                                						   									tv.SizeX,
                                						   									tv.SizeY,
                                						   									tv.imgFrameNr,
                                						   									cam_image);
                                				   tve.setScanImage(camimg);
                                				   vTmpImage.removeElementAt(nextNr);
                                			   } else {
                                				   // A failed fetch, like a search without a usable
                                				   // entry, yields camera id 255, which the event
                                				   // thread reports as 91.
                                				   ScanImage	camimg = new ScanImage (
                                						   									255,
                                						   									0,
                                						   									0, 
                                						   									0,
                                						   									0,
                                						   									0,
                                						   									0,
                                						   									null);
                                				   tve.setScanImage(camimg);
                                				   vTmpImage.removeElementAt(nextNr);
	                                					}
                                		   } else {
                                			   ScanImage	camimg = new ScanImage (
                                					   									255,
                                					   									0,
                                					   									0, 
                                					   									0,
                                					   									0,
                                					   									0,
                                					   									0,
                                					   									null);
                                			   tve.setScanImage(camimg);
                                		   }
                                	   }

                                	   synchronized (syncDataReceived) {
                                		   syncDataReceived.notify();
                                	   }
                                	   if (debug) { System.out.println("New Barcode Scanner State: " + state); }
                                   }
	  							}
	  						
	  					catch (Exception e) { 
	  			                 logger.error ("Barcode Scanner X6 WaitSate with error: %s", e.getMessage());
	  			                 try { Thread.sleep(1000); }  catch(InterruptedException ie) {}
	  			                 continue;
	  					}
	                } // end while(!finBCRAsnycThread)
	                if (debug) { System.out.println("@@@@@@@@@@  TunnelScanner BARCODE background has finished "); }
	                logger.debug("TunnelScanner BARCODE background has finished");

	      	}
	     }

  
	   /**
	    * Thread for receiving Status from Barcode Scanner Device
	    */
		  public class BCRThread2 extends Thread {
			  public boolean finBCR2AsyncThread = false;

		  	/**
		  	 * Waits for status changes of the bar code interface; the result is only printed under
		  	 * debug. The thread ends when the service is closed, or for X5 when disabled.
		  	 */
		  	public void run() {

		  			int timeout			= -1;
	  			    // This local hides the service's state field.
	  			    int state = 0;
	  			    
	  			    while (! finBCR2AsyncThread) {
		  			    // wait for a state change of the scanner
		  				if (debug) { System.out.println("---------> READ status from Scanner <---------"); }
		  				
		  				try {

		  					state = theBCR.waitForState (timeout);
		                         if ( ! opened ) { break;
		                         } else if ( (devType == 5) && !deviceEnabled ) { break;
		                         }
		  					
		  			        if (debug) {System.out.println("New Barcode Scanner State: " + state); }
		  					
		  					} catch (Exception e) { 
		  						logger.error ("Barcode Scanner Status WaitSate with error: %s", e.getMessage());
		  						try { Thread.sleep(1000); }  catch(InterruptedException ie) {}
		  						continue;
		  					}
	  			    } // end while(!finBCR2AsnycThread)
	  			    if (debug) { System.out.println("@@@@@@@@@@  TunnelScanner BARCODE STATE background has finished "); }
	  			    logger.debug("TunnelScanner BARCODE STATE background has finished");

	  		}
	  	 }

		  
  /**
   * Thread for receiving Image data from Camera (X5)
   */
	public class CAMThread1 extends Thread {
	  public boolean finCAMAsyncThread = false;

	  	/**
	  	 * X5 picture producer: each picture returned by waitForImage becomes an image element with
	  	 * camera id 1 and frame number 0; getCAMInfo supplies transaction number, bits per pixel
	  	 * and size at indices 0 to 3.
	  	 */
	  	public void run() {
	  	  long transaction_nr = 0;
	  	  int length		 = 0;     
	  	  int BitsPerPixel	 = 0; 
	  	  int SizeX			 = 0; 
	  	  int SizeY			 = 0; 
	  	  
	  	  int timeout		 = -1;

	  	  byte cam_image[] = new byte[MAX_FILE_LEN];
	  	  long camInfo[];
	  	
	  	  while ( ! finCAMAsyncThread ) {
	  		  try {
	  			  TunnelVectorElement tve = null;
	  			  length = theCAM.waitForImage (cam_image, timeout);
	  			  // A picture returned after disable ends the thread without being queued.
	  			  if ( deviceEnabled ) {
	  				  if ( length > 0 ) 
	  				  {
	  					  tve = new TunnelVectorElement();
	  					  vTunnel.addElement(tve);
	  					  if (debug) {System.out.println("---------> PICTURE read from CAM <---------"); }
		                         
	  					  camInfo = theCAM.getCAMInfo();
	  					  transaction_nr		= camInfo[0];
	  					  BitsPerPixel			= (int) camInfo[1];
	  					  SizeX					= (int) camInfo[2]; 
	  					  SizeY				    = (int) camInfo[3];
		                         
	  					  if (debug) { System.out.println("New Picture Transaction: " + transaction_nr + 
	  							  " BitsPerPixel: " + BitsPerPixel + " SizeX: " + SizeX + " SizeY: " + SizeY +
	  							  "Length: " + length + " Image: " + new String(cam_image) ); }                                    	
	  					  ScanImage camimg = new ScanImage (
	  							  								  1,
	  							  								  transaction_nr, 
	  							  								  length, 
	  							  								  BitsPerPixel,
	  							  								  SizeX,
	  							  								  SizeY,
	  							  								  0,
	  							  								  cam_image );
	  					  tve.setScanImage(camimg);
	  					  synchronized ( syncDataReceived ) {
	  						  syncDataReceived.notify();
	  					  }
	  				  }
	  				  else { if (debug) { System.out.println(time2String() + "picture but length == 0"); } }
	  			  } else { break; }
	  		  } catch (Exception e) { 
	  			  							if ( debug ) System.out.println ("CAM WaitSate with error: " + e.getMessage());
	  			  							try {Thread.sleep(1000); }  catch(InterruptedException ie) {}
	  			  							continue;
	  						}  
	  	  } // end while(!finCAMAsnycThread)
	  	  if (debug) {System.out.println("@@@@@@@@@@  TunnelScanner CAM IMAGE background has finished "); }
	  	  logger.debug("TunnelScanner CAM IMAGE background has finished");
	    }
	}

	
	  /**
	    * Thread for receiving Image data from Camera (X6)
	    */
		public class CAMThread6 extends Thread {
		  public boolean finCAMAsyncThread = false;

		  	/**
		  	 * X6 picture notification: only the transaction number and size are stored in
		  	 * vTmpImage, where BCRThread6 looks them up by frame; nothing is queued in vTunnel
		  	 * here.
		  	 */
		  	public void run() {
		  	  long transaction_nr = 0;
		  	  int length		 = 0;     
		  	  int BitsPerPixel	 = 0; 
		  	  int SizeX			 = 0; 
		  	  int SizeY			 = 0; 
		  	  
		  	  int timeout		 = -1;

		  	  long camInfo[];
		  	
		  	  while ( ! finCAMAsyncThread ) {
		  		  try {
		  			  length = theCAM.waitForImageID (timeout);
		  			  if ( !opened ) { break; }
		  			if ( !deviceEnabled ) {
		  				try { Thread.sleep(50); }
		  				catch(InterruptedException e){}
		  				continue;
		  			}
	                		  
                      camInfo = theCAM.getCAMInfo();
                      transaction_nr		= camInfo[0];
                      BitsPerPixel			= (int) camInfo[1];
                      SizeX					= (int) camInfo[2]; 
                      SizeY				    = (int) camInfo[3];
  		                
                      int ielement = vTmpImage.size() - 1; 
                      TempScanImage tv = null;
                      boolean success = false;
                      
                      if ( ielement >= maxImages ) {
                    	logger.trace("DS- CAM6 Delete 1 Element ");
                		vTmpImage.removeElementAt(0); 
                		ielement = vTmpImage.size() - 1;
                      }

                      success = false;
                      // The picture goes into the newest entry if it has none yet, for example
                      // after a capture packet recorded its frame; otherwise a new entry waits for
                      // its frame number.
                      if ( ielement >= 0 ) {
                    	  tv = (TempScanImage) vTmpImage.elementAt (ielement); 
                    	  if ( ! tv.getIsImage() ) {
                    		  tv.setTempScanImage (transaction_nr, length, BitsPerPixel, SizeX, SizeY, new byte[length] );
                    		  logger.trace("DS- CAM6 setImage element Nr:"+ ielement + " transNr " + transaction_nr);
                    		  success = true;
                    	  }
                      }

                      if ( ! success ) {
            	    	   TempScanImage camimg = new TempScanImage();
            	    	   vTmpImage.addElement(camimg);
            	    	   ielement = vTmpImage.size() - 1;
            	    	   logger.trace("DS-   PICTURE: new element Nr:"+ ielement + " transNr " + transaction_nr);
            	    	   tv = (TempScanImage) vTmpImage.elementAt (ielement); 
            	    	   tv.setTempScanImage (transaction_nr, length, BitsPerPixel, SizeX, SizeY, new byte[length] );
	                  }
	        	  } catch (Exception e) { 
		  			  logger.error ("Barcode Scanner WaitSate State X6 with error: %s", e.getMessage());
		  			  try { Thread.sleep(1000); }  catch(InterruptedException ie) {}
		  			  continue;
		  			}
		  		} // end while(!finCAMAsnycThread)
		  	  if (debug) {System.out.println("@@@@@@@@@@  TunnelScanner CAM IMAGE background has finished "); }
		  	  logger.debug("TunnelScanner CAM IMAGE background has finished");
		    }
		}

	  /**
	    * Thread for receiving Status from the CAM Device
	    */
		  public class CAMThread2 extends Thread {
			  public boolean finCAM2AsyncThread = false;

		  	/**
		  	 * Waits for status changes of the camera interface; the result is only printed under
		  	 * debug. The thread ends when the service is closed, or for X5 when disabled.
		  	 */
		  	public void run() {

		  		int timeout		= -1;
	  			int state       = 0;
	  			    
	  			    while (! finCAM2AsyncThread) {
		  			    // wait for a state change of the camera
		  				if (debug) { System.out.println("---------> READ status from CAM <---------"); }
		  				
		  				try {

		  					state = theCAM.waitForState (timeout);
	  			              
		  			        if ( ! opened ) { break;
		                         } else if ( (devType == 5) && !deviceEnabled ) { break;
		                         }
		  					
	  			            if (debug) { System.out.println("New Camera State: " + state); } 
		  					
		  					} catch (Exception e) { 
		  						logger.error ("Camera WaitSate with error: %s", e.getMessage());
		  						try { Thread.sleep(1000); } catch(InterruptedException ie) {}
		  						continue;
		  					}
	  			    } // end while(!finCAM2AsnycThread)
	  			    if (debug) { System.out.println("@@@@@@@@@@ TunnelScanner CAM STATE background has finished "); }
	  			    logger.debug("TunnelScanner CAM STATE background has finished");
	  			    }
	  	}

  /**
   * splits the label data of a scanned article into the single labels (separated by CR),
   * delivers a DataEvent for each label and an ErrorEvent for special extended states
   */
  protected boolean article2User(TunnelVectorElement tv) {
    ScanArticle cs = tv.getScanArticle();
    // An over-long article is reported as JPOS_E_FAILURE with extended code 1, plus a CIM entry
    // when monitoring is on.
    if (cs.length >= SCAN_MAX_BYTES) {
      logger.error("too much bytes in labels %d", Integer.valueOf(cs.length));
      ErrorEvent errE = new ErrorEvent (
          callbacks.getEventSource(), 
          JposConst.JPOS_E_FAILURE, 
          1, 
          JposConst.JPOS_EL_INPUT, 
          JposConst.JPOS_ER_CLEAR);
      putEvent( errE, null );
      if ( getCIMData && jcim != null ) {
        jcim.addMonitoringEntry (4, 111, 0, "error: Label too long", "Perhaps no trailer defined?");
      }
    }
    int i = 0;
    int istart = 0;
    int lcount = cs.label_count;
    // One pass per announced label: bytes are copied up to the next CR, which is consumed. K12345
    // CR B12345670 CR with label count 2 yields K12345 and B12345670; a count larger than the
    // number of labels yields empty labels.
    while (lcount > 0) {
      lcount--;
      // copy the next label up to the CR; the first 'X' of a leading "XX" is dropped
      for (; istart < cs.length; istart++) {
        // The skip applies only at index 0 when the next byte is also X, so XXabc becomes Xabc.
        if (cs.bcr_label[istart] != 'X' || istart != 0 || cs.bcr_label[istart + 1] != 'X') {
          if (cs.bcr_label[istart] == SCAN_TRAILER_CR) {
            istart++;
            break;
          }
          internalScanDataBuffer[i++] = cs.bcr_label[istart];
        }
      }
      byte[] b = new byte[i];
      System.arraycopy(internalScanDataBuffer, 0, b, 0, i);
      i = 0;
      // A null result means the check digit test of a cd 2 entry failed.
      WNScannerScanDataLabelInfo LI = ConvScanData(b);
      if (LI == null) {
        ErrorEvent errE = new ErrorEvent (
            callbacks.getEventSource(), 
            JposConst.JPOS_E_FAILURE, 
            1, 
            JposConst.JPOS_EL_INPUT, 
            JposConst.JPOS_ER_CLEAR);
        putEvent( errE, null );
        if ( getCIMData && jcim != null ) {
          jcim.addMonitoringEntry (4, 111, 0, "error: converting label erroneous", "check Digit not matching?");
        }
        logger.error("error: converting label erroneous (cd?)");
      } else {
        dataCount++;
        if (debug) { System.out.println("> BARCODE available DATAEvent <" + new String(b) + ">"); }
        // The label info travels as additional data and is unpacked by preDataEvent when the
        // DataEvent is delivered.
        putEvent(new DataEvent (callbacks.getEventSource(), 0), LI);
      }
      if (eventQueueIsFull()) {
        logger.warn ("warning: eventqueue full disabling scanner");
        doEnableScanner(CTL_DISABLE);
      }
    }
    lcount = cs.label_count;
    // After the labels, at most one ErrorEvent follows: 95, 96 or 94 for the listed extended
    // states, or 92 when the article announced no labels.
    switch (cs.extended_status) {
      case EXTEND_MULTIITM:
        logger.error("#######> Article2User MULTIITM found ASB BARCODE TOO CLOSE");
        putEvent(new ErrorEvent(callbacks.getEventSource(), JposConst.JPOS_E_ILLEGAL, 95, JposConst.JPOS_EL_INPUT, JposConst.JPOS_ER_CLEAR), null);
        break;
      case EXTEND_MULTIBCR:
        logger.error("#######> Article2User MULTIITM found ASB BARCODE MISMATCHED ");
        putEvent(new ErrorEvent(callbacks.getEventSource(), JposConst.JPOS_E_ILLEGAL, 96, JposConst.JPOS_EL_INPUT, JposConst.JPOS_ER_CLEAR), null);
        break;
      case EXTEND_NOTMATCH:
        logger.error("#######> Article2User NOTMATCH OBJECT found found ASB NOT Machted");
        putEvent(new ErrorEvent(callbacks.getEventSource(), JposConst.JPOS_E_ILLEGAL, 94, JposConst.JPOS_EL_INPUT, JposConst.JPOS_ER_CLEAR), null);
        break;
      default:
        if (lcount == 0) {
          logger.error("#######> Article2User no barcode found ASB NO BARCODE");
          putEvent(new ErrorEvent(callbacks.getEventSource(), JposConst.JPOS_E_ILLEGAL, 92, JposConst.JPOS_EL_INPUT, JposConst.JPOS_ER_CLEAR), null);
        }
        break;
    }
    // The only return is true; the event threads use it to mark the bar code part as delivered.
    return true;
  } // article2User

  /*
   * Notify from acoInterface that there are a state change event
   */
  		    
  public void statusUpdateOccurred (int status)
  {
      logger.debug("statusUpdateOccurred, status=%d", Integer.valueOf(status));
    
      // Ignored unless power notification is enabled; any status other than JPOS_PS_ONLINE sets
      // powerState to off/offline, while the raw status is still forwarded.
      if (powerNotify == JposConst.JPOS_PN_ENABLED) {
          if ( status == JposConst.JPOS_PS_ONLINE ) {
              powerState = JposConst.JPOS_PS_ONLINE;
              
              if ( getCIMData && jcim != null ) {
            	  jcim.addMonitoringEntry (2, 0, 5, "Scanner is online", "");
              }
          }
          else {
              powerState = JposConst.JPOS_PS_OFF_OFFLINE;
			  
              if ( getCIMData && jcim != null ) {
            	  jcim.addMonitoringEntry (4, 108, 0, "Scanner is off, offline, or disconnected", "");
              }
          }
          putEvent( new StatusUpdateEvent (callbacks.getEventSource(), status), null );
      }

      logger.debug("statusUpdateOccurred returns");
  }
    
  /*
   * Notify from acoInterface that there are an error update event
   */
  public void errorOccurred (int errorCode, int errorCodeExtended, String errorText)
  {
      logger.debug("errorOccurred: , errorCode=%d, errorCodeExtended=%d, errorText=%s", 
    		  			new Object[] { Integer.valueOf(errorCode), Integer.valueOf(errorCodeExtended), errorText});

      ErrorEvent errE = null;
      // JPOS_E_EXTENDED is passed on with extended code 0; other codes keep the extended code they
      // came with.
      if ( errorCode == JposConst.JPOS_E_EXTENDED) {
          errE = new ErrorEvent (callbacks.getEventSource(), 
                                    JposConst.JPOS_E_EXTENDED, 
                                    0, 
                                    JposConst.JPOS_EL_INPUT, 
                                    JposConst.JPOS_ER_CLEAR);            
      } else {
          errE = new ErrorEvent (callbacks.getEventSource(), 
                                    errorCode, 
                                    errorCodeExtended, 
                                    JposConst.JPOS_EL_INPUT, 
                                    JposConst.JPOS_ER_CLEAR);            
      }
      putEvent( errE, null );

      if ( getCIMData && jcim != null ) {
          jcim.addMonitoringEntry (4, errorCode, errorCodeExtended, errorText, "");
      }
      logger.debug("errorOccurred returns");
  }
    
  /**
   * receives the ASB data from the SPS DCAL and adds an ASB element to the
   * tunnel vector for each complete ASB block
   *
   * @param data received bytes
   * @param len number of receiving bytes
   */

  public void inputAvailable (final byte data[], final int len) {

	logger.trace("inputAvailable(): %d bytes received, deviceEnabled is %b, ('%s')", len, this.deviceEnabled, transformFromByteArray(data, 0, len)); 
	  
    // Bytes arriving while disabled are dropped; a block already started stays started.
    if (!this.deviceEnabled) return;
              
    for(int i=0; i < len;i++)  {
    	// ACK and NAK bytes are skipped everywhere, even inside a block, and are not counted.
    	if (( data[i] != ACK ) && ( data[i] != NAK )) {
    		if ( ! startedASB ) {
    			// Outside a block, bytes are discarded until one passes the start test, and that
    			// byte becomes byte 0 of ASBBuffer.
    			countASB = 0;
    			if (( data[i] & 0x93 ) == 0x10 ) {   // start of an ASB block
    				ASBBuffer[countASB] = data[i];
    				startedASB = true;
    				countASB = 1;
    			}
    		} else {
                 
    			if ( (debug) && ( countASB == 0) && (debug) ) { System.out.println(time2String() + "TAEST: ASB Start received"); }
    			ASBBuffer[countASB++] = data[i];

    			// The decision is made at the third byte: with the clock-sensor bit of
    			// ASBBuffer[2] clear, an ASB element is queued and the event thread woken; bytes
    			// four to seven are only stored.
    			if ( countASB == 3 ) {
    				int clockSensor = ASBBuffer[2] & ASB_CLOCK_SENSOR; 
                        
    				if ( clockSensor == 0x00 ) {         
    					if ( (debug) ) { System.out.println(time2String() + "------> TAEST: ASB completely received"); }
                            
    					newImageReady = true;

    					TunnelVectorElement tve = new TunnelVectorElement();
    					vTunnel.addElement(tve);

    					if ( (debug) ) { System.out.println(time2String() + "------> TAEST: ASB added into TunnelVector"); }
                        
    					// clockSensor is always 0 here, so every queued TunnelASB carries 0.
    					TunnelASB tasb = new  TunnelASB(clockSensor);
    					tve.setTunnelASBTunnel(tasb);
    					// now all data are received
                            
    					synchronized ( syncDataReceived ) {
    						syncDataReceived.notify();
    					}
                            
    				} else {
    					newImageReady = false;
    				}
    			}
    			if ( countASB == 7 )   // length of a plain ASB message
    			{
    				// After seven bytes the next byte passing the start test begins a new block.
    				startedASB = false;
    			}
    		}
    	}  // end of look for data - done
    } // for loop for single bytes
  } // end inputAvailable

  /**
   * method to retrive and process the DataEvent to deliver the scanned item to the user
   * This method will be called from the AbstractRetailDevice.checkEvents method.
   */
  protected boolean preDataEvent (Object additionalData, DataEvent e) {
	// serve the ScanDataLabelInfo Object that has been generated prior

	  boolean omitFirstByte = false;

	  WNScannerScanDataLabelInfo lI = (WNScannerScanDataLabelInfo)additionalData;
      if (lI == null) { return false; } 
                          
      // With omitUPCALeadingZero, a leading 0 is dropped from UPCA labels of 13 bytes and from
      // UPCA_S labels of 15 or 18 bytes, so 0036000291452 becomes 036000291452; scanData keeps the
      // raw data.
      if (omitUPCALeadingZero) {
          if (lI.scanDataLabel != null) {
            if (lI.scanDataLabel.length > 0) {
              if (lI.scanDataLabel[0] == 0x30) {
                if (lI.scanDataType == ScannerConst.SCAN_SDT_UPCA && lI.scanDataLabel.length == 13) {
                  omitFirstByte = true;
                }
                if (lI.scanDataType == ScannerConst.SCAN_SDT_UPCA_S && lI.scanDataLabel.length == 15) {
                  omitFirstByte = true;
                }
                if (lI.scanDataType == ScannerConst.SCAN_SDT_UPCA_S && lI.scanDataLabel.length == 18) {
                  omitFirstByte = true;
                }
              }
            }
          }
      }
      
      if (omitFirstByte) {
        scanData = lI.scanData;
        scanDataType = lI.scanDataType;
        scanDataLabel = new byte[lI.scanDataLabel.length - 1];
      	System.arraycopy(lI.scanDataLabel, 1, scanDataLabel, 0, scanDataLabel.length);
      } else {
        scanData = lI.scanData;
        scanDataType = lI.scanDataType;
        scanDataLabel = lI.scanDataLabel;
      }
      // Following the JavaPOS rule, each delivered DataEvent switches data events off until the
      // application sets DataEventEnabled again; dataCount drops by the delivered event.
      dataEventEnabled = false;
      dataCount--;

      return true;
  } // end of preEvent

  /**
   * method to retrive and process the DataEvent to deliver the scanned item to the user
   * This method will be called from the AbstractRetailDevice.checkEvents method.
   */
  protected void postDataEvent (Object additionalData, DataEvent e) {
	   // If the event handler enabled data events again, the enable command is requested; for
	   // CTL_ENABLE doEnableScanner returns without sending.
	   if ( deviceEnabled && dataEventEnabled  )  {
	     logger.debug("postDataEvent():activating scanner");
	     doEnableScanner(CTL_ENABLE);
	   }
  } // end of postEvent


  /**
   * method to complete an item after the DirectIOEvent 82 (ACO end) has been delivered:
   * the picture files are deleted and the waiting event thread is notified
   * This method will be called from the AbstractRetailDevice.checkEvents method.
   */
  protected void postDirectIOEvent (Object additionalData, DirectIOEvent e) {
	  // Only end event 82 is handled: the item's picture files are deleted when delFile is set,
	  // and the event thread waiting on syncEndDirectIO is released.
	  if ( e.getEventNumber() == 82 ) {
		  if (debug) {System.out.println("PostDirectIOEvent delete Image: delFile " + delFile); } 
		  if ( delFile ) {
			  for (int k=0; k < storeFile; k++) {
				  if (debug) {System.out.println("PostDirectIOEvent delete Image: " + imgFiles[k]); }
				  boolean success = (new File(imgFiles[k])).delete();
				  if (!success) {
					  logger.warn("Fail to delete picture %s", imgFiles[k]);
				  } 
			  }
			  vImage.clear();
			  storeFile = 0;
		  } 
		  // Cleared before notifying, so an event thread that has not started waiting yet skips
		  // the wait.
		  waitEndItem = false;
		  synchronized ( syncEndDirectIO ) {
			  syncEndDirectIO.notify();
		  }
	  }
  }
  
    /**
	   * convScanData() searches an array of ScanLabelTypes entries for the best match with
	   * the supplied ScanData
   */

  protected WNScannerScanDataLabelInfo ConvScanData(final byte[] scanDataGiven) {
	  
      int len = scanDataGiven.length;
      WNScannerScanDataLabelInfo labelInfo = new WNScannerScanDataLabelInfo(scanDataGiven, 0, ZEROBYTEARRAY);
      if ( debug ) System.out.println("ConvScanData(): len =" + len); 
      
      // Tries every entry and keeps the one with the longest matching header that also accepts the
      // length and pattern; on a tie the earlier entry stays.
      int found_idx = -1;
      int found_len = -1;
      boolean found = false;

      for (int i = 0; i < scanLabelTypes.length; i++) {
        found = false;
        int j = 0;
        // found is set only when all header bytes match, so data shorter than the header, or an
        // entry with an empty header, never matches.
        for (j = 0; j < scanLabelTypes[i].codeHeader.length && j < labelInfo.scanData.length; j++) {
          if (scanLabelTypes[i].codeHeader[j] != labelInfo.scanData[j]) {
            break;
          }
          if (j == scanLabelTypes[i].codeHeader.length - 1) {
            found = true;
          }
        }
        if (found) {
          int hLen = scanLabelTypes[i].codeHeader.length;
          found = false;
          // The length after the header must equal one of the lens values; 0 ends the list, and
          // 255, stored as -1, accepts any length.
          for (j = 0; j < scanLabelTypes[i].lens.length; j++) {
	    	  if ( debug ) System.out.println("ConvScanData(): scanLabelTypes[i].lens[j]="+scanLabelTypes[i].lens[j]); 
	    	  if (scanLabelTypes[i].lens[j] == 0) { break; }
            if (((int) scanLabelTypes[i].lens[j] & 0xff) == 0xff) {
              found = true;
              break;
            }
            if (scanLabelTypes[i].lens[j] == (len - hLen)) {
              found = true;
              break;
            }
          }
          if (found) {
            // A pattern of just * accepts everything; any other pattern must give 1 from
            // compareStringPattern over the data after the header.
            if (scanLabelTypes[i].matchPattern != null && scanLabelTypes[i].matchPattern.length > 0) {
              if (!(scanLabelTypes[i].matchPattern.length == 1 && scanLabelTypes[i].matchPattern[0] == '*')) {
                if (compareStringPattern(scanLabelTypes[i].matchPattern, scanDataGiven, hLen, scanDataGiven.length - hLen) != 1) {
                  found = false;
                }
              }
            }
          }          
          if (found) {
            if (hLen > found_len) {
              found_len = hLen;
              found_idx = i;
            }
          }
        }
      }
      // No match: the label info keeps the raw data, type 0 and an empty label.
      if (found_idx < 0) {
          return labelInfo;
      }
      labelInfo.scanDataType = scanLabelTypes[found_idx].type;
      // Example with the default table: K12345 matches Code128 (header K, any length), so the type
      // is 110, labelLen is 5 and the label is 12345.
      int labelLen = len - found_len; 
      int cd_len = 0;

      if (scanLabelTypes[found_idx].cdToDeliver > 0) { cd_len = 1; }
		    
      // With cd > 0, the last data byte is the scanner's check digit and is left out of the label.
      if (scanLabelTypes[found_idx].cd > 0) { labelLen--; }
      
      byte scannerCD   = (byte)'0'; 
      byte calculatedCD   = (byte)'0';
       
      if (scanLabelTypes[found_idx].cd > 0) { scannerCD = scanDataGiven[found_len + labelLen]; }
         
      // The digit is calculated over the label bytes after the header even when cd is 0, because
      // cdToDeliver may ask for it.
      calculatedCD = checkDigit1(scanDataGiven, found_len, labelLen);
      if (scanLabelTypes[found_idx].cd == 2) { if (scannerCD != calculatedCD) { return null; } }
		   		    
      if ( debug ) System.out.println("ConvScanData(): labelLen =" + labelLen +", cd_len="+cd_len);
 
      int prelen  = (scanLabelTypes[found_idx].precedings  != null) ? scanLabelTypes[found_idx].precedings.length  : 0;
      int postlen = (scanLabelTypes[found_idx].postcedings != null) ? scanLabelTypes[found_idx].postcedings.length : 0;
	  // Label layout: precedings, label bytes, optional check digit, postcedings.
	  labelInfo.scanDataLabel = new byte[prelen + labelLen + cd_len + postlen]; 
	   
	  if (prelen > 0)   { System.arraycopy(scanLabelTypes[found_idx].precedings,  0, labelInfo.scanDataLabel, 0, prelen); }

	  System.arraycopy(scanDataGiven, found_len, labelInfo.scanDataLabel, prelen, labelLen);
	  if (scanLabelTypes[found_idx].cdToDeliver > 0) {
	      labelInfo.scanDataLabel[prelen + labelLen] = (scanLabelTypes[found_idx].cdToDeliver == 1) ? scannerCD: calculatedCD;
      }
      if (postlen > 0) {
    	  System.arraycopy(scanLabelTypes[found_idx].postcedings, 0, labelInfo.scanDataLabel, prelen + labelLen + cd_len, postlen);
	  }
      return labelInfo;
  } // end of ConvScanData


  /**
   * checkDigit1 implements the Uniform scheme calculation for checkDigits
   */
  protected byte checkDigit1 (byte[] label, int start, int len) {

	if ( debug ) System.out.println("CheckDigit1: label(start="+start+", len="+len+")= '"+transformFromByteArray(label, 0, len) +"'");   

    // CheckDigit = result
    int sum2 = 0;
    // Weighted modulo-10 digit over ASCII digits: positions len-1, len-3, and so on get weight 3,
    // the others weight 1. For 03600029145, sum1 is 14, reduced to 4, times 3 is 12, reduced to 2;
    // sum2 is 16, reduced to 6; (20-2-6)%10 = 2, giving '2'. A length of 0 gives '0'.
    int sum1 = 0;
    int i;
  	   
    byte CD1   = (byte)'0'; 
		
		for ( i = len-1; i >= 0; i -= 2 ) {
			sum1 += label[start+i] - 48;
		}
	    
        sum1 = sum1 % 10;
        sum1 = sum1 * 3;
        if ( sum1 >= 10 ) {
           sum1 = sum1 % 10;
        }

        for ( i = len-2; i >= 0; i -= 2 ) {
            sum2 += label[start+i] - 48;
        }
        sum2 = sum2 % 10;
           
		// Both sums are at most 9 here, so 20 minus them stays positive before the modulo.
		int sumByte = (20 - sum1 - sum2) % 10;
        CD1 = (byte) (sumByte + 48);
        if ( debug ) System.out.println("CD1= '"+(char)CD1 +"' / sumByte: '"+sumByte+"'");
        return CD1;
   } // end of checkDigit1


  /** 
   * called when the device instance is deleted.
   */
  public void deleteInstance() { 
 	}


  /**
   * converts a string into an int value
   * @param s string
   * @param defaultValue value to be returned, if parsing fails
   * @param startsub index of the first character to be parsed
   * @return an int value
   */
  private static int string2Int (final String s, final int defaultValue, final int startsub ) {

    // For example, 9600 gives 9600, while null or abc give the default; with startsub 1, x9600
    // gives 9600. Every call here passes -2 and 0, so a configured -2 looks the same as a missing
    // value.
    int val = defaultValue;
    if (s == null) return val;

    try {
    	if ( startsub > 0 ) val = Integer.parseInt(s.substring(startsub), 10);
    	else val = Integer.parseInt(s, 10);
    } 
    catch (NumberFormatException e) {}
    return val;
  } // end of string2Int


  public void run() 
  {
    if (debug) { System.out.println("@@@@@@@@@@---->run() in run type: TunnelScanner <------ @@@@@@@@@@@@@@@@@"); }
  }
} // end of class WNScannerTunnel
