package com.wn.retail.jpos113.dcal;

import com.wn.log.WNLogger;
import com.wn.log.liblogger.WNLibLoggerFactory;
import com.wn.retail.jpos113.OSServiceConfiguration;

import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import jpos.JposConst;
import jpos.JposException;

/**
 * Device access layer for the ACO SPS controller, shared by the belts, the scanner and the bagging area.
 *
 * @version $Revision: 9085 $ ($LastChangedDate:: 2012-06-08 10:34:41#$)
 */
@SuppressWarnings("synthetic-access")
public class ACO_SPS_2_CommDevice extends IRetailDevice implements
		DCALEventListener, SimpleCommDeviceInterface {
	/** Revision of this file in Subversion. */
	public static final String SVN_REVISION = "$Revision: 9085 $";

	/** Date of last checkin in Subversion. */
	public static final String SVN_DATE = "$LastChangedDate:: 2012-06-08 10:34:41#$";

	// ++++ remember what we are of and our connection to the hardware
	static final int IS_FOR_BELT1        = 1;
	static final int IS_FOR_BELT2        = 2;
	static final int IS_FOR_BELT3        = 3;
	static final int IS_FOR_BELT4        = 4;
	static final int IS_FOR_SCANNER      = 5;
	static final int IS_FOR_BAGGING_AREA = 6;

	// ++++ subdevice  ( e.g. index in listeners array )
	static final int IS_SUBDEVICE_BELT    = 1;
	static final int IS_SUBDEVICE_SCANNER = 2;
	static final int IS_SUBDEVICE_MASK    = 0x3;

	Timer timer;

	// ++++ constants
	static final byte BIT0 = 0x01;
	static final byte BIT1 = 0x02;
	static final byte BIT2 = 0x04;
	static final byte BIT3 = 0x08;
	static final byte BIT4 = 0x10;
	static final byte BIT5 = 0x20;
	static final byte BIT6 = 0x40;
	/**
	 * 0x80 does not fit in a signed byte, so this one is a char.
	 */
	static final char BIT7 = 0x80;

	static final byte ACK  = 0x06;
	static final byte NAK  = 0x15;
	static final byte ESC  = 0x1b;
	static final byte GS   = 0x1d;
	static final byte EOT  = 0x04;
	static final byte ENQ  = 0x05;
	static final byte DLE  = 0x10;
	static final byte SYN  = 0x16;
	final static char  ASBLEN = 16;
	static final int CONTROLLERIDCODELEN = 11;

	/**
	 * Evaluates to 32, the same size as the receive buffer.
	 */
	static final char INPUTLENGTH = 10+6+16;

	// ++++ internal attributes
	String portName = null;
	private SharedCommDevice sharedCOM = null;
	private boolean isOpened   = false;
	private boolean isClaimed  = false;
	private boolean isEnabled  = false;
	private volatile boolean isASB        = false;
	private volatile boolean isDataReceive= false;

	protected           WNLogger  logger = null;
	private volatile int      nrASB = 0;
	private volatile boolean  watchReady = true;                     // true = watchdog may send SYN

	static Timer  myWDTimer;                      // the watchdog, shared like enableRef
	int     type  =0 ;                     // type of this device: 1-4 = belt 1-4, 5 = scanner, 6 = bagging area
	private static int  sendtype = 255;                      // type of the device the last command was sent for
	private static int  receiveLength = 0;                      // the expected length of the receive data

	private Object    DCALlsync   = new Object();
	private Object    DCALTimer   = new Object();
	private Object    DCALlwait   = new Object();
	private Object    DCALlASB    = new Object();
	private DCALEventListener DCALl   = null;
	private byte     [] InputDataBytes            = new byte[32];

	private byte [] ASBData;
	private static byte [] ASBDataLast;

	private static int enableRef= 0;                          // number of enabled instances

	public ACO_SPS_2_CommDevice( String params, OSServiceConfiguration regEntries ) throws JposException
	{
		boolean isStdCommAPI = false;

		if (debug) System.out.println ("ACO_SPS_2_CommDevice.<ctor>('"+params+"', "+regEntries+") called.");

		// ++++ init logger
		logger = WNLibLoggerFactory.getLogger ("DCAL-ACOPortalLan");

		// ++++ check the parameter (usually var=XYZ,par1,par2...)
		StringTokenizer st = new StringTokenizer( params, "," );

		// Tokens are separated by commas and case is ignored. The last device token wins, and any
		// unknown token aborts construction.
		while ( st.hasMoreTokens() )
		{
			String token = st.nextToken().trim();

			// ++++ the scanner device
			if ( token.equalsIgnoreCase ("SCANNER") )
				type = IS_FOR_SCANNER;

			// ++++ the conveyor belt 1
			else if ( token.equalsIgnoreCase ("BELT1") )
				type = IS_FOR_BELT1;

			// ++++ the conveyor belt 2
			else if ( token.equalsIgnoreCase ("BELT2") )
				type = IS_FOR_BELT2;

			// ++++ the conveyor belt 3
			else if ( token.equalsIgnoreCase ("BELT3") )
				type = IS_FOR_BELT3;

			// ++++ the conveyor belt 4
			else if ( token.equalsIgnoreCase ("BELT4") )
				type = IS_FOR_BELT4;

			// ++++ the bagging area
			else if ( token.equalsIgnoreCase ("BAGGINGAREA") )
				type = IS_FOR_BAGGING_AREA;

			// ++++ into the standard api
			else if ( token.equalsIgnoreCase ("std") )
				isStdCommAPI = true;

			// ++++  default. incorrect expression
			else
				throw new JposException( JposConst.JPOS_E_NOSERVICE, "configuration entry '"+
						"dcalClass"+"' : wrong parameter '"+token+"' (SCANNER BELT std only allowed)" );
		}


		// ++++ check for referenced service or port configuration
		String usesName = "";
		OSServiceConfiguration osRef = null;

		// A "uses" entry must name an existing service, or construction fails. A "port" entry that
		// cannot be resolved falls back to this entry's own key name, as does having neither
		// entry.
		usesName = regEntries.getValue( "uses" );

		if ( usesName != null )
		{
			usesName = "service"+"."+usesName;

			try
			{
				osRef = new OSServiceConfiguration( usesName );
			}
			catch ( Exception e )
			{
				// raise exception
				throw new JposException( JposConst.JPOS_E_NOSERVICE, "configuration entry 'uses' found but reference entry '"+usesName+"' does not exist." );
			}
		}
		else
		{
			usesName = regEntries.getValue( "port" );

			if ( usesName != null )
			{
				usesName = "WN.Ports"+"."+usesName;

				try
				{
					osRef = new OSServiceConfiguration( usesName );
				}
				catch ( Exception e )
				{
					usesName = regEntries.getKeyName();
				}
			}
			else
			{
				usesName = regEntries.getKeyName();
			}
		}

		// ++++ search COM-port instance.
		sharedCOM = SharedCommDevice.portExists ( usesName );

		// 2A. does not exist?
		if ( sharedCOM == null )
		{
			String className = isStdCommAPI ?
					"StdSimpleCommDevice" :
						"SimpleCommDevice" ;

					logger.debug ( "instanciate(class %s) for '%s'.", className, usesName);

					// 2A1. create instance
					sharedCOM = SharedCommDevice.createInstance (
							className,
							// parameter: (1) is shared? (2) async read
							"shared"+","+"asyncRead",
							regEntries );
		}
		else
		{
			logger.debug ( "addRef() for '%s'.", usesName);

			// 2B. add instance.
			sharedCOM.addRef();
		}

		isOpened = true;
	}


	/**
	 * Returns the index of this sub-device in the listener array, or -1.
	 */
	public int getSubDeviceListenerIndex()
	{

		// Scanner gives 1, belts 1 to 4 give 2 to 5, and the bagging area gives 6. Any other type
		// gives -1.
		if ( type == IS_FOR_SCANNER )
			return 1;
		else
			if ( type == IS_FOR_BELT1 )
				return 2;
			else
				if ( type == IS_FOR_BELT2 )
					return 3;
				else
					if ( type == IS_FOR_BELT3 )
						return 4;
					else
						if ( type == IS_FOR_BELT4 )
							return 5;
						else
							if ( type == IS_FOR_BAGGING_AREA )
								return 6;
							else
								return -1;
	}


	public OSServiceConfiguration getOSServiceConfiguration()
	{
		return sharedCOM.getOSServiceConfiguration();
	}


	public String getDescription( int idx )
	{
		if ( type != IS_FOR_SCANNER )
			return sharedCOM.getDescription( idx )+" via SCANNER  DS";
		else
			return sharedCOM.getDescription( idx );
	}


	/**
	 * Close the COM-port
	 */
	public void  close()  throws JposException
	{
		logger.info ("close() called (type=%s).", type);

		if (!isOpened)
		{
			throw new JposException( JposConst.JPOS_E_CLOSED, "ACO_SPS_2_CommDevice: for port "+
					portName+" is closed." );
		}

		// Disable comes before release, and release before close, so the shared port sees the
		// steps in reverse order of setup.
		if (isEnabled)
		{
			disable();
		}

		if (isClaimed)
		{
			sharedCOM.release();
			isClaimed = false;
		}

		sharedCOM.removeEventListener( this );
		sharedCOM.close();
		isOpened = false;
	}


	/**
	 * Returns whether the Port is opened
	 */
	public boolean  isOpened()
	{
		return isOpened;
	}


	/**
	 * claim without timeout.
	 */
	public void claim() throws JposException
	{
		claim(0);
	}


	/**
	 * claim with specified milliseconds timeout.
	 */
	public void  claim( int  timeout ) throws JposException
	{
		logger.info ("claim(%s) called (type=%s).", timeout, type );

		// Claiming again is a no-op. release() without a claim throws.
		if (isClaimed)
			return;

		sharedCOM.claim( timeout );
		isClaimed = true;
	}


	/**
	 * releases the class. Disables the device if necessary
	 */
	public void  release()  throws JposException
	{
		logger.info ("release() called (type=%s).",type);
		if (!isClaimed)
		{
			throw new JposException( JposConst.JPOS_E_NOTCLAIMED, "ACO_SPS_2_CommDevice: for port "+
					portName+" is not claimed." );
		}

		if (isEnabled)
		{
			disable();
		}
		sharedCOM.release();
		isClaimed = false;
	}


	/**
	 * returns true if device is claimed
	 */
	public boolean  isClaimed()
	{
		return isClaimed;
	}


	/**
	 * enables the class
	 */
	public void  enable() throws JposException
	{
		logger.info ("enable() called (type=%s) enableRef=%s",type,enableRef);

		if (isEnabled) return;

		sharedCOM.enable();

		// belts and scanner need the shared port in asynchronous read mode
		if (    (type == IS_FOR_BELT1)
				||  (type == IS_FOR_BELT2)
				||  (type == IS_FOR_BELT3)
				||  (type == IS_FOR_BELT4)
				||  (type == IS_FOR_SCANNER)
		)
			if ( (sharedCOM.sharedFlag & IS_SUBDEVICE_MASK) !=
					IS_SUBDEVICE_BELT )
			{
				sharedCOM.sharedFlag &= ~IS_SUBDEVICE_MASK;
				sharedCOM.sharedFlag =  IS_SUBDEVICE_BELT;
			}

		isEnabled = true;

		{
			// enableRef is static and counts enabled instances across belts, scanner and bagging
			// area. Only the first one creates ASBDataLast and starts the watchdog, which runs
			// every 5000 ms after a 5000 ms delay.
			enableRef++;
			// the first enabled instance starts the watchdog timer
			if(enableRef == 1)   {
				ASBDataLast = new byte[ASBLEN];
				logger.debug ( "#+# enable start timer..." );
				try
				{
					myWDTimer = new Timer();
					// With 4, RunMeTask sends a SYN on every 4th run, which is every 20 s. While
					// watchReady is false, its counter stays at the limit, so a SYN is tried on
					// each later run.
					myWDTimer.schedule(new RunMeTask(4), 5000, 5000);
				}
				catch ( Exception e )
				{
					throw new JposException (  JposConst.JPOS_E_NOSERVICE, "Start of watchdog timer failed!" );
				}
			}
		}
	}


	/**
	 * disables the class
	 */
	public void  disable() throws JposException
	{
		logger.info ("disable() called (type=%s)  enableRef=%s",type,enableRef);

		if(enableRef == 0)return;
		if (!isEnabled) return;

		if(enableRef > 0)enableRef--;
		// The last disable stops the watchdog. watchReady is cleared so that a run already in
		// progress does not send a SYN.
		if(enableRef == 0) {
			logger.debug ( "#+# disable stop timer..." );
			if(myWDTimer != null) {
				watchReady = false;                      // prevent watchtimer
				myWDTimer.cancel();
			}
		}

		synchronized (sharedCOM)
		{
			sharedCOM.disable();
			isEnabled = false;
		}
	}


	/**
	 * returns true if device is enabled
	 */
	public boolean  isEnabled()
	{
		return isEnabled;
	}


	/**
	 * adds a listener to this instance. Only one listener is allowed.
	 */
	public void addEventListener( DCALEventListener l ) throws JposException
	{
		synchronized (DCALlsync)
		{
			// A second listener is rejected until removeEventListener() is called. This instance
			// registers itself with the shared port so that it can filter the input before passing
			// it on.
			if (DCALl!=null)
			{
				throw new JposException(JposConst.JPOS_E_NOSERVICE,
						"ACO_SPS_2_CommDevice: listener already installed.");
			}
			DCALl = l;
		}

		sharedCOM.addEventListener( this );
	}


	/**
	 * removes a listener to this instance.
	 */
	public void removeEventListener( DCALEventListener l )
	{
		synchronized (DCALlsync)
		{
			DCALl = null;
		}

		sharedCOM.removeEventListener( this );
	}


	/**
	 * flushes the Port
	 */
	public void  flush( int  timeout ) throws JposException
	{
		sharedCOM.flush( timeout );
	}


	// synchronization for write(): one write at a time, waiting for ACK/NAK and ASB
	private static final Object syncWrite = new Object();
	private volatile boolean receivedAck = false;
	private volatile boolean receivedNak = false;
	private volatile boolean asbBusyReceived = false;

	/**
	 * writes data synchronously to the port.
	 */
	public boolean write( byte [] data, int offset, int bytes, int timeout )
			throws JposException
			{
		logger.info ("write() called");

        // The lock is static, so only one command at a time is in flight across all instances
        // sharing the port.
        synchronized (syncWrite)
        {
            try
            {           	
            	logger.debug ("write called (syncWrite)");
            	            
                int myTime = timeout;
                
				// A single SYN byte from the watchdog goes straight out. It skips the busy check
				// and does not wait for ACK or ASB.
				if ( bytes == 1 && data[0] == SYN )
				{
					if ( !sharedCOM.write( data, offset, bytes, timeout ) )
					{
						return false;
					}
					return true;
				}
				
		        // prüfen ob die ASB busy meldet
		        synchronized (DCALlASB)
		        {
					// The low two bits of byte 15 of the last ASB mean busy. The method waits at
					// most one timeout for a new ASB and then checks again. ASBDataLast is created
					// by the first enable().
					if ( (ASBDataLast[15]&3) != 0 )
					{
						logger.debug ("BUSY!, going to wait...");
						try
						{
							DCALlASB.wait(myTime);
						}
						catch ( InterruptedException ie )
						{
			                // erhalt des "interrupted state"
			                Thread.currentThread().interrupt();
						}
					}

					if ( (ASBDataLast[15]&3) != 0 )
					{
						logger.debug ("BUSY!, returning FALSE...");
						return false;
					}
				}


		        // jetzt Sync notifies vorbereiten und danach dann schicken
				receivedAck = false;
				receivedNak = false;
				asbBusyReceived = false;


				logger.debug ("write send command...");
		        // sende data, danach ACK/NAK und ASB-Antwort abwarten
		        if ( !sharedCOM.write( data, offset, bytes, timeout ) )
				{
					logger.error ("write failed!");
					return false;
				}

		        // merken, für welches Gerät der letzte Befehl gesendet wurde
				if (bytes != 1)
					sendtype = type;

	            synchronized (DCALlwait)
	            {
		        	if (!receivedAck && !receivedNak)
		        	{
		            	logger.debug ("waiting for ACK or NAK");
	                	try
	                	{
	                        DCALlwait.wait(myTime);
	                	}
	                	catch ( InterruptedException ie )
	                	{
	                        // erhalt des "interrupted state"
	                        Thread.currentThread().interrupt();
	 		            }
		        	}
	            }


				// A NAK or a timeout both end here with false. Once an ACK has arrived, the result
				// is true whether or not the ASB arrives within the timeout. Each of the three
				// waits may use the full timeout.
				if ( !receivedAck )
				{
					logger.debug ("no ACK received, returning FALSE...");
					return false;
				}

				// jetzt auf ASB warten
				synchronized (DCALlASB)
		        {
					if (!asbBusyReceived)
					{
						logger.debug ("waiting for ASB...");
						try
						{
							DCALlASB.wait(myTime);
						}
						catch ( InterruptedException ie )
						{
			                // erhalt des "interrupted state"
			                Thread.currentThread().interrupt();
						}
					}
		        }
			}
			finally
			{
				logger.info ("write leave...");
			}

        	return true;
        }
    }


	/**
	 * not supported, input is delivered asynchronously
	 */
	public int read( byte [] buffer, int offset, int maxBytes, int timeout )
			throws JposException
			{
		throw new JposException(JposConst.JPOS_E_ILLEGAL
				, "SimpleCommDevice: PROGRAMMING ERROR: read() called for port "+sharedCOM.getPortNameCOM()+" although async thread is running");
			}


	/**
	 * Sends a command without waiting for the answer.
	 * The answer is received in inputAvailable and passed to the listener.
	 * @throws JposException
	 */
	public synchronized   int  writeRead( byte [] data, int dataOffset, int bytes, byte [] buffer, int bufferOffset, int recLength, int timeout ) throws JposException
	{
		// receiveLength must be set before the command goes out, because the ACK that switches to
		// data reception can arrive before write() returns. The answer reaches the listener
		// through inputAvailable, and the return value is 0. A command that is not acknowledged
		// throws, and no answer is awaited.
		receiveLength = recLength;
		if ( !write ( data, dataOffset, bytes, timeout ) )
		{
			receiveLength = 0;
			throw new JposException( JposConst.JPOS_E_FAILURE, "ACO_SPS_2_CommDevice: writeRead() not acknowledged (busy, NAK or timeout)." );
		}
		return 0;
	}


	/**
	 * input via this interface are either ASB or ACK/NAK - and normal data
	 */
	@SuppressWarnings("synthetic-access")
	public void  inputAvailable( byte[] data, int len )
	{
		logger.debug ("inputAvailable type=%s len=%d,Buffer ='%s' )", type, len, TraceRetailDevice.Byte2String(data, 0, len));

		// has the receiver been disabled? return immediately
		if (!isEnabled)
		{
			return;
		}

		// Loop Through ALL Incoming Data
		for (int i=0;i<len;i++)
		{
			if (!isASB && !isDataReceive)
			{
				nrASB = 0;
				// An ASB starts with a byte whose bits 7, 4, 1 and 0 masked by 0x93 give 0x10 or
				// 0x12: bit 4 set, bits 7 and 0 clear, bit 1 either way. For example 0x14 & 0x93 =
				// 0x10 starts an ASB, while 0x11 & 0x93 = 0x11 does not. When idle, any byte that
				// is neither an ASB start nor ACK/NAK is dropped.
				if (((data[i] & 0x93) == 0x10) || ((data[i] & 0x93) == 0x12) )
				{
					isASB =true;
					nrASB = 1;
					ASBData   = new byte[ASBLEN];
					ASBData[0] = data[i];
					logger.debug ("inputAvailable --> is an ASB");
				}
				else
				{
					if( data[i] == ACK || data[i] == NAK  )
					{
						byte []  inByte  = new byte[1];
						inByte[0] = data[i];
						nrASB = 0;
						// A pending writeRead() sets a non-zero receiveLength, so the bytes after
						// its ACK are collected as answer data in a fresh 32-byte buffer
						// instead of being read as an ASB.
						if( receiveLength != 0 && data[i] == ACK)
						{
							isDataReceive = true;
							InputDataBytes = new byte [32];  // empty the receive buffer -
						}
						logger.debug ("--> Ack/Nak received="+data[i]);

						// notify the waiting write()
						synchronized (DCALlwait)
						{
		                	if (data[i] == ACK)
		                	{
		                		receivedAck = true;
		                	}
		                	else if (data[i] == NAK)
		                	{
		                		receivedNak = true;
		                	}
		                	DCALlwait.notifyAll();
						}

						logger.debug ("A--> ACK/NAK leave");
					}
				}
			}
			else
			{
				nrASB++;
				if( isASB ) {
					if (nrASB<=ASBLEN )  // fill the complete length
					{
						ASBData[nrASB-1] = data[i];
					}
					else
					{
						logger.debug ("too much ASB data overwrite it...");
					}
					// The 16th byte completes the ASB. Its low two bits (00), or bit 0x10, decide whether the
					// watchdog may send the next SYN, and the whole block is copied to
					// ASBDataLast, which write() checks for busy.
					if(nrASB == ASBLEN)
					{
						if( ((data[i] & 0x03) == 0x00) || ((data[i] & 0x10) == 0x10)   )
						{
							watchReady = true;
							logger.debug ("watchdogReady = true");
						}
						else
						{
							watchReady = false;
							logger.debug ("watchdogReady = false");
						}

						logger.debug ("inputAvailable-give ASB to Device");
						ASBDataLast = ASBData.clone();

						// notify the waiting write() that the ASB arrived
						synchronized (DCALlASB)
						{
							asbBusyReceived = true;
							DCALlASB.notifyAll();
						}

						// give input data to jpos class
						synchronized (DCALlsync)
						{
							if (DCALl!=null)
							{
								DCALl.inputAvailable(ASBData , ASBLEN);
							}
						}
						isASB =false;
						logger.debug ("inputAvailable-back from device...");
					}
				}
				else
				{
					if(isDataReceive)
					{
						// Only bytes 1 to 31 are stored, at indexes 0 to 30. Any further bytes are
						// counted but discarded.
						if (nrASB<32 )  // no more than ...
						{
							InputDataBytes[nrASB-1] = data[i];
						}
						else
						{
							logger.debug ("inputAvailable- too much receive data overwrite it...");
						}
						// only the device the last command was sent for gets the data
						if(nrASB >= receiveLength && type == sendtype)
						{
							logger.debug ("inputAvailable GIVE receive data (%d bytes)",receiveLength);
							// give input data to jpos class
							synchronized (DCALlsync)
							{
								if (DCALl != null)
								{
									DCALl.inputAvailable(InputDataBytes  , receiveLength);
								}
							}
							sendtype        = 255;
							receiveLength   = 0;
							logger.debug ("inputAvailable- Give an Data leave...");
						}
						// the answer is complete: ASBs and ACK/NAK follow again
						if (nrASB >= receiveLength)
							isDataReceive = false;
					}
					else
					{
						logger.debug ("inputAvailable UNKNOWN data incoming send to all ****");
						synchronized (DCALlsync)
						{
							if (DCALl != null)
							{
								DCALl.inputAvailable(InputDataBytes  , receiveLength);
							}
						}
					}
				}
			}
		}
		if (isASB || isDataReceive) {
			logger.debug ("#+# inputAvailable START TIMER isASB=%s isDataReceiveis=%s",isASB, isDataReceive);
		}
		logger.debug ("inputAvailable-leave...");
	}


	/**
	 * a COM background thread running asynchronously reading from the Port
	 * failed
	 */
	public void  errorOccurred( int errorCode,  int errorCodeExtended, String errorText )
	{
		synchronized (DCALlsync)
		{
			if (DCALl!=null)
			{
				DCALl.errorOccurred( errorCode, errorCodeExtended, errorText);
			}
		}
	}


	/**
	 * status changed
	 */
	public void  statusUpdateOccurred( int status )
	{
		synchronized (DCALlsync)
		{
			if (DCALl!=null)
			{
				DCALl.statusUpdateOccurred(status);
			}
		}
	}


	private static String transformFromByteArray2( byte [] b, int offset, int len )
	{
		StringBuffer sb = new StringBuffer();

		if (b == null)
			return "<null>";

		// Each byte becomes two lowercase hex digits followed by a space. For example {0x06, 0x1b}
		// gives "06 1b ".
		for (int i=offset; i<offset+len; i++)
		{
			int val = b[i] & 0xff;

			// append 0 if necessary
			String s = Integer.toHexString(val);
			if (s.length()==1)
				sb.append ("0");
			sb.append( s );
			sb.append (" ");
		}

		return sb.toString();
	}


	/**
	 * Watchdog task: sends a SYN to the controller every few runs.
	 */
	public final class RunMeTask extends TimerTask
	{
		int number;
		int actNumber = 0;

		public RunMeTask( int number )
		{
			this.number = number-1;
		}


		public void run()
		{
			logger.debug ( "Run Me ~ ");

			// send only every number+1 runs
			if (number <=  actNumber)
			{
				if( watchReady ) {
					actNumber      = 0;
					byte []  sendData = new byte[1];
					sendData[0] = SYN;

					try
					{
						// Send only if enabled
						if (     isEnabled) {
							logger.debug ( "#+# Send SYN Command ~ " );
							write( sendData,0, 1, 500);                       // wait at most 500 ms
						}
					}
					catch ( JposException e ) { e.printStackTrace();
					}

				}
			}
			else
			{
				actNumber++;
			}
		}

	}


	public class MyTimerTask extends java.util.TimerTask
	{
		public void run( )
		{
			logger.debug ( "#+#"  + " Oh - A Receive was incomplete (asb=%s) dataReceive=%s) - Reset the older Receive!",isASB, isDataReceive);
			// reset an incomplete receive
			synchronized (DCALTimer)
			{
				if( isASB ) isASB =false;
				if( isDataReceive ) {
					isDataReceive = false;
					sendtype = 255;
				}
			}
		}
	}


}
