package com.wn.retail.jpos113;
import com.wn.retail.jpos113.dcal.DCALX7EventListener;
import java.util.Vector;

import jpos.JposConst;
import jpos.ScannerConst;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.services.ScannerService113;

/**
 * Scanner service that implements the DCAL X7 listener interface; EVTThread7 turns the elements
 * queued in vTunnel into per-item DirectIO and error events.
 */
public class WNPortalScannerX7 extends WNBaseServiceWNLoggerBased
		implements ScannerService113, JposConst, ScannerConst, DCALX7EventListener {

	private static boolean debug=false;

	/**
	 * Holds the item ID and message count of an end-of-item element.
	 */
	private class PortalEndItem {
		byte allMessages = 0;
		int itemID = 0;

		PortalEndItem(int mSum, int iID) {

			// Narrowed to byte, so a count above 127 wraps, e.g. 200 becomes -56.
			allMessages = (byte) mSum;
			itemID = iID;
		}
	}

	private class ScanArticle {
		int extended_status = 0;
		int length = 0;

		byte barcodeFormat = 0;
		byte readLabel = 0;
		byte readChoice = 0;
		int itemID = 0;
		int imageID = 0;
		byte[] bcr_label = null;

		public ScanArticle(int estat, int len, int iID, int pID, byte bform, byte clabel, byte mlabel, byte[] lbcr) {
			extended_status = estat;
			length = len;
			barcodeFormat = bform;
			itemID = iID;
			imageID = pID;
			readLabel = clabel;
			readChoice = mlabel;
			// One byte longer than the label, so the last byte stays zero; lbcr must hold at least
			// len bytes.
			bcr_label = new byte[len + 1];
			for (int i = 0; i < len; i++) {
				bcr_label[i] = lbcr[i];
			}
		}
	}

	private class ScanImage {
		int imageID;
		int itemID = 0;

		public ScanImage(int itemID,int pID) {
			this.itemID = itemID;
			this.imageID = pID;
		}
	}

	private class ScanLocation {
		int itemID = 0;
		int imageID = 0;
		byte location_type;
		int length;

		byte[] location_data = null;

		public ScanLocation(int itemID, int imageID, byte location_type, int length, byte[] mdata) {
			this.itemID = itemID;
			this.imageID = imageID;
			this.location_type = location_type;
			this.length = length;
			// mdata must hold at least length bytes or the copy throws.
			location_data = new byte[length];
			for (int i = 0; i < length; i++) {
				location_data[i] = mdata[i];
			}
		}
	}

	private class ScanVolume {

		int itemID;

		int estimateLow;
		int estimateHigh;
		byte volume_type;
		int length;

		byte[] volume_data = null;

		public ScanVolume(int itemID,int estimateLow,int estimateHigh, byte volume_type, int length, byte[] mdata) {

			this.itemID = itemID;
			this.estimateLow = estimateLow;
			this.estimateHigh = estimateHigh;
			this.volume_type = volume_type;
			this.length = length;
			volume_data = new byte[length];
			for (int i = 0; i < length; i++)  {
				volume_data[i] = mdata[i];
			}
		}
	}

	private class ScanTracking {

		int itemID;
		int item_position;
		int item_length;
		int item_speed;


		public ScanTracking(int itemID,int item_position,int item_length,int item_speed) {
			this.itemID = itemID;
			this.item_position = item_position;
			this.item_length = item_length;
			this.item_speed = item_speed;
		}
	}

	private class TempScanImage {

		int length;
		int imageID;
		byte camOrientation;
		byte cameraID = 1;
		byte imageFormat;

		byte[] cam_image = null;

		TempScanImage() {
			// -1 marks an image that has not been set yet.
			imageID = -1;
			length = 0;
		}

		public void setTempScanImage(int inr, byte corient, byte fimg, int len, byte[] imb) {
			imageID = inr;
			camOrientation = corient;
			imageFormat = fimg;

			// A len of zero or less leaves length and cam_image as they were.
			if (len > 0) {

				length = len;
				cam_image = new byte[len];
				for (int i = 0; i < len; i++) {
					cam_image[i] = imb[i];
				}
			}
		}
	}

	protected Vector vTunnel;
	protected Vector vImage;
	protected Vector vLabel;
	protected Vector vLocate;
	protected Vector vVolume;
	protected Vector vTracking;
	
	protected Vector vTmpImage;

	/**
	 * syncvTunnelVec guards vTunnel, syncDataDirectIO the per-item result vectors, syncImageMsg
	 * vTmpImage; the other two are used only for timed waits.
	 */
	private Object syncvTunnelVec = new Object();
	private Object syncDataReceived = new Object();
	private Object syncDataDirectIO = new Object();
	private Object syncEndDirectIO = new Object();
	private Object syncImageMsg = new Object();
	
	/**
	 * Set at item start and cleared after the end-of-item wait.
	 */
	private boolean waitEndItem;
	
	private static byte readLabel = ((byte) 0);
	private static byte readChoice = ((byte) 0);
	
	protected boolean opened;
	
	protected int timeout_next_element;
	
	protected int directTransNr;
	protected int directFrameNr;
	
	/**
	 * Walks vTunnel from a completed start element through to the end element of one item, posting
	 * DirectIO events 81 at start, 83 per image, 84 when add-ons are complete and 82 at end.
	 */
	public class EVTThread7 extends Thread {
		
		public boolean finEVTAsyncThread = false;
		
		@Override
		public void run() {
			int idata_2=0;
			int idel=0;
			int timeout=0;
			int idata=0;
			int messageSum=0;
			int startElement=0;
			byte addonSum=0;
			boolean articleStart=false;
			boolean imageSend=false;
			boolean barcodeSend=false;
			int act_element=0;
			int act_itemID=0;
			int try_count=0;
			
			// -1 marks unused slots; the idel < 383 checks keep the last slot at -1, and overflow
			// throws into the outer catch.
			int delList[] = new int[384];
			
			for (int i=0;i<384;i++)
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
		    
			// Elements are processed only when the vector size has changed since the last pass;
			// otherwise the thread waits below.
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
					 
					// Items never start from an incomplete element or from one in the middle of
					// the vector.
					if (!articleStart) {
					 // ----- find the START element----
					  boolean founded=false;
					  idel=0;
					  logger.trace("sync getType...");
					 synchronized (syncvTunnelVec) {  
					  for (int i=0;i<idata;i++) {
					   tv  = (TunnelVectorElement)vTunnel.elementAt(i);
					   if((tv.getType() == 0) && tv.isCompleted) {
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
					
					// An incomplete element gets nine 100 ms waits, about 900 ms, before it is
					// passed over without joining the delete list.
					try_count=10;
					// ---- main loop for event description
					while ((act_element< idata) ){
					  tv  = (TunnelVectorElement)vTunnel.elementAt(act_element);
					  int gType = tv.getType();
					  logger.trace("====>>> EVT: Element-Type:%dact_element: %d",gType,act_element);
					  switch (gType) {
					   case -1:
						 logger.trace("====>>> EVT: Element-Type:" + gType + "not complete wait!");
						 try_count--;
						 if (try_count > 0) {
							synchronized (syncDataReceived) {
							  syncDataReceived.wait(100);
							} continue;
						 } else  break;
					   case 0:
						 logger.trace("EVT: Element-Type is %d",0);
						 // A second start while an item is active is neither processed nor listed
						 // for deletion, so it stays in the vector.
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
						 waitEndItem = true;
						 logger.trace("EVT event Start addonSum: " + addonSum + " itemID: " + act_itemID);
						 // Clearing before event 81 makes the listener see only data of the new
						 // item.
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
						 putEvent(
									new DirectIOEvent(callbacks.getEventSource(), 81, 0, null), null);
						 articleStart=true;
						 timeout=timeout_next_element;
						 break;
					   case 1:
						 ScanArticle sa = tv.getScanArticle();
						 logger.trace("EVT event ARTICLE received itemID: %d imageID: %d",sa.itemID,sa.imageID);
						 // Elements of another item are skipped and left in the vector.
						 if (sa.itemID != act_itemID) {
							logger.trace("EVT: label ID wrong should be %d is %d",act_itemID,sa.itemID);
							break;
						 }
						 if ((sa.readLabel == 0)&&(sa.readChoice == 0))
						 {
						    logger.error("EVT error event timeout NO BARCODE");
				    	    putEvent(new ErrorEvent(callbacks.getEventSource(), 106, 92, 2, 12),null);
				    	    
						 } else {	
						 directTransNr = sa.itemID;
						 // Assignment is intended; the log line runs only when delivery succeeded.
						 if (barcodeSend = article2User(tv))
							{
							logger.trace("EVT event ARTICLE  to user return %b", barcodeSend);
							}	
						 }
						 // Set even when no label was read, so the no-barcode error is raised here
						 // and not again at end of item.
						 barcodeSend=true;
						 timeout=timeout_next_element;
						 // delete list
						 if (idel < 383) {
						 delList[idel++] = act_element;
						 }else throw new Exception("EVT: Item - too much elements for deleting.");
						 // end delete list
						 break;
					   case 2:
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
							 // With no buffered image no event 83 is sent and imageSend stays
							 // false, but the element is still deleted.
							 if ( vsize> 0) {
						   		inr = getBestImage(cg.imageID,vsize);
							 }
						 }
						 logger.trace("leave sync evt image type...");
						 if (vsize > 0) 
						 {
						 TempScanImage camIO = (TempScanImage)vTmpImage.elementAt(inr);
						 directFrameNr = cg.imageID;
						 directTransNr = cg.itemID;
						logger.trace("--->dircetTransNr: %d --->dircetFrameNr: %d",directTransNr,directFrameNr);	
					     /*******************directIO**********************/
						 synchronized (syncDataDirectIO) {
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
					   case 3:
					     ScanLocation sl = tv.getScanLocation();
						 logger.trace("EVT event Location received length...");
						 if (sl.itemID != act_itemID) {
						   logger.trace("EVT: image ID wrong should be %d is %d",act_itemID,sl.itemID);
						   break;
						 }
						 	// A copy, so vLocate keeps its own array.
						 	ScanLocation locIO = new ScanLocation(sl.itemID,sl.imageID,sl.location_type,sl.length,sl.location_data);

						 synchronized (syncDataDirectIO) {
						 vLocate.addElement(locIO);
						 }
						 // addonSum counts add-ons still expected for this item; with 2, event 84
						 // follows the second add-on, and each extra add-on sends it again.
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
					   case 4:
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
					   case 5:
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
					   case 6:
						 logger.trace("EVT: TYPE_END_ITEM received");
						 PortalEndItem ei = tv.getPortalEndItem();
						 if (ei.itemID != act_itemID) {
							logger.trace("EVT: EndItem ID wrong should be %d is %d",act_itemID,ei.itemID);
						    break;
						 }
						 // check if all elements were delivered to user	
						 if (!barcodeSend)  {
							 logger.error("#######> EVT event End_ITEM NO BARCODE");
				    	    putEvent(new ErrorEvent(callbacks.getEventSource(), 106, 92, 2, 12),null);
						 }	 
				    	    
						 if (!imageSend) {
							 ErrorEvent errE = new ErrorEvent(callbacks.getEventSource(), 106, 91, 2, 12);
							 logger.error("#######> EVT event End_ITEM NO PICTURE");
				    	    putEvent(errE,null);
						 }	 
				    	    
						 if (addonSum > 0)
						 {
							 ErrorEvent errE = new ErrorEvent(callbacks.getEventSource(), 106, 98, 2, 12);
							 logger.error("#######> EVT event +2+ End_ITEM ADDON  INCOMPLETE");
				    	    putEvent(errE,null);
						 } // end if
						 // finish itemID 
						 logger.trace("#######> EVT event End_ITEM ARTICEL FINISHED");
						 putEvent(new DirectIOEvent(callbacks.getEventSource(), 82, 0, null), null);
						 
						 articleStart=false;
						 imageSend=false;
						 // Zero returns the thread to plain one-second polling; item timeouts only
						 // run while an item is active.
						 timeout=0;
						  synchronized (syncEndDirectIO) { 
							 if (waitEndItem) {
						  		// Gives up to 1000 ms for syncEndDirectIO to be notified before
						  		// the item's elements are deleted.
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
						 
					   default :
						 logger.trace("EVT: unknown data remove element...type: %d",gType);
						 if (idel < 383) {
						 delList[idel++] = act_element;
						 }else throw new Exception("EVT: Item - too much elements for deleting.");
						 
					  }; // end switch
					  // Once an item ends, its listed elements are removed and the scan restarts
					  // from index 0 on the next pass.
					  if (!articleStart) {
						 deleteVector(delList);
					     act_element=0;
					     idata_2=0;
						 logger.trace("EVT: articleStart false  deleteVector...");
						 break;
					  }
					 act_element++; 
					 // Each element gets a fresh retry budget.
					 try_count=10;
					}// end while
					
				} else {
					idata_2=0;
				}
			}  else {
			  // No new elements and no active item: wait a second, then stop if the device was
			  // closed.
			  if (timeout == 0)	{
				  synchronized (syncDataReceived) {
					syncDataReceived.wait(1000);
				  }
				  if (opened)
					  continue;
				  else break;
				  }
			  else	 {
				 // A wait may end early on notify, so only a full timeout without new data closes
				 // the item.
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
			    	    putEvent(new ErrorEvent(callbacks.getEventSource(), 106, 92, 2, 12),null);
					  }
					if (!imageSend) {
						 ErrorEvent errE = new ErrorEvent(callbacks.getEventSource(), 106, 91, 2, 12);
						 logger.error("#######> EVT event timeout NO PICTURE");
						 putEvent(errE,null);
					}	 
					if (addonSum > 0)
					{
						 ErrorEvent errE = new ErrorEvent(callbacks.getEventSource(), 106, 98, 2, 12);
						 logger.error("#######> EVT event End_ITEM ADDON INCOMPLETE");
						 putEvent(errE,null);
					} // end if
					 articleStart=false;
					 
					 timeout=0;
					 
					 logger.trace("#######> EVT event timeout ACO END");
					 putEvent(new DirectIOEvent(callbacks.getEventSource(), 82, 0, null), null);
							  synchronized (syncEndDirectIO) { 
									  if (waitEndItem) {
								  		// Allows 2000 ms here against 1000 ms after a regular end
								  		// element.
								  		syncEndDirectIO.wait(2000);
									  }
								  
								  }
					 logger.trace("EVT event timeout (2000ms) syncEndDirectIO finished delete now");
							 waitEndItem = false;
				     }	  
					 if (!articleStart) {  	  
					 deleteVector(delList);
			         act_element=0;
			         idata_2=0;  	 
					 logger.trace("----> EVT:  deleteVector...");
					 } 
				  } // end if
				  
				  
			  } else {
				  continue;
			  }
			  } // end else
			}
		  }
			catch (Exception e) {
			// Any error, including a full delete list, drops the head of vTunnel so the same
			// element is not retried forever.
			logger.error("Barcode Events WaitSate with error: %s",e.getMessage());
			synchronized (syncvTunnelVec) {
			 vTunnel.removeElementAt(0);
			}
			if(finEVTAsyncThread)break;
			}
			
		}
		logger.trace("@@@@@@@@@@  PortalScanner EVENT background has finished ");
		}
		
	}
	
	

}
