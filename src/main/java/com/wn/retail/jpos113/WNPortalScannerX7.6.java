package com.wn.retail.jpos113;

import com.wn.rdbd.dmi.JavaCIMAdapter;
import com.wn.retail.jpos113.acoportal.X7.message.BaseMessage;
import com.wn.retail.jpos113.dcal.DCALX7EventListener;
import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;
import jpos.ScannerConst;
import jpos.events.DataEvent;
import jpos.events.ErrorEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.ScannerService113;

public class WNPortalScannerX7 extends WNBaseServiceWNLoggerBased implements ScannerService113, JposConst, ScannerConst, DCALX7EventListener
{
    protected SocketThread pSocket = null;
    
    protected Vector vLabel;


    private Object syncDataDirectIO = new Object();
    private Object syncSocketActive = new Object();
    protected JavaCIMAdapter jcim = null;
    protected boolean getCIMData = false;
  
    protected byte[] internalScanDataBuffer;

    protected byte	barcode_modifier;
    protected byte	barcode_modifier2;
    
    // pairs of AIM symbology identifier and the replacement type byte
    private static final byte[][] changeAIMTypes;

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

        public ScanArticle(int estat, int len, int i_id, int p_id, byte b_form, byte clabel, byte mlabel, byte[] lbcr)
        {
            this.extended_status = estat;
            this.length = len;
            this.barcodeFormat = b_form;
            this.itemID = i_id;
            this.imageID = p_id;
            this.readLabel = clabel;
            this.readChoice = mlabel;

            // The array is one byte longer than the label, so a trailing zero follows the copied
            // data; lbcr must hold at least len bytes.
            this.bcr_label = new byte[len + 1];
            for (int i = 0; i < len; i++)
            	this.bcr_label[i] = lbcr[i];
        }
    }

    private class TempScanLabel
    {
        byte[] bcr_label = null;

        TempScanLabel()
        {
        }

        public void setTempScanLabel(int len, byte[] litem)
        {
            if (len > 0)
            {
                this.bcr_label = new byte[len];

                for (int i = 0; i < len; i++)
                    this.bcr_label[i] = litem[i];
            }
        }

    }

    /**
     * Turns one scan article into JPOS events: each label is parsed and converted, then reported
     * as a DataEvent or, for multiple choices, stored in vLabel. The extended status is reported
     * once at the end, and the method always returns true.
     */
    protected boolean article2User(TunnelVectorElement tv) throws JposException
    {
        int bcrConfid = 100;
        byte firstIdent = 0;
        ScanArticle cs = tv.getScanArticle();

        if (cs.length > 99)
        {
            logger.error("too much bytes in labels %d", cs.length);
            ErrorEvent errE = new ErrorEvent(callbacks.getEventSource(), 111, 1, JPOS_EL_INPUT, JPOS_ER_CLEAR);
            putEvent(errE, null);

            if (getCIMData && jcim != null)
            {
                jcim.addMonitoringEntry(4, 111, 0, "error: Label too long",
                        "Perhaps no trailer defined?");
            }
            // The cap only limits bcrLength for single-label articles; bcr_label keeps the size it
            // was built with.
            cs.length = 99;
        }

        // A non-zero readChoice takes precedence over readLabel as the number of labels to walk.
        int lcount;
        if (cs.readChoice != 0)
            lcount = cs.readChoice;
        else
            lcount = cs.readLabel;

        int istart = 0;

        while (lcount > 0)
        {
            int i;
            // The buffer is reused for every label and cleared first, so no bytes from an earlier
            // label remain.
            for (i = 0; i < internalScanDataBuffer.length; i++)
                internalScanDataBuffer[i] = 0;

            lcount--;
            int bcrFormat;
            int bcrLength;

            // with multiple choices every label carries its own confidence, format and length header
            if (cs.extended_status == 4)
            {
                // The header is four bytes: confidence, format and a 16-bit length.
                if (istart + 4 > cs.bcr_label.length)
                    break;
                bcrConfid = (int) cs.bcr_label[istart++];
                bcrFormat = (int) cs.bcr_label[istart++];
                bcrLength = BaseMessage.getInt16Value(cs.bcr_label, istart);
                istart += 2;
            }
            else
            {
                bcrFormat = (int) cs.barcodeFormat;
                bcrLength = (int) cs.length;
            }

            // The end is clamped to the array, so a declared length larger than the data cannot
            // read past it.
            int endPos = Math.min(bcrLength + istart, cs.bcr_label.length);
            i = 0;

            if (bcrFormat == 0)
            {
                // An AIM identifier needs three bytes, so a shorter remainder ends parsing of all
                // further labels.
                if (istart + 3 > cs.bcr_label.length)
                    break;
                // label starts with an AIM identifier: ']' + symbology + modifier
                if ((byte) cs.bcr_label[istart++] != (byte) 93)
                {
                    logger.error("wrong AIM indicator %d", bcrLength);
                    ErrorEvent errE = new ErrorEvent(callbacks.getEventSource(), 111, 1, JPOS_EL_INPUT, JPOS_ER_CLEAR);
                    putEvent(errE, null);
                    if (getCIMData && jcim != null)
                    {
                        jcim.addMonitoringEntry(4, 111, 0, "error: wrong AIM indicator",
                                "Perhaps corrupted barcode received?");
                    }
                }

                internalScanDataBuffer[i++] = (byte) 'X';

                for (int j = 0; j < changeAIMTypes.length; j++)
                {
                    if (changeAIMTypes[j][0] == (byte) cs.bcr_label[istart])
                    {
                        internalScanDataBuffer[i] = changeAIMTypes[j][1];
                        firstIdent = (byte) cs.bcr_label[istart];
                        break;
                    }
                }
                
                istart++;
                int supplement = -1;
                barcode_modifier = (byte) cs.bcr_label[istart++];

                for (; istart < endPos && i < internalScanDataBuffer.length; istart++)
                {
                    // The carriage return ends the label and is skipped, so the next label starts
                    // after it.
                    if ((byte) cs.bcr_label[istart] == (byte) '\r')
                    {
                        istart++;
                        break;
                    }

                    // a second AIM identifier inside the label introduces a supplement
                    if ((byte) cs.bcr_label[istart] == (byte) ']')
                    {
                        // A supplement header near the end of the data stops copying instead of
                        // reading past endPos.
                        if (istart + 3 >= endPos)
                            break;
                        istart++;
                        if ((byte) cs.bcr_label[istart] != (byte) firstIdent)
                        {
                            logger.error("AIM indicator not equal supplement indicator%d", bcrLength);
                            ErrorEvent errE = new ErrorEvent(callbacks.getEventSource(), 106, 1, JPOS_EL_INPUT, JPOS_ER_CLEAR);
                            putEvent(errE, null);
                            if (getCIMData && jcim != null)
                            {
                                jcim.addMonitoringEntry(4, 106, 0,
                                        "error: AIM indicator not equal supplement indicator", "Perhaps corrupted barcode received?");
                            }
                        }
                        istart++;
                        barcode_modifier2 = (byte) cs.bcr_label[istart++];
                        supplement = 0;
                    }
                    // The first byte after a supplement header is copied in the same pass, and
                    // supplement then counts the copied supplement bytes.
                    internalScanDataBuffer[i++] = (byte) cs.bcr_label[istart];
                    if (supplement >= 0)
                        supplement++;
                }

                if (internalScanDataBuffer[0] == (byte) 'A')
                {
                    if (i > 12 && supplement == -1)
                        internalScanDataBuffer[0] = 'A';

                    if (i < 10 && supplement == -1)
                    {
                        internalScanDataBuffer[0] = 'B';
                    }
                    else
                    {
                        internalScanDataBuffer[0] = 'C';
                    }
                }
            }
            else
            {
                if (bcrFormat == 1)
                {
                    internalScanDataBuffer[i++] = (byte) 'X';
                }

                for (; istart < endPos && i < internalScanDataBuffer.length; istart++)
                {
                    if ((byte) cs.bcr_label[istart] == (byte) '\r')
                    {
                        istart++;
                        break;
                    }
                    internalScanDataBuffer[i++] = (byte) cs.bcr_label[istart];
                }
            }

            byte[] b = new byte[i];
            System.arraycopy(internalScanDataBuffer, 0, b, 0, i);
            i = 0;

            WNScannerScanDataLabelInfo LI = this.ConvScanData(b);
            if (LI == null)
            {
                ErrorEvent errE = new ErrorEvent(callbacks.getEventSource(), 111, 1, JPOS_EL_INPUT, JPOS_ER_CLEAR);
                putEvent(errE, null);
                if (getCIMData && jcim != null)
                {
                    jcim.addMonitoringEntry(4, 111, 0, "error: converting label erroneous",
                            "check Digit not matching?");
                }
                logger.error("error: converting label erroneous (cd?)");

            }
            else
            {
                if (cs.extended_status == 4)
                {
                    // alternative labels are collected with their hex confidence prefix instead of being reported
                    synchronized (syncDataDirectIO)
                    {
                        // The two extra bytes are room for the confidence in hex; for example,
                        // confidence 100 gives "64", so label "X123" is stored as "64X123".
                        byte[] item = new byte[b.length + 2];

                        String strHexNumber = Integer.toHexString(bcrConfid);
                        int lange = strHexNumber.length();
                        int abc = b.length;

                        System.arraycopy(strHexNumber.getBytes(), 0, item, 0, lange);
                        System.arraycopy(b, 0, item, lange, b.length);

                        TempScanLabel titem = new TempScanLabel();
                        vLabel.addElement(titem);

                        titem.setTempScanLabel(item.length, item);

                        // Skips the DataEvent; leaving the synchronized block this way still
                        // releases the lock.
                        continue;
                    }

                }
                else
                {

                    dataCount++;

                    logger.trace("#######> BARCODE available DATAEvent <" + new String(b) + ">");

                    putEvent(new DataEvent(callbacks.getEventSource(), 0), LI);
                    // A full queue is only logged; the scanner stays enabled.
                    if (eventQueueIsFull())
                    {
                        logger.warn("* warning: eventqueue full disabling scanner");

                    }
                }
            }
        }

        // Only single status values are matched here; a combination of several flags falls through
        // to the default case.
        switch (cs.extended_status)
        {
            case 1:
                logger.warn("#######> Article2User Item quantity or label type unexpected");

                break;
            case 4:
                logger.error("#######> Article2User MULTICHO found several alternative BARCODE for ITEM");

                putEvent(new ErrorEvent(callbacks.getEventSource(), 106, 93, JPOS_EL_INPUT,
                        JPOS_ER_CLEAR), null);
                break;
            case 8:
                logger.warn("#######> Article2User Item Volume mismatch");
                break;

            case 16:
                logger.error("#######> Article2User MULTIBCR found several BARCODES on ITEM");

                putEvent(new ErrorEvent(callbacks.getEventSource(), 106, 96, JPOS_EL_INPUT,
                        JPOS_ER_CLEAR), null);

                break;
            case 32:
                logger.error("#######> Article2User NOTMATCH OBJECT found found ASB NOT Machted");

                putEvent(new ErrorEvent(callbacks.getEventSource(), 106, 94, JPOS_EL_INPUT,
                        JPOS_ER_CLEAR), null);
                break;
            case 64:
                logger.error("#######> Article2User Item falling or rolling item");

                putEvent(new ErrorEvent(callbacks.getEventSource(), 106, 94, JPOS_EL_INPUT,
                        JPOS_ER_CLEAR), null);
                break;
            default:
                logger.warn("No Extended Status");
                break;
        }
        return true;
    }
    
    @Override
    public void statusUpdateOccurred(int status)
    {
        logger.debug("statusUpdateOccurred, status=%d", status);
        // The power state and the StatusUpdateEvent are only updated while power notification is
        // enabled.
        if (powerNotify == JPOS_PN_ENABLED)
        {
            if (status == JPOS_PS_ONLINE)
            {
                powerState = JPOS_PS_ONLINE;
                if (getCIMData && jcim != null)
                {
                    jcim.addMonitoringEntry(2, 0, 5, "Scanner is online", "");
                }
            }
            else
            {
                // Every status other than online counts as off/offline, but the event still
                // carries the original status.
                powerState = JPOS_PS_OFF_OFFLINE;
                if (getCIMData && jcim != null)
                {
                    jcim.addMonitoringEntry(4, 108, 0,
                            "Scanner is off, offline, or disconnected", "");
                }
            }
            putEvent(new StatusUpdateEvent(callbacks.getEventSource(), status), null);
        }
    }

    @Override
    public void errorOccurred(int errorCode, int errorCodeExtended, String errorText)
    {
        logger.debug("@@* errorOccurred: , errorCode=%d, errorCodeExtended=%d, errorText=%s" , errorCode, errorCodeExtended, errorText);

        // An ErrorEvent is only queued while enabled. The socket wake-up and the disabling below
        // always happen.
        if (deviceEnabled)
        {
            // Extended code 1 becomes 97. With JPOS_E_EXTENDED the extended code is replaced by 0
            // anyway.
            if (errorCodeExtended == 1)
                errorCodeExtended = 97;

            ErrorEvent errE = null;
            if (errorCode == JPOS_E_EXTENDED)
            {
                errE = new ErrorEvent(callbacks.getEventSource(), JPOS_E_EXTENDED, 0, JPOS_EL_INPUT, JPOS_ER_CLEAR);
            }
            else
            {
                errE = new ErrorEvent(callbacks.getEventSource(), errorCode, errorCodeExtended, JPOS_EL_INPUT, JPOS_ER_CLEAR);
            }
            putEvent(errE, null);
        }

        // wake the socket thread so it tries to reconnect
        synchronized (syncSocketActive)
        {
            // The flag is set while holding the lock before notify, so the waiting thread sees it
            // once it wakes.
            if (pSocket != null)
                pSocket.socketThreadActive = true;

            logger.trace("SocketThread active - Waiting for reconnect...");
            syncSocketActive.notify();
        }

        // Every device error leaves the service disabled until it is enabled again.
        deviceEnabled = false;
        logger.debug("errorOccurred ...leave");
    }

    @Override
    public void inputAvailable(byte[] data, int len)
    {
    }

}
