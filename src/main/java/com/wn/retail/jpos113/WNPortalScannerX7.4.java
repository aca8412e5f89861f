package com.wn.retail.jpos113;
import com.wn.retail.jpos113.acoportal.X7.command.EnablePSCommand;
import com.wn.retail.jpos113.acoportal.X7.command.IdentifyItemCommand;
import com.wn.retail.jpos113.acoportal.X7.command.PlaySoundCommand;
import com.wn.retail.jpos113.acoportal.X7.command.ResetPSCommand;
import com.wn.retail.jpos113.acoportal.X7.command.RestartPSCommand;
import com.wn.retail.jpos113.acoportal.X7.command.ScannerHealthExCommand;
import com.wn.retail.jpos113.acoportal.X7.command.ScannerIdentCommand;
import com.wn.retail.jpos113.acoportal.X7.command.ScannerStatisticsCommand;
import com.wn.retail.jpos113.acoportal.X7.command.ShutdownPSCommand;
import com.wn.retail.jpos113.acoportal.X7.command.SleepPSCommand;
import com.wn.retail.jpos113.dcal.DCALX7EventListener;
import com.wn.retail.jpos113base.utils.DirectIOHelperWNLogger;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.imageio.ImageIO;

import jpos.JposConst;
import jpos.JposException;
import jpos.ScannerConst;
import jpos.services.ScannerService113;

public class WNPortalScannerX7 extends WNBaseServiceWNLoggerBased implements ScannerService113, JposConst,
      ScannerConst, DCALX7EventListener {
   /**
    * The buffers below are used as FIFO queues. directIO always reads and removes element 0.
    */
   protected Vector vImage;
   protected Vector vLabel;
   protected Vector vLocate;
   protected Vector vVolume;
   protected Vector vTracking;
   /**
    * Guards the image, label, location, volume and tracking buffers while directIO reads and
    * removes their entries.
    */
   private Object syncDataDirectIO = new Object();
   private boolean image2Memory = false;
   private int storeFile;
   /**
    * This is static, so it is shared by every instance. The deep-sleep requests set it and the
    * enable command clears it.
    */
   private static boolean deeplySleep;
   private String respCommand = "";
   protected boolean opened;
   protected int directTransNr;
   protected int directFrameNr;

   /**
    * Holds one location record. The constructor copies the first len bytes of mdata, so mdata
    * needs at least len bytes, and a negative len throws.
    */
   private class ScanLocation {
      int itemID = 0;

      int imageID = 0;
      byte location_type;
      int length;
      byte[] location_data = null;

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

   /**
    * Holds one volume record with its estimates. The first len bytes of vdata are copied, with the
    * same size rules as ScanLocation.
    */
   private class ScanVolume {
      int itemID;

      int estimateLow;

      int estimateHigh;
      byte volume_type;
      int length;
      byte[] volume_data = null;

      public ScanVolume(int i_id, int e_low, int e_high, byte volumeModelType, int len, byte[] vdata) {
         itemID = i_id;
         estimateLow = e_low;
         estimateHigh = e_high;
         volume_type = volumeModelType;
         length = len;
         volume_data = new byte[length];
         for (int i = 0; i < length; i++)
            volume_data[i] = vdata[i];
      }
   }

   private class ScanTracking {
      int itemID;
      int item_position;
      int item_length;
      int item_speed;

      public ScanTracking(int i_id, int i_pos, int i_len, int i_speed) {
         itemID = i_id;
         item_position = i_pos;
         item_length = i_len;
         item_speed = i_speed;
      }
   }

   /**
    * Until it is set, a picture has imageID -1 and length 0. cameraID is 1 unless changed
    * elsewhere.
    */
   private class TempScanImage {
      int imageID;
      byte camOrientation;
      byte cameraID = 1;
      byte imageFormat;
      int length;
      byte[] cam_image = null;

      TempScanImage() {
         length = 0;
         imageID = -1;
      }

      public void setTempScanImage(int i_nr, byte c_orient, byte f_img, int len, byte lcam[]) {
         imageID = i_nr;
         camOrientation = c_orient;
         imageFormat = f_img;
         // With len of 0 or less, length and cam_image keep their earlier values, which is null
         // for a new instance.
         if (len > 0) {
            length = len;
            cam_image = new byte[len];
            for (int i = 0; i < len; i++)
               cam_image[i] = lcam[i];
         }
      }
   }

   /**
    * Holds one label. bcr_label stays null unless a positive length is set.
    */
   private class TempScanLabel {
      byte[] bcr_label = null;

      TempScanLabel() {
      }

      public void setTempScanLabel(int len, byte[] litem) {
         if (len > 0) {
            bcr_label = new byte[len];
            for (int i = 0; i < len; i++)
               bcr_label[i] = litem[i];
         }
      }
   }

   /**
    * The first switch applies the state checks for each group of commands. The second switch
    * carries out the command. Commands 22 and 23 appear only in the second switch, so they run
    * without any open, enabled or claimed check.
    */
   public void directIO(int command, int data[], Object object) throws JposException {
      boolean ret = true;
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

         // The checks run in the order opened, enabled, claimed. The first one that fails decides
         // the error code.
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

      // The database commands and the command list need only an opened device.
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

      switch (command) {
      case 1:
         // returns the buffered pictures (at most 5):
         //    data[0] will be filled with the number of pictures
         //    data[1] will be filled with the camera id
         //    object[0] will be filled with the file names (String[]) or with the images (BufferedImage[])
         DirectIOHelperWNLogger.checkDirectIODataParameter(command, data, 2, logger);
         if (object == null) {
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL,
                  "directIO: argument object is null! "));
         }

         TempScanImage ci;
         synchronized (syncDataDirectIO) {
            int icount = vImage.size();
            // No more than five pictures are handed out per call.
            if (icount > 5) {
               traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL,
                     "too much pictures in buffer, maximum = 5, buffered picuters " + icount));
               icount = 5;
            }
            logger.trace("directIO number of image = %d", Integer.valueOf(icount));
            // With an empty buffer, neither data[0] nor object is written. The caller must preset
            // data[0] to tell "no pictures" apart from a stale value.
            if (icount > 0) {
               data[0] = icount;
               Object[] obj = (Object[]) object;
               if (!image2Memory) {

                  String[] filenames = new String[icount];
                  for (int i = 0; i < icount; i++) {
                     // The buffer is drained oldest first by always taking and removing element 0.
                     // data[1] ends up holding the camera id of the last picture returned.
                     ci = (TempScanImage) vImage.elementAt(0);
                     data[1] = ci.cameraID;
                     try {
                        // A failed store still removes the image, leaving a null name in its slot.
                        // storeFile counts only successful stores.
                        filenames[i] = storeImgData(ci.cam_image, ci.length, ci.imageID);
                        storeFile++;
                     } catch (Exception e) {
                        logger.error("error: write into Image file failed! %s", e.getMessage());
                     }
                     vImage.removeElementAt(0);
                  } // end for

                  try {// return Filenames
                     // The images have already been removed at this point, so an object array that
                     // is too small loses them. The failure is only logged.
                     obj[0] = filenames;
                  } catch (Exception e) {
                     logger.error("directIO: argument object array is too small! %s", e.getMessage());
                  }
               } // end save to File
               else {
                  BufferedImage bFromConvert;
                  BufferedImage[] bImageFromConvert = new BufferedImage[icount];
                  for (int i = 0; i < icount; i++) {
                     ci = (TempScanImage) vImage.elementAt(0);
                     data[1] = ci.cameraID;
                     InputStream in = new ByteArrayInputStream(ci.cam_image);
                     try {
                        // ImageIO.read returns null when no installed reader recognises the data.
                        // That slot of the array then stays null, just as it does after an
                        // IOException.
                        bFromConvert = ImageIO.read(in);
                        bImageFromConvert[i] = bFromConvert;
                     } catch (IOException e) {
                        logger.error("error: change jpg to BufferedImage failed! %s", e.getMessage());
                     }
                     vImage.removeElementAt(0);
                  }
                  // Unlike the file branch, a zero-length object array is not caught here.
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
         // This is reset before locking so that an empty buffer reports 0 labels.
         data[0] = 0;
         TempScanLabel li;
         synchronized (syncDataDirectIO) {
            int icount = vLabel.size();
            // No more than ten labels are handed out per call.
            if (icount > 10) {
               traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL,
                     "too much multi choice labels in buffer, maximum = 10, buffered labels " + icount));
               icount = 10;
            }
            data[0] = icount;
            Object[] obj = (Object[]) object;
            // obj needs at least icount slots. A label stored with length 0 comes back as null.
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

         Object[] infoObj = new Object[3];

         synchronized (syncDataDirectIO) {
            int ilocate, ivolume, itracking, ltype, l_length;
            ilocate = vLocate.size();
            ivolume = vVolume.size();
            itracking = vTracking.size();
            ltype = 0;
            l_length = 0;
            // This counts everything still buffered, but only the oldest entry of each kind is
            // returned and removed per call. For example, 2 locations and 1 volume give data[0] =
            // 3, while one of each comes back.
            data[0] = ilocate + ivolume + itracking;
            Object[] obj = (Object[]) object;
            if ((ilocate != 0)) {
               ScanLocation cl = (ScanLocation) vLocate.elementAt(0);
               ltype = cl.location_type;
               // Locations are packed as big-endian unsigned 16-bit samples, so the result holds
               // length/2 samples after three header entries. For example, 6 bytes 0x01 0x2C 0x00
               // 0x0A 0x00 0x00 give {1, type, 3, 300, 10, 0}. The loop reads two bytes per step,
               // so cl.length must be even.
               int length = cl.length / 2;
               l_length = length + 3;
               int[] myList = new int[l_length];
               int k = 0;
               myList[k++] = 1;
               // location_type is a byte, so type values above 127 arrive here sign-extended as
               // negative ints.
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
               // Volumes carry four header entries before the samples. For example, 4 data bytes
               // give {1, type, low, high, s1, s2}. The same even-length rule applies.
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
            // The queue entries were removed above, before this copy. If obj has fewer than 3
            // slots or cannot hold int[], the copy throws and the removed entries are lost. The
            // copy is done in one step at the end, so obj never ends up partly filled.
            System.arraycopy(infoObj, 0, obj, 0, 3);

         } // endSync

         break;

      case 4:
         // object[0] will be filled with the transaction number, object[1] with the frame number (as Strings)
         if (object == null) {
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL,
                  "directIO: argument object is null! "));
         }
         // The transaction and frame numbers are returned as Strings in obj[0] and obj[1], so
         // object needs at least two slots.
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
            // No command is sent for this request. The call only pauses for 100 ms.
            Thread.sleep(100);
         } catch (InterruptedException e) {
            // nothing happens
         }

         break;

      case 6:
         logger.debug("directIO Illumination = %d, ...", Integer.valueOf(data[0]));
         // 0 sends the sleep command with argument 20 and sets deeplySleep. 1 sends enable and
         // clears it. Any other value sends nothing. The flag is set before sending, so it stays
         // set even if the send fails.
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

      case 14:
         // object has to hold item id, image id, barcode format and barcode data as Strings
         if (object == null) {
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL,
                  "directIO: argument object is null! "));
         }

         Object[] objI = (Object[]) object;

         // object must hold four Strings: item id, image id, barcode format and barcode data.
         // getBytes uses the platform default charset. Only the first byte of the format string is
         // sent, so it must not be empty.
         String item = (String) objI[0];
         byte itemID[] = item.getBytes();
         String image = (String) objI[1];
         byte imageID[] = image.getBytes();
         // The identify flag is always sent as four zero bytes.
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
         String transNr2 = String.valueOf(this.directTransNr);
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
            // respCommand is read after send4Response returns, so obj1[0] gets whatever that call
            // left in it.
            send4Response(new ScannerStatisticsCommand());
         } catch (JposException je) {
            throw new JposException(je.getErrorCode(), je.getErrorCodeExtended(), "directIO(): send4Response() fails: "
                  + je.getMessage(), je);
         }
         Object[] obj1 = (Object[]) object;
         obj1[0] = this.respCommand;
         break;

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
         Object[] obj2 = (Object[]) object;
         obj2[0] = this.respCommand;
         break;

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
         Object[] obj3 = (Object[]) object;
         obj3[0] = this.respCommand;
         break;

      case 50:
         // currently no learn mode available via direct command
         traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "no  learn mode available"));
         break;

      case 22:
         logger.debug("directIO Sleep command = %d, ...", Integer.valueOf(data[0]));
         // 0 and 1 send the same sleep command. Only 1 also sets deeplySleep. Any other value is
         // rejected as a failure.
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
      case 23:
         // object == null: data[0] is the sound index, played with full volume
         // otherwise object[0] is int[] = {sound index, volume}
         DirectIOHelperWNLogger.checkDirectIODataParameter(command, data, 1, logger);
         if (object == null) {
            logger.debug("directIO Play sound command = %d, ...", Integer.valueOf(data[0]));
            // Without object, only sound indexes 0 to 17 are accepted, and they play at volume
            // 0xFF (255).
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
            // With object, objPS[0] must be an int[] of at least two entries, {index, volume}.
            // Reassigning data here changes only the local reference, not the caller's array.
            Object[] objPS = (Object[]) object;
            data = new int[2];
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

      case 999:
         // returns the supported directIO commands and their descriptions

         if (object == null)
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(999): object must be new Object[2] and not null!");
         // sCommands and iCommands are parallel arrays, and entry i of one describes entry i of
         // the other. Keep both the same length and order.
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
               55,
         };
         Object[] resultObj = new Object[2];
         try {
            resultObj[0] = iCommands;
            resultObj[1] = sCommands;
            // If object is not an array, or cannot hold these element types, arraycopy throws
            // ArrayStoreException, which is ignored. An array shorter than 2 throws
            // IndexOutOfBoundsException, which is not caught.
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
}
