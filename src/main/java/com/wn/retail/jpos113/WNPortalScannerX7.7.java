package com.wn.retail.jpos113;
import com.wn.retail.jpos113.acoportal.X7.command.HostRespCommand;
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
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import jpos.JposConst;
import jpos.ScannerConst;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.services.ScannerService113;

/**
 * JavaPOS scanner service for the X7 portal. Portal messages arrive through the inputAvailable
 * callback and are turned into entries in vTunnel: an item entry, then its label, image, location,
 * volume and tracking entries, then an end-item marker once every announced message has arrived.
 */
public class WNPortalScannerX7 extends WNBaseServiceWNLoggerBased implements
		ScannerService113, JposConst, ScannerConst, DCALX7EventListener {

	/**
	 * Guarded by syncvTunnelVec. Entries stay in arrival order, and item entries have type 0.
	 */
	protected Vector vTunnel;
	/**
	 * Holds at most maxImages + 1 images, because one image is dropped before each add once size -
	 * 1 reaches maxImages. With maxImages 2 the size stays at 3.
	 */
	protected Vector vTmpImage;

	/**
	 * Lock for every read and append on vTunnel.
	 */
	private Object syncvTunnelVec = new Object();
	/**
	 * Notified after an item's data changes, so a waiting consumer can look at vTunnel again.
	 */
	private Object syncDataReceived = new Object();
	/**
	 * Pairs a sent command with its answer. The answer handlers set the flags and inBuffer, then
	 * call notify while holding this lock.
	 */
	private Object commandIsBusy = new Object();
	/**
	 * Guards removal of the oldest entry from vTmpImage.
	 */
	private Object syncImageMsg = new Object();

	/**
	 * Set to true by any answer: acknowledge, identification, health or statistics.
	 */
	private volatile boolean answerReceived = false;
	/**
	 * True only for a positive acknowledge or a data answer. A negative or unrecognised
	 * acknowledge leaves it false.
	 */
	private volatile boolean responseReceived = false;
	private boolean image2Store = false;
	private boolean image2Memory = false;
	
	/**
	 * Only a value above 0 makes this service answer CheckConnect messages.
	 */
	private int connectResponse = 0;
	private int maxImages = 0;

	/**
	 * These per-item counters are static, so every instance of this service shares them.
	 * messageSum is the number of sub-messages still expected for the current item.
	 */
	private static int messageSum;
	private static byte readLabel;
	private static byte readChoice;
	private static byte readImage;
	private static byte readLocate;
	private static byte readVolume;
	private static byte readTrack;
	/**
	 * A value of -1 is treated as "no open item" by the sub-message handlers.
	 */
	private static int act_itemID;
	private static int act_imageID;
	/**
	 * missedCamera, exceptCamera and measureProc are read before parseFaultMessage runs, so a
	 * DirectIO event is sent only when the condition changes, not on every repeat.
	 */
	private static int missedCamera;
	private static int exceptCamera;
	private static int totalCamera;
	private static int measureProc;
	/**
	 * Set by an UpdateItemEvent and cleared by the next ItemEvent. While it is set, label,
	 * location, volume and tracking messages are rejected.
	 */
	private static boolean updateMode;
	/**
	 * While this is true, no end marker is queued and syncDataReceived is not notified for the
	 * item.
	 */
	private static boolean upPendtmp;
	
	/**
	 * Receives a copy of the last data answer for the command waiting on commandIsBusy.
	 */
	private byte[] inBuffer = ZEROBYTEARRAY;
	
	/**
	 * Ten slots for items with an update pending. 0 marks a free slot, so an item ID of 0 cannot
	 * be told apart from a free slot. myTask holds the timer task for the same index.
	 */
	private int[] timeNr = new int[10];
	TimerTask[] myTask = new TimerTask[10];
	Timer myTimer;
	/**
	 * Used as the delay of Timer.schedule, so it is in milliseconds.
	 */
	protected int delay_update_event;
	
	
	//============================  Incoming Structs  ===================================================================
	
	// internal class for the end marker of an item in the tunnel vector
	private class PortalEndItem {
		/**
		 * Cast to a byte, so counts above 127 wrap. For example, 200 is stored as -56.
		 */
		byte allMessages = 0;
		int itemID = 0;
		// constructor
		PortalEndItem(int m_sum, int i_id) {
			allMessages = (byte) m_sum;
			itemID = i_id;
		}
	}
	// internal class for saving all article datas in a vector, if we have a label message
	private class ScanArticle {
		int extended_status = 0;
		int length = 0;
		byte barcodeFormat = 0;
		byte readLabel = 0;
		byte readChoice = 0;
		int itemID = 0;
		int imageID = 0;
		byte[] bcr_label = null;
		// constructor
		public ScanArticle(int estat, int len, int i_id, int p_id, byte b_form, byte clabel, byte mlabel, byte[] lbcr) {
			extended_status = estat;
			length = len;
			barcodeFormat = b_form;
			itemID = i_id;
			imageID = p_id;
			readLabel = clabel;
			readChoice = mlabel;
			// One byte longer than the label, and the extra last byte stays 0. lbcr must hold at
			// least len bytes.
			bcr_label = new byte[len+1];
			for (int i=0; i < len; i++) {
				bcr_label[i] = lbcr[i];
			}
		}
	}
	// internal class for saving all scanned images in a vector, if we have an image message
	private class ScanImage {
		int itemID = 0;
		int imageID;
		// constructor
		public ScanImage(int i_id, int p_id)  {
			itemID = i_id;
			imageID = p_id;
		}
	}
	// internal class for saving position and size in a vector, if we have a location message
	private class ScanLocation {
		int itemID = 0;
		int imageID = 0;
		byte location_type;
		int length;
		byte[] location_data = null;
		// constructor
		public ScanLocation(int i_id, int img_id, byte locationModelType, int len, byte[] mdata) {
			itemID = i_id;
			imageID = img_id;
			location_type = locationModelType;
			length = len;
			location_data = new byte[length];		
			for (int i = 0; i < length; i++) {
				location_data[i] = mdata[i];
			}
		}	
	}
	// internal class for saving volume data in a vector, if we have a volume message
	private class ScanVolume {
		int itemID;
		int estimateLow;
		int estimateHigh;
		byte volume_type;
		int length;
		byte[] volume_data = null;

		// constructor
		public ScanVolume(int i_id, int e_low, int e_high, byte volumeModelType, int len, byte[] vdata) {
			itemID = i_id;
			estimateLow = e_low;
			estimateHigh = e_high;
			volume_type = volumeModelType;
			length = len;
			volume_data = new byte[length];		
			for (int i = 0; i < length; i++) {
				volume_data[i] = vdata[i];
			}
		}
	}
	// internal class for saving tracking data in a vector, if we have an tracking message
	private class ScanTracking {
		int itemID;
		int item_position;
		int item_length;
		int item_speed;

		// constructor
		public ScanTracking(int i_id, int i_pos, int i_len, int i_speed) {
			itemID = i_id;
			item_position = i_pos;
			item_length = i_len;
			item_speed = i_speed;
		}
	}
	// internal class for keeping the last received images
	private class TempScanImage {
		int imageID;
		byte camOrientation;
		byte cameraID = 1;
		byte imageFormat;
		int length;
		byte[] cam_image = null;
		
		TempScanImage() {
			this.length = 0;
			this.imageID = -1;
		}
		
		public void setTempScanImage(int i_nr, byte c_orient, byte f_img, int len, byte[] lcam) {
			imageID = i_nr;
			camOrientation = c_orient;
			imageFormat = f_img;
			// If len is 0 or less, the previous length and image data are kept. On a new object
			// that means length 0 and a null image.
			if (len > 0) {
				this.length = len;
				this.cam_image = new byte[len];
				for (int i = 0; i < len; i++) {
					this.cam_image[i] = lcam[i];
				}
			}
		}
	}
	
	//===================== >>>>>>> Callback method for Portal Messages <<<<<<<<< =====================================

	public void inputAvailable(BaseMessage msg) {

		int extended_status = 0;
		int messageID = msg.getMessageID();
		int lmessage = msg.getLength();		
		
		logger.trace("###> inputAvailable id %d length: %d",
				new Object[]{Integer.valueOf(messageID), Integer.valueOf(lmessage)});
		
		// Messages with no payload are dropped before the type is checked, so an empty acknowledge
		// never wakes the waiting command.
		if (lmessage <=  0) {
			logger.error("length of message < = 0 %d", lmessage);
			return;
		}
		
		byte[] recMessage = new byte[lmessage];
		recMessage = msg.getMessage();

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
				commandIsBusy.notify();
			}
	
			return;
		} 
		if (msg instanceof CheckConnectMessage) {			
			logger.debug("inputAvailable checkConnection Message found...%d Response=%d",
					new Object[]{Integer.valueOf(lmessage), Integer.valueOf(connectResponse)});
			// answer the connection check only if a response is configured
			try {
				// With connectResponse at 0 the check is only logged. A failed send is logged and
				// not passed on.
				if (connectResponse > 0) {
					sendOnlyScanner(new HostRespCommand());
				}				
			} catch (Exception e) {
				logger.error("error: send check response connection! %s", e.getMessage() );
			}
			return;
		}
		// Fault layout: byte 0 is the type, bytes 1-2 are a 16-bit length when more than 2 bytes
		// arrived, bytes 3-6 are the number as four text digits, and the details start at offset
		// 8.
		if (msg instanceof FaultEventMessage) {
			// we have to care about this message, because it can help, if there is trouble
			logger.debug("inputAvailable FaultEventMessage found...%d", lmessage);

			byte faultType = 0;
			int faultLength = 0;
			int fNumber = 0;
			int errorNumber = 0;
			String s = "";

			Object[] myInfo = new Object[3];
			// type=0 -> Fatal, 1 -> Severe, 2 -> Warning, 3 -> Info, 4 -> System 
			faultType = recMessage[0];
			// With 2 bytes or fewer, faultLength stays 0 and the message is dropped by the next
			// check.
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
			// The four number bytes must be decimal digits for Integer.parseInt.
			fNumber = Integer.parseInt(errNumber);
			myInfo[1] = errNumber;
			// does it have details
			faultLength -= 5;
			if (faultLength <= 0) {
				logger.warn("inputAvailable FaultEvent no Fault String available");
			}
			// At exactly 5 the detail array is empty, and the fault is still mapped.
			byte[] faultDetail = new byte[faultLength];
			System.arraycopy(recMessage, 8, faultDetail, 0,faultLength);
			s = byteArrayToTextString(faultDetail, 0, faultLength, false);
			myInfo[2] = s;
			// characterise the error type
			if (faultType == 0) {
				logger.debug("Fatal FaultEventMessage incoming Number=" + errNumber + " Text=" + faultDetail);
				Object four = new Integer(4);
				myInfo[0] = four;
				// translate X7 fatal errors to DirectIO event numbers
				switch (fNumber) {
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
				Object uno = new Integer(1);
				myInfo[0] = uno;
				boolean sendIt = true;
				switch (fNumber) {
					// rvalue from parseFaultMessage: 0 means the details could not be used, 1
					// means measurement, 2 means cameras, 3 means the exception camera. Each one
					// sends an event only if the snapshot taken before parsing was 0.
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
								Object tres = new Integer(3);
								myInfo[0] = tres;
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
								Object tres = new Integer(3);
								myInfo[0] = tres;
								errorNumber = 506;
								// Stays 1 until system fault 102 resets it, so repeated
								// exception-camera faults send only one 506.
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
					case 412: {
						// While disabled this fault is dropped completely, and the final debug log
						// is skipped as well.
						if (!deviceEnabled) {
							logger.trace("inputAvailable Device Disable do nothing");
							return;
						}
						Object tres = new Integer(3);
						myInfo[0] = tres;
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
				Object uno = new Integer(1);
				myInfo[0] = uno;
				boolean sendIt = true;
				// Warning numbers not listed here become 500 with severity 1.
				switch (fNumber) {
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
								// Unlike the severe branch, the warning 506 keeps severity 1.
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
						Object dos = new Integer(2);
						myInfo[0] = dos;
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
						Object tres = new Integer(3);
						myInfo[0] = tres;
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
				logger.debug("Info FaultEventMessage incoming");
				Object zero = new Integer(0);
				myInfo[0] = zero;
				boolean sendIt = true;
				switch (fNumber) {
				case 408:	errorNumber = 513;	break;
				case 411:	errorNumber = 520;	break;
				case 415:	errorNumber = 528;	break;	
				// This info fault is never forwarded as an event.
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
			  Object zero = new Integer(0);
			  myInfo[0] = zero;
			  boolean sendIt = true;
			  switch (fNumber) {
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
						// Only a system fault resets exceptCamera to 0, which lets the next
						// exception-camera fault report 506 again.
						if (tempE == 1) {
							Object zero1 = new Integer(0);
							myInfo[0] = zero1;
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
		    }
			logger.debug("@@* FaultEvent incoming: , Fault Number=%d, Fault Details=%s",
					new Object[]{Integer.valueOf(fNumber), s});
			return;
		}
		// the following message types are handled only while the device is enabled
		if (!deviceEnabled) {
			logger.trace("inputAvailable Device Disable do nothing");
			return;
		}
		
		// Opens a new item. The per-item counters are reset first, and earlier items that are
		// still open are closed.
		if (msg instanceof ItemEventMessage) {

			updateMode = false;
			
			int imageIDtmp = 0;
			int itemIDtmp = 0;
			int itemFlagtmp = 0;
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
			if (lmessage > 14) { 
				logger.debug("##+*--> wrong itemEvent message length reduced automatically%d", lmessage);
				lmessage = 14;
			}
			
			synchronized (syncvTunnelVec) {
				// First check, if the last article arrive -> Item Complete!					
				for (int j=0; j < vTunnel.size(); j++) {
					tve = (TunnelVectorElement) vTunnel.elementAt(j);
					// only portal item entries
					if (tve.getType() == 0) {
						PortalItem ta = tve.getPortalItem();
						int tempFlag = ta.itemFlag;
						if ((tempFlag & 0x08) == 0) {
							tve.setItemComplete();
							// earlier item still waits for messages: insert an end item with zero messages
							if (ta.messageSum > 0) {
								logger.error("@@* Oh incoming ItemEventMessage before earlier transaction has completed! %d", messageSum);
								putEvent(new ErrorEvent(callbacks.getEventSource(), 106, 99, 2, 12), null);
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
				// The tags are the image, label, multichoice, location, tracking and volume
				// counts, as the trace texts show.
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
				// If all ten slots are taken, no timer is scheduled for this item.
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
				// Items without a pending update are marked complete as soon as they are queued.
				tve.setItemComplete();
				return;
			}			
		}
		else if (msg instanceof LabelDataMessage) {
			int founded = 0;
			
			if (updateMode) {
				logger.error("@@*  inputAvailable Incoming LabelDataMessage but we have UpdateMode");
				putEvent(new ErrorEvent(callbacks.getEventSource(), 106, 99, 2, 12), null);
				return;
			}
			
			if(act_itemID == -1) {
				logger.error("@@* protocol error, label message without itemEvent! ");
				putEvent(new ErrorEvent(callbacks.getEventSource(), 106, 99, 2, 12), null);
			}
			
			int imageIDtmp = msg.getImageID();
			int itemIDtmp = msg.getItemID(); 
			TunnelVectorElement tve = null;
			PortalItem ta = null;

			logger.trace( "inputAvailable LabelDataMessage...labelID=%d imageID=%d Length:%d",
					new Object[]{Integer.valueOf(itemIDtmp), Integer.valueOf(imageIDtmp), Integer.valueOf(lmessage)});

			logger.trace("add sync article...");
			
			// Looks up the item by the item ID in the message, and the first matching item entry
			// is used.
			synchronized (syncvTunnelVec) {					
				for (int j=0; j < vTunnel.size(); j++) {
					tve = (TunnelVectorElement) vTunnel.elementAt(j);
					if (tve.getType() == 0) {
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
			logger.trace("leave sync article...");
				
			if (founded == 0) {
				logger.error("@@* protocol error, -label message without itemEvent! ");
				putEvent(new ErrorEvent(callbacks.getEventSource(), 106, 99, 2, 12), null);
				return;
			}
			
			// The first sub-message that carries an image ID sets it for the item. Every later
			// sub-message must carry the same ID.
			if (ta.imageID == -1) {
				// until now no image produced for this article, so write imageID from label
				ta.setImageID(imageIDtmp);
				
				// no image data announced: add the image entry here
				if (readImage == 0) {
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
				if (ta.imageID != imageIDtmp) {
					// inconsistent
					logger.error("@@* inputAvailable ImageID is inconsistent to earlier number %d number in label %d",
							new Object[]{Integer.valueOf(ta.imageID), Integer.valueOf(imageIDtmp)});
					putEvent(new ErrorEvent(callbacks.getEventSource(), 106, 99, 2, 12), null);
					return;
				}
			}
			// now we can add the label
			// readLabel = 1 means: ONE LABEL
			if (readLabel > 1) {
				extended_status = 16;
				readLabel = 1;
			}	
			int k = 0;
			// Label layout: byte 0 is the format, bytes 1-2 are a 16-bit length, and the data
			// starts at offset 3.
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
			if ((tempFlag & 0x01) > 0) {
				extended_status = 8;
			} else if ((tempFlag & 0x02) > 0) {
				extended_status= 32;
			} else if ((tempFlag & 0x04) > 0) {
				extended_status = 1;
			} else if ((tempFlag & 0x10) > 0) {
				extended_status = 32;
			} else if ((tempFlag & 0x20) > 0) {
				extended_status = 64;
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
				
			// While an update is pending, the end marker and the notify wait for the update
			// message.
			if (!upPendtmp) {
				// The end marker is queued before initVariable so that it still carries
				// act_itemID.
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
				
				// Notifies even when the item is not complete yet, so the consumer can pick up
				// entries that are already queued.
				synchronized (syncDataReceived) {
					syncDataReceived.notify();
				}
			}		
		} 
		else if (msg instanceof ImageDataMessage) {

			int founded = 0;
			int imageIDtmp = msg.getImageID(); 
			TunnelVectorElement tve = null;
			PortalItem ta = null;			

			logger.trace("inputAvailable ImageDataMessage...imageID=%d",imageIDtmp);
			
			if(act_itemID == -1) {
				logger.error("@@* protocol error, image message without itemEvent! ");
				putEvent(new ErrorEvent(callbacks.getEventSource(), 106, 99, 2, 12), null);
			}

			logger.trace("add sync Image...");

			// Images are matched to the current item act_itemID, not to an item ID in the message.
			synchronized (syncvTunnelVec) {					
				for (int j=0; j < vTunnel.size(); j++) {
					tve = (TunnelVectorElement) vTunnel.elementAt(j);
					if (tve.getType() == 0) {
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
				putEvent(new ErrorEvent(callbacks.getEventSource(), 106, 99, 2, 12), null);					
				return;
			}

			// keep a limited number of images: drop the oldest one
			TempScanImage tv = null;			
			int ielement = vTmpImage.size()-1;
			// Only one image is removed per message. See vTmpImage for the resulting limit.
			if (ielement >= maxImages) {
				logger.trace("Delete the oldest image");
				synchronized (syncImageMsg) {					
		    		vTmpImage.removeElementAt(0);
				}
			}

			if (ta.imageID == -1) {
				// until now no label produced for this article, so write imageID from image
				ta.setImageID(imageIDtmp);
				
			}
			else { 
				if (ta.imageID != imageIDtmp) {
					// inconsistent
					logger.error("@@* inputAvailable ImageID is inconsistent to earlier number %d number in label %d",
							new Object[]{Integer.valueOf(ta.imageID), Integer.valueOf(imageIDtmp)});
					putEvent(new ErrorEvent(callbacks.getEventSource(), 106, 99, 2, 12), null);
					return;
				}
			}
			
			// Image layout: byte 0 is the orientation, byte 1 is the format, and the rest is image
			// data. A 1002-byte message gives 1000 image bytes. The payload must be at least 2
			// bytes.
			byte cameraOrientation = recMessage[0];
			byte imageFormat = recMessage[1];
			int imageLength = lmessage - 2;
			int cameraID = 1;
			
			byte[] imageData = new byte[imageLength];
			System.arraycopy(recMessage, 2, imageData, 0, imageLength);

			// Images are written out only when both flags are set. A failed write is logged and
			// the image is still processed.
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
				// An image that was not announced gets no image entry, and the item is told about
				// one extra message through setUpMsgSum(1).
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
			
			// A location that was not announced is dropped before any other check.
			if (readLocate == 0) {
				logger.trace("*** inputAvailable unplanned Item Location Message ...don't use it ***");
				return;
			}
			
			logger.trace("inputAvailable Item Location Message...");
			
			if (updateMode) {
				logger.error("@@* inputAvailable WARNING:Incoming ItemLocationMessage but we have UpdateMode");
				putEvent(new ErrorEvent(callbacks.getEventSource(), 106, 99, 2, 12), null);
				return;
			}
			
			if(act_itemID == -1) {
				logger.error("@@* protocol error, overread location message without itemEvent! ");
				putEvent(new ErrorEvent(callbacks.getEventSource(), 106, 99, 2, 12), null);					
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
					if (tve.getType() == 0) {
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
				putEvent(new ErrorEvent(callbacks.getEventSource(), 106, 99, 2, 12), null);					
				return;
			}
						
			// the location may belong to another item than the current one
			if (act_itemID != itemIDtmp) {
				logger.trace("inputAvailable loc ItemID has an other number %d should be %d",
						new Object[]{Integer.valueOf(itemIDtmp), Integer.valueOf(act_itemID)});
				if (act_imageID != imageIDtmp) {
					logger.error("@@* inputAvailable ImageID is inconsistent to earlier number %d number in location %d",
							new Object[]{Integer.valueOf(act_itemID), Integer.valueOf(itemIDtmp)});
					putEvent(new ErrorEvent(callbacks.getEventSource(), 106, 99, 2, 12), null);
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
					putEvent(new ErrorEvent(callbacks.getEventSource(), 106, 99, 2, 12), null);
					return;
				}
			}

			// Location layout: byte 0 is the model type, bytes 1-2 are a 16-bit length, and the
			// data starts at offset 3.
			byte locationModelType = recMessage[0];
			int locationModelLength = BaseMessage.getInt16Value(recMessage, 1);
			byte[] locationData;
			if (locationModelLength == 0) {
				// This is a one-byte placeholder. ScanLocation still gets length 0 and copies
				// nothing.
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
			
			if (readVolume == 0) {
				logger.trace("*** inputAvailable unplanned Item Volume Message ...don't use it ***");
				return;
			}
			
			logger.trace("inputAvailable Item Volume Message...");
			
			if (updateMode) {
				logger.error("@@* inputAvailable Incoming ItemVolumeMessage but we have UpdateMode");
				putEvent(new ErrorEvent(callbacks.getEventSource(), 106, 99, 2, 12), null);
				return;
			}
			
			if (act_itemID == -1) {
				logger.error("@@* protocol error, overread volume message without itemEvent! ");
				putEvent(new ErrorEvent(callbacks.getEventSource(), 106, 99, 2, 12), null);					
			}
			
			int founded = 0;
			int itemIDtmp = msg.getItemID();
			TunnelVectorElement tve = null;
			PortalItem ta = null;
			
			logger.trace("add sync volume...");
			
			synchronized (syncvTunnelVec) {					
				for (int j=0; j < vTunnel.size(); j++) {
					tve = (TunnelVectorElement) vTunnel.elementAt(j);
					if (tve.getType() == 0) {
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
				putEvent(new ErrorEvent(callbacks.getEventSource(), 106, 99, 2, 12), null);					
				return;
			}
			
			// extracting ...
			int estimateLow = BaseMessage.getInt32Value(recMessage, 0);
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
				putEvent(new ErrorEvent(callbacks.getEventSource(), 106, 99, 2, 12), null);
				return;
			}
					
			if (act_itemID == -1) {
				logger.error("@@* protocol error, overread tracking message without itemEvent! ");
				putEvent(new ErrorEvent(callbacks.getEventSource(), 106, 99, 2, 12), null);					
			}
					
			int founded = 0;
			int itemIDtmp = msg.getItemID();
			TunnelVectorElement tve = null;
			PortalItem ta = null;
			
			logger.trace("add sync tracking...");
			
			synchronized (syncvTunnelVec) {					
				for (int j=0; j < vTunnel.size(); j++) {
					tve = (TunnelVectorElement) vTunnel.elementAt(j);
					if (tve.getType() == 0) {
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
				putEvent(new ErrorEvent(callbacks.getEventSource(), 106, 99, 2, 12), null);
				return;
			}
					
			// Tracking layout: three 16-bit values at offsets 0, 2 and 4, so at least 6 bytes.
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

			logger.trace("inputAvailable LabelChoiceMessage...");
			TunnelVectorElement tve = null;
			PortalItem ta = null; 
			
			if(act_itemID == -1) {
				logger.error("@@* protocol error, overread label choice message without itemEvent! ");
				putEvent(new ErrorEvent(callbacks.getEventSource(), 106, 99, 2, 12), null);					
			}

			int founded = 0;
			int imageIDtmp = msg.getImageID();
			int itemIDtmp = msg.getItemID(); 

			logger.trace("add sync choice...");
			
			synchronized (syncvTunnelVec) {					
				for (int j=0; j < vTunnel.size(); j++) {
					tve = (TunnelVectorElement) vTunnel.elementAt(j);
					if (tve.getType() == 0) {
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
				putEvent(new ErrorEvent(callbacks.getEventSource(), 106, 99, 2, 12), null);					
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
					putEvent(new ErrorEvent(callbacks.getEventSource(), 106, 99, 2, 12), null);
					return;
				}
			}

			// extract the chosen label
			int k = 0;
			extended_status = 4;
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
			logger.trace("inputAvailable UpdateItemEvent Message...");

			int founded = 0;
			// In update mode only image and choice messages are accepted for the item.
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
					if (tve.getType() == 0) {
						ta = tve.getPortalItem();
						if (ta.itemID == itemIDtmp) {
							founded = 1;
							messageSum = ta.setSubMessage();
							// the update ends the pending state of this item
							ta.setUpPending(false);
							tve.setItemComplete();
							break;
						}
					}
				}
			}

			logger.trace("leave sync update...");
			
			if (founded == 0) {
				logger.error("@@* protocol error, overread label message without itemEvent! ");
				putEvent(new ErrorEvent(callbacks.getEventSource(), 106, 99, 2, 12), null);					
				return;
			}
		
			if (lmessage > 14) { 
				logger.trace("wrong itemEvent message length reduced automatically%d", lmessage);
				lmessage = 14;
			}
			// Only the image and choice tags count here. Any other tag is zeroed so it adds
			// nothing.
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
			// When nothing more is announced, the item is closed right away. Otherwise the count
			// is stored on the item, and the last image or choice message closes it.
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
				ta.setUpMsgSum(messageSum);
			}
		}
		else if (msg instanceof ConnectedMessage) {
			// Connected layout: major version, minor version, state, a 16-bit length at offset 3,
			// and the data from offset 5. It is only logged.
			byte majorProtocol = recMessage[0];
			byte minorProtocol = recMessage[1];
			byte currentState = recMessage[2];
			int connectLength = BaseMessage.getInt16Value(recMessage, 3);
			byte[] connectData = new byte[connectLength];
			System.arraycopy(recMessage, 5, connectData, 0,connectLength);
			// Decoded with the platform default charset.
			String str = new String(connectData);

			logger.debug("ConnectedMessage: , Protocol= v" + majorProtocol
					+ "." + minorProtocol + ", CurrentState=" + currentState
					+ ", ConnectData=" + str);			
		} 
		else if (msg instanceof IdentificationMessage) {						
			logger.trace("Identification Message...Length:%d", lmessage);
			// The whole payload is copied into inBuffer for the waiting command before it is
			// woken.
			synchronized (commandIsBusy) {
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
}
