package com.wn.retail.jpos113;

import com.wn.log.WNLogger;
import com.wn.retail.jpos113.baggingarea.Answer;
import com.wn.retail.jpos113.dcal.DCALEventListener;
import com.wn.retail.jpos113.dcal.IRetailDevice;
import com.wn.retail.jpos113.dcal.TraceRetailDevice;
import com.wn.retail.jpos113base.utils.DirectIOHelperWNLogger;
import com.wn.retail.jpos113base.utils.StringHelper;
import com.wn.retail.jpos113base.utils.WNManifestReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import jpos.ItemDispenserConst;
import jpos.JposConst;
import jpos.JposException;
import jpos.events.DirectIOEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.ItemDispenserService113;

/**
 * JavaPOS <b>WNBaggingArea</b> - BaggingArea JavaPOS compliant device service implementation.
 * This device service class implements using DCAL the JposBase interface, General and Specific Capabilities as well as a DeviceService.
 * <p>
 * In addition, several WNBase interfaces are supported like WNManagement, WNCIM as well as WNMonitoring. 
 */
public class WNBaggingArea extends ADSBase0113ItemDispenser implements ItemDispenserService113, DCALEventListener {

public static final String SVN_REVISION = "$Revision: 26387 $";
public static final String SVN_DATE = "$LastChangedDate:: 2015-12-17 15:44:30#$";

// class variables

/**
 * default profile name used for trace configuration
 */
private static String traceProfile = "DS-WNBaggingArea";

/**
 * physical device description
 */
protected String physicalDescription = "[physicalDescription]";

/**
 * Bagging area control class*/
private IRetailDevice dcal = null;

/**
 * debug switch for additional trace output via System.out
 */
private static boolean debug =
	java.lang.Boolean.getBoolean("WNJavaPOS.debug.ds.BaggingArea");

private static volatile boolean inManualMode = false;

private static volatile boolean deselectAllDelay = true;

private static volatile boolean isDeselectAll = false;

/**
 * number of configured slots
 */
private static int maxSlots = 0;

private BaggingAreaCollection baggingAreaCollection;

private BaggingAreaStatus baggingAreaStatus;



private static int executionTimeout = 10000;

private static int executionTimeoutSeconds = 10;





/**
 * carriage return is needed for line separation in device description
 */
private static String CR = System.getProperty("line.separator");

/**
 * stores the response when read from exchange buffer
 */
private byte[] rspBuffer;

/**
 * stores the ASB when read from exchange buffer
 */
private byte[] asbBuffer;

/**
 * Synchronization object used to syncronize the sending with the receiving thread.
 */
private Object syncResponseReceived = new Object();

/**
 * Synchronization object used for concurrent write access.
 */
private final Object syncWriteAccess = new Object();

/**
 * Interface used to publish the received asynchronous responses and the ASBs to waiting synchronized threads
 * May be used to communicate responses received to a parallel running thread.
 */
public final class AnswerBroker
{
	private final List answerQueue =
		Collections.synchronizedList(new ArrayList());

	private synchronized void sendAnswer(Answer answer)
	{
		answerQueue.add(answer);
		notifyAll();
	}

	private synchronized void reset()
	{
		answerQueue.clear();
	}

	private synchronized int answerCount()
	{
		return answerQueue.size();
	}

	// wait for the next answer for a given time
	private Answer waitForAnswer(long waitTime) throws JposException
	{
		if (answerQueue.isEmpty())
		{
			synchronized (this)
			{
				try
				{
					wait(waitTime);
				} catch (InterruptedException ie)
				{
					// ignore
				}
			}
			if (!answerQueue.isEmpty())
			{
				return (Answer) answerQueue.remove(0);
			} else
			{
				// ensure that the wait for the answer is cancelled early if the DCAL signals an error.
				if (dcalErrorOccured)
				{
					dcalErrorOccured = false;
					logger.error("AnswerBroker.waitForAnswer(): DCAL error detected - stop waiting and throw FAILURE exception");
					throw new JposException(JposConst.JPOS_E_FAILURE,"HW communication error occured");					
				}
				else // throw and exception because there is no answer from the hardware, but there is no error in the lower layer
				{
					String msg = "Bagging Area is not alive";
					logger.error("AnswerBroker.waitForAnswer(): %s",msg);
					// timeout
					throw new JposException(JposConst.JPOS_E_TIMEOUT,msg);
				}
				
			}
		} else
		{
			return (Answer) answerQueue.remove(0);
		}
	}

	
// end of AnswerBroker
}

private final AnswerBroker answerBroker;

/**
 * set when a response has been received from the device
 */
private volatile boolean responseReceived = false;

/**
 * number of bytes of the current response received so far
 */
private volatile int countReceivedBytes = 0;

/**
 * mark type of Answer from Bagging Bay
 * is initialised with TYPE_UNKNOWN for unknown response
 */
private volatile int answerType = TYPE_UNKNOWN; // -1 : unknown, 1 : incomplete ASB, 2 : incomplete real time status, 3 : incomplete controller id code
private volatile boolean dcalErrorOccured = false;

/**
 * answerType with potential ASB received (needs 16 bytes at least)
 */
private static final int TYPE_ASB = 1;

private static final int TYPE_REALTIME_STATUS = 2;

private static final int TYPE_CONTROLLER_ID = 3;

/**
 * answerType unknown
 */
private static final int TYPE_UNKNOWN = -1;

/* Predefined byte sequences for communication with the bagging area controller */
// length of the ASB has the length 16
private static final int ASBLEN = 16;

// length of the Controller Identification answer has the length 11
private static final int CONTROLLERIDCODELEN = 11;

/**
 * max. number of barriers.
 */
private static final int MAXBARRIERS = 4;

/**
 * max. number of bagging motors
 */
private static final int MAXBAGGINGMOTORS = 4;

private static final int MAXSECURITYFLAPS = 8;

/**
 * default value for deactivating motor delay
 */
private static final int DEACTIVATEDELAY = 30;

/* Predefined basic byte values for communication with the bagging area controller */
final static byte ACK = (byte) 0x06;

final static byte NAK = (byte) 0x15;

final static char ESC = (char) 0x1b;

final static char DLE = (char) 0x10;

final static char EOT = (char) 0x04;

final static char GS = (char) 0x1d;

final static byte BIT0 = (byte) 0x01;

final static byte BIT1 = (byte) 0x02;

final static byte BIT2 = (byte) 0x04;

final static byte BIT3 = (byte) 0x08;

final static byte BIT4 = (byte) 0x10;

final static byte BIT5 = (byte) 0x20;

final static byte BIT6 = (byte) 0x40;

final static char BIT7 = (char) 0x80;

/* ESC-POS command sequences for communication with BaggingArea Control */

private static final String CMD_ENABLE_ASB = "\035a\001"; // GS a 1

private static final String CMD_RESET_POWERUP_BIT = "\033p\000"; // ESC p 0

private static final String CMD_TRANSMIT_REAL_TIME_STATUS = "\020\004\001"; // DLE EOT 1

private static final String CMD_TRANSMIT_CONTROLLER_IDENTIFICATION = "\035IA"; // GS I A

private static final int INFINITE_DURATION = 0;

// ESC m <selector> <seconds>: selector bits 7-6 = 01 bagging belt motor, 10 barrier selector; bits 5-4 = belt 01 run, 00 stop,
// barrier 00 off, 01/10/11 position 0/1/2; bits 3-0 = one bit per belt motor or barrier (bit0 = #1)

private static final String[] CMD_CONTROL_MOTOR_BELT_BAGGING_ACTIVATE = new String[] { "\033m" +
		(char) (Integer.parseInt("01010001", 2)),
		"\033m" + (char) (Integer.parseInt("01010010", 2)),
		"\033m" + (char) (Integer.parseInt("01010100", 2)),
		"\033m" + (char) (Integer.parseInt("01011000", 2)) };

private static final String[] CMD_CONTROL_MOTOR_BELT_BAGGING_DEACTIVATE = new String[] { "\033m" +
		(char) (Integer.parseInt("01000001", 2)),
		"\033m" + (char) (Integer.parseInt("01000010", 2)),
		"\033m" + (char) (Integer.parseInt("01000100", 2)),
		"\033m" + (char) (Integer.parseInt("01001000", 2)) };

private static final String[] CMD_CONTROL_MOTOR_BARRIER_DEACTIVATE = new String[] { "\033m" +
		(char) (Integer.parseInt("10000001", 2)),
		"\033m" + (char) (Integer.parseInt("10000010", 2)),
		"\033m" + (char) (Integer.parseInt("10000100", 2)),
		"\033m" + (char) (Integer.parseInt("10001000", 2)) };

private static final String[] CMD_CONTROL_MOTOR_BARRIER_POSITION_0 = new String[] { "\033m" +
		(char) (Integer.parseInt("10010001", 2)),
		"\033m" + (char) (Integer.parseInt("10010010", 2)),
		"\033m" + (char) (Integer.parseInt("10010100", 2)),
		"\033m" + (char) (Integer.parseInt("10011000", 2)) };

private static final String[] CMD_CONTROL_MOTOR_BARRIER_POSITION_1 = new String[] { "\033m" +
		(char) (Integer.parseInt("10100001", 2)),
		"\033m" + (char) (Integer.parseInt("10100010", 2)),
		"\033m" + (char) (Integer.parseInt("10100100", 2)),
		"\033m" + (char) (Integer.parseInt("10101000", 2)) };

private static final String[] CMD_CONTROL_MOTOR_BARRIER_POSITION_2 = new String[] { "\033m" +
		(char) (Integer.parseInt("10110001", 2)),
		"\033m" + (char) (Integer.parseInt("10110010", 2)),
		"\033m" + (char) (Integer.parseInt("10110100", 2)),
		"\033m" + (char) (Integer.parseInt("10111000", 2)) };

/**
 * used to initialize ASB
 */
private int lastMotorLockFlag = -1;

private int lastEmergencyStopMainState = -1;

private int lastEmergencyStopSeparatorState = -1;

private int lastEmergencyStopBaggingState = -1;

private int[] lastSecurityFlapState = new int[MAXSECURITYFLAPS];

private int[] lastMotorTemperature = new int[MAXBAGGINGMOTORS];

private int[] lastProximitySensorState = new int[MAXBAGGINGMOTORS];

private int lastVFDAliveSignalState = JposConst.JPOS_PS_UNKNOWN;

/**
 * standard constructor
 */
public WNBaggingArea()
{
	// This constructor has no parameters, because all the initialization
	// is done in doOpen() using the given logicalName
	answerBroker = new AnswerBroker();
	initializeTrace(traceProfile);
	initializeMembers();
}

/**
 * simplified constructor for use in debugging context
 */
public WNBaggingArea(WNLogger logger)
{
	super();
	answerBroker = new AnswerBroker();
	this.logger = logger;
	initializeMembers();
}




/**
 * specific get methods
 */
protected int doGetCapPowerReporting()
{
	return JposConst.JPOS_PR_STANDARD;
}

protected int doGetDeviceServiceVersion()
{
	// DriverVersion is set by manifest
	int dsVersion = WNManifestReader.getDeviceServiceVersion(getClass());
	// if there is no driver version, then set the version to jpos version
	if (dsVersion == 0)
	{
		dsVersion = 1013000;
	}
	return dsVersion;
}

protected String doGetDeviceServiceDescription()
{
	String S = "Example Retail Systems JavaPOS ItemDispenser Device Service for Bagging Area Control in ACO Portal, ";
	S += "version 1.13." + (doGetDeviceServiceVersion() - 1013000) + "" +
		StringHelper.getVersionFromSVNRevision(SVN_REVISION) + ")";
	S += " from " + StringHelper.getDateFromSVNDate(SVN_DATE);
	return S;
}

protected String doGetPhysicalDeviceName()
{
	return "Bagging Area Control in ACO Portal";
}

protected String doGetPhysicalDeviceDescription()
{
	return physicalDescription;
}

// specific get/set capability methods
protected boolean specificGetCapCompareFirmwareVersion()
{
	return false;
}

protected boolean specificGetCapUpdateFirmware()
{
	return false;
}

protected boolean specificGetCapStatisticsReporting()
{
	return false;
}

protected boolean specificGetCapUpdateStatistics()
{
	return false;
}

protected boolean doGetCapEmptySensor() throws JposException
{
	return false;
}

protected boolean doGetCapNearEmptySensor() throws JposException
{
	return false;
}

protected boolean doGetCapJamSensor() throws JposException
{
	return true;
}

protected boolean doGetCapIndividualSlotStatus() throws JposException
{
	return true;
}

/**
 * Return the number of slots
 *
 * @return the number of slots
 *
 * @throws JposException
 */
protected int doGetMaxSlots() throws JposException
{
	return getConfigIntValue("maxSlots", false, 1, 1);
}

// ----------------------------------------------------------------------------
// doOpen()
//
/*
 * connect to the SPS using the logical name. We connect to the SPS using dcal
 * and the logical name of the ItemDispenser: ItemDispenser.<logical name>
 */
/**
 * opens the connection to the device and reads the configuration.
 * @param logicalDeviceName -
 * @param ossc -
 * @throws JposException -
 */
protected void doOpen(String logicalDeviceName,
				   OSServiceConfiguration ossc
		) throws JposException
{
	try
	{
		dcal = TraceRetailDevice.instanciateRetailDevice("ItemDispenser." +
			logicalDeviceName, traceProfile);
		physicalDescription = "Bagging Area Control for ACO Portal" +
			", logicalName=" + logicalDeviceName +
			", connected at " + dcal.getDescription(0) +
			", " + ossc.getValue("productDescription");

		inManualMode = getConfigBooleanValue("manualMode", true, false);
		maxSlots = doGetMaxSlots();
		baggingAreaStatus = new BaggingAreaStatus();
		baggingAreaCollection = new BaggingAreaCollection(maxSlots);

		if (maxSlots >= 1)
		{
			baggingAreaCollection.initializeTopology(1, getConfigStringValue("slot1",
				false, ""));
		}
		if (maxSlots >= 2)
		{
			baggingAreaCollection.initializeTopology(2, getConfigStringValue("slot2", false, ""));
		}
		if (maxSlots >= 3)
		{
			baggingAreaCollection.initializeTopology(3, getConfigStringValue("slot3", false, ""));
		}
		if (maxSlots == 4)
		{
			baggingAreaCollection.initializeTopology(4, getConfigStringValue("slot4", false, ""));
		}
		executionTimeout = getConfigIntValue("executionTimeout", true, 10000, 1000);
		executionTimeoutSeconds = executionTimeout / 1000;
		baggingAreaCollection.initDeactivateDelay(getConfigStringValue("deactivationDelay",
			true, ""));
		baggingAreaCollection.initDispenseTime(getConfigStringValue("dispenseTime",
			true, ""));

		deselectAllDelay = getConfigBooleanValue("deselectAllDelay", true, true);
		trace_Internal_Method("***** GET deselectAllDelay " + deselectAllDelay);

		// save data for cim-support
		addInventoryEntry("CONF_OPENNAME", logicalDeviceName);
		addInventoryEntry("CONF_SERVICECLASS", getClass().getName());
		addInventoryEntry("CONF_CATEGORY", "JavaPOS_ItemDispenser");
		addInventoryEntry("CONF_DESCRIPTION", ossc.getValue("productDescription"));
		addInventoryEntry("CONF_DRIVER_VERSION", doGetDeviceServiceVersion() + "");
		addInventoryEntry("CONF_DRIVER_DESCRIPTION", doGetDeviceServiceDescription());
		addInventoryEntry("CONF_CONNECTION", dcal.getDescription(0));
		addInventoryEntry("CONF_EXECTIMEOUT", executionTimeout + "");
		updateInventoryEntries();

	} catch (JposException je)
	{
		je.printStackTrace();
		throw new JposException(je.getErrorCode(), "cannot get dcal-instance: " + je.getMessage());
	}

}

// doOpen()
// ----------------------------------------------------------------------------

// ----------------------------------------------------------------------------
// doClose()
//
// --- disconnect from SPS and clean up
protected void doClose()
throws JposException
{
	try
	{
		dcal.close();
	} catch (JposException je)
	{
		throw je;
	} finally
	{
		dcal = null;
		initializeMembers();
		baggingAreaCollection = null;
	}
}

// doClose()
// ----------------------------------------------------------------------------

// ----------------------------------------------------------------------------
// doClaim()
//
// --- set the claim to SPS
protected void doClaim(int timeout)
throws JposException
{
	dcal.claim();
	addInventoryEntry("CONF_CONNECTION", dcal.getDescription(0));
	updateInventoryEntries();

}

// doClaim
// ----------------------------------------------------------------------------

// ----------------------------------------------------------------------------
// doRelease()
//
// --- release the claimed SPS
protected void doRelease()
throws JposException
{
	dcal.release();
	initializeMembers();
}

// doRelease()
// ----------------------------------------------------------------------------

// ----------------------------------------------------------------------------
// doSetDeviceEnabled()
//
// --- enable and disable
protected void doSetDeviceEnabled(boolean deviceEnabled)
throws JposException
{
	if (deviceEnabled)
	{
		// enable the connection to SPS
		try
		{
			dcal.addEventListener(this);
			dcal.enable();

			// Activate Automatic Status Feature*************************************************************************

			// only correct as long as the command consists of 8-bit characters
			byte[] buffer = convertBuffer(CMD_ENABLE_ASB);

			if (!execute(buffer, 3000))
			{
				throw new JposException(JposConst.JPOS_E_FAILURE,
					"setDeviceEnabled(true) fails: Could not enable ASB on SPS! Received NAK!");
			} else
			{
				setPowerState(JposConst.JPOS_PS_ONLINE);
			}
		} catch (JposException je)
		{
			// init members in case we did not succeed
			initializeMembers();
			// disable connection
			try
			{
				if (dcal.isEnabled())
				{
					dcal.disable();
				}
				dcal.removeEventListener(this);
			} catch (JposException eat)
			{
				// eat is acceptable because the SPS may be already removed/switched off
			}
			throw je;
		}
	} else
	{
		// init members
		initializeMembers();
		// disable connection
		try
		{
			if (dcal.isEnabled())
			{
				dcal.disable();
			}
			dcal.removeEventListener(this);
		} catch (JposException eat)
		{
			// eat is acceptable because the SPS may be already removed/switched off
		}

	}
}

// doSetDeviceEnabled()
// ----------------------------------------------------------------------------

/**check the health of the device
 * @return infos about the current status of the device
 * @throws JposException -
 */
protected String doCheckHealthInternal() throws JposException {
	String deviceStatus = "Unknown";
	String controllerId = "Unknown";
	StringBuffer currentStatus = new StringBuffer();
	for (int i = 1; i <= MAXBARRIERS; i++)
	{
		currentStatus.append("barrier " + i + ": " + baggingAreaCollection.getCurrentBarrierSelectorPositionTranslated(i));
		currentStatus.append(CR);
	}
	for (int i = 1; i <= MAXBAGGINGMOTORS; i++)
	{
		currentStatus.append("bagging motor " + i + ": " + baggingAreaCollection.getCurrentBaggingMotorStatusTranslated(i));
		currentStatus.append(CR);
	}

	if (!inManualMode)
	{
		switch (getDispenserStatus())
		{
		case ItemDispenserConst.ITEM_DS_OK: // ok
			deviceStatus = "OK";
			break;
		case ItemDispenserConst.ITEM_DS_JAM: // jammed
			deviceStatus = "JAM / ERROR";
			break;
		}
	} else deviceStatus = "Unknown (in manual mode)";
	return "DeviceStatus = " + deviceStatus + ";" + CR +
		"Controller Identification Code = " + controllerId + ";" + CR +
		"Current status =" + CR +
		currentStatus.toString();
}

/**
 * external checkhealth is not supported.
 * @throws JposException - always
 */
protected String doCheckHealthExternal() throws JposException
{
	throw new JposException(JposConst.JPOS_E_ILLEGAL,"interactive health check is not supported");
}

/**
 * interactive checkhealth is not supported.
 * @throws JposException - always
 */
protected String doCheckHealthInteractive() throws JposException
{
	throw new JposException(JposConst.JPOS_E_ILLEGAL,"interactive health check is not supported");
}

/**
 * direct IO.
 *
 * @param command
 * the directIO command:
 * 999 - get directIO command list (obj = Object[2]: int[] ids, String[] descriptions)
 * 1 - deselect all bagging areas
 * 2 - get state of a bagging area (data[0] = slot number, obj[0] = Integer state)
 * 3 - get capacity status of a bagging area (data[0] = slot number, obj[0] = Integer capacity status)
 * 4 - get manual mode (data[0] = 1 if manual mode is set, otherwise 0)
 * 5 - set manual mode (data[0] >= 1 sets manual mode)
 * 6 - select slot number without starting the belt (data[0] = slot number)
 * @param data
 * input data
 * @param obj
 * input and output data
 * @throws JposException -
 */
protected void doDirectIO(int command,
						  int[] data,
						  Object obj)
throws JposException
{
	Object[] callingArguments = null;
	Object[] resultObj = new Object[2];

	// the command list only needs the service to be open
	checkOpenedClaimedEnabled(true,false,false);

	// read the directIO command list
	if (command == 999)
	{
		int[] cmdIDList = new int[7];
		String[] cmdDescList = new String[cmdIDList.length];

		cmdDescList[0] = "Get directIO command list";
		cmdIDList[0] = 999;
		cmdDescList[1] = "Deselect all bagging areas";
		cmdIDList[1] = 1;
		cmdDescList[2] = "Get state of a bagging area";
		cmdIDList[2] = 2;
		cmdDescList[3] = "Get capacity status of a bagging area";
		cmdIDList[3] = 3;
		cmdDescList[4] = "Get manual mode";
		cmdIDList[4] = 4;
		cmdDescList[5] = "Set manual mode";
		cmdIDList[5] = 5;
		cmdDescList[6] = "Select Slot number";
		cmdIDList[6] = 6;

		// we assume that cmdIDList and cmdDescList have the same size -> no error check!
		// check directIO data and object parameter before e.g. array copy
		DirectIOHelperWNLogger.checkDirectIOObjectParameter(command, obj, "int[" + cmdIDList.length + "], String[" + cmdDescList.length + "]", logger);

		resultObj[0] = cmdIDList;
		resultObj[1] = cmdDescList;
		System.arraycopy(resultObj, 0, obj, 0, 2);
		return;
	}

	// all other commands need the service to be open, claimed and also enabled
	checkOpenedClaimedEnabled(true,true,true);

	// read the requested command
	switch (command)
	{
	case 1:
		// deselect all
		deselectAllBaggingAreas();
		break;

	case 2:
		// check parameter
		DirectIOHelperWNLogger.checkDirectIODataParameter(command, data, 1, logger);

		if (obj != null)
		{
			// everything is fine, we have an object pointer with "obj"

			// cast the object back to an object array
			try
			{
				callingArguments = (Object[]) obj;

				// check the array
				if (callingArguments.length < 1)
					throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command +
						"): illegal object for argument object used (object size array should be greater or equal to 1)");

			} catch (ClassCastException cce)
			{
				// the cast does not work so it is not an array received...
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command +
					"): illegal object for argument object used (should be an array of objects)");
			}

			try
			{
				Integer state = getState(data[0]);
				resultObj[0] = state;
				System.arraycopy(resultObj, 0, obj, 0, 1);
			} catch (JposException je)
			{
				// already a JPOS exception... only add some info to error message
				throw new JposException(je.getErrorCode(), "Error while retrieving the state: " + je.getMessage(), je);
			}
		} else throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO() obj cannot be null");
		break;

	case 3:
		// check parameter
		DirectIOHelperWNLogger.checkDirectIODataParameter(command, data, 1, logger);

		if (obj != null)
		{
			// everything is fine, we have an object pointer with "obj"

			// cast the object back to an object array
			try
			{
				callingArguments = (Object[]) obj;

				// check the array
				if (callingArguments.length < 1)
					throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command +
						"): illegal object for argument object used (object size array should be greater or equal to 1)");

			} catch (ClassCastException cce)
			{
				// the cast does not work so it is not an array received...
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command +
					"): illegal object for argument object used (should be an array of objects)");
			}
			if (!getCapIndividualSlotStatus())
				throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"Retrieving the capacity status for individual bagging area is not supported: capIndividualSlotStatus=false");
			try
			{
				Integer capacityStatus = getCapacityStatus(data[0]);
				resultObj[0] = capacityStatus;
				System.arraycopy(resultObj, 0, obj, 0, 1);
			} catch (JposException je)
			{
				// already a JPOS exception... only add some info to error message
				throw new JposException(je.getErrorCode(), "Error while retrieving the capacity status: " + je.getMessage(), je);
			}
		} else throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO() obj cannot be null");
		break;

	case 4:
		// get manualMode
		// check parameter
		DirectIOHelperWNLogger.checkDirectIODataParameter(command, data, 1, logger);

		//result is got via original data object
		data[0] = inManualMode ? 1 : 0;

		break;

	case 5:
		// set manualMode
		// check parameter
		DirectIOHelperWNLogger.checkDirectIODataParameter(command, data, 1, logger);
		inManualMode = data[0] >= 1;
		setManualMode(inManualMode);

		// result is got via original data object
		data[0] = inManualMode ? 1 : 0;
		break;

	case 6:
		// check parameter
		DirectIOHelperWNLogger.checkDirectIODataParameter(command, data, 1, logger);
		baggingAreaCollection.activateSlot(data[0], false);
		break;

	default:
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "this directIO cmd='" + command +
			"' is not supported by this device / device service");
	}
}

// --------------------------------------------------------------------------
// specificCompFirmVersion()
// --------------------------------------------------------------------------
/**
 * This method is not supported!
 */
protected void specificCompareFirmwareVersion(String firmwareFileName, int[] result)
	   throws JposException
{
	throw new JposException(JposConst.JPOS_E_ILLEGAL, "not supported");
}

// --------------------------------------------------------------------------
// specificUpdateFirmwareVersion()
// --------------------------------------------------------------------------
/** This method is not supported!
 */
protected void specificUpdateFirmware(String firmwareFileName)
	   throws JposException
{
	throw new JposException(JposConst.JPOS_E_ILLEGAL, "not supported");
}

// --------------------------------------------------------------------------
// specificResetStatistics()
// --------------------------------------------------------------------------
/** This method is not supported!
 */
protected void specificResetStatistics(String statisticsBuffer)
	   throws JposException
{
	throw new JposException(JposConst.JPOS_E_ILLEGAL, "not supported");
}

// --------------------------------------------------------------------------
// specificRetrieveStatistics()
// --------------------------------------------------------------------------
/**
 * This method is not supported!
 */
protected void specificRetrieveStatistics(String[] statisticsBuffer)
	   throws JposException
{
	throw new JposException(JposConst.JPOS_E_ILLEGAL, "not supported");
}

// --------------------------------------------------------------------------
// specificUpdateStatistics()
// --------------------------------------------------------------------------
/**
 * This method is not supported!
 */
protected void specificUpdateStatistics(String statisticsBuffer)
	   throws JposException
{
	throw new JposException(JposConst.JPOS_E_ILLEGAL, "not supported");
}

// --------------------------------------------------------------------------
// doAdjustItemCount()
// --------------------------------------------------------------------------
/**
 * This method is not supported!
 */
protected void doAdjustItemCount(int itemCount, int slotNumber)
	   throws JposException
{
	throw new JposException(JposConst.JPOS_E_ILLEGAL, "not supported");
}

/**
 * start item dispensation immediately
 *
 *
 * @param numItem - number of pieces to be dispensed
 * @param slotNumber - slot to be activated
 * @throws JposException -
 */

//=========================================================================
protected void doDispenseItem(int[] numItem, 
		int slotNumber)
throws JposException
{
	// reject non-positive numbers of items
	if(numItem[0] > 0 ){
		// we have a positive dispensation value
		baggingAreaCollection.activateSlot(slotNumber, true);
	}
	else{
		throw new JposException(JposConst.JPOS_E_ILLEGAL,
		"Invalid given number of items to be dispensed " + "'" + numItem[0]);
	}
}

protected void doReadItemCount(int[] itemCount, int slotNumber) throws JposException{
	throw new JposException(JposConst.JPOS_E_ILLEGAL, "not supported");
}


// implementation of DCALEventListener
// ----------

/**
 * Receives data that was read by the DCAL, interpretes it and awakes the senders.
 * <br> This method is responsible for filling the rspBuffer and notifying the
 * sending thread after a received response.
 */
public void inputAvailable(byte[] data, int len)
{
	trace_Internal_Method("WNBaggingArea-inputAvailable()" +
		": " + len + " bytes received (hex): " + transformFromByteArray2(data, 0, len));
	int i = 0;
	do
	{
		switch (answerType)
		{
		case TYPE_UNKNOWN:

			if (data[i] == ACK || data[i] == NAK)    // FastACK or FastNAK
			{
				synchronized (syncResponseReceived)
				{
					// copy the answer byte in the provided register container
					// and set a flag that the response is incomming
					rspBuffer[0] = data[i];
					responseReceived = true;
					trace_Internal_Method("WNBaggingArea-inputAvailable(): " + ((data[i] == ACK) ? "" : "") + "");
					countReceivedBytes = 1;
					i++;
				}

			} else if ((data[i] & 0x93) == (byte) 0x10)
			{ // (Bit7=0) and (Bit4=1) and (Bit1= 0) and (Bit0=0)
				/*
				 * ASB message received
				 */
				if ((len - i) >= ASBLEN)
				{
					// We have read all available bytes, and it is enough for a complete ASB
					countReceivedBytes = ASBLEN;
					trace_Internal_Method("WNBaggingArea-inputAvailable(): ASB message received");
					trace_Internal_Method("WNBaggingArea-inputAvailable(): copying ASB message into asbBuffer: i=" +
						i + ", countReceivedBits=" + countReceivedBytes + ", data[i..i+countReceivedBits]=" + transformFromByteArray2(data, i, countReceivedBytes));
					System.arraycopy(data, i, asbBuffer, 0, countReceivedBytes);
					parseASB(asbBuffer);
					i += ASBLEN;
					answerType = TYPE_UNKNOWN;
				} else
				{
					// We have to wait for more incoming bytes to complete ASB
					trace_Internal_Method("WNBaggingArea-inputAvailable(): ASB INCOMPLETE message... waiting for the rest...");
					answerType = TYPE_ASB;
					countReceivedBytes = len - i;
					trace_Internal_Method("WNBaggingArea-inputAvailable(): copying part of the ASB message into asbBuffer: i=" +
						i + ", countReceivedBits=" + countReceivedBytes + ", data[i..i+countReceivedBits]=" + transformFromByteArray2(data, i, countReceivedBytes));
					System.arraycopy(data, i, asbBuffer, 0, countReceivedBytes);
					i = len;
				}

			} else if ((data[i] & 0x93) == (byte) 0x12)
			{ // (Bit7=0) and (Bit4=1) and (Bit1= 1) and (Bit0=0)
				/*
				 * Real time status response received
				 */
				if ((len - i) >= ASBLEN)
				{
					synchronized (syncResponseReceived)
					{
						// We have read all available bytes, and it is enough for a complete ASB
						countReceivedBytes = ASBLEN;
						trace_Internal_Method("WNBaggingArea-inputAvailable(): copying real time status answer into rspBuffer: i=" +
							i + ", countReceivedBits=" + countReceivedBytes + ", data[i..i+countReceivedBits]=" + transformFromByteArray2(data, i, countReceivedBytes));
						System.arraycopy(data, i, asbBuffer, 0, countReceivedBytes);
						System.arraycopy(data, i, rspBuffer, 0, countReceivedBytes);
						responseReceived = true;
						trace_Internal_Method("WNBaggingArea-inputAvailable(): transmit real time status answer Received ***************** N O T I F Y  !");
						syncResponseReceived.notify();
						Answer myAnswer = new Answer(rspBuffer, countReceivedBytes);
						answerBroker.sendAnswer(myAnswer);
					}
					parseASB(asbBuffer);
					i += ASBLEN;
					answerType = TYPE_UNKNOWN;
				} else
				{
					// We have to wait for more incoming bytes to complete ASB
					trace_Internal_Method("WNBaggingArea-inputAvailable(): transmit real time status INCOMPLETE answer Received... waiting for the rest...");
					answerType = TYPE_REALTIME_STATUS;
					countReceivedBytes = len - i;
					trace_Internal_Method("WNBaggingArea-inputAvailable(): copying part of the real time status into rspBuffer: i=" +
						i + ", countReceivedBits=" + countReceivedBytes + ", data[i..i+countReceivedBits]=" + transformFromByteArray2(data, i, countReceivedBytes));
					System.arraycopy(data, i, asbBuffer, 0, countReceivedBytes);
					System.arraycopy(data, i, rspBuffer, 0, countReceivedBytes);
					i = len;
				}


			} else if (data[i] == (byte) 0x5f)
			{  // Controller Identification Code ASCII _ (= 0x5F) received

				if ((len - i) >= CONTROLLERIDCODELEN)
				{
					synchronized (syncResponseReceived)
					{
						countReceivedBytes = CONTROLLERIDCODELEN;
						trace_Internal_Method("WNBaggingArea-inputAvailable(): copying Controller Identification Code into rspBuffer: i=" +
							i + ", countReceivedBits=" + countReceivedBytes + ", data[i..i+countReceivedBits]=" + transformFromByteArray2(data, i, countReceivedBytes));
						System.arraycopy(data, i, rspBuffer, 0, countReceivedBytes);
						responseReceived = true;
						trace_Internal_Method("WNBaggingArea-inputAvailable(): Controller Id Code Received ***************** N O T I F Y  !");
						syncResponseReceived.notify();
						Answer myAnswer = new Answer(rspBuffer, countReceivedBytes);
						answerBroker.sendAnswer(myAnswer);
					}
					i += CONTROLLERIDCODELEN;
					answerType = TYPE_UNKNOWN;
				} else
				{
					// We have to wait for the rest of the controller identification code
					trace_Internal_Method("WNBaggingArea-inputAvailable(): Controller Identification Code INCOMPLETE answer Received... waiting for the rest...");
					answerType = TYPE_CONTROLLER_ID;
					countReceivedBytes = len - i;
					trace_Internal_Method("WNBaggingArea-inputAvailable(): copying part of the Controller Identification Code into rspBuffer: i=" +
						i + ", countReceivedBits=" + countReceivedBytes + ", data[i..i+countReceivedBits]=" + transformFromByteArray2(data, i, countReceivedBytes));
					System.arraycopy(data, i, rspBuffer, 0, countReceivedBytes);
					i = len;
				}
			} else
			{ // ignore current byte and set response type as unknown

				trace_Internal_Exception("WNBaggingArea-inputAvailable() internal error: unrecognized header/response! byte is ignored and skipped...");
				i++;
			}
			trace_Internal_Method("WNBaggingArea-inputAvailable() *** finish TYPE_UNKNOWN: len=" + len + "; answerType=" + answerType + "" + i + "; countReceivedBits=" + countReceivedBytes + "; rspBuffer=" + transformFromByteArray2(rspBuffer, 0, countReceivedBytes));
			break;

		case TYPE_ASB:      // = 1: ASB received
			if ((len + countReceivedBytes) >= ASBLEN)
			{
				trace_Internal_Method("WNBaggingArea-inputAvailable(): rest of ASB message received!");
				System.arraycopy(data, i, asbBuffer, countReceivedBytes, ASBLEN - countReceivedBytes);
				parseASB(asbBuffer);
				i += ASBLEN - countReceivedBytes;
				countReceivedBytes = ASBLEN;
				answerType = TYPE_UNKNOWN;
			} else
			{
				// a partial ASB is received again (that shouldn't be normal...)
				trace_Internal_Method("WNBaggingArea-inputAvailable(): ASB message still INCOMPLETE... waiting for the rest...");
				System.arraycopy(data, i, asbBuffer, countReceivedBytes, len - i); // concatenate to asbBuffer
				countReceivedBytes += len - i;
				i = len;
			}
			trace_Internal_Method("*** FROM ASB TYPE CASE: len=" + len + "; answerType=" + answerType + "" + i + "; countReceivedBits=" + countReceivedBytes + "; asbBuffer=" + transformFromByteArray2(asbBuffer, 0, countReceivedBytes));
			break;

		case TYPE_REALTIME_STATUS:      // = 2: Realtime status response received
			if ((len + countReceivedBytes) >= ASBLEN)
			{
				synchronized (syncResponseReceived)
				{
					System.arraycopy(data, i, rspBuffer, countReceivedBytes, ASBLEN - countReceivedBytes);
					System.arraycopy(data, i, asbBuffer, countReceivedBytes, ASBLEN - countReceivedBytes);
					responseReceived = true;
					trace_Internal_Method("WNBaggingArea-inputAvailable(): rest of transmit real time status answer Received ***************** N O T I F Y  !");
					syncResponseReceived.notify();
					Answer myAnswer = new Answer(rspBuffer, ASBLEN);
					answerBroker.sendAnswer(myAnswer);
				}
				parseASB(asbBuffer);
				i += ASBLEN - countReceivedBytes;
				countReceivedBytes = ASBLEN;
				answerType = TYPE_UNKNOWN;
			} else
			{
				// a partial real time status is received again (that shouldn't be normal...)
				trace_Internal_Method("WNBaggingArea-inputAvailable(): transmit real time status answer is still INCOMPLETE... waiting for the rest...");
				System.arraycopy(data, i, rspBuffer, countReceivedBytes, len - i); // concatenate to answer buffer
				System.arraycopy(data, i, asbBuffer, countReceivedBytes, len - i); // concatenate to answer buffer
				countReceivedBytes += len - i;
				i = len;
			}
			trace_Internal_Method("*** FROM REALTIME STATUS TYPE CASE: len=" + len + "; answerType=" + answerType + "" + i + "; countReceivedBits=" + countReceivedBytes + "; rspBuffer=" + transformFromByteArray2(rspBuffer, 0, countReceivedBytes));
			break;

		case TYPE_CONTROLLER_ID:      // = 3: Controller Identification Code response received
			if ((len + countReceivedBytes) >= CONTROLLERIDCODELEN)
			{
				synchronized (syncResponseReceived)
				{
					System.arraycopy(data, i, rspBuffer, countReceivedBytes, CONTROLLERIDCODELEN - countReceivedBytes);
					responseReceived = true;
					trace_Internal_Method("WNBaggingArea-inputAvailable(): Controller Id Code Received ***************** N O T I F Y  !");
					syncResponseReceived.notify();
					Answer myAnswer = new Answer(rspBuffer, CONTROLLERIDCODELEN);
					answerBroker.sendAnswer(myAnswer);
				}
				i += CONTROLLERIDCODELEN - countReceivedBytes;
				countReceivedBytes = CONTROLLERIDCODELEN;
				answerType = TYPE_UNKNOWN;
			} else
			{
				// a partial controller identification code is received again (that shouldn't be normal...)
				trace_Internal_Method("WNBaggingArea-inputAvailable(): Controller Identification Code answer is still INCOMPLETE... waiting for the rest...");
				System.arraycopy(data, i, rspBuffer, countReceivedBytes, len - i); // concatenate to answer buffer
				countReceivedBytes += len - i;
				i = len;
			}
			trace_Internal_Method("*** FROM CONTROLLER ID TYPE CASE: len=" + len + "; answerType=" + answerType + "" + i + "; countReceivedBits=" + countReceivedBytes + "; rspBuffer=" + transformFromByteArray2(rspBuffer, 0, countReceivedBytes));
			break;

		default:
			System.err.println("WNBaggingArea-inputAvailable() internal error: unknown answer type is used! type=" + "'" +
				answerType + "'");
			trace_Internal_Exception("WNBaggingArea-inputAvailable() internal error: unknown answer type is used! type=" + "'" +
				answerType + "'");
			break;
		}
	} while (i < len);

	trace_Internal_Exception("WNBaggingArea-inputAvailable() returns");
}

// ----------------------------------------------------------------------------
// error()
//
public void errorOccurred(int errorCode, int errorCodeExtended, String  errorText)
{
	// errors reported by the DCAL are ignored
}

// ----------------------------------------------------------------------------
// statusUpdateOccurred()
//
public void statusUpdateOccurred(int status)
{
	// trace SUE
	trace_Internal_Event("statusUpdateOccurred, status=" + status);

	// if it is one of the JCL power state transition we route it to the base service
	// event handling
	switch (status)
	{
	case JposConst.JPOS_SUE_POWER_ONLINE:
	case JposConst.JPOS_SUE_POWER_OFF:
	case JposConst.JPOS_SUE_POWER_OFFLINE:
	case JposConst.JPOS_SUE_POWER_OFF_OFFLINE:
		// SUE from dcal to the SPS were indicating a change in (traffic controller)power state
		putEvent(new StatusUpdateEvent(this, status), null);
		break;

	default:
		// SUE from dcal to the SPS was different from a change in (traffic controller)power state
		trace_Internal_Exception("WARNING: statusUpdateOccurred(): incorrect SUE from dcal received!");
	}
}

// statusUpdateOccurred()
// ----------------------------------------------------------------------------
//

// private methods
// ----------

/**
 * Initializes internal data structs.
 */
private void initializeMembers()
{
	// init manual mode
	inManualMode = false;

	rspBuffer = new byte[100];
	asbBuffer = new byte[ASBLEN];

	// init response answer type to unknown
	answerType = TYPE_UNKNOWN;
	isDeselectAll = false;

	answerBroker.reset();
	
	lastMotorLockFlag = -1;
	lastEmergencyStopMainState = -1;
	lastEmergencyStopSeparatorState = -1;
	lastEmergencyStopBaggingState = -1;
	for (int i = 0; i < MAXSECURITYFLAPS; i++)
	{
		lastSecurityFlapState[i] = -1;
	}
	for (int i = 0; i < MAXBAGGINGMOTORS; i++)
	{
		lastMotorTemperature[i] = -1;
		lastProximitySensorState[i] = -1;
	}
	lastVFDAliveSignalState = JposConst.JPOS_PS_UNKNOWN;
}

/**
 * Deselect all bagging areas
 * @throws JposException 
 */
private void deselectAllBaggingAreas() throws JposException {
	trace_Internal_Method("deselectAllBaggingAreas() called");

	baggingAreaCollection.deselectAll();

	trace_Internal_Method("deselectAllBaggingAreas() returns");
}

/**
 * Get the state of a given baggingArea
 * @param baggingIdx - 1 based index of the Bagging to retrieve the state
 * @return The state
 * @throws JposException -
 */
private Integer getState(int baggingIdx) throws JposException
{
	trace_Internal_Method("getState(" + baggingIdx + ") called");
	final int maxSlots = getMaxSlots();
	if (baggingIdx < 1 || baggingIdx > maxSlots)
		throw new JposException(JposConst.JPOS_E_ILLEGAL,
			"Invalid index number of the bagging area (should be between 1 and " + maxSlots + ")");

	trace_Internal_Method("getState(" + baggingIdx + ") returns " + baggingAreaCollection.getState(baggingIdx));
	return new Integer(baggingAreaCollection.getState(baggingIdx));

}

/**
 * Get the capacity status of a given baggingArea
 * @param baggingIdx - 1 based index of the Bagging to retrieve the state
 * @return The state
 * @throws JposException -
 */
private Integer getCapacityStatus(int baggingIdx) throws JposException
{
	trace_Internal_Method("getCapacityStatus(" + baggingIdx + ") called");
	final int maxSlots = getMaxSlots();
	if (baggingIdx < 1 || baggingIdx > maxSlots)
		throw new JposException(JposConst.JPOS_E_ILLEGAL,
			"Invalid index number of the bagging area (should be between 1 and " + maxSlots + ")");

	trace_Internal_Method("getCapacityStatus(" + baggingIdx + ") returns " + baggingAreaCollection.getCapacityStatus(baggingIdx));
	return new Integer(baggingAreaCollection.getCapacityStatus(baggingIdx));
}

/**
 * Set the manual mode
 * @param mode - manual mode?
 * @throws JposException -
 */
private void setManualMode(boolean mode) throws JposException
{
	trace_Internal_Method("setManualMode(" + mode + ") called");
	inManualMode = mode;
}

/**
 * Parse a Asynchronous Status Byte message (always 16 bytes long)
 * @param asbBuffer -
 */
private void parseASB(byte[] asbBuffer)
{
	boolean barrierIsJammed = false;

	trace_Internal_Method("parseASB(): ASB Buffer    = " + transformFromByteArray2(asbBuffer, 0, ASBLEN) + " called");

	baggingAreaStatus.updateBaggingAreaStatus(asbBuffer);
	boolean readyForCommand = baggingAreaStatus.isReadyForCommand();
	boolean aborted = baggingAreaStatus.isAborted();
	boolean finished = baggingAreaStatus.isFinished();
	boolean busy = baggingAreaStatus.isBusy();

	trace_Internal_Method("parseASB(): " +
		(readyForCommand ? "ReadyForCommand" : "") +
		(aborted ? "Aborted" : "") +
		(busy ? "Busy" : "") +
		(finished ? "Finished" : "") + " ****");

	if (baggingAreaStatus.hasPowerUpOccurred())
	{
		try
		{
			setPowerState(JposConst.JPOS_PS_ONLINE);
		} catch (JposException je)
		{
			// ignored
		}
		trace_Internal_Event("POWER UP OCCURRED !");
	}

	// process Bit6 motor lock
	int currentMotorLockFlag;
	if (baggingAreaStatus.hasMotorLock())
	{
		currentMotorLockFlag = 121; // motor lock on
		trace_Internal_Event("motorLockFlag is set");
		try
		{
			preSetDispenserStatus(ItemDispenserConst.ITEM_DS_JAM, "motorLockFlag is set");
		} catch (JposException je)
		{
			System.err.println("Internal error: jposException code=" + je.getErrorCode() + "" +
				je.getErrorCodeExtended() +
				", message=" + je.getMessage());
			trace_Internal_Exception("Internal error: jposException code=" + je.getErrorCode() + "" +
				je.getErrorCodeExtended() +
				", message=" + je.getMessage());
		}
	} else
	{
		currentMotorLockFlag = 120; // motor lock off
	}
	if (currentMotorLockFlag != lastMotorLockFlag) // only on change
	{
		trace_Internal_Method("parseASB() fire directIO MotorLockFlag=" + currentMotorLockFlag);
		putEvent(new DirectIOEvent(this, currentMotorLockFlag, 0, null), null);
		lastMotorLockFlag = currentMotorLockFlag;
	}

	// process Bit5 main emergency stop release/ pressed
	int currentEmergencyStopMainState;
	String cimDescription;
	int cimSeverity;
	if (baggingAreaStatus.isMainEmergencySwithReleased())
	{
		currentEmergencyStopMainState = 130; // released
		cimDescription = "Main emergency switch released";
		cimSeverity = 2;
	} else
	{
		currentEmergencyStopMainState = 131; // pressed
		cimDescription = "Main emergency switch pressed";
		cimSeverity = 3;
		trace_Internal_Event(cimDescription);
	}
	if (currentEmergencyStopMainState != lastEmergencyStopMainState) // only if state has changed
	{
		trace_Internal_Method("parseASB() fire EmergencyStopMainState=" + currentEmergencyStopMainState);
		putEvent(new DirectIOEvent(this, currentEmergencyStopMainState,
			1, null), null);
		lastEmergencyStopMainState = currentEmergencyStopMainState;
		if (isCIMEnabled())
		{
			// categoryID = currentEmergencyStopState = 130 or 131
			addMonitoringEntry(cimSeverity, currentEmergencyStopMainState,
				0, cimDescription, "");
		}
	}

	// process Bit3 emergency stop separator release/ pressed
	int currentEmergencyStopSeparatorState;
	// eventually fire new state
	if (baggingAreaStatus.isSeparatorEmergencySwitchReleased())
	{
		currentEmergencyStopSeparatorState = 130; // released
		cimDescription = "Emergency switch separator released";
		cimSeverity = 2;
	} else
	{
		currentEmergencyStopSeparatorState = 131; // pressed
		cimDescription = "Emergency switch separator pressed";
		cimSeverity = 3;
		trace_Internal_Event(cimDescription);
	}
	if (currentEmergencyStopSeparatorState != lastEmergencyStopSeparatorState) // only if state has changed
	{
		trace_Internal_Method("parseASB() fire EmergencyStopSeparatorState=" + currentEmergencyStopSeparatorState);
		putEvent(new DirectIOEvent(this, currentEmergencyStopSeparatorState,
			2, null), null);
		lastEmergencyStopSeparatorState = currentEmergencyStopSeparatorState;
		if (isCIMEnabled())
		{
			// categoryID = currentEmergencyStopState = 130 or 131
			addMonitoringEntry(cimSeverity, currentEmergencyStopSeparatorState,
				0, cimDescription, "");
		}
	}

	// process Bit4 emergency stop bagging release/ pressed
	int currentEmergencyStopBaggingState;
	// eventually fire new state
	if (baggingAreaStatus.isBaggingEmergencySwitchReleased())
	{
		currentEmergencyStopBaggingState = 130; // released
		cimDescription = "Emergency switch bagging released";
		cimSeverity = 2;
	} else
	{
		currentEmergencyStopBaggingState = 131; // pressed
		cimDescription = "Emergency switch bagging pressed";
		cimSeverity = 3;
		trace_Internal_Event(cimDescription);
	}
	if (currentEmergencyStopBaggingState != lastEmergencyStopBaggingState) // only if state has changed
	{
		trace_Internal_Method("parseASB() fire EmergencyStopBaggingState=" + currentEmergencyStopBaggingState);
		putEvent(new DirectIOEvent(this, currentEmergencyStopBaggingState,
			3, null), null);
		lastEmergencyStopBaggingState = currentEmergencyStopBaggingState;
		if (isCIMEnabled())
		{
			// categoryID = currentEmergencyStopState = 130 or 131
			addMonitoringEntry(cimSeverity, currentEmergencyStopBaggingState,
				0, cimDescription, "");
		}
	}

	// process Security flaps		
	for (int flapNumber = 1; flapNumber <= MAXSECURITYFLAPS; flapNumber++)
	{
		int currentSecurityFlapState;
		// eventually fire new state
		if (baggingAreaStatus.isSecurityFlapOpened(flapNumber)) // security flap opened ???
		{
			currentSecurityFlapState = 141; // opened
			cimDescription = "Security flap #" + flapNumber + " opened";
			cimSeverity = 3;
			trace_Internal_Event(cimDescription);
		} else
		{
			currentSecurityFlapState = 140; // closed
			cimDescription = "Security flap #" + flapNumber + " closed";
			cimSeverity = 2;
		}
		if (currentSecurityFlapState != lastSecurityFlapState[flapNumber - 1]) // only if state has changed
		{
			trace_Internal_Method("parseASB() fire tSecurityFlapState=" + currentSecurityFlapState);
			putEvent(new DirectIOEvent(this, currentSecurityFlapState, flapNumber, null), null);
			lastSecurityFlapState[flapNumber - 1] = currentSecurityFlapState;
			if (isCIMEnabled())
			{
				addMonitoringEntry(cimSeverity, currentSecurityFlapState,
					0, cimDescription, "");
			}
		}
	}

	// process Bagging Motor temperatures of the configured slots
	int maxSlots = baggingAreaCollection.maxSlots;
	for (int baggingNumber = 1; baggingNumber <= maxSlots; baggingNumber++)
	{
		int currentMotorTemperature;
		// eventually fire new state
		if (baggingAreaStatus.isMotorBaggingAreaOverheating(baggingNumber)) // motor overheating ???
		{
			currentMotorTemperature = 151; // temperature too high
			cimDescription = "Motor bagging area #" + baggingNumber + " overheating";
			cimSeverity = 4;
			trace_Internal_Event(cimDescription);
		} else
		{
			currentMotorTemperature = 150; // temperature ok
			cimDescription = "Motor bagging area #" + baggingNumber + " temperature is ok";
			cimSeverity = 2;
		}
		if (currentMotorTemperature != lastMotorTemperature[baggingNumber - 1]) // only if state has changed
		{
			trace_Internal_Method("parseASB() fire MotorTemperature =" + currentMotorTemperature);
			putEvent(new DirectIOEvent(this, currentMotorTemperature, baggingNumber, null), null);
			lastMotorTemperature[baggingNumber - 1] = currentMotorTemperature;
			if (isCIMEnabled())
			{
				addMonitoringEntry(cimSeverity, currentMotorTemperature,
					0, cimDescription, "");
			}
		}
	}

	baggingAreaCollection.updateStatus();

	// check if a barrier selector is jammed
	
	for (int i = 1; i <= MAXBARRIERS; i++)
	{
		if (baggingAreaCollection.getCurrentBarrierSelectorPosition(i) == 7) // barrier selector jammed
		{
			barrierIsJammed = true;
			try
			{
				preSetDispenserStatus(ItemDispenserConst.ITEM_DS_JAM, "barrier #" + i + " is jammed");
			} catch (JposException je)
			{
				System.err.println("Internal error: jposException code=" + je.getErrorCode() + "" +
					je.getErrorCodeExtended() +
					", message=" + je.getMessage());
				trace_Internal_Exception("Internal error: jposException code=" + je.getErrorCode() + "" +
					je.getErrorCodeExtended() +
					", message=" + je.getMessage());
			}
		}
	}

	trace_Internal_Method(
		"================================================================================" + CR +
		"barrier 1: " + baggingAreaCollection.getCurrentBarrierSelectorPositionTranslated(1) + CR +
		"barrier 2: " + baggingAreaCollection.getCurrentBarrierSelectorPositionTranslated(2) + CR +
		"barrier 3: " + baggingAreaCollection.getCurrentBarrierSelectorPositionTranslated(3) + CR +
		"barrier 4: " + baggingAreaCollection.getCurrentBarrierSelectorPositionTranslated(4) + CR +
		"bagging motor 1: " + baggingAreaCollection.getCurrentBaggingMotorStatusTranslated(1) + CR +
		"bagging motor 2: " + baggingAreaCollection.getCurrentBaggingMotorStatusTranslated(2) + CR +
		"bagging motor 3: " + baggingAreaCollection.getCurrentBaggingMotorStatusTranslated(3) + CR +
		"bagging motor 4: " + baggingAreaCollection.getCurrentBaggingMotorStatusTranslated(4));


	// check for a slot where the proximity sensor indicates if
	// the contained bagging is removed	(the exit belt is empty).
	for (int baggingNumber = 1; baggingNumber <= WNBaggingArea.maxSlots; baggingNumber++)		// evaluate only the existing number of baggings
	{
		int currentProximitySensorState;
		if (baggingAreaStatus.isProximitySensorFree(baggingNumber))
		{
			// sensor is clear -> means area is free
			currentProximitySensorState = 110;
		}
		else
		{
			// sensor is not clear -> means bagging not taken yet
			currentProximitySensorState = 111;
		}

		if (currentProximitySensorState != lastProximitySensorState[baggingNumber - 1]) // only if state has changed
		{
			trace_Internal_Method("parseASB() fire ProximitySensorState =" + currentProximitySensorState);
			putEvent(new DirectIOEvent(this, currentProximitySensorState, baggingNumber, null), null);
			lastProximitySensorState[baggingNumber - 1] = currentProximitySensorState;
		}
	}

	// if VFD-Alive Signal is false, power of traffic controller is switched off
	int currentVFDAliveSignalState;
	if (baggingAreaStatus.isVfdAliveSignalOnline())
	{
		currentVFDAliveSignalState = JposConst.JPOS_PS_ONLINE;
	} else
	{
		currentVFDAliveSignalState = JposConst.JPOS_PS_OFF_OFFLINE;
		trace_Internal_Event("parseASB(): VFD-Alive Signal Bagging reports power is off");
	}

	try
	{
		// set powerstate if it has changed
		if (currentVFDAliveSignalState != lastVFDAliveSignalState)
		{
			// if alive signal is missing -> put a monitoring entry once 
			if (currentVFDAliveSignalState == JposConst.JPOS_PS_OFF_OFFLINE)
			{
				addMonitoringEntry(4,
					currentVFDAliveSignalState,
					0,
					"VFD-Alive Signal Bagging reports power is off!",
					""
				);
			}
			// now set power state
			setPowerState(currentVFDAliveSignalState);
			lastVFDAliveSignalState = currentVFDAliveSignalState;
		}
	} catch (JposException je)
	{
		// Take error for trace only here but not re-throw it!
		System.err.println("Internal error: jposException code=" + je.getErrorCode() + "" +
			je.getErrorCodeExtended() +
			", message=" + je.getMessage());
		trace_Internal_Exception("Internal error: jposException code=" + je.getErrorCode() + "" +
			je.getErrorCodeExtended() +
			", message=" + je.getMessage());
	}

	if (currentMotorLockFlag == 120 && !barrierIsJammed) // no motor lock and no jammed barrier
	{
		try
		{
			preSetDispenserStatus(ItemDispenserConst.ITEM_DS_OK, "");
		} catch (JposException je)
		{
			System.err.println("Internal error: jposException code=" + je.getErrorCode() + "" +
				je.getErrorCodeExtended() +
				", message=" + je.getMessage());
			trace_Internal_Exception("Internal error: jposException code=" + je.getErrorCode() + "" +
				je.getErrorCodeExtended() +
				", message=" + je.getMessage());
		}
	}


	trace_Internal_Method("parseASB(..) returns");
}

/**
 * set DispenserStatus (with or taking care of manualMode).
 * This is equivalent to a call to setDispenserStatus(ds,description) but
 * takes heed to the manual_mode setting:
 * If manualMode setting is active, an occuring error condition is ignored
 * (trace will show this fact), but not forwarded.
 * @param ds -
 * @param description -
 * @throws JposException -
 */
private final void preSetDispenserStatus(int ds, String description) throws JposException
{
	trace_Internal_Method("preSetDispenserStatus(" + ds + "," + description + ") called");
	if (!inManualMode) // active error handling
	{
		// normal behaviour
		setDispenserStatus(ds, description);
	} else // in manual mode error handling is inactive
	if (ds != ItemDispenserConst.ITEM_DS_OK)
	{
		// for debug convenience and serious error trace, log anyway if anything is not ok
		trace_Internal_Method("preSetDispenserStatus(..) warning: hardware does not report ok status, but since manual mode is set, error is ignored!");
		addMonitoringEntry(2, ds, 0, description, "hardware error is ignored by device service (manual mode is set)");
		// force ok status on ADS
		setDispenserStatus(ItemDispenserConst.ITEM_DS_OK, "");
	} else
	{
		// nothing is wrong in any case: set ok-status also here!
		setDispenserStatus(ds, description);
	}

	trace_Internal_Method("preSetDispenserStatus(" + ds + "," + description + ") returns");
}





// private static methods
// ------------------------

/**
 * convert a string into a byte array
 *
 * @param s the string
 * @return the byte array
 */
protected byte[] convertBuffer(String s)
{
	byte[] buffer = new byte[s.length()];
	for (int i = 0; i < buffer.length; i++)
	{
		buffer[i] = (byte) (s.charAt(i) & 0xff);
	}
	return buffer;
}

/**
 * Transform a byte buffer into a readable string buffer
 *
 * @param b -
 * @param offset -
 * @param len -
 * @return -
 */
private String byte2StringT(byte[] b, int offset, int len)
{
	StringBuffer SB = new StringBuffer(200);
	SB.setLength(0);
	for (int i = offset; i < offset + len; i++)
	{
		if ((b[i] & 0xff) >= 0x20)
		{
			SB.append((char) (b[i] & 0xff));
		} else
		{
			SB.append(".");
		}
	}
	return SB.toString();
}

/**
 * output the \code{msg} to the trace facility and (if enabled) to standard output
 * as trace
 *
 * @param msg - the message to output
 */
private void trace_Internal_Event(String msg)
{
	logger.trace(msg);
	if (debug)
	{
		System.out.println(msg);
	}
}

/**
 * output the \code{msg} to the trace facility and (if enabled) to standard output
 * as error
 *
 * @param msg - the message to output
 */
private void trace_Internal_Exception(String msg)
{
	logger.error(msg);
	if (debug)
	{
		System.out.println(msg);
	}
}

/**
 * output the \code{msg} to the trace facility and (if enabled) to standard output
 * as debug
 *
 * @param msg - the message to output
 */
private void trace_Internal_Method(String msg)
{
	logger.debug(msg);
	if (debug)
	{
		System.out.println(msg);
	}
}


/**
 * Send a array of bytes to device 
 *
 * @param sequence - byte sequence to send to SPS
 * @param timeout - max. waiting time to send (in msec)
 * @return - always true, because on an unsuccessful write, an exception is thrown
 *
 * @throws JposException -
 */
private synchronized boolean mysend(byte[] sequence, int timeout) throws JposException
{
	return mysend(sequence, timeout, false);
}

/**
 * Send a array of bytes to device, optionally after waiting for the powerUp bit to be cleared
 * @param sequence - byte sequence to send to SPS
 * @param timeout - max. waiting time to send (in msec)
 * @param needsPowerUpBitCleared -
 * @return - always true, because on an unsuccessful write, an exception is thrown
 *
 * @throws JposException -
 */
private synchronized boolean mysend(byte[] sequence, int timeout, boolean needsPowerUpBitCleared) throws JposException
{
	int myTime = timeout;
	trace_Internal_Method("mysend(" + transformFromByteArray2(sequence, 0, sequence.length) + ", " +
		timeout + ", " + needsPowerUpBitCleared + "): called ");

	if (needsPowerUpBitCleared)
	{
		while (baggingAreaStatus.hasPowerUpOccurred() && myTime > 0)
		{
			try
			{
				Thread.sleep(100);
			} catch (InterruptedException ie)
			{}
			myTime -= 100;
			trace_Internal_Method("mysend(..):... waiting for powerUp Bit to be cleared...");
		}
		if (baggingAreaStatus.hasPowerUpOccurred())
		{
			throw new JposException(JposConst.JPOS_E_FAILURE, 0,
					"send(..) fails (powerUp Bit not yet cleared)!");
		}
	}
	// lock write access (to send buffer) to be able to sync writers
	boolean successfullyWritten;
	synchronized (syncWriteAccess)
	{
		successfullyWritten = dcal.write(sequence, 0, sequence.length, timeout);
	}

	if (!successfullyWritten)
	{
		String msg = "unsuccessful write to SPS";
		logger.error(msg);
		throw new JposException(JposConst.JPOS_E_FAILURE, msg);
	}


	trace_Internal_Method("mysend(" + transformFromByteArray2(sequence, 0, sequence.length) + ", " + timeout + "): returns");
	return successfullyWritten;
}

/**
 * Send a array of bytes to device and wait for the ACK/NAK from the device
 *
 * @param command - byte sequence to send to SPS
 * @param timeout - max. waiting time to send (in msec)
 * @return - true if ACK received, false if NAK received
 *
 * @throws JposException -
 */
private synchronized boolean execute(byte[] command , int timeout) throws JposException
{
	return execute(command,timeout,false);
}

/**
 * Send a array of bytes to device and wait for the ACK/NAK from the device
 *
 * @param command - byte sequence to send to SPS
 * @param timeout - max. waiting time to send (in msec)
 * @param needsPowerUpBitCleared -
 * @return - true if ACK received, false if NAK received
 *
 * @throws JposException -
 */
private synchronized boolean execute(byte[] command, int timeout, boolean needsPowerUpBitCleared) throws JposException
{
	trace_Internal_Method("execute(" + transformFromByteArray2(command, 0, command.length) + ", " +
		timeout + ", " + needsPowerUpBitCleared + "): called ");
	
	if (needsPowerUpBitCleared) // powerUp bit set?
	{
		// We have to send first a reset of the bit, and then the desired command
		byte[] buffer = convertBuffer(CMD_RESET_POWERUP_BIT);

		try
		{
			if (baggingAreaStatus.hasPowerUpOccurred())
			{
				if (!execute(buffer, 1000))
				{
					// NAK is a problem
					throw new JposException(JposConst.JPOS_E_FAILURE, "PowerUp Bit could not be reset: received NAK!");
				} else
					trace_Internal_Event("Successfully sent powerUp Bit reset command!");
			}
		} catch (JposException je)
		{
			throw new JposException(je.getErrorCode(), je.getErrorCodeExtended(),
				"execute(..) fails while trying to reset the PowerUp Bit: " +
				je.getMessage(),je);
		}
	}
	try
	{
		List answerList = sendAndAnswer(command, timeout);
		// evaluate received ANSWER
		int i = 0;
		for (Iterator iter = answerList.iterator(); iter.hasNext();)
		{
			Answer answer = (Answer) iter.next();
			trace_Internal_Method("execute(..): iterator " + i +
				"; evaluating answer: " + transformFromByteArray2(answer.answerBytes(),
				0, answer.answerLength()));
			if (answer.isACKNAK()) // only check the first answer
			{
				// if ACK received then function returns true, otherwise false
				if (answer.answerByte(0) == ACK)
				{
					trace_Internal_Method("execute(..): received ACK! Returning true");
					return true;
				}
				trace_Internal_Method("execute(..): received NAK! Returning false");
				return false; // NAK received
			}
			++i;
		}
	} catch (JposException je)
	{
		throw new JposException(je.getErrorCode(), je.getErrorCodeExtended(),
			"execute() fails: " +
			je.getMessage(),je);
	}
	// if no ACK/NAK is returned then function throws an exception
	throw new JposException(JposConst.JPOS_E_FAILURE, 0,
		"execute() fails: no ACK/NAK received");
}

/**
 * executes command which returns more than one answer (telegram) from SPS.
 * If there is no ACK received as answer then an exception is thrown
 *
 * @param command - SPS command to execute
 * @param timeout - timeout to get fast answer
 * @return all received telegrams
 *
 * @throws JposException -
 */
private synchronized List executeAndAnswer(byte[] command, int timeout)
	   throws JposException
{
	trace_Internal_Method("executeAndAnswer(" + transformFromByteArray2(command, 0, command.length) + ", " +
		timeout + "): called ");
	if (execute(command, timeout))
	{
		int alreadyAvailableAnswers = answerBroker.answerCount();
		
		trace_Internal_Method("executeAndAnswer(): Before Execute: alreadyAvailableAnswers=" + alreadyAvailableAnswers);
		List answerList = new ArrayList();
		Answer myAnswer;
		do
		{
			myAnswer = answerBroker.waitForAnswer(5000);
			trace_Internal_Method("executeAndAnswer(): added... " + myAnswer.answerLength() + " bytes with " +
				transformFromByteArray2(myAnswer.answerBytes(), 0, myAnswer.answerLength()));
			answerList.add(myAnswer);
		} while (answerList.size() <= alreadyAvailableAnswers);

		trace_Internal_Method("executeAndAnswer(): returns answerList.size=" + answerList.size());
		return answerList;
	} else
	{
		trace_Internal_Method("executeAndAnswer(..) throws JPOS_E_FAILURE (ACK not received)");
		throw new JposException(JposConst.JPOS_E_FAILURE, 0,
			"executeAndAnswer() fails: no ACK received");
	}
}

/**
 * send a command to SPS and return the answer list (one answer needed).
 *
 * @param command - command which will be sent to the device
 * @param timeout - max. waiting time to send (in msec)
 * @return the answer list
 *
 * @throws JposException -
 */
synchronized List sendAndAnswer(byte[] command, int timeout) throws JposException
{
	return sendAndAnswer(command, timeout, 1);
}

/**
 * send a command to SPS and return the answer list.
 *
 * As convenience the function adds the {ACK,NAK} response, derived from the
 * result of the write operation, to the answerlist.
 *
 * @param command - command which will be sent to the device
 * @param timeout - max. waiting time to send (in msec)
 * @param numberOfAnswersNeeded - number of needed answers for the written command (currently not evaluated)
 * @return the list containing the ACK/NAK response
 *
 * @throws JposException  - if the write fails
 */
synchronized List sendAndAnswer(byte[] command, int timeout,
							int numberOfAnswersNeeded)
throws JposException
{
	trace_Internal_Method("sendAndAnswer(" + transformFromByteArray2(command, 0, command.length) + ", " +
		timeout + ", " + numberOfAnswersNeeded + "): called ");

	answerBroker.answerCount();

	// Send data
	boolean successfullyWritten = mysend(command, timeout);
	List answerList = new ArrayList();

	if (successfullyWritten)
	{
		rspBuffer[0] = ACK;
	} else
	{
		rspBuffer[0] = NAK;
	}

	Answer myAnswer = new Answer(rspBuffer, 1);
	answerList.add(myAnswer);
	trace_Internal_Method("sendAndAnswer(): added... " + myAnswer.answerLength() + " bytes with " +
		transformFromByteArray2(myAnswer.answerBytes(), 0, myAnswer.answerLength()));
	

	trace_Internal_Method("sendAndAnswer(): returns answerList.size=" + answerList.size());
	return answerList;
}

// available nested inner classes
/*******************************************************************************
 * ItemDispenser related classes *
 ******************************************************************************/

private static class BaggingAreaStatus
{
	/**
	 * the last status received
	 */
	private volatile byte baggingAreaStatusByte0;
	private volatile byte baggingAreaStatusByte1;
	private volatile byte baggingAreaStatusByte2;
	private volatile byte baggingAreaStatusByte3;
	private volatile byte baggingAreaStatusByte4;
	private volatile byte baggingAreaStatusByte5;
	private volatile byte baggingAreaStatusByte6;
	private volatile byte baggingAreaStatusByte7;
	private volatile byte baggingAreaStatusByte8;
	private volatile byte baggingAreaStatusByte9;
	private volatile byte baggingAreaStatusByte10;
	private volatile byte baggingAreaStatusByte11;
	private volatile byte baggingAreaStatusByte12;
	private volatile byte baggingAreaStatusByte13;
	private volatile byte baggingAreaStatusByte14;
	private volatile byte baggingAreaStatusByte15;

	/**
	 * The whole status array read from the controller
	 */
	private volatile byte[] baggingAreaStatusBytes;

	private static final int bitmaskBarrier1 = 0x07; // Bit0, Bit1, Bit2
	private static final int bitmaskBarrier2 = 0x38; // Bit3, Bit4, Bit5
	private static final int bitmaskBaggingStatus = 0x03; // Bit0, Bit1

	@Override
	public String toString()
	{
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < baggingAreaStatusBytes.length; i++)
		{
			result.append("").append(Integer.toHexString(baggingAreaStatusBytes[i] & 0xFF));
		}
		return result.toString();
	}

	byte[] statusBytes()
	{
		return baggingAreaStatusBytes;
	}

	synchronized void updateBaggingAreaStatus(byte[] baggingAreaStatus)
	{
		if (baggingAreaStatus.length != ASBLEN)
		{
			throw new IllegalArgumentException("SPS status is not " + ASBLEN + " bytes long");
		}
		baggingAreaStatusBytes = baggingAreaStatus;
		baggingAreaStatusByte0 = baggingAreaStatus[0];
		baggingAreaStatusByte1 = baggingAreaStatus[1];
		baggingAreaStatusByte2 = baggingAreaStatus[2];
		baggingAreaStatusByte3 = baggingAreaStatus[3];
		baggingAreaStatusByte4 = baggingAreaStatus[4];
		baggingAreaStatusByte5 = baggingAreaStatus[5];
		baggingAreaStatusByte6 = baggingAreaStatus[6];
		baggingAreaStatusByte7 = baggingAreaStatus[7];
		baggingAreaStatusByte8 = baggingAreaStatus[8];
		baggingAreaStatusByte9 = baggingAreaStatus[9];
		baggingAreaStatusByte10 = baggingAreaStatus[10];
		baggingAreaStatusByte11 = baggingAreaStatus[11];
		baggingAreaStatusByte12 = baggingAreaStatus[12];
		baggingAreaStatusByte13 = baggingAreaStatus[13];
		baggingAreaStatusByte14 = baggingAreaStatus[14];
		baggingAreaStatusByte15 = baggingAreaStatus[15];
	}


	/**
	 * the ItemDispenser is ready for a command.
	 * @return true/false
	 */
	public boolean isReadyForCommand()
	{
		// Bit0 and Bit1   0
		return (baggingAreaStatusByte15 & BIT1) == 0 && (baggingAreaStatusByte15 & BIT0) == 0;
	}


	/**
	 * the ItemDispenser has aborted the last received command.
	 * @return true/false
	 */
	public boolean isAborted()
	{
		// Bit0	       1 and Bit1   0
		return (baggingAreaStatusByte15 & BIT1) == 0 && (baggingAreaStatusByte15 & BIT0) == BIT0;
	}


	/**
	 * the ItemDispenser is currently executing the last received command.
	 * @return true/false
	 */
	public boolean isBusy()
	{
		//  Bit0	   0   and Bit1  1
		return (baggingAreaStatusByte15 & BIT1) == BIT1 && (baggingAreaStatusByte15 & BIT0) == 0;
	}

	/**
	 * the ItemDispenser has finished the last received command.
	 * @return true/false
	 */
	public boolean isFinished()
	{
		// Bit0	       1 and   Bit1  1
		return (baggingAreaStatusByte15 & BIT1) == BIT1 && (baggingAreaStatusByte15 & BIT0) == BIT0;
	}

	/**
	 * the powerUp bit (byte 0, Bit2) is set
	 * @return true/false
	 */
	public boolean hasPowerUpOccurred()
	{
		return (baggingAreaStatusByte0 & BIT2) == BIT2;
	}

	public boolean hasMotorLock()
	{
		return (baggingAreaStatusByte0 & BIT6) == BIT6;
	}
	
	public boolean isMainEmergencySwithReleased()
	{
		return (baggingAreaStatusByte0 & BIT5) == BIT5;
	}
	
	public boolean isSeparatorEmergencySwitchReleased()
	{
		return (baggingAreaStatusByte14 & BIT3) == BIT3;
	}

	public boolean isBaggingEmergencySwitchReleased()
	{
		return (baggingAreaStatusByte14 & BIT4) == BIT4;
	}

	/**
	 * Security flap opened??
	 * @param flapNumber - number of security flap must be in range [1..8]!
	 * @return true/false (false=closed, true=open)
	 * @throws IllegalArgumentException if parameter is out of range 
	 */
	public boolean isSecurityFlapOpened(int flapNumber)
	{
		if (flapNumber > MAXSECURITYFLAPS || flapNumber <= 0)
		{
			throw new IllegalArgumentException("internal error: isSecurityFlapOpened() invalid flapNumber " + flapNumber + " was given");
		}
		return ((baggingAreaStatusByte2 >> (flapNumber - 1) & BIT0) == BIT0);
	}

	/**
	 * Check if bagging motor is overheating
	 * 
	 * @param baggingMotorNumber - number of motor must be in range [1..x]
	 * @return true/false (overheating?)
	 * @throws IllegalArgumentException if parameter is out of range 
	 */
	public boolean isMotorBaggingAreaOverheating(int baggingMotorNumber)
	{
		if (baggingMotorNumber > MAXBAGGINGMOTORS || baggingMotorNumber <= 0)
		{
			throw new IllegalArgumentException("internal error: isMotorBaggingAreaOverheating() invalid baggingMotorNumber " + baggingMotorNumber + " was given");
		}
		return ((baggingAreaStatusByte8 >> (3 + baggingMotorNumber) & BIT0) == BIT0);
	}

	/**
	 * Check if bagging area proximity sensor shows FREE.
	 * 
	 * @param slotNumber - number of the slot in range [1..4]
	 * @return true - if the proximity sensor is clear (this means: this sensor indicates a free bagging area <br> 
	 *         false - if the proximity sensor is not clear (this means: this sensor indicates a NOT free bagging area)
	 * @throws IllegalArgumentException if parameter is out of range 
	 */
	public boolean isProximitySensorFree(int slotNumber)
	{
		if (slotNumber > 4 || slotNumber <= 0)
		{
			throw new IllegalArgumentException("internal error: isProximitySensorFree() invalid slotNumber " + slotNumber + " was given");
		}
		return ((baggingAreaStatusByte11 >> (slotNumber-1) & BIT0) == BIT0);
	}

	public boolean isVfdAliveSignalOnline()
	{
		return (baggingAreaStatusByte14 & BIT7) == BIT7;
	}

	/**
	 * check if bagging motor is running
	 * @param baggingMotorNumber - number of bagging motor, must be in range [1..x]
	 * @return - boolean
	 * @throws IllegalArgumentException if parameter is out of range 
	 */
	public boolean isMotorBaggingAreaRunning(int baggingMotorNumber)
	{
		if (baggingMotorNumber > MAXBAGGINGMOTORS || baggingMotorNumber <= 0)
		{
			throw new IllegalArgumentException("internal error: isMotorBaggingAreaRunning() invalid baggingMotorNumber " + baggingMotorNumber + " was given");
		}
		return ((baggingAreaStatusByte8 >> (baggingMotorNumber - 1) & BIT0) == BIT0);
	}
		

	/**
	 * Gets the capacity status of the respective slot (two bits per slot).
	 *
	 * @param slotNumber - number of slot, must be in range [1..x]
	 * @return - raw capacity status in range [0..3]
	 * @throws IllegalArgumentException if parameter is out of range 
	 */
	public int getBaggingBayStatus(int slotNumber)
	{
		if (slotNumber > MAXBAGGINGMOTORS || slotNumber <= 0)
		{
			throw new IllegalArgumentException("internal error: getBaggingBayStatus() invalid slotNumber " + slotNumber + " was given");
		}
		return ((baggingAreaStatusByte9 >> ((slotNumber - 1) * 2)) & bitmaskBaggingStatus);
	}

	/**
	 * Check barrier position
	 * @param barrierNumber - number of barrier, has to be in range [1..x]
	 * @return number of position
	 * @throws IllegalArgumentException if parameter is out of range 
	 */
	public int getBarrierPosition(int barrierNumber)
	{
		int position;
		switch (barrierNumber)
		{
		case 1:
			position = baggingAreaStatusByte12 & bitmaskBarrier1;
			break;
		case 2:
			position = (baggingAreaStatusByte12 & bitmaskBarrier2) >> 3;
			break;
		case 3:
			position = (baggingAreaStatusByte13 & bitmaskBarrier1);
			break;
		case 4:
			position = (baggingAreaStatusByte13 & bitmaskBarrier2) >> 3;
			break;
		default:
			throw new IllegalArgumentException("internal error: getBarrierPosition() invalid barrierNumber " + barrierNumber + " was given");
		}
		// positions 3 and 4 are reported as position 0
		if (position == 3 || position == 4)
		{
			position = 0;
		}
		return position;
	}

}



	class BaggingArea
	{
		/**
		 * the Baggings state read from the controller
		 */
		private int index; // 1 based index of the Bagging to retrieve the state
		
		protected int state;
		protected int capacityStatus;
		protected  int barrierSelectorPosition[] = new int[MAXBARRIERS];
		protected String[] translatedCommandBarrierSelectorPosition = new String[MAXBARRIERS];
		protected boolean inCorrectPosition;
		protected boolean motorRunning;
		private boolean lastActiveState;
		private boolean isSelected;
		private static final int position0 = 0;
		private static final int position1 = 1;
		private static final int position2 = 2;
		private static final int stillMoving = 5;
		private static final int autoRecover = 6;
		private static final int jammed = 7;

		public BaggingArea(int idx)
		{
			index = idx;
			state = 0;
			capacityStatus = 10;
			inCorrectPosition = false;
			motorRunning = false;
			lastActiveState = false;
			isSelected = false;
		}

		public int getIndex()
		{
			return index;
		}

		public int getState()
		{
			return state;
		}

		public int getCapacityStatus()
		{
			return capacityStatus;
		}

		public boolean isInCorrectPosition()
		{
			return inCorrectPosition;
		}

		public boolean hasMotorRunning()
		{
			return motorRunning;
		}

		/** returns true if this bagging area has barriers in the correct position
		 * @return returns true if this bagging area has barriers in the correct position
		 */
		public boolean isActive()
		{
			// feedback is true when all barriers are positioned correctly
			return inCorrectPosition && isDeselectAll; //  the deselectAll is added, it will be setted to true when activate or false when deactivate
		}

		/**
		 * Maps the raw capacity status (0..3) of the controller to the reported capacity status.
		 * @param s - raw status from the controller
		 */
		public void setCapacityStatus(int s)
		{
			trace_Internal_Method("setCapacityStatus(" + s + ") for bagging #" +
				index + " called");
			switch (s)
			{
			case 0:
				capacityStatus = 10;
				break;
			case 1:
				capacityStatus = 11;
				break;
			case 2:
				capacityStatus = 12;
				break;
			case 3:
				capacityStatus = 13;
				break;
			default:
				trace_Internal_Exception("internal error: setCapacityStatus(" + s + ") unknown capacity status was given!");
				break;
			}
		}

		/**
		 * Initial the topology of barrier selector positions for the given bagging bay
		 * @param configString -the string from configuration (four numbers separated by comma)
		 * @throws JposException -
		 */
		public void initializeTopology(String configString) throws JposException
		{
			trace_Internal_Method("initializeTopology(" + configString + ") bagging #" +
				index + " called");

			String[] topoString = configString.split(",");
			if (topoString.length != MAXBARRIERS)
			{
				throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"Configuration error: configuration property 'slot" + index + "' with value '" + configString +
					"' does not have the correct format! Should be a comma separated list of " + MAXBARRIERS + " elements!");
			}
			try
			{
				for (int i = 0; i < MAXBARRIERS; i++)
				{
					barrierSelectorPosition[i] = Integer.parseInt(topoString[i].trim());

					if (barrierSelectorPosition[i] < -1 || 
							barrierSelectorPosition[i] > 2)
					{
						throw new JposException(JposConst.JPOS_E_ILLEGAL,
							"Configuration error: configuration property 'slot" + index + "' with value '" + configString +
							"' has at least one element out of allowed range! Allowed values are -1, 0, 1 or 2!");
					}
					
					switch (barrierSelectorPosition[i])
					{
					case 0:
						translatedCommandBarrierSelectorPosition[i] = CMD_CONTROL_MOTOR_BARRIER_POSITION_0[i];
						break;
					case 1:
						translatedCommandBarrierSelectorPosition[i] = CMD_CONTROL_MOTOR_BARRIER_POSITION_1[i];
						break;
					case 2:
						translatedCommandBarrierSelectorPosition[i] = CMD_CONTROL_MOTOR_BARRIER_POSITION_2[i];
						break;
					default: // undefined position (-1)
						translatedCommandBarrierSelectorPosition[i] = null;
						break;
					}
				}
			} catch (NumberFormatException nfe)
			{
				throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"Configuration error: configuration property 'slot" + index + "' with value '" + configString +
					"' does not have the correct format! At least one of the element could not be parsed into an int!");
			}
			trace_Internal_Method("initializeTopology(..) bagging #" +
				index + " returns");
		}

		private void checkCurrentBarrierPosition(int[] barrierPosition)
		{
			trace_Internal_Method("checkBarrierPosition(..) bagging #" + index + " called");

			boolean isOkay = true;

			for (int i = 0; i < MAXBARRIERS; i++)
			{
				if (barrierSelectorPosition[i] != -1)
				{
					isOkay &= (barrierPosition[i] == barrierSelectorPosition[i]);
				}
			}

			if (inManualMode) // where a barrier selector has not to be in the correct final position
			{
				// in this case the feedback inCorrecPosition will be set identically with isSelected
				inCorrectPosition = isSelected;
				trace_Internal_Method("checkBarrierPosition(..): manualMode is set: " +
					"overriding inCorrectPosition to same value as isSelected=" + isSelected + " (even if isOkay=" + isOkay + ")");
			} else
			{
				inCorrectPosition = isOkay;
			}
			trace_Internal_Method("checkBarrierPosition(..): set inCorrectPosition=" + inCorrectPosition + " and returns");
		}

		private void checkCurrentBaggingMotor(boolean[] baggingMotor)
		{
			trace_Internal_Method("checkCurrentBaggingMotor(..) bagging #" + index + " called");
			if (baggingMotor[getIndex() - 1]) // motor on?
			{
				motorRunning = true;
			} else
			{
				motorRunning = false;
			}
		}

		public void validateCurrentStatus(int[] barrierPosition, boolean[] baggingMotor)
		{
			trace_Internal_Method("validateCurrentStatus() bagging #" + index + " called");
			checkCurrentBarrierPosition(barrierPosition);
			checkCurrentBaggingMotor(baggingMotor);

			// compute feedback
			if (isActive()) // barriers in correct position
			{
				state = 1;
				if (!lastActiveState) // fire event only when state has changed from false to true
				{
					trace_Internal_Method("validateCurrentStatus() fire DIRECTIO_EVENT_BAGGING_BAY_SELECTED");
					putEvent(new DirectIOEvent(this, 102, getIndex(), null), null);
					lastActiveState = true;
				}
			} else
			{
				lastActiveState = false;
				if (isSelected)
				{
					state = -1;
				} else
				{
					state = 0;
				}
			}
			trace_Internal_Method("validateCurrentStatus() bagging #" + index + " returns");
		}

		/**
		 * activates the barrier selectors by setting them in the correct position if necessary.
		 * For this purpose the selector barriers will be positioned corresponding to user parameter.
		 * @param currentBarrierPosition - the current barrier positions read from the controller
		 * @param timeout - timeout parameter sent with the command
		 * @throws JposException - Problems during sending
		 */
		public void activateBarriers(int[] currentBarrierPosition, int timeout) throws JposException
		{
			trace_Internal_Method("activateBarriers(..," + timeout + ") for bagging #" + index + " called");
			byte[] buffer;

			if (isActive())
			{
				trace_Internal_Method("activateBarriers(): do nothing as all the barriers are already in the correct position");
			} else
			{
				for (int i = 0; i < MAXBARRIERS; i++)
				{
					// user parameter invalid (coded as -1) ?
					if (barrierSelectorPosition[i] != -1)
					{
						if ((currentBarrierPosition[i] == barrierSelectorPosition[i]) && isDeselectAll)
						{
							// the barrier is in correct position
							trace_Internal_Method("activateBarriers(): do nothing for barrier #" + (i + 1) + 
									" as it is already in the correct position");
						} else
						{
							trace_Internal_Method("activateBarriers(): move barrier #" + (i + 1) + " to position " + barrierSelectorPosition[i]);

							buffer = convertBuffer(translatedCommandBarrierSelectorPosition[i] + (char) timeout); // add timeout parameter
							try
							{
								if (!execute(buffer, 3000, true))
								{
									throw new JposException(JposConst.JPOS_E_FAILURE,
										"activateBarriers() fails: NAK received!");
								} else
									trace_Internal_Event("activateBarriers(): ACK received");
							} catch (JposException je)
							{
								throw new JposException(je.getErrorCode(), je.getErrorCodeExtended(),
									"activateBarriers() fails: " + 
									je.getMessage(), je);
							}
						}
					}
				}
			}
			trace_Internal_Method("activateBarriers(..," + timeout + ") bagging #" + index + " returns");
		}

		/**
		 * start belt bagging motor
		 * @param duration -
		 * @throws JposException - jpos failure
		 */
		public void activateBaggingMotor(int duration) throws JposException
		{
			trace_Internal_Method("activateBaggingMotor(" + duration + ") for bagging #" + index + " called");

			byte[] buffer = convertBuffer(CMD_CONTROL_MOTOR_BELT_BAGGING_ACTIVATE[index - 1] + (char) duration); // add timeout parameter
			try
			{
				if (!execute(buffer, 3000, true))
				{
					throw new JposException(JposConst.JPOS_E_FAILURE,
						"activateBaggingMotor() fails: NAK received!");
				} else
					trace_Internal_Event("activateBaggingMotor(): ACK received");
			} catch (JposException je)
			{
				throw new JposException(je.getErrorCode(), je.getErrorCodeExtended(),
								"activateBaggingMotor() fails: " + je.getMessage(), je);
			}
			trace_Internal_Method("activateBaggingMotor(" + duration + ") bagging #" + index + " returns");
		}

		/**
		 * stop belt bagging motor
		 * @param timeout timeout parameter sent with the command
		 * @throws JposException -
		 */
		public void deactivateBaggingMotor(int timeout) throws JposException
		{
			trace_Internal_Method("deactivateBaggingMotor(" + timeout + ") for bagging #" + index + " called");
			byte[] buffer = convertBuffer(CMD_CONTROL_MOTOR_BELT_BAGGING_DEACTIVATE[index - 1] + (char) timeout); // add timeout parameter
			try
			{
				if (!execute(buffer, 3000, true))
				{
					throw new JposException(JposConst.JPOS_E_FAILURE,
						"deactivateBaggingMotor() fails: NAK received!");
				} else
					trace_Internal_Event("deactivateBaggingMotor(): ACK received");
			} catch (JposException je)
			{
				throw new JposException(je.getErrorCode(), je.getErrorCodeExtended(),
									"deactivateBaggingMotor() fails: " + 
									je.getMessage(), je);
			}
			trace_Internal_Method("deactivateBaggingMotor(" + timeout + ") bagging #" + index + " returns");
		}

		/**
		 * this function do the activation handling of barriers and the desired bagging area
		 * @param currentBarrierPosition -  current barrier positions
		 * @param startMotor -
		 * @param duration -
		 * @throws JposException - jpos failure
		 */
		public void activate(int[] currentBarrierPosition, boolean startMotor, int duration)
			   throws JposException
		{
			long stopTime = System.currentTimeMillis() + WNBaggingArea.executionTimeout;
			trace_Internal_Method("activate() bagging #" + index + "" + System.currentTimeMillis() + ", stopTime=" + stopTime + " called");
			isSelected = true;
			state = -1;

			if (!inManualMode)
			{
				// position barriers first, then start the belt if requested
				activateBarriers(currentBarrierPosition, executionTimeoutSeconds);
				isDeselectAll = true;

				// wait for all barriers to reach end destination
				while (!isInCorrectPosition() && (System.currentTimeMillis() < stopTime))
				{
					synchronized (syncResponseReceived) // wait for barrier movements to finish
					{
						int myTime = 1;
						do
						{
							try
							{
								syncResponseReceived.wait(500);
							}
							catch (InterruptedException ie)
							{
								// ignored
							}
							myTime--;
						} while (!responseReceived && myTime > 0);
					}
					trace_Internal_Method("activate(): ... wait for barriers to reach end destination...");
				}

				if (System.currentTimeMillis() >= stopTime)
				{
					// timeout: the final position check below decides about the result
					trace_Internal_Method("activate(): TIMEOUT ELAPSED!");
				}
				if (startMotor && isInCorrectPosition())
				{
					activateBaggingMotor(duration);
				}

				// check if the barriers have reached their final position
				if (!isInCorrectPosition())
				{
					throw new JposException(JposConst.JPOS_E_TIMEOUT,
						"activate() bagging #" + index + ": ExecutionTimeout has elapsed before the barrier selectors have reached their end position!");					
				}
			} else // startMotor must be ignored if running in manual mode
			{
				activateBaggingMotor(INFINITE_DURATION); // run belt in manual mode always indefinetely
				isDeselectAll = true;
			}

			// wait for the motor to be started
			//
			while (!isInCorrectPosition() && (System.currentTimeMillis() < stopTime))
			{
				synchronized (syncResponseReceived) // wait for belt motor to be started
				{
					int myTime = 1;
					do
					{
						try
						{
							syncResponseReceived.wait(500);
						}
						catch (InterruptedException ie)
						{
							// ignored
						}
						myTime--;
					} while (!responseReceived && myTime > 0);
				}
				trace_Internal_Method("activate(): ... wait for bagging area belt motor to be activated...");
			}
			if (!isInCorrectPosition())
			{
				throw new JposException(JposConst.JPOS_E_TIMEOUT,
					"activate() bagging #" + index + ": ExecutionTimeout has elapsed before the bagging area belt motor could be activated!");
			}
			trace_Internal_Method("activate() bagging #" + index + " returns");
		}

		/**
		 * this function do the deactivation handling
		 * @param delayDuration - 0 stops the belt, otherwise a running belt is run for this duration
		 * @throws JposException - jpos failure
		 */
		private void deactivate(int delayDuration) throws JposException
		{
			trace_Internal_Method("deactivate(" + delayDuration + ") bagging #" + index + " called");
			try
			{
				if (delayDuration == 0) // immediate shutdown
				{
					deactivateBaggingMotor(executionTimeoutSeconds);
				} else	if (hasMotorRunning()) // shutdown timely
				{
					activateBaggingMotor(delayDuration);
				}
			} catch (JposException je)
			{
				throw new JposException(je.getErrorCode(), je.getErrorCodeExtended(),
					"deactivate(" + delayDuration + ") bagging # " + index + ": failed!", je);
			} finally
			{
				// reset state
				isSelected = false;
				state = 0;
			}
		}




	}

	class BaggingAreaCollection
	{
		private int maxSlots;
		
		private BaggingArea[] baggingAreaArray;
		/**
		 * the Barriers current position read from the controller
		 */
		private volatile int[] currentBarrierSelectorPosition = new int[MAXBARRIERS]; // 0,1,2,5=still moving,6=auto recover,7=jammed
		/**
		 * the bagging motor state read from the controller
		 */
		private  boolean[] currentBaggingMotorRunning = new boolean[MAXBAGGINGMOTORS]; // true=motor on, false=motor off
		/**
		 * Delay time before deactivating bagging.
		 *
		 */
		private int[] deactivationDelay = new int[4];

		private int[] dispenseTime = new int[4];
		
		public BaggingAreaCollection(int maxSlots)
		{
			// create the array of maxcapacity
			this.maxSlots = maxSlots;
			baggingAreaArray = new BaggingArea[maxSlots];
			
			for (int i = 1; i <= maxSlots; i++)
			{
				baggingAreaArray[i-1] = new BaggingArea(i);
			}
			for(int i=0;i<4;i++){
				deactivationDelay[i]=DEACTIVATEDELAY;
                dispenseTime[i]=0;
			}
		}

		/**
		 * return the state of the given index of bagging area
		 * @param idx the 1 based bagging bay index
		 * @return the state of the bagging area
		 */
		public int getState(int idx)
		{
			return baggingAreaArray[idx - 1].getState();
		}

		/**
		 * return the capacity status of the bagging area
		 * @param idx the 1 based bagging bay index
		 * @return the capacity status of the bagging area
		 */
		public int getCapacityStatus(int idx)
		{
			return baggingAreaArray[idx - 1].getCapacityStatus();
		}

		/**
		 * Initial the topology of barrier selector positions for each bagging bay
		 * @param idx the bagging bay index
		 * @param configString -the string from configuration
		 * @throws JposException -
		 */
		public void initializeTopology(int idx, String configString)
			   throws JposException
		{
			baggingAreaArray[idx - 1].initializeTopology(configString);
		}

	
		/**
		 * initialize deactivation delay parameter (milliseconds, comma separated) for the belt baggings.
		 * @param configString -
		 * @throws JposException -
		 */
		public void initDeactivateDelay(String configString) throws JposException
		{
			trace_Internal_Method("initDeactivateDelay(" + configString + ") called");
			
			if ( "".equals(configString) ) return;
			String[] topoString = configString.split(",");
			int strLength=topoString.length;
			if ( strLength > maxSlots) strLength = maxSlots;	

				if ( strLength > 0)
				{
					for(int i=0; i<strLength;i++){
						if ( i < strLength) deactivationDelay[i]=Integer.parseInt(topoString[i].trim())/1000 ;
						if ( deactivationDelay[i]==0 ) deactivationDelay[i]= DEACTIVATEDELAY;
					}
				}
			
		}
		
		/**
		 * initialize dispense time (milliseconds, comma separated) for each belt bagging.
		 * The first value is used for all slots without an own value.
		 * @param configString -
		 * @throws JposException -
		 */
		public void initDispenseTime(String configString) throws JposException
		{
			trace_Internal_Method("initDispenseTime(" + configString + ") called");
			
			if ( "".equals(configString) ) return;
			String[] topoString = configString.split(",");
			int strLength=topoString.length;
			if ( strLength > maxSlots) strLength = maxSlots;	
			
			if ( strLength>0 )
			{
				dispenseTime[0]=Integer.parseInt(topoString[0].trim()) / 1000 ;
				if( dispenseTime[0]==0) return;
				for(int i=1; i<maxSlots; i++)	dispenseTime[i]=dispenseTime[0];
			
				for(int i=1; i<strLength;i++){
					dispenseTime[i]= Integer.parseInt(topoString[i].trim()) / 1000;
					if ( dispenseTime[i]==0 ) dispenseTime[i]= dispenseTime[0];
				}
			}
		}

		/**
		 * switch off all belt bagging motors and deactivate the barrier selectors
		 * used by the first bagging area.
		 *
		 * @throws JposException -
		 */
		public void deselectAll() throws JposException
		{
			trace_Internal_Method("deselectAll() called");

			for (int i = 0; i < maxSlots; i++)
			{
				trace_Internal_Method("deselectAll(): deactivate belt bagging #" + (i + 1) + " with delay="+deselectAllDelay);
				if ( deselectAllDelay ) { 					
					if ( dispenseTime[i] ==0 ) baggingAreaArray[i].deactivate(deactivationDelay[i]);
					else baggingAreaArray[i].deactivate(dispenseTime[i]); 
				} else 					
					baggingAreaArray[i].deactivate(0);
			}
			isDeselectAll = false;          // now all bagging areas are deactivated

			byte[] buffer;
			// deactivate barriers
			for (int barrierIdx = 0; barrierIdx < MAXBARRIERS; barrierIdx++)
			{
				if (baggingAreaArray[0].barrierSelectorPosition[barrierIdx] != -1)
				{
					trace_Internal_Method("deselectAll(): deactivate barrier selector #" + (barrierIdx + 1));
					buffer = convertBuffer(CMD_CONTROL_MOTOR_BARRIER_DEACTIVATE[barrierIdx] + (char) executionTimeoutSeconds); // add timeout parameter
					try
					{
						if (!execute(buffer, 3000, true))
						{
							throw new JposException(JposConst.JPOS_E_FAILURE,
								"deselectAll() fails: NAK received for deactivation of the barrier selector!");
						} else
							trace_Internal_Event("deselectAll(): ACK received for deactivation of the barrier selector");
					} catch (JposException je)
					{
						throw new JposException(je.getErrorCode(), je.getErrorCodeExtended(),
											"deselectAll() fails: " + 
											je.getMessage(), je);
					}
				}
			}
			trace_Internal_Method("deselectAll() returns");
		}

		/**
		 * parse the ASB and update the members
		 * is called by parseASB only
		 */
		public void updateStatus()
		{
			trace_Internal_Method("updateStatus() called");

			for (int barrierNumber = 1; barrierNumber <= MAXBARRIERS; barrierNumber++)
			{
				currentBarrierSelectorPosition[barrierNumber - 1] = baggingAreaStatus.getBarrierPosition(barrierNumber);				
			}

			for (int slotNumber = 1; slotNumber <= maxSlots; slotNumber++)
			{
				currentBaggingMotorRunning[slotNumber - 1] = baggingAreaStatus.isMotorBaggingAreaRunning(slotNumber);
				baggingAreaArray[slotNumber - 1].setCapacityStatus(baggingAreaStatus.getBaggingBayStatus(slotNumber));
			}

			for (int i = 0; i < maxSlots; i++)
			{
				baggingAreaArray[i].validateCurrentStatus(currentBarrierSelectorPosition, currentBaggingMotorRunning);
			}

			trace_Internal_Method("updateStatus() returns");
		}
		
		private String translatePosition(int position)
		{
			switch (position)
			{
				case 0: return "Position 0";
				case 1: return "Position 1";
				case 2: return "Position 2";
				case 5: return "Still Moving";
				case 6: return "Auto Recover";
				case 7: return "Jammed";
				
			}
			return "Internal error: Unknown position";
		}
		/**
		 * return the current position of a barrier
		 * @param index - the 1 based barrier index
		 * @return the barrier position
		 */
		public int getCurrentBarrierSelectorPosition(int index)
		{
			return currentBarrierSelectorPosition[index - 1];
		}

		/**
		 * return the barrier position on string format
		 * @param index - the 1 based barrier index
		 * @return the position number on a human-readable string
		 */
		public String getCurrentBarrierSelectorPositionTranslated(int index)
		{
			return currentBarrierSelectorPosition[index - 1] + " (" + translatePosition(currentBarrierSelectorPosition[index - 1]) + ")";
		}

		/**
		 * return the status of the bagging motor on string format
		 * @param index - the 1 based motor index
		 * @return the motor status as a human-readable string
		 */
		public String getCurrentBaggingMotorStatusTranslated(int index)
		{
			return currentBaggingMotorRunning[index - 1] ? "running" : "not running";
		}


		public void activateSlot(int slotNumber, boolean startBelt) throws JposException
		{
			trace_Internal_Method("activateSlot(" + slotNumber + ") with startBelt=" + startBelt + " called");
			if (slotNumber < 1 || slotNumber > maxSlots)
				throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"Invalid slot number (should be between 1 and " + maxSlots + ")");

			// deactivate all baggings different from the selected one
			for (int i = 0; i < maxSlots; i++)
			{
				if (i != slotNumber - 1) 
				{
					if( dispenseTime[i] ==0) baggingAreaArray[i].deactivate(deactivationDelay[i]);
					else baggingAreaArray[i].deactivate(dispenseTime[i]);
				}
			}

			int duration;
			if(dispenseTime[slotNumber-1]==0) duration=0;
			else duration=dispenseTime[slotNumber-1];

			baggingAreaArray[slotNumber - 1].activate(currentBarrierSelectorPosition, startBelt, duration);

			trace_Internal_Method("activateSlot(" + slotNumber + ") returns");
		}

	}

}
