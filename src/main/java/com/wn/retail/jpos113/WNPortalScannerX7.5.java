package com.wn.retail.jpos113;

import com.wn.retail.jpos113.acoportal.X7.command.BaseCommand;
import com.wn.retail.jpos113.dcal.DCALX7EventListener;
import com.wn.retail.jpos113.dcal.IRetailDevice;
import com.wn.retail.jpos113base.utils.StringHelper;
import com.wn.retail.jpos113base.utils.WNManifestReader;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;
import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;
import jpos.ScannerConst;
import jpos.services.ScannerService113;

public class WNPortalScannerX7  extends WNBaseServiceWNLoggerBased
                    implements ScannerService113,
                               JposConst, ScannerConst,
							   DCALX7EventListener
{

	protected EVTThread7              pEVT7           = null;
	protected SocketThread            pSocket         = null;

	// process Vector elements
	protected Vector   vTunnel;
	protected Vector   vImage;
	protected Vector   vLabel;
	protected Vector   vLocate;
	protected Vector   vVolume;
	protected Vector   vTracking;

	private Object syncDataReceived    = new Object();

	private Object syncDataDirectIO = new Object();
	private Object commandIsBusy    = new Object();
	private Object syncSocketActive = new Object();

	private volatile boolean answerReceived    = false;
	private volatile boolean responseReceived  = false;

	private static final byte[] ZEROBYTEARRAY;
	private        byte[] inBuffer             = ZEROBYTEARRAY;
	private        String respCommand = "";

	protected boolean  decodeData;
	protected byte[] scanData          = ZEROBYTEARRAY;
	protected byte[] scanDataLabel     = ZEROBYTEARRAY;
	protected int    scanDataType;
	protected int    directTransNr;
	protected int    directFrameNr;

	protected byte[][] controlStrings;


	// The DCAL module provides the OS/hardware related functions of the device.
	protected IRetailDevice  dcal;
	protected OSServiceConfiguration serviceConfiguration;

	private ScanLabelTypes[] scanLabelTypes = null;



	//#########################################################################
	public void clearInput() throws JposException
	{
		int timeout = 1000;
		logger.debug("clearInput()...");
		// If the flush fails, the exception is thrown before any queued data or counters are
		// cleared.
		try
		{
			dcal.flush(timeout);
		}
		catch (Exception e)
		{
			traceAndThrowJposException( new JposException(JPOS_E_ILLEGAL, "clearInput can't flush Scanner device: " + e.getMessage(),e));
		}

		// The data queues are cleared under syncDataDirectIO. vTunnel is cleared outside that
		// lock.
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
		// The part after "1.13." is the version minus 1013000, so 1013005 shows as "1.13.5".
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
        int dsVersion = WNManifestReader.getDeviceServiceVersion(this.getClass());
        // A manifest value of 0 falls back to 1013000.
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
		// Unfreezing calls checkEvents so that events held back while frozen can be delivered.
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

		if (this.dataEventEnabled == dataEventEnabled)
		{
			return;
		}
		// Enabling calls checkEvents so that data queued while disabled can be delivered.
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
		return returnGetByteArrayProperties("getScanData()", scanData, scanData.length);
	}


	public byte[] getScanDataLabel() throws JposException
	{
		// With decodeData off, the label is reported empty and the type as 0, whatever was stored.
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

		// PowerNotify may only be changed while the device is disabled. Any value other than
		// JPOS_PN_DISABLED also needs power reporting capability.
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
		String err = null;

		physicalDeviceDescription = "PortalScanner, logicalName=" + logicalName + ", " +
		                            serviceConfiguration.getValue("productDescription");
		physicalDeviceName        = "Jade X7 System";

		// Always returns null.
		return err;
	}

	//#########################################################################
	// stops the socket thread and the event thread
	//#########################################################################
	private void closeThreads() throws JposException
	{
		logger.trace("closeThreads()...");

		// stop Socket thread and delete
		synchronized (syncSocketActive)
		{
			if( pSocket != null)
			{
				logger.trace("Socket thread close...");
				pSocket.socketThreadActive = false;
				pSocket.finSocketThread    = true;
				syncSocketActive.notify();
			}
		}
		// The join happens after the lock is released. A thread woken from wait() must reacquire
		// syncSocketActive before it can finish, so joining inside the lock would block.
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
			pEVT7.finEVTAsyncThread  = true;
			logger.trace("EVT7   close...");
			// Wakes the event thread if it is waiting on syncDataReceived, so it can see
			// finEVTAsyncThread and end before the join.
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
	    int timeout  = 2000;
		int myTime   = 0;
		int myRepeat = 2;

		logger.debug("send2Scanner command: " + command);

		if (!dcal.isEnabled()) {
			throw new JposException(JPOS_E_NOHARDWARE, "can't write to device - device disconnected");
		}
		try{ Thread.sleep(1000); }
		catch(InterruptedException iex){}

		// send command to scanner and wait for the answer
		synchronized (commandIsBusy)
		{
			answerReceived = false;

			// Exit depends on answerReceived being set and commandIsBusy being notified elsewhere.
			// Each attempt waits at most 2 x 2000 ms, and wait() releases commandIsBusy meanwhile.
			// With myRepeat = 2 there are at most 3 writes. The worst case is about 1 s + 3 x 4 s
			// + 2 x 1 s = 15 s before failing.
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
				// An answer arrived but it was not a positive response, so the same command is
				// written again.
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
						// Resetting the flag keeps the while condition true for the retry.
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

			// This method follows the same retry and timing rules as send2Scanner, but on success
			// it keeps the received bytes in respCommand.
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
					// Decoded with the platform default charset.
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

			// The write holds commandIsBusy so it does not run while another sender holds the lock
			// outside its wait.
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
		int day, month, year, hour, min, sec, msec;
		String recTime;
		GregorianCalendar cal = new GregorianCalendar();
		cal = new GregorianCalendar();
		day   = cal.get(Calendar.DAY_OF_MONTH);
		// Calendar months are zero-based. Fields are not zero-padded, so the text width varies.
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
	 * Two passes: first count the tokens, then fill the array. A null input returns defaultValue,
	 * and an empty string yields a zero-length array. StringTokenizer skips empty tokens, so ",,"
	 * adds no entries.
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
	 * An index past the end and a zero-length entry both count as not set.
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
	 * Picks the label type with the longest matching code header; on a tie the earlier type wins.
	 * Returns the data unchanged with SCAN_SDT_UNKNOWN when no type matches. Returns null when a
	 * type with cd == 2 finds a scanner check digit that differs from the calculated one, so
	 * callers must handle null.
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

		for( int i = 0; i < scanLabelTypes.length; i++)
		{
			found = false;

			int j=0;
			// A type with an empty codeHeader never sets found, so it can never match.
			for( j = 0; j < scanLabelTypes[i].codeHeader.length; j++)
			{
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

				// A zero entry ends the list of allowed lengths.
				if (scanLabelTypes[i].lens[j] == 0)
					break;
				// A length whose low byte is 0xff accepts any data length.
				if ((scanLabelTypes[i].lens[j] & 0xff) == 0xff)
				{
					// all lengths are supported in this scanLabelType
					found = true;
					break;
				}
				if (scanLabelTypes[i].lens[j] == len-hLen)
				{
				  found = true;
				  break;
				}
			}
			if (!found)
				continue;

			if (scanLabelTypes[i].matchPattern != null && scanLabelTypes[i].matchPattern.length > 0)
			{
					// A single '*' pattern accepts everything without calling
					// compareStringPattern.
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
		// Example: data of length 14, header length 1, cd > 0 gives labelLen 12, and the scanner
		// check digit is read at index 13.
		int labelLen = len-found_len;
		int cd_len = 0;
		if (scanLabelTypes[found_idx].cdToDeliver > 0)
			cd_len=1;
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
		// The label is laid out as precedings, label, an optional check digit, then postcedings.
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
			sum1 = sum1 + (label[start+i] - 0x30);
		}
		sum1 = (sum1 % 10);
		sum1 = (sum1 * 3);
		if( sum1 >= 10) sum1 = (sum1 % 10);

		// get even sum:
		for(i = len-2; i >= 0; i-=2)
		{
			sum2 = sum2 + (label[start+i] - 0x30);
		}

		sum2 = (sum2 % 10);
		// sum1 and sum2 are both reduced below 10, so 20 minus them is at least 2 and the modulo
		// never sees a negative value.
		sumByte = (20 - sum1 - sum2) % 10;
		CD1     = (byte)(sumByte + 0x30);

		logger.trace("CD1= '" + (char)CD1 + "' / sumByte: '" + sumByte + "'");
		return  CD1;
	}


	//#########################################################################


}
