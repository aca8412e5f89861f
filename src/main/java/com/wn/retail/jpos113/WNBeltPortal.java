package com.wn.retail.jpos113;

import com.wn.log.WNLogger;
import com.wn.retail.jpos113.dcal.DCALEventListener;
import com.wn.retail.jpos113.dcal.IRetailDevice;
import com.wn.retail.jpos113.dcal.TraceRetailDevice;
import com.wn.retail.jpos113base.utils.StringHelper;
import com.wn.retail.jpos113base.utils.WNManifestReader;

import jpos.BeltConst;
import jpos.JposException;
import jpos.events.DirectIOEvent;
import jpos.events.StatusUpdateEvent;

public class WNBeltPortal extends ADSBase0113Belt
		implements DCALEventListener, IWNBeltConst
{

	public static final String SVN_REVISION = "$Revision: 21149 $";//$NON-NLS-1$
	public static final String SVN_DATE = "$LastChangedDate:: 2015-03-27 11:44:11#$";//$NON-NLS-1$

	private static final int beltMotorStepsBackward = 8;
	private static final int beltMotorStepsForward = 8;

	static boolean debug = Boolean.getBoolean("WNJavaPOS.debug.ds.BeltTunnel");

	// ASCII Constants
	final static byte BIT0 = '\u0001';  // Bit 0
	final static byte BIT1 = '\u0002';  // Bit 1
	final static byte BIT2 = '\u0004';  // Bit 2
	final static byte BIT3 = '\u0008';  // Bit 3
	final static byte BIT4 = '\u0010';  // Bit 4
	final static byte BIT5 = '\u0020';  // Bit 5
	final static byte BIT6 = '\u0040';  // Bit 6
	final static char BIT7 = '\u0080';  // Bit 7

	final static byte ACK = '\u0006';  // Acknowledge response
	final static byte NAK = '\u0015';  // Negative Acknowledge
	final static char ESC = '\u001b';  // Escape
	final static char DLE = '\u0010';  // Data Link Escape
	final static char EOT = '\u0004';  // End of Transmission
	final static char GS = '\u001d'; 	// Group Separator

	private static final char CMD_BeepSignal = 'b';
	private static final char CMD_ControlMotors = 'm';
	private static final char CMD_ResetPowerUpBit = 'p';

	// Belt motor direction
	private static final char OFF_BACKWARD = '\u0000';
	private static final char ON_BACKWARD = '\u0001';
	private static final char OFF_FORWARD = '\u0002';
	private static final char ON_FORWARD = '\u0003';

	// Belt motor speed settings
	private static final char SPEED_1 = '\u00e0';  // Slowest 1
	private static final char SPEED_2 = '\u00c0';  //      2
	private static final char SPEED_3 = '\u00a0';  //      3
	private static final char SPEED_4 = '\u0080';  //      4
	private static final char SPEED_5 = '\u0060';  //      5
	private static final char SPEED_6 = '\u0040';  //      6
	private static final char SPEED_7 = '\u0020';  //      7
	private static final char SPEED_8 = '\u0000';  // Fastest 8

	private static final char ASBLEN = '\u0010';  // ASB message length - 16 Byte

	private static char beltspeed = '\u0000';
	private static int speedParameter = 1;
	private boolean currentDirection = true; // true = forward, false = backward

	private static char stopCommandByte = '\u0000';

	private volatile boolean readyForCommand = false;
	private boolean aborted = false;
	private byte[] buffer;
	private byte[] rspBuffer;

	protected byte[] ASBBuffer; // ASB Buffer receive from retail device
	protected byte[] mirrorBuffer;

	private int storeNVRAM = 0;

	private int beltNumber = 1;

	private int sensorDelay = 0; // Delay start to register Sensor (beltNumber==2)

	private int spotLightID = 0; //id for a spotlight device (0 = none)

	private static final String STORE_STAT_OFF = "" + GS + CMD_ControlMotors + OFF_BACKWARD;
	private static final String STORE_STAT_ON = "" + GS + CMD_ControlMotors + ON_BACKWARD;
	private static final String STORE_STAT = "" + GS + CMD_ControlMotors + ON_BACKWARD;
	private static final String ENABLE_ASB = "" + GS + 'a' + ON_BACKWARD;

	private static final String DISABLE_ASB = "" + GS + 'a' + OFF_BACKWARD;

	private static final String SET_DELAY = "" + ESC + 'd';
	private static final String HANDLE_GREEN_SPOT = "" + ESC + 'L';

	protected IRetailDevice dcal = null;

	protected OSServiceConfiguration serviceConfiguration;

	private Object syncResponseReceived = new Object();
	private Object syncAbortedFlag = new Object();
	private final Object syncWriteAccess = new Object();

	private volatile boolean responseReceived = false;
	private volatile boolean answerCmdReceived = false;
	private volatile boolean startedASB = false;
	private volatile int countASB = 0;
	private volatile boolean clearPowerUpBit = false;

	private String physicalDeviceDescription = "";
	private String physicalDeviceName = "";
	private boolean deviceIsEnabled = false;


	public WNBeltPortal()
	{
		super();

		initializeTrace("DS-WNBeltPortal");
		initializeMembers();
	}


	public WNBeltPortal(WNLogger logger)
	{
		super();

		this.logger = logger;
		initializeMembers();
	}


	private void initializeMembers()
	{
		ASBBuffer = new byte[ASBLEN];

		mirrorBuffer = new byte[ASBBuffer.length];

		mirrorBuffer[0] = 0x30;
		mirrorBuffer[3] = 0x30;

		rspBuffer = new byte[3];

		currentDirection = true; // initial direction is forward
		readyForCommand = true;
		responseReceived = false;
		answerCmdReceived = false;
		startedASB = false;
		clearPowerUpBit = false;

		countASB = 0;

	}


	@Override
	protected void doOpen(String logicalDeviceName, OSServiceConfiguration config) throws JposException
	{
		serviceConfiguration = config;

		String err = getConfigurationStrings(logicalDeviceName);
		if (err != null)
		{
			throw new JposException(JPOS_E_ILLEGAL, "WNBeltPortal Open(): " + err);
		}
	}


	@Override
	protected void doClaim(int timeout) throws JposException
	{
		// initialize environment in drv dcal
		JposException newJE = null;
		int remainingTime = timeout;
		int wait = 500;
		boolean claimed = false;

		while (remainingTime >= 0 || remainingTime == JPOS_FOREVER)
		{
			try
			{
				dcal.claim(0);
				claimed = true;
				break;
			}
			catch (JposException je)
			{
				newJE = je;
			}

			if (remainingTime != JPOS_FOREVER)
			{
				remainingTime -= wait;
				if (remainingTime == -1)
				{
					remainingTime--;
				}
			}
			if (remainingTime > -wait)
			{
				try
				{
					Thread.sleep(wait);
				}
				catch (InterruptedException ignore)
				{
				}
			}
		}

		if (!claimed)
		{
			if (newJE != null)
				throw new JposException(newJE.getErrorCode(), newJE.getErrorCodeExtended(), "claim() failed: " + newJE.getMessage(), newJE);
			else
				throw new JposException(JPOS_E_TIMEOUT, "claim() failed!");
		}
		logger.debug("claim() ok !");
	}


	@Override
	protected void doSetDeviceEnabled(boolean deviceEnabled) throws JposException
	{
		if (deviceEnabled)
		{
			try
			{
				dcal.addEventListener(this);
				dcal.enable(); // open dcal here

				try
				{
					// notify power online
					// only if PowerNotify is JPOS_PN_ENABLED
					if(getPowerNotify() == JPOS_PN_ENABLED)
						setPowerState(JPOS_PS_ONLINE);
				}
				catch (JposException je)
				{
					// property not available
				}

				buffer = convertBuffer(STORE_STAT_ON);
				try
				{
					sendCommand(buffer, 3000);
				}
				catch (JposException je)
				{
					throw new JposException(je.getErrorCode(), je.getErrorCodeExtended(), "setDeviceEnabled(true) fails: " + je.getMessage(),
													je);
				}

				// for Belt2 set entry delay in belt controller
				if (beltNumber == 2)
				{
					buffer = convertBuffer(SET_DELAY + (char) (sensorDelay / 4));
					try
					{
						sendCommand(buffer, 3000);
					}
					catch (JposException je)
					{
						throw new JposException(je.getErrorCode(), je.getErrorCodeExtended(),
														"setDeviceEnabled(true) fails: " + je.getMessage(), je);
					}
				}

				deviceIsEnabled = true;
				logger.debug("setDeviceIsEnabled(true) ok !");
			}

			catch (JposException je)
			{
				logger.error("setDeviceIsEnabledn failed");
				try
				{
					if (dcal.isEnabled())
					{
						dcal.disable();
					}

					dcal.removeEventListener(this);
				}
				catch (JposException ignore)
				{
				}

				throw je;
			}
		}
		else
		{
			doStopBelt(); // safety first !

			try
			{
				// notify power off/offline
				if(getPowerNotify() == JPOS_PN_ENABLED)
					setPowerState(JPOS_PS_OFF_OFFLINE);
			}
			catch (JposException je)
			{
				// property not available
			}

			try
			{
				Thread.sleep(200);
			}
			catch (InterruptedException ignore)
			{
			}
			try
			{
				if (dcal.isEnabled())
					dcal.disable();
				dcal.removeEventListener(this);
			}
			catch (JposException je)
			{
				// nothing
			}

			deviceIsEnabled = false;
		}
	}


	@Override
	protected void doRelease() throws JposException
	{
		try
		{
			dcal.release();
		}
		catch (JposException je)
		{
			throw new JposException(je.getErrorCode(), je.getErrorCodeExtended(), "release(): can't release dcal" + je.getMessage(), je);
		}
	}


	@Override
	protected void doClose() throws JposException
	{
		if (deviceIsEnabled)
		{
			doSetDeviceEnabled(false); // safety amount
		}

		try
		{
			dcal.close();
		}
		catch (JposException je)
		{
			throw new JposException(je.getErrorCode(), je.getErrorCodeExtended(), "close(): can't close (dcal)" + je.getMessage(), je);
		}

		dcal = null;
		initializeMembers();
	}


	@Override
	protected void doMoveBackward(int moveBackwardSpeed) throws JposException
	{
		speedParameter = moveBackwardSpeed;

		if (moveBackwardSpeed == 1)
			beltspeed = (char) (SPEED_1 + ON_BACKWARD);
		if (moveBackwardSpeed == 2)
			beltspeed = (char) (SPEED_2 + ON_BACKWARD);
		if (moveBackwardSpeed == 3)
			beltspeed = (char) (SPEED_3 + ON_BACKWARD);
		if (moveBackwardSpeed == 4)
			beltspeed = (char) (SPEED_4 + ON_BACKWARD);
		if (moveBackwardSpeed == 5)
			beltspeed = (char) (SPEED_5 + ON_BACKWARD);
		if (moveBackwardSpeed == 6)
			beltspeed = (char) (SPEED_6 + ON_BACKWARD);
		if (moveBackwardSpeed == 7)
			beltspeed = (char) (SPEED_7 + ON_BACKWARD);
		if (moveBackwardSpeed == 8)
			beltspeed = (char) (SPEED_8 + ON_BACKWARD);

		String s = "" + ESC + CMD_ControlMotors + (char) beltNumber + beltspeed + '\u0000';
		buffer = convertBuffer(s);
		logger.debug("doMoveBackward(): Speed = %s buffer = %s", convertSpeedText(moveBackwardSpeed),
							 WNBaseServiceWNLoggerBased.transformFromByteArray2(buffer, 0, buffer.length));
		try
		{
			sendCommand(buffer, 3000);
		}
		catch (JposException je)
		{
			throw new JposException(je.getErrorCode(), je.getErrorCodeExtended(), "moveBackward() fails: " + je.getMessage(), je);
		}

		currentDirection = false;
	}


	@Override
	protected void doMoveForward(int moveForwardSpeed) throws JposException
	{
		speedParameter = moveForwardSpeed;

		if (moveForwardSpeed == 1)
			beltspeed = (char) (SPEED_1 + ON_FORWARD);
		if (moveForwardSpeed == 2)
			beltspeed = (char) (SPEED_2 + ON_FORWARD);
		if (moveForwardSpeed == 3)
			beltspeed = (char) (SPEED_3 + ON_FORWARD);
		if (moveForwardSpeed == 4)
			beltspeed = (char) (SPEED_4 + ON_FORWARD);
		if (moveForwardSpeed == 5)
			beltspeed = (char) (SPEED_5 + ON_FORWARD);
		if (moveForwardSpeed == 6)
			beltspeed = (char) (SPEED_6 + ON_FORWARD);
		if (moveForwardSpeed == 7)
			beltspeed = (char) (SPEED_7 + ON_FORWARD);
		if (moveForwardSpeed == 8)
			beltspeed = (char) (SPEED_8 + ON_FORWARD);

		String s = "" + ESC + CMD_ControlMotors + (char) beltNumber + beltspeed + '\u0000';
		buffer = convertBuffer(s);
		logger.debug("doMoveForward(): Speed = %s buffer = %s", convertSpeedText(moveForwardSpeed),
							 WNBaseServiceWNLoggerBased.transformFromByteArray2(buffer, 0, buffer.length));

		try
		{
			sendCommand(buffer, 3000);
		}
		catch (JposException je)
		{
			throw new JposException(je.getErrorCode(), je.getErrorCodeExtended(), "moveForward() fails: " + je.getMessage(), je);
		}

		currentDirection = true;
	}


	@Override
	protected void doResetBelt() throws JposException
	{
		doStopBelt();
	}


	@Override
	protected void doStopBelt() throws JposException
	{
		// only stop if moving forward (1) or backward (2)
		if (internalGetMotionStatus() != BeltConst.BELT_MT_FORWARD && getMotionStatus() != BeltConst.BELT_MT_BACKWARD)
		{
			return;
		}

		stopCommandByte = currentDirection ? OFF_FORWARD : OFF_BACKWARD;

		String s = "" + ESC + CMD_ControlMotors + (char) beltNumber + stopCommandByte + '\u0000';
		buffer = convertBuffer(s);
		try
		{
			sendCommand(buffer, 3000);
		}
		catch (JposException je)
		{
			throw new JposException(je.getErrorCode(), je.getErrorCodeExtended(), "stopBelt() fails: " + je.getMessage(), je);
		}
	}


	@Override
	protected void doAdjustItemCount(int direction, int units) throws JposException
	{
		// not available
	}


	@Override
	protected void doResetItemCount(int direction) throws JposException
	{
		// not available
	}


	protected byte[] convertBuffer(String s)
	{
		buffer = new byte[s.length()];
		for (int i = 0; i < buffer.length; i++)
		{
			buffer[i] = (byte) (s.charAt(i) & 0x000000ff);
		}

		return buffer;
	}


	protected String convertSpeedText(int speed)
	{
		String s = "";
		switch (speed)
		{
			case 1:
				s = "slowest 1;";
				break;
			case 2:
				s = "slow 2;";
				break;
			case 3:
				s = "slow 3;";
				break;
			case 4:
				s = "middle 4;";
				break;
			case 5:
				s = "middle 5;";
				break;
			case 6:
				s = "middle 6;";
				break;
			case 7:
				s = "fast 7;";
				break;
			case 8:
				s = "fastest 8;";
				break;

			default:
				s = " !!! unknown speed=" + speed + "; cannot convert !!! ";
				break;
		}
		return s;
	}


	private void sendCommand(byte[] outBuffer, int timeout) throws JposException
	{
		if (clearPowerUpBit)
		{
			// reset the PowerUpBit in the UART controller first
			String s = "" + ESC + CMD_ResetPowerUpBit + OFF_BACKWARD;
			buffer = convertBuffer(s);

			try
			{
				sendNow(buffer, 2000);
			}
			catch (JposException je)
			{
				throw new JposException(je.getErrorCode(), je.getErrorCodeExtended(), "resetPowerUpBit() fails: " + je.getMessage(), je);
			}

			clearPowerUpBit = false;
		}

		sendNow(outBuffer, timeout);
	}


	private void sendNow(byte[] outBuffer, int timeout) throws JposException
	{
		int i;
		byte[] inBuffer = null;
		int myTime = 0;
		boolean acknowledged = false;

		for (i = 0; i < 3; i++)
		{
			myTime = timeout;
			synchronized (syncWriteAccess)
			{
				responseReceived = false;
				try
				{
					acknowledged = dcal.write(outBuffer, 0, outBuffer.length, timeout);  // acknowledged = false means the write failed
				}
				catch (JposException je)
				{
					throw new JposException(je.getErrorCode(), je.getErrorCodeExtended(), "DCAL write: " + je.getMessage(), je);
				}
			}
			logger.debug("sendCommand(%s): command written !", WNBaseServiceWNLoggerBased.transformFromByteArray2(outBuffer, 0, outBuffer.length));

			if (acknowledged) // Acknowledge received by sendMessage
			{
				logger.debug("sendCommand(): ACK response received !");
				synchronized (syncAbortedFlag)
				{
					logger.debug("sendCommand(): ******* for next ASB ********** W A I T !");
					myTime = 2;
					do
					{
						try
						{
							syncAbortedFlag.wait(3000);
						}
						catch (InterruptedException ignore)
						{
						}
						myTime--;
					}
					while (countASB != ASBLEN && myTime > 0); // wait for the next complete ASB

					if (countASB != ASBLEN) //  ASB incomplete
					{
						logger.error("sendCommand(): *********** E R R O R ******  countASB/myTime = %d/%d", countASB, myTime);
						throw new JposException(JPOS_E_FAILURE, 0, "sendCommand(): dcal waiting for ASB timed out");
					}

					logger.debug("sendCommand(): ******* by next ASB ****** wake up by notify   !");
					if (aborted)
					{
						logger.debug("sendCommand(): aborted = true (throws exception), being reset to false");
						aborted = false; // reset flag
						continue;
					}
				}

				logger.debug("sendCommand(): ******* finished **********");
				break; // all ok
			}

			logger.debug("sendCommand(): NAK/or no answer response received ! Repeating command ...");
		}

		if (i == 3) // no attempt succeeded
		{
			throw new JposException(JPOS_E_FAILURE, 0, "sendCommand() fails (3x NAK or aborted)!");
		}
	}


	protected String getConfigurationStrings(String logicalName) throws JposException
	{
		String err = null;
		String s = null;

		s = serviceConfiguration.getValue("beltNumber");
		if (s != null)
		{
			logger.debug("beltNumber entry found !");
			beltNumber = Integer.parseInt(s);
		}
		else
		{
			err = "open-getConfigurationStrings(): beltNumber entry not found !";
			return err;
		}

		s = serviceConfiguration.getValue("sensorDelay");
		if (s != null)
		{
			logger.debug("sensorDelay entry found !");
			sensorDelay = Integer.parseInt(s);
		}

		// read the spotLightId parameter
		s = serviceConfiguration.getValue("spotLightId");
		if (s != null)
		{
			logger.debug("spotLightId entry found !");
			spotLightID = Integer.parseInt(s);
		}

		if (spotLightID < 0 || spotLightID >= 3)
			spotLightID = 0; //no LED

		if (err != null)
			return err;

		// try to get dcal device
		try
		{
			dcal = TraceRetailDevice.instanciateRetailDevice("Belt." + logicalName, "DS-WNBeltPortal");
		}
		catch (JposException je)
		{
			throw new JposException(je.getErrorCode(), je.getErrorCodeExtended(), "DCAL(instantiate): " + je.getMessage(), je);
		}
		physicalDeviceDescription =
				"Belt device for tunnel scanner, logicalName=" + logicalName + ", connected at " + dcal.getDescription(0) + ", " +
						serviceConfiguration.getValue("productDescription");
		physicalDeviceName = "BeltForTunnelScanner";

		return err;
	}


	@Override
	protected String doCheckHealthExternal() throws JposException
	{
		return null;
	}


	@Override
	protected String doCheckHealthInteractive() throws JposException
	{
		return null;
	}


	@Override
	protected String doCheckHealthInternal() throws JposException
	{
		return null;
	}


	@Override
	protected void doCompareFirmwareVersion(String firmwareFileName, int[] compareResult) throws JposException
	{
	}


	@Override
	protected void doDirectIO(int command, int[] data, Object object) throws JposException
	{
		String s;

		int val1 = 0;
		int val2 = 0;
		int val3 = 0;
		int val4 = 0;

		s = "";

		if (traceUserMethodIsOn())
		{
			traceUserMethod("directIO(commandType=" + command + ") called");
		}

		final String[] sCommands =
				{"get directIO commandType list", "Beep signal", "Enb/Dis barcode scanner", "Set clock sensor delay",
						"Store statistic data in sps device", "Set statistic mode in sps device", "Handle Green-/Red Spot"};

		int iCommands[] = {999, 1, 2, 3, 4, 5, 46};

		if (command == 999) // get directIO command type list
		{
			logger.debug("WNBeltPortal - directIO(): command %d", 999);

			try
			{
				checkOpenedClaimedEnabled(true, false, false);
			}
			catch (JposException je)
			{
				// inhibit disabled and claim check
			}

			if (object == null)
			{
				throw new JposException(JPOS_E_ILLEGAL, "WNBeltPortal directIO(999): object must be new Object[2] and not null!");
			}

			Object[] resultObj = new Object[2];

			try
			{
				resultObj[0] = iCommands;
				resultObj[1] = sCommands;
				System.arraycopy(resultObj, 0, object, 0, 2);
			}
			catch (ArrayStoreException ignore)
			{
			}

			logger.debug("directIO(commandType = %d, ...) returns.", command);
			return;
		}

		try
		{
			checkOpenedClaimedEnabled(true, true, true);
		}
		catch (JposException je)
		{
			// inhibit disabled and claim check
		}

		switch (command)
		{
			case 1: // beep signal

				logger.debug("directIO(): command BEEP_SIGNAL_COMMAND (%d)", 1);

				val1 = data[0];
				val2 = data[1];

				s = "" + ESC + CMD_BeepSignal + (char) val1 + (char) val2;
				buffer = convertBuffer(s);

				try
				{
					sendCommand(buffer, 3000);
				}
				catch (JposException je)
				{
					throw new JposException(je.getErrorCode(), je.getErrorCodeExtended(), "directIO(): sendCommand() fails: " + je.getMessage(),
													je);
				}
				break;

			case 2: // enable/disable barcode scanner
				logger.debug("directIO(): command SCANNER_ENB_DIS_COMMAND not available");
				break;

			case 3: // set clock sensor delay
				logger.debug("directIO(): command SET_CLOCK_SENSOR_DELAY_COMMAND (%d)", 3);

				val1 = data[0];

				s = SET_DELAY + (char) (val1 / 4);
				buffer = convertBuffer(s);
				try
				{
					sendCommand(buffer, 3000);
				}
				catch (JposException je)
				{
					throw new JposException(je.getErrorCode(), je.getErrorCodeExtended(), "directIO(): sendCommand() fails: " + je.getMessage(),
													je);
				}
				break;

			case 4: // store statistic data
				logger.debug("directIO(): command STORE_SPS_STATISTIC_DATA (%d)", 4);

				buffer = convertBuffer(STORE_STAT);
				try
				{
					sendCommand(buffer, 3000);
					logger.debug("directIO save statistic data.");
				}
				catch (JposException je)
				{
					throw new JposException(je.getErrorCode(), je.getErrorCodeExtended(), "directIO(): store statistic fails: " + je.getMessage(),
													je);
				}
				break;

			case 5: // set statistic mode
				logger.debug("directIO(): command STORE SPS STATISTIC MODE");

				val1 = data[0];

				if (val1 == 0)
				{
					buffer = convertBuffer(STORE_STAT_OFF);
				}
				else
				{
					buffer = convertBuffer(STORE_STAT_ON);
				}

				logger.debug("directIO(): command SET_SPS_STATISTIC_MODE (%d)", val1);
				try
				{
					sendCommand(buffer, 3000);
				}
				catch (JposException je)
				{
					throw new JposException(je.getErrorCode(), je.getErrorCodeExtended(), "setDeviceEnabled(true) fails: " + je.getMessage(),
													je);
				}
				break;

			case 46: // handle green/red spot
			{
				String token = "";
				String additionalCommand = "";
				//parse text
				boolean onOff = false;

				logger.debug("directIO Green Spot parameter=%s", additionalCommand);

				if (object != null)
					additionalCommand = object.toString();
				else
					traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL));

				String[] what = additionalCommand.split(","); //parse out arguments led id;onOff;time

				if (spotLightID == 0)
					traceAndThrowJposException(new JposException(JPOS_E_NOHARDWARE));  //SPOTLIGHT is not supported

				val1 = spotLightID;

				//1. process the first parameter (led id)

				if (what[0] != null)
				{
					token = what[0].trim();
					if (token.equals("1"))
						val2 = 1;
					else if (token.equals("2"))
						val2 = 2;
					else if (token.equals("3"))
						val2 = 3;
					else if (token.equals("") || token.equals(""))
						val2 = 0xa0;
				}

				//2. process the second parameter (on/off)

				if (what.length > 1 && what[1] != null && val2 != 0)
				{
					token = what[1].trim();

					if (token.equals("1"))
					{
						onOff = true;
						val3 = 255;

					}
					else if (token.equals("2"))
					{
						onOff = true;
						val3 = 2;
					}
					else if (token.equals("3"))
					{
						onOff = true;
						val3 = 5;
					}
					else if (token.equals("4"))
					{
						onOff = true;
						val3 = 10;
					}
					else if (token.equals("5"))
					{
						onOff = true;
						val3 = 20;
					}
				}

				//3. start building the command
				String sendCMD = HANDLE_GREEN_SPOT + (char) val1 + (char) val2 + (char) val3 + (char) val4;

				buffer = convertBuffer(sendCMD);

				try
				{
					sendCommand(buffer, 3000);
				}
				catch (JposException je)
				{
					throw new JposException(je.getErrorCode(), je.getErrorCodeExtended(), "directIO(): sendCommand() fails: " + je.getMessage(),
													je);
				}
			}
			break;

			default:
				traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL));
		}
	}


	@Override
	protected boolean doGetCapCompareFirmwareVersion()
	{
		return false;
	}


	@Override
	protected int doGetCapPowerReporting()
	{
		return JPOS_PR_STANDARD;
	}


	@Override
	protected boolean doGetCapStatisticsReporting()
	{
		return false;
	}


	@Override
	protected boolean doGetCapUpdateFirmware()
	{
		return false;
	}


	@Override
	protected boolean doGetCapUpdateStatistics()
	{
		return false;
	}


	@Override
	protected String doGetDeviceServiceDescription()
	{
		String description = "UnifiedPOS compatible Belt Device Service for TunnelScanner, ";
		description += "version " + commonGetRevision() + "-" + specificGetClassRevision() + "-" +
				StringHelper.getVersionFromSVNRevision(SVN_REVISION) + ", ";
		description += "(C) 2010 Example POS Systems";
		return description;
	}


	@Override
	protected int doGetDeviceServiceVersion()
	{
		int dsVersion = WNManifestReader.getDeviceServiceVersion(this.getClass());
		if (dsVersion == 0)
			dsVersion = 1013000; // Version 1.13, Service 0
		return dsVersion;
	}


	@Override
	protected String doGetPhysicalDeviceDescription()
	{
		return physicalDeviceDescription;
	}


	@Override
	protected String doGetPhysicalDeviceName()
	{
		return physicalDeviceName;
	}


	@Override
	protected boolean doGetCapAutoStopBackward()
	{
		return false;
	}


	@Override
	protected boolean doGetCapAutoStopBackwardItemCount()
	{
		return false;
	}


	@Override
	protected boolean doGetCapAutoStopForward()
	{
		return false;
	}


	@Override
	protected boolean doGetCapAutoStopForwardItemCount()
	{
		return false;
	}


	@Override
	protected boolean doGetCapLightBarrierBackward()
	{
		return false;
	}


	@Override
	protected boolean doGetCapLightBarrierForward()
	{
		return true;
	}


	@Override
	protected boolean doGetCapMoveBackward()
	{
		return true;
	}


	@Override
	protected boolean doGetCapSecurityFlapBackward()
	{
		return false;
	}


	@Override
	protected boolean doGetCapSecurityFlapForward()
	{
		return true;
	}


	@Override
	protected int doGetCapSpeedStepsBackward()
	{
		if (!doGetCapMoveBackward())
			return 0;
		else
			return beltMotorStepsBackward;
	}


	@Override
	protected int doGetCapSpeedStepsForward()
	{
		return beltMotorStepsForward;
	}


	@Override
	protected void doResetStatistics(String statisticsBuffer) throws JposException
	{
		// ignore
	}


	@Override
	protected void doRetrieveStatistics(String[] statisticsBuffer) throws JposException
	{
		// ignore
	}


	@Override
	protected void doUpdateFirmware(String firmwareFileName) throws JposException
	{
		// ignore
	}


	@Override
	protected void doUpdateStatistics(String statisticsBuffer) throws JposException
	{
		// ignore
	}


	@Override
	public boolean getCapRealTimeData() throws JposException
	{
		return false;
	}


	@Override
	public void inputAvailable(byte[] inBuffer, int length)
	{
		int i = 0;

		logger.debug("Belt-inputAvailable(): %d bytes received (hex): %s", length,
							 WNBaseServiceWNLoggerBased.transformFromByteArray2(inBuffer, 0, length));

		for (i = 0; i < length; i++)
		{
			if (startedASB == false) // Start of a new ASB
			{
				countASB = 0;
				if (inBuffer[i] == ACK || inBuffer[i] == NAK)
				{
					rspBuffer[0] = inBuffer[i];

					logger.debug("inputAvailable(): ACK/NAK: %s", WNBaseServiceWNLoggerBased.transformFromByteArray2(inBuffer, i, 1));
				}
				else
				{
					if ((inBuffer[i] & 0x93) == 0x10) // Detect valid ASB byte 0
					{
						ASBBuffer[countASB] = inBuffer[i];
						startedASB = true;  // valid ASB-Byte found
						countASB = 1;

						logger.debug("A - startedASB");
					}
				}
			}
			else // Capture all new ASB Bytes
			{
				ASBBuffer[countASB] = inBuffer[i];
				countASB++;

				if (countASB == ASBLEN) // End of ASB transmission
				{
					startedASB = false;

					examineASB();  // do our work
				}
			}
		}
	}


	public void examineASB()
	{
		int lowNib = 0; // signals, which depend on beltNumber (1-4)
		int higNib = 0;

		logger.debug("ASB Buffer    = %s", WNBaseServiceWNLoggerBased.transformFromByteArray2(ASBBuffer, 0, ASBBuffer.length));
		logger.debug("Mirror Buffer = %s", WNBaseServiceWNLoggerBased.transformFromByteArray2(mirrorBuffer, 0, mirrorBuffer.length));

		if ((ASBBuffer[15] & 0x03) != 0 && (ASBBuffer[15] & 0x10) == 0)
		{
			readyForCommand = false;
			logger.debug("readyForCommand = false");
		}
		else
		{
			readyForCommand = true;
			logger.debug("readyForCommand = true");
		}

		synchronized (syncAbortedFlag)
		{
			if ((ASBBuffer[15] & 0x03) == 1)
			{
				aborted = true; // means, the new command should by send again !
				logger.debug("aborted = true");
			}
			logger.debug("inputAvailable():**** N O T I F Y  !");
			syncAbortedFlag.notify();  // wake up sendNow();
		}

		if ((ASBBuffer[0] & 0x04) != 0) // Check power up bit
		{
			try
			{
				// notify power online
				// only if PowerNotify is JPOS_PN_ENABLED
				if(getPowerNotify() == JPOS_PN_ENABLED)
					setPowerState(JPOS_PS_ONLINE);
			}
			catch (JposException je)
			{
				// property not available
			}

			clearPowerUpBit = true; // UART-Controller powerUpBit has to be cleared with the next command
			logger.debug("POWER UP OCCURRED !");
		}

		// byte 0
		if ((ASBBuffer[0] & 0x08) != 0)
		{
			if ((mirrorBuffer[0] & 0x08) == 0)
			{
				logger.warn("ASB - Byte 0 - Belt %d: Invalid motor direction reported!", beltNumber);
				putEvent(new StatusUpdateEvent(this, 13), null);
			}
		}

		if ((ASBBuffer[0] & 0x20) == 0)  // ALive flag
		{
			if ((mirrorBuffer[0] & 0x20) != 0)
			{
				logger.warn("ASB - Byte 0 - ALive Bit emergency stop !");
				putEvent(new StatusUpdateEvent(this, BeltConst.BELT_SUE_EMERGENCY_STOP), null);

				try
				{
					// notify power off/offline
					// only if PowerNotify is JPOS_PN_ENABLED
					if(getPowerNotify() == JPOS_PN_ENABLED)
						setPowerState(JPOS_PS_OFF_OFFLINE);
				}
				catch (JposException je)
				{
					// property not available
				}
			}
		}
		else // set alive bit high
		{
			if ((mirrorBuffer[0] & 0x20) == 0)
			{
				logger.debug("* WNBeltPortal: putEvent --> 'DirectIOEvent'; EventNumber=%d", 95);
				putEvent(new DirectIOEvent(this, 95, 0, "ALive power present"), null);

				try
				{
					// notify power online
					// only if PowerNotify is JPOS_PN_ENABLED
					if(getPowerNotify() == JPOS_PN_ENABLED)
						setPowerState(JPOS_PS_ONLINE);
				}
				catch (JposException je)
				{
					// property not available
				}
			}
		}

		switch (beltNumber)
		{
			default:
				logger.warn("Wrong beltNumber only (1-4) - Number: %d", beltNumber);

			case 1:
				lowNib = 0x0001;
				higNib = 0x0010;
				break;
			case 2:
				lowNib = 0x0002;
				higNib = 0x0020;
				break;
			case 3:
				lowNib = 0x0004;
				higNib = 0x0040;
				break;
			case 4:
				lowNib = 0x0008;
				higNib = 0x0080;
				break;
		}

		if ((ASBBuffer[0] & 0x40) == 0)  // check MotorLockFlag
		{
			if ((ASBBuffer[4] & lowNib) != 0 && (ASBBuffer[4] & higNib) != 0)
			{
				internalSetMotionStatus(BeltConst.BELT_MT_FORWARD); // forward
			}
			else if ((ASBBuffer[4] & lowNib) != 0 && (ASBBuffer[4] & higNib) == 0)
			{
				internalSetMotionStatus(BeltConst.BELT_MT_BACKWARD); // backward
			}
			else
			{
				internalSetMotionStatus(BeltConst.BELT_MT_STOPPED); // stopped
			}
		}

		if ((ASBBuffer[0] & 0x40) != 0)  // check MotorLockFlag
		{
			if ((mirrorBuffer[0] & 0x40) == 0) // old bit not set
			{
				logger.debug("ASB - Byte 0 - Belt " + beltNumber + ": MotorLockFlag locked!");
				logger.debug("* WNBeltPortal: putEvent --> 'DirectIOEvent'; EventNumber=%d", 93);
				putEvent(new DirectIOEvent(this, 93, 0, "MotorLockFlag locked"), null);
			}
		}
		else
		{
			if ((mirrorBuffer[0] & 0x40) != 0)
			{
				logger.warn("ASB - Byte 0 - Belt " + beltNumber + ": MotorLockFlag not locked!");
				logger.debug("* WNBeltPortal: putEvent --> 'DirectIOEvent'; EventNumber=%d", 94);
				putEvent(new DirectIOEvent(this, 94, 0, "MotorLockFlag not locked"), null);
			}
		}

		if ((ASBBuffer[14] & 0x01) != 0)  // Signal box cover open
		{
			if ((mirrorBuffer[14] & 0x01) == 0) // old bit not set
			{
				putEvent(new StatusUpdateEvent(this, 14), null);
			}
		}

		if ((ASBBuffer[5] & lowNib) != 0)
		{
			if ((mirrorBuffer[5] & lowNib) == 0)
			{
				StatusUpdateEvent e = new StatusUpdateEvent(this, 15);
				putEvent(e, null);
			}
		}

		// Byte 2
		if ((ASBBuffer[2] & 0x01) != 0)  // Security Flap 1 Forward opened
		{
			if ((mirrorBuffer[2] & 0x01) == 0) // old bit not set
			{
				logger.debug("ASB - Byte 2 - Belt %d: Security Flap 1 Forward opened !", beltNumber);
				StatusUpdateEvent e = new StatusUpdateEvent(this, BeltConst.BELT_SUE_SECURITY_FLAP_FORWARD_OPENED);
				putEvent(e, null);
			}
		}
		else
		{
			if ((mirrorBuffer[2] & 0x01) != 0)
			{
				logger.debug("ASB - Byte 2 - Belt %d: Security Flap 1 Forward closed !", beltNumber);
				StatusUpdateEvent e = new StatusUpdateEvent(this, BeltConst.BELT_SUE_SECURITY_FLAP_FORWARD_CLOSED);
				putEvent(e, null);
			}
		}
		if ((ASBBuffer[2] & 0x02) != 0) // Security Flap 2 Forward opened
		{
			if ((mirrorBuffer[2] & 0x02) == 0)  // old bit not set
			{
				logger.debug("ASB - Byte 2 - Belt %d: Security Flap 2 Forward opened !", beltNumber);
				StatusUpdateEvent e = new StatusUpdateEvent(this, BeltConst.BELT_SUE_SECURITY_FLAP_FORWARD_OPENED);
				putEvent(e, null);
			}
		}
		else
		{
			if ((mirrorBuffer[2] & 0x02) != 0)
			{
				logger.debug("ASB - Byte 2 - Belt %d: Security Flap 2 Forward closed !", beltNumber);
				StatusUpdateEvent e = new StatusUpdateEvent(this, BeltConst.BELT_SUE_SECURITY_FLAP_FORWARD_CLOSED);
				putEvent(e, null);
			}
		}
		if ((ASBBuffer[2] & 0x04) != 0) // Security door contact Forward opened
		{
			if ((mirrorBuffer[2] & 0x04) == 0) // old bit not set
			{
				logger.debug("ASB - Byte 2 - Belt %d: Security door contact Forward opened !", beltNumber);
				StatusUpdateEvent e = new StatusUpdateEvent(this, BeltConst.BELT_SUE_SECURITY_FLAP_FORWARD_OPENED);
				putEvent(e, null);
			}
		}
		else
		{
			if ((mirrorBuffer[2] & 0x04) != 0)
			{
				logger.debug("ASB - Byte 2 - Belt %d: Security door contact closed !", beltNumber);
				StatusUpdateEvent e = new StatusUpdateEvent(this, BeltConst.BELT_SUE_SECURITY_FLAP_FORWARD_CLOSED);
				putEvent(e, null);
			}
		}

		// Byte 3
		if ((ASBBuffer[3] & 0x10) == 0)
		{
			if ((mirrorBuffer[3] & 0x10) != 0)
			{
				logger.debug("ASB - Byte 3 - Belt %d: Light Barrier forward interrupted !", beltNumber);
				StatusUpdateEvent e = new StatusUpdateEvent(this, BeltConst.BELT_SUE_LIGHT_BARRIER_FORWARD_INTERRUPTED);
				putEvent(e, null);
			}
		}
		else
		{
			if ((mirrorBuffer[3] & 0x10) == 0)
			{
				logger.debug("ASB - Byte 3 - Belt %d: Light Barrier forward OK !", beltNumber);
				StatusUpdateEvent e = new StatusUpdateEvent(this, BeltConst.BELT_SUE_LIGHT_BARRIER_FORWARD_OK);
				putEvent(e, null);
			}
		}

		if ((ASBBuffer[3] & 0x08) != 0)  // Separator Barcode received
		{
			if ((mirrorBuffer[3] & 0x08) == 0)
			{
				logger.debug("ASB - Byte 3 - Separator Barcode received !");
				logger.debug("* WNBeltTunnel: putEvent --> 'DirectIOEvent'; EventNumber=%d", 96);
				putEvent(new DirectIOEvent(this, 96, 0, "Barcode separator received"), null);
			}
		}

		mirrorBuffer = new byte[ASBBuffer.length];
		System.arraycopy(ASBBuffer, 0, mirrorBuffer, 0, ASBBuffer.length);
	}


	@Override
	public void errorOccurred(int errorCode, int errorCodeExtended, String message)
	{
		// ignored
	}


	@Override
	public void statusUpdateOccurred(int status)
	{
		logger.debug("statusUpdateOccurred, status=%d", status);
		switch (status)
		{
			case JPOS_SUE_POWER_ONLINE:
			case JPOS_SUE_POWER_OFF:
			case JPOS_SUE_POWER_OFFLINE:
			case JPOS_SUE_POWER_OFF_OFFLINE:
				putEvent(new StatusUpdateEvent(this, status), null);
				break;

			default:
				logger.warn("WARNING: statusUpdateOccurred(): wrong SUE from dcal received! ");
				break;
		}
	}


	@Override
	public void deleteInstance()
	{
	}

	// Controller/Sensor identification code

	private static final String CMD_TRANSMIT_CONTROLLER_IDENTIFICATION = "" + GS + 'I' + 'A';
	private static final int CONTROLLERIDCODELEN = 11;

	private String getControllerIdentificationCode() throws JposException
	{
		byte[] buffer = convertBuffer(CMD_TRANSMIT_CONTROLLER_IDENTIFICATION);
		StringBuffer controllerCode = new StringBuffer();

		try
		{
			sendCommandAndGetResponse(buffer, 5000, CONTROLLERIDCODELEN);
		}
		catch (JposException je)
		{
			throw new JposException(je.getErrorCode(), je.getErrorCodeExtended(),
											"getControllerIdentificationCode() fails: " + je.getMessage(), je);
		}

		return controllerCode.toString();
	}


	private byte[] sendCommandAndGetResponse(byte[] outBuffer, int timeout, int expectedLength) throws JposException
	{
		if (clearPowerUpBit)
		{
			// reset the PowerUpBit in the UART controller first
			String s = "" + ESC + CMD_ResetPowerUpBit + OFF_BACKWARD;
			buffer = convertBuffer(s);

			try
			{
				sendNow(buffer, 2000);
			}
			catch (JposException je)
			{
				throw new JposException(je.getErrorCode(), je.getErrorCodeExtended(), "resetPowerUpBit() fails: " + je.getMessage(), je);
			}

			clearPowerUpBit = false;
		}

		return (sendNowAndReceive(outBuffer, timeout, expectedLength));
	}


	private byte[] sendNowAndReceive(byte[] outBuffer, int timeout, int expectedLength) throws JposException
	{
		byte[] inBuffer = null;
		int myTime = 0;

		for (int i = 0; i < 3; i++) // If you receive NAK repeat command, 3x
		{
			myTime = timeout;

			while (!readyForCommand && myTime > 0)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException ignore)
				{
				}
				myTime -= 100;
			}

			if (!readyForCommand)
			{
				throw new JposException(JPOS_E_FAILURE, 0, "sendCommandAndGetResponse() fails (not ready for command)!");
			}

			synchronized (syncWriteAccess)
			{
				responseReceived = false;
				answerCmdReceived = false;

				try
				{
					dcal.writeRead(outBuffer, 0, outBuffer.length, null, 0, CONTROLLERIDCODELEN, timeout);
				}
				catch (JposException je)
				{
					throw new JposException(je.getErrorCode(), je.getErrorCodeExtended(),
													"sendCommandAndGetResponse() fails: DCAL write error: " + je.getMessage(), je);
				}
			}

			logger.debug("sendCommandAndGetResponse(%s): command written !",
								 WNBaseServiceWNLoggerBased.transformFromByteArray2(outBuffer, 0, outBuffer.length));

			synchronized (syncResponseReceived)
			{
				myTime = 2;
				do
				{
					try
					{
						syncResponseReceived.wait(3000);
					}
					catch (InterruptedException ignore)
					{
					}
					myTime--;
				}
				while (responseReceived == false && myTime > 0);

				if (responseReceived)
				{
					logger.debug("sendCommandAndGetResponse(): ********************* wake up by notify   !");
					inBuffer = new byte[rspBuffer.length];

					System.arraycopy(rspBuffer, 0, inBuffer, 0, inBuffer.length);

					if (inBuffer[0] == ACK)
					{
						// Now WAIT !! for second answer - the received data with controller/sensor id code
						logger.debug("sendCommandAndGetResponse(): ACK response received !");

						logger.debug("sendCommandAndGetResponse(): ******* for answer ********** W A I T !");
						myTime = 2;
						do
						{
							try
							{
								syncResponseReceived.wait(3000);
							}
							catch (InterruptedException ignore)
							{
							}
							myTime--;
						}
						while (answerCmdReceived == false);

						logger.debug("sendCommandAndGetResponse(): ******* by next answer ****** wake up by notify   !");

						if (aborted)
						{
							throw new JposException(JPOS_E_FAILURE, 0, "sendCommandAndGetResponse() fails (command aborted by hardware)!");
						} // else all ok

						break; // finished successfully
					}
					else if (inBuffer[0] == NAK)
					{
						// repeat the command
					}
					else
						// invalid response (neither ACK nor NAK)
						throw new JposException(JPOS_E_FAILURE, 0, "sendCommandAndGetResponse(): unknown reponse received from dcal ");
				}
				else
					throw new JposException(JPOS_E_FAILURE, 0, "sendCommandAndGetResponse(): dcal waiting for reponse timed out");
			}
		}

		if (inBuffer[0] == NAK)  // 3x Not succeeded
		{
			throw new JposException(JPOS_E_FAILURE, 0, "sendCommandAndGetResponse() fails (3x NAK received)!");
		}

		return rspBuffer;
	}
}
