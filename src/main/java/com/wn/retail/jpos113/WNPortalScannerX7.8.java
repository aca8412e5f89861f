package com.wn.retail.jpos113;
import com.wn.retail.jpos113.dcal.DCALX7EventListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.TimerTask;
import java.util.Vector;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import jpos.JposConst;
import jpos.ScannerConst;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.services.ScannerService113;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
	JavaPOS scanner service for portal scanners.
	<p>
 */
public class WNPortalScannerX7 extends WNBaseServiceWNLoggerBased implements ScannerService113, JposConst, ScannerConst, DCALX7EventListener {

	/** Queue of tunnel elements, access is synchronized on syncvTunnelVec. **/
	protected Vector vTunnel;

	/** Temporarily stored scan images. **/
	protected Vector vTmpImage;

	private Object syncvTunnelVec = new Object();
	private Object syncDataReceived = new Object();
	private Object syncEndDirectIO = new Object();

	// prefix for the names of stored image files
	private String fPrefix = "";

	private boolean delFile = true;
	private boolean image2Memory = false;

	private String[] imgFiles = new String[5];
	private int storeFile;

	private boolean waitEndItem;

 	private static int messageSum;
 	private static byte readLabel;
	private static byte readChoice;
 	private static byte readImage;
	private static byte readLocate;
 	private static byte readVolume;
 	private static byte readTrack;
 	
 	private static int act_itemID;
 	private static int act_imageID;
	
 	// represents the values seen in the part EA|XA|BB|PC|SYS|...
 	private static String dlsEntrySide;
 	private static String dlsExitSide;
 	private static String dlsBottomScan;
 	private static String dlsCameraInfo;
 	private static String dlsSystemInfo;
	
 	// State for each camera position: EA from 0, XA from 8, BB from 16
 	// 0 is online, 1 is offline, 2 is reload, -1 is not present
 	private static byte camsX[];
 	
 	private static int missedCamera;
 	private static int missCamHealth;

 	private static int loadCamera;
 	private static int totalCamera;
 	private static int measureProc;

	private static boolean startUpPortal = false;
	private static boolean upPendtmp = false;

	// The response text to be parsed is saved in this variable
	private String respCommand = "";
	
	private int[] timeNr = new int[10];

	protected byte[] scanData = ZEROBYTEARRAY;
 	protected byte[] scanDataLabel = ZEROBYTEARRAY;
	protected int scanDataType;

 	// This private boolean can omit for UPC-A scans the leading "0"
	private boolean omitUPCALeadingZero = false;

	/**
	 * Holds one scan image until it is chosen or dropped. An imageID of -1 means no image has been
	 * set yet.
	 */
	private class TempScanImage {
		int imageID;
		byte camOrientation;
	    byte  cameraID = 1;
	    byte imageFormat;
	    int length;
	    byte[] cam_image = null;

		TempScanImage() {
			length = 0;
			imageID = -1;
		}

		/**
		 * Copies the first len bytes of lcam, so lcam must hold at least len bytes. If len is 0 or
		 * less, the previous length and image are kept.
		 */
		public void setTempScanImage(int i_nr, byte c_orient, byte f_img, int len, byte lcam[]) {
			imageID = i_nr;
			camOrientation = c_orient;
			imageFormat = f_img;
			if (len > 0) {
				length = len;
				cam_image = new byte[len];
				for (int i = 0; i < len; i++) {
					cam_image[i] = lcam[i];	
				}
			}
		}
	}

	@Override
	protected boolean preDataEvent(Object additionalData, DataEvent e) {
		WNScannerScanDataLabelInfo labelInfo =(WNScannerScanDataLabelInfo) additionalData;
        if( labelInfo == null )
            return false;
		boolean omitFirstByte = false;
		if( omitUPCALeadingZero &&
            labelInfo.scanDataLabel != null &&
            labelInfo.scanDataLabel.length > 0 &&
            labelInfo.scanDataLabel[0]==0x30 ) {
			// The codes 101 and 111 are the ScannerConst values for UPC-A and UPC-A with
			// supplement. For example, the 13-byte label "0012345678905" is delivered as the 12
			// bytes "012345678905".
			if( labelInfo.scanDataType==101 && labelInfo.scanDataLabel.length==13 ) {
				omitFirstByte = true;
			}
			if( labelInfo.scanDataType==111 && labelInfo.scanDataLabel.length==15 ) {
				omitFirstByte = true;
			}
			if( labelInfo.scanDataType==111 && labelInfo.scanDataLabel.length==18 ) {
				omitFirstByte = true;
			}
		}
		if( omitFirstByte ) {
			scanData = labelInfo.scanData;
			scanDataType = labelInfo.scanDataType;
			// This is a fresh array one byte shorter. The label held in labelInfo is left
			// unchanged, and scanData is always passed through as it is.
			scanDataLabel = new byte[labelInfo.scanDataLabel.length-1];
			System.arraycopy( labelInfo.scanDataLabel, 1, scanDataLabel, 0, scanDataLabel.length );
		}
		else {
			scanData = labelInfo.scanData;
			scanDataType = labelInfo.scanDataType;
			scanDataLabel = labelInfo.scanDataLabel;
		}
		// Delivering a data event turns data events off until the application enables them again.
		// It also takes one entry off the queued data count.
		dataEventEnabled = false;
		dataCount--;
        return true;
    }

	@Override
	protected void postDataEvent(Object additionalData, DataEvent e) {
	}

	@Override
	protected void postDirectIOEvent(Object additionalData, DirectIOEvent e) {
        logger.trace( "postDirectIOEvent..." );

		// Event 82 ends the current item. Stored image files are deleted only when images go to
		// files and delFile is set. The counters are then reset and one thread waiting on
		// syncEndDirectIO is woken.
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

	/**
	 * Returns defaultValue when s is null or is not a decimal number. For example, ("ID42", 0, 2)
	 * parses "42" and gives 42.
	 */
	private static int string2Int(String s, int defaultValue, int startsub) {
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

	/**
	 * These fields are static, so this resets the read state for every instance of the service,
	 * not only this one.
	 */
	public static void  initVariable() {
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
	 * Returns the index of the image whose ID equals imageID. Otherwise it returns the one with
	 * the smallest absolute ID difference, and on a tie the earlier one. For example, with IDs 3,
	 * 7 and 10 and a request for 8, it returns index 1. When vsize is 0 it returns -1.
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
	 * Writes imageLength bytes to fPrefix + imageIDtmp + ".jpg". It returns null if opening,
	 * writing or closing fails.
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
	 * delList needs at least 384 slots, each holding a vTunnel index or -1. Slots are removed from
	 * the top down, so earlier removals do not shift indices that are still pending, provided the
	 * slots hold indices in ascending order. Every used slot is reset to -1.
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
			// After the removals the queue must start with a begin item (type 0). Any leading
			// elements of another type are dropped.
			while (vTunnel.size() > 0) {	
				tv  = (TunnelVectorElement)vTunnel.elementAt(0);
				gtype = tv.getType();
				if (gtype == 0) {
					break;
				}
				vTunnel.removeElementAt(0);
				logger.trace("deleteVector: corrected first item, not a Beginn item %d", gtype);
			}
		}
		logger.trace("deleteVector: leave...");
	}

     /**
      * Returns the start of the first match at or after fromIndex, or -1 if there is none. Search
      * must not be empty.
      */
     private int BytesIndexOf(byte[] Source,byte[] Search,int fromIndex)
     {
         int i;

         boolean Find = false;

         for(i=fromIndex; i < (Source.length-Search.length); i++)
         {
             if (Source[i] == Search[0])
             {
                 Find = true;
                 for(int j=0; j < Search.length; j++)
                     if (Source[i+j] != Search[j])
                         Find = false;
             }
             if (Find)
                 break;
         }

         if(!Find)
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
		int rvalue = 0;
		int foundIt = 0;
		int tempD = 0;
		int tempE = 0;
		int param;
		faultLen--;
		// Scans backward for two adjacent hex digits that are both nonzero. tempD is the earlier
		// digit and selects the row, and tempE is the later digit. For example, a message ending
		// in "25" gives tempD 2 and tempE 5, which maps to camsX[13] and returns 3.
		for (int i = faultLen; i > 0; i--) {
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
		// Row 1 with A to F, or row 2 with E or F, marks a measure-process fault instead of a
		// camera. A camera index can reach 31 (row 3, F), so camsX needs at least 32 entries.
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
		// missedCamera counts cameras that left the online state (0). A reset lowers it only if
		// the camera was not online, and never below 0. Any other faultType changes nothing and
		// returns 0.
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
		String camTemp = "";
		int rvalue = 0;
		int camTest = 0;
		int camLength = 0;
		StringTokenizer tokenizer;

		logger.trace("parseHealthText...check health length=%d", respCommand.length());
		camLength = respCommand.length();
		if (camLength == 0) {
			return rvalue;
		}
		logger.trace("Health String:  %s", respCommand);
		// Calculate missed cameras for health text
		tokenizer = new StringTokenizer(respCommand);
		missCamHealth = 0;
		totalCamera = 0;
		// The expected token order is EA, XA, BB and PC, each followed by its state. SYS may come
		// later among the remaining tokens. Each header token is consumed even when it does not
		// match.
		if (tokenizer.hasMoreTokens()) {
			camTemp = tokenHelper(tokenizer, "EA", 0);
		}
		if (!camTemp.equals(dlsEntrySide)) {
			dlsEntrySide = camTemp;
		}
		logger.trace("EntrySide:  %s", dlsEntrySide);

		if (tokenizer.hasMoreTokens()) {
			camTemp = tokenHelper(tokenizer, "XA", 8);
		}
		if (!camTemp.equals(dlsExitSide)) {
			dlsExitSide = camTemp;
		}
		logger.trace("ExitSide:   %s", dlsExitSide);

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
				// A PC state starting with 'R' marks the portal as started up. Any other first
				// character clears that flag.
				if (dlsCameraInfo.charAt(0) == 'R') {
					startUpPortal = true;
				}
				else {
					startUpPortal = false;
				}
				logger.trace("PC found isReady=%b", startUpPortal);
			}
		}

		while(tokenizer.hasMoreTokens()) {
			camTest = "SYS".compareTo(tokenizer.nextToken());
			if (camTest == 0) {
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
		int rvalue = 0;
		Document doc = null;
		try {
			// External entities are turned off before parsing. Any parse failure is rethrown as a
			// plain Exception that carries only the message.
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
		StringBuffer sb = new StringBuffer();
		sb.setLength(0);
		if (returnQuotes) {
			sb.append("\"");
		}
		for (int i0 = offset; i0 < offset + len; i0++) {
			// Bytes below 32 are shown as '.', and all others as their Latin-1 character.
			if (((b[i0] & 0xFF) >= 32)) {
				sb.append((char) (b[i0] & 0xFF));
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
		String camState = "";
		boolean cam_check = false;
		int result = 0;
		int i = 0;

		result = search.compareTo(tokenizer.nextToken());
		if ((result == 0) && (tokenizer.hasMoreTokens())) {
			camState = tokenizer.nextToken();
			// The first two characters and the last one are skipped. The character at index i
			// belongs to camera slot len + i - 2, so for "XA" (len 8) index 2 maps to camsX[8].
			for (i = 2; i < camState.length() - 1; i++) {
				char xState = camState.charAt(i);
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
	 *	Local class.
	 */
    public class EVTThread7 extends Thread
    {
		public boolean finEVTAsyncThread = false;
	}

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
			// Only the first begin item with this itemID is looked at. An end item is added only
			// if that item was not already complete.
			synchronized (syncvTunnelVec) {
				for (int j = 0; j < vTunnel.size(); j++) {
					tve = (TunnelVectorElement)vTunnel.elementAt(j);
					if (tve.getType() == 0) {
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
			// This frees timer slot number, which must be between 0 and 9. The slot is freed even
			// when no item was found.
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
	
	private class PortalEndItem {
		byte allMessages = 0;
		int itemID = 0;
				
		PortalEndItem(int m_sum, int i_id) {
			// The sum is narrowed to a byte, so values above 127 wrap. For example, 300 becomes
			// 44.
			allMessages = (byte)m_sum;
			itemID = i_id;	
		}
	}
}
