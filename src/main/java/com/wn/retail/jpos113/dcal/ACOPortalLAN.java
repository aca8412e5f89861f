package com.wn.retail.jpos113.dcal;

import com.wn.log.WNLogger;
import com.wn.log.liblogger.WNLibLoggerFactory;
import com.wn.retail.jpos113.OSServiceConfiguration;
import com.wn.retail.jpos113.acoportal.X7.message.BaseMessage;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.StringTokenizer;

import jpos.JposConst;
import jpos.JposException;

/**
 * DCAL implementation for LAN sockets {@link Socket}.
 * This is the main class for the LAN implementation of a DeviceControl device.
 * It provides the special functionality needed for a layer/communication device.
 * <p/>
 * $Revision: 14347 $
 * $LastChangedDate:: 2014-01-07 13:01:46#$
 *
 */
public class ACOPortalLAN extends IRetailDevice {


    // SVN revision information of this file
    /** SVN revision number of this file (&quot;$Revision: 14347 $&quot;).*/
    public static final String SVN_REVISION = "$Revision: 14347 $";
    /** Date when this file has been last changed in SVN (&quot;$LastChangedDate:: 2014-01-07 13:01:46#$&quot;).*/
    public static final String SVN_DATE = "$LastChangedDate:: 2014-01-07 13:01:46#$";

    // inner state fields
    private boolean isOpened = false;
    private boolean isClaimed = false;
    private boolean isEnabled = false;
    private boolean isStarted = false;

    private DCALX7EventListener dcalListener = null;

    // central connection thread
    private LANConnectionThread portThread = null;
    
    protected WNLogger logger = null;

    protected BaseMessage theMessage;

    private boolean debug = false;

    private InetAddress inetaddress = null;
    private OSServiceConfiguration ossc = null;
    private String cfgtemp = null;
    private String hostName = null;
    private String ipScanner = null;
    private String ipHost = null;
    
    private boolean useDHCP = false;
    private boolean useDNS = false;
    //TODO check if is needed to send the bytes directly or a model is needed/ 
    
    private int port = 23959;
    private int readTimeout = 5000;
    private int openTimeout = 60000;
    private int reconctTime = 1000;
    //TODO Configuration of input
    private byte[] inputBuffer = new byte[1024*1024];
    private byte[] traceBuffer = new byte[32];
    private int inputBufferID = 0;
    private int inputBufferLength = 0;

    private String descriptionStringDESC_PHYSDEV="";
    private String descriptionStringDESC_PORT ="";

    public ACOPortalLAN(String devicename, OSServiceConfiguration dsConfiguration) throws JposException {
        
    	if (debug) System.out.println("ACOPortalLAN('"+devicename+"', "+dsConfiguration+") called.");
    	logger = WNLibLoggerFactory.getLogger("DCAL-ACOPortalLan");

        this.ossc = dsConfiguration;
        String usesName = ossc.getValue("uses");

        if (usesName != null) {
            // replace configuration by alternate one
            try {
                // The 'uses' entry replaces the whole configuration. Every key read below comes
                // from the "service.<uses>" entry, not from the one passed in.
                ossc = new OSServiceConfiguration("service." + usesName);
            } catch (Exception e) {
                throw new JposException(JposConst.JPOS_E_NOSERVICE,"ACOPortalLAN.ctor(): configuration entry 'uses' found but reference entry '"+usesName+"' does not exist.");
            }
        }

        useDHCP = false;
        // Any value other than yes or no only logs a warning and leaves useDHCP false. A malformed
        // port or timeout, by contrast, aborts construction.
        cfgtemp = ossc.getValue("useDHCP");
         if(cfgtemp != null ) {
        if(cfgtemp.equalsIgnoreCase("yes")) {
            useDHCP = true;
        } else if(cfgtemp.equalsIgnoreCase("no") ) {
            useDHCP = false;
        } else {
            logger.warn("illegal DHCP value (set default(no) = %s",cfgtemp);
        }
        } else {
            logger.warn("entry 'useDHCP ' not found: set to default (no)");
        }

        useDNS = false;
        cfgtemp = ossc.getValue("useDNS");
        if(cfgtemp != null ) {
            if(cfgtemp.equalsIgnoreCase("yes")) {
                useDNS = true;
            } else if(cfgtemp.equalsIgnoreCase("no") ) {
                useDNS = false;
            } else {
                logger.warn("illegal DNS value (set default(no) = %s",cfgtemp);
            }
        } else {
            logger.warn("entry 'useDNS ' not found: set to default (no)");
        }

        port = 23959;
        cfgtemp = ossc.getValue("port");
        if(cfgtemp != null) {
            try {
            // An unparsable port aborts construction. The range of the number is not checked here.
            port= Integer.parseInt(cfgtemp.trim(),10);
            } catch (Exception ex) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL,"invalid optional configuration string 'port', number string expected");
            }
        } else {
            logger.warn("entry 'port ' not found: set to default (23959");
        }
        
        cfgtemp = ossc.getValue("connectTimeout");
        if(cfgtemp != null) {
            int tm = 20000;
            try {
                tm = Integer.parseInt(cfgtemp.trim(),10);
            } catch (Exception ex) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL,"invalid optional configuration string 'TotalConnectTimeout', number string expected");
            }
            if( tm < 0) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL,"invalid optional configuration string 'TotalConnectTimeout', not negative number string expected");
            }
            // Values below 5000 ms are raised to 5000, so connectTimeout=2000 gives openTimeout
            // 5000. A zero value is also raised, while a negative one is rejected above.
            openTimeout = (tm > 5000) ? tm : 5000;
        }
            
        cfgtemp = ossc.getValue("reconnectDelay");
        if(cfgtemp != null) {
            int rt = 1000;
            try {
                rt = Integer.parseInt(cfgtemp.trim(),10);
            } catch (Exception ex) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL,"invalid optional configuration string 'ReconnectDelay', number string expected");
            }
            if( rt < 0) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL,"invalid optional configuration string 'ReconnectDelay', not negative number string expected");
            }
            // Values below 1000 ms are raised to 1000, so reconnectDelay=200 gives reconctTime
            // 1000.
            reconctTime = (rt > 1000) ? rt : 1000;
        }

        cfgtemp = ossc.getValue("hostName");
        if(cfgtemp != null) {
            hostName = cfgtemp.trim();
        } else {
            // hostName is never null after this point; a missing entry becomes the empty string.
            hostName = "";
        }

        cfgtemp = ossc.getValue("ipAddrScanner");
        if(cfgtemp != null ) {
            ipScanner = cfgtemp.trim();
            
            try {
                // ipAddrScanner is mandatory and must be a dotted numeric IPv4 address. When it is
                // present, inetaddress is already set after construction.
                inetaddress = getValidatedIPAddress(ipScanner);
            } catch (Exception ex) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL,"invalid configuration: 'ipScanner' invalid format: "+ex.getMessage());
            }
        } else {
           throw new JposException(JposConst.JPOS_E_ILLEGAL,"illegal ipAddrScanner value "+cfgtemp);
        }

        cfgtemp = ossc.getValue("ipAddrHost");
        if(cfgtemp != null) {
            // ipAddrHost is mandatory, but it is only stored here.
            ipHost = cfgtemp.trim();
        } else {
            throw new JposException(JposConst.JPOS_E_ILLEGAL,"illegal ipAddrHost value "+cfgtemp);
        }

        // The device counts as opened only if every mandatory entry above was present and valid.
        isOpened = true;
    }

    /**
     * Get the state of isOpen flag.
     *
     * @return true if DCAL is open
     */
    public boolean isOpened() {
        return isOpened;
    }

    /**
     * Get the state of isClaimed flag.
     *
     * @return true if DCAL is exclusively claimed
     */
    @Override
    public boolean isClaimed() {
        return isClaimed;
    }

    /**
     * Get the state of isEnabled flag.
     *
     * @return true if DCAL is Enabled
     */
    @Override
    public boolean isEnabled() {
    	logger.debug("Thread.run() isEnabled return:%b",isEnabled);
    	return isEnabled;
    }

    /**
     * Close the DCAL completely.
     * It automatically disable and releases the DCAL too if not already done explicitly by the user.
     *
     * @throws JposException
     */
    @Override
    public void close() throws JposException {
        //TODO: check if everything is done to open it here
        //           and close the serial port
        if (isEnabled) disable();
        // disable() runs before release() because both require the claimed state. release() would
        // also disable on its own.
        if (isClaimed) release();
        isOpened = false;
    }

    /**
     * Claim the DCAL port.
     *
     * @throws JposException
     */
    @Override
    public void claim() throws JposException {
        // Claiming with timeout 0 is identical to claim(timeout), since the timeout is ignored.
        claim(0);
    }

    /**
     * Claim the DCAL port.
     *
     * @param timeout ms to wait for a busy port (not used)
     * @throws JposException
     */
    @Override
    public void claim(int timeout) throws JposException {
        if (!isOpened) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "DCAL.claim(): device not opened");
        }
        // A second claim fails at once instead of waiting for the port.
        if (isClaimed) {
            //TODO: check if already claimed requires timeout try
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "DCAL.claim(): device already claimed");
        }

        // TODO: open special device i.e. serial device (that may fail implictly by jpos.ClaimError)
        isClaimed = true;
    }

    /**
     * Release the DCAL.
     *
     * @throws JposException
     */
    @Override
    public void release() throws JposException {

        // some error checking
        if (!isOpened) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "DCAL.release(): device not opened");
        }
        if (!isClaimed) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "DCAL.release(): device not claimed");
        }

        // Releasing implicitly disables, so the connection thread is stopped before the claim is
        // dropped.
        if (isEnabled) disable();

        // TODO: close the device || switch back to the default device i.e. console manager (thats not clear)
        isClaimed = false;
    }

    /**
     * Enable the DCAL.
     * Enforces that the underlying port is claimed first.
     *
     * @throws JposException
     */
    @Override
    public void enable() throws JposException {

        // some error checking
        if (!isOpened) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "DCAL.enable(): device not opened");
        }
        if (!isClaimed) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "DCAL.enable(): device not claimed");
        }
        if (isEnabled) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "DCAL.enable(): device already enabled"+isEnabled);
        }

        // The hostName lookup is a fallback, attempted only when no scanner address was
        // configured.
        if(inetaddress == null) {
             if( hostName != null) {
                 try {
                    inetaddress = InetAddress.getByName(hostName);
                    if(inetaddress == null) {
                        throw new Exception("cannot resolve 'hostName'");
                    }
                 } catch (Exception ex) {
                   // Clearing inetaddress on failure makes the next enable() try the lookup again.
                   inetaddress = null;  
                   throw new JposException(JposConst.JPOS_E_FAILURE,"DCAL.enable(): unable to determine ipAddress of hostname='"+hostName+"': "+ex.getMessage());
                 }
             }
        }
        try {
        // A fresh message object is created on every enable.
        theMessage = new BaseMessage(null);
        } catch (Exception ex2) {
        	
        	throw new JposException(JposConst.JPOS_E_NOSERVICE, "ACOPortalLAN can't create message object.");
        	
        }
        
        //TODO Open a thread which re+connects
        portThread = new LANConnectionThread(inetaddress,port,openTimeout,readTimeout,debug);
        // This blocks until the socket connects or openTimeout expires. isEnabled is set by the
        // thread only after a successful connect, not by enable() itself.
        portThread.startThread();
  
        logger.debug("Thread.run() Enabled:%b",isEnabled);
    }

    /**
     * Disable the DCAL.
     *
     * @throws JposException
     */
    @Override
    public void disable() throws JposException {
        // some error checking
        if (!isOpened) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "DCAL.disable(): device not opened");
        }
        if (!isClaimed) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "DCAL.disable(): device not claimed");
        }

        if(isStarted) {
            // isStarted is true only while a connected thread exists, so a failed enable leaves
            // nothing to stop here.
            portThread.stopThread();
        }
        isEnabled = false;
        logger.debug("Thread.run() disabled:%b",isEnabled);
    }

    /**
     * Setup of the DCAL Event Listener.
     *
     * @param l DCAL Event Listener (DCALEvent)
     * @throws JposException if there is another DCAL Event Listener registered
     */
    @Override
    public void addEventListener(DCALEventListener l) throws JposException {
        // TODO: check if synchronization is required here
        if (dcalListener != null) {
            throw new JposException(JposConst.JPOS_E_NOSERVICE,"DCAL.addEventListener(): there is already a listener added.");
        }
        // The listener must be a DCALX7EventListener; any other DCALEventListener raises
        // ClassCastException.
        dcalListener = (DCALX7EventListener)l;
    }

    /**
     * Remove of the DCAL Event Listener.
     *
     * @param l DCAL Event Listener (DCALEvent)
     */
    @Override
    public void removeEventListener(DCALEventListener l) {
        // TODO: check if synchronization is required here
        if (dcalListener == l) {
            // Only the registered listener can remove itself; any other argument is ignored.
            dcalListener = null;
        }
    }

    /**
     * Write to the DCAL device.
     * This method copies the given data into an internal buffer and writes it to the socket.
     *
     * @param buffer pointer to the data to send; Note that the content must not be modified / dereferenced.
     * @param offset offset of the data to be sent in the buffer
     * @param nBytes byte length to be sent
     * @param timeout not used
     * @return true if data was transfered (successfully)
     *
     * @throws JposException because of wrong parameters
     */
    @Override
    public boolean write(byte[] buffer, int offset, int nBytes, int timeout) throws JposException {
        //TODO Logging
    	if( buffer == null || offset < 0 || nBytes < 1 || buffer.length - offset < nBytes) {
            throw new JposException(JposConst.JPOS_E_NOSERVICE,"DCAL.write(): invalid parameter for write operation");
        }
        // The slice is copied, so the caller may reuse its buffer as soon as write returns. The
        // checks above require 1 <= nBytes <= buffer.length - offset.
        byte [] buffer2 = new byte [nBytes];
            System.arraycopy(buffer, offset, buffer2, 0, nBytes);
         portThread.write(buffer2);
        return true;
    }

    /**
     * Direct reading is not supported; incoming data is delivered to the event listener.
     *
     * @throws JposException always
     */
     public int read(byte[] buffer, int offset, int maxBytes, int timeout) throws JposException {

		// Incoming data reaches the caller only through dcalListener.inputAvailable(), called from
		// the connection thread.
		throw new
			JposException(JposConst.JPOS_E_FAILURE, "DCAL.read(): read not allowed directly.");

    }

     @Override
     public int writeRead(byte[] buffer, int writeOffset, int nBytes,
            byte[] answer, int readOffset, int maxBytes, int timeout)
            throws JposException {
		throw new
			JposException(JposConst.JPOS_E_FAILURE, "DCAL.writeRead(): read not allowed directly.");
    }
     /**
    * Getter for the configuration related to the owner of this hub dev
    * object.
    *
    * @return pointer to our configuration object (can not be null)
    */
   public OSServiceConfiguration getOSServiceConfiguration() {
       return ossc;
   }

   /**
    * Return an information string about the device.
    *
    * @param descriptionIndex
    *            0	A reference to an internal description string (physical
    *            device name DESC_PHYSDEV)
    * @return 1	A reference to a human-readable description string
    *         (DESC_PORT)
    * @return (all other values ) "unknown value for parameter 'idx'"
    */
   @Override
   public String getDescription(int descriptionIndex) {

       if (descriptionIndex == 0) {
           return descriptionStringDESC_PHYSDEV;
       } else if (descriptionIndex == 1) {
           return descriptionStringDESC_PORT;
       } else {
           return "unknown value for parameter 'idx'";
       }
   }

    /**
     * Flush output stream to the target. This method flushes the currently
     * open stream.
     *
     * @param timeout not used
     * @throws JposException if an error occurred; no longer all
     *         committed output was sent
     */
    @Override
    public void flush(int timeout) throws JposException {

        // TODO:
         // Make sure that you block the feature while you are in state 'writing'.
         portThread.flush();
     }

   /**
    * Owns the socket. It reads frames on its own thread and delivers them to dcalListener, while
    * write and flush run on the caller's thread.
    */
   private class LANConnectionThread extends Thread {

        private volatile boolean shouldFinish = false;
        private boolean debug = false;
        private InetAddress inetaddress = null;
        private Socket server = null;
        private int port = 23959;
        private InputStream input = null;
        private OutputStream output = null;
        private int readTimeout = 5000;
        private String hostname = null;
        private int openTimeout = 60000;
       
        public LANConnectionThread(InetAddress inetaddress,int port,int openTimeout,int readTimeout,boolean debug) {
            logger.trace("LANConnectionThread.ctor() called.");
            this.setName("ACOPortalThread");
            this.inetaddress = inetaddress;
            this.port = port;
            this.debug = debug;
            this.readTimeout = readTimeout;
            this.openTimeout = openTimeout;
        }
        /**
         * Start the reading/write thread and Socket.
         * This approach will be the initial call exspecially
         *
         * @throws JposException
         */
        public void startThread() throws JposException {
            logger.debug("LANConnectionThread.startThread() called.");
            // isStarted is the outer object's flag, so at most one connection thread per device
            // may run.
            if(isStarted ) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL,"portThread is already running");
            }

            long begin,end;

            begin = System.currentTimeMillis();
            // Connect attempts are retried until openTimeout expires, with one second between
            // attempts. A 60000 ms timeout therefore gives roughly 60 tries if each fails fast.
            end = begin + (long)openTimeout;
            String eMessage = " timeout expired";
            while(System.currentTimeMillis() < end) {
            try {
                if(hostname == null ) {
                    server = new Socket(inetaddress,port);
                    System.out.println("return from create socket "+server);
                } else {
                    server = new Socket(hostname,port);
                }

                // The read timeout lets run() wake up periodically and see shouldFinish even when
                // no data arrives.
                server.setSoTimeout(readTimeout);
// TODO how many buffer are nessecary here memory consumption???
// For AcoMessages it would be good to set it to the Maximum (32k) but
// still the frame size15.it will be seen ...
 
                int socketsize = 32768;
                // The OS may adjust the requested size, so the actual value is read back for
                // tracing.
                server.setReceiveBufferSize(socketsize);
                socketsize = 0;
                socketsize = server.getReceiveBufferSize();
                if(logger.isTraceEnabled()) {
                    logger.trace("++***** SocketSize = %d",socketsize);
                }
                input = server.getInputStream();
                output = server.getOutputStream();
                // The reader is started only after both streams exist, because run() uses input
                // immediately.
                start();
                isStarted = true;
                isEnabled = true;

                return;
            } catch (Exception E) {
       
                isEnabled = false;
                isStarted = false;
                logger.debug("startThread failed close...");
                // Each close is wrapped separately, because server, input or output may still be
                // null from a failed attempt.
                try { server.close(); } catch(Exception Ex) {}
                try { input.close(); } catch(Exception Ex) {}
                try { output.close(); } catch(Exception Ex) {}
                eMessage = E.getMessage();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException in) {
                }
            
                }
                
            }
            throw new JposException(JposConst.JPOS_E_FAILURE,"Cannot create Socket: Exception "+eMessage);
        }

        /**
         *  Write the data to the Socket immediately.
         */
        public void write(byte []data) throws JposException {
            if(data == null || data.length < 1) {
                 throw new JposException(JposConst.JPOS_E_ILLEGAL,"write() called with invalid parameter");
            }
            try {
            	
                output.write(data);
            }  catch(Exception E) {
                throw new JposException(JposConst.JPOS_E_FAILURE,"write() throws Exception: "+E.getMessage());
            }
        }

        /**
         *  Flush the buffers.
         */
        public void flush() throws JposException {
            try {
                output.flush();
            } catch(Exception E) {
                throw new JposException(JposConst.JPOS_E_FAILURE,"flush() throws Exception: "+E.getMessage());

        }
        }
        /**
         * Stop the reading thread and close socket.
         * This approach will be the initial call exspecially
         * after a jpos 'close' command is called
         * The thread should not 'partially' in anyway Close.
         */
        public void stopThread() {
            logger.debug("Thread.stop() called...");
            //TODO Clean up thread (State Machine)
            shouldFinish = true;
            isStarted = false;
            try {
             // join() waits until run() leaves its loop. Because the loop checks shouldFinish only
             // between reads, this can take up to readTimeout (5000 ms by default).
             join();
             logger.debug("Thread.stop() ends normally");
            } catch (InterruptedException ie) {
                logger.error("Thread.stop() ends with InterruptedException");
            }

        }

        /**
         * Read inputstream and split to buffers.
         */
        @Override
        public  void run() {
            // A frame is one leading byte, a 4-byte length, then that many payload bytes, so the
            // total is length + HEADER. For example, length 10 gives a 15-byte frame.
            final int HEADER = 5;

            boolean active = false;
                boolean disconnected = false;

                int offset = 0;
                int pos = 0;
                int length = 0;
                int ret = 0;
                int lengthMax = 0;
                int overflow = 0;
                int inputBufferMax = 0;
                byte[] buffer = new byte[0x10000];     // this should be as big as a transaction frame maybe 32k or Bigger


                logger.debug("Thread.run() started");
            while(!shouldFinish) {
                    try {
                        ret = input.read(buffer);
                    offset = 0;
                        if(ret == -1) {
                         logger.error("Thread.run() reads %d break the loop now !!!!!!",ret);
                            // A read of -1 means the peer closed the stream. It is handled like
                            // any other failure below: the socket is closed and a disconnect is
                            // reported.
                            throw new JposException(JposConst.JPOS_E_FAILURE,"run() disconnect? ");
                        } else {
                         logger.debug("Thread.run() reads %d length: %d",ret,length);
                        }
                    while(ret > 0) {
                          // While lengthMax is positive, bytes are counted off instead of copied.
                          // This accounts for the excess of a frame too large for inputBuffer.
                          if(lengthMax > 0) {
                            ret--;
                            offset++;
                            lengthMax--;
                            continue;
                          }

                          // The first byte of a frame is stored before the length, which starts at
                          // inputBuffer[1].
                          if(pos == 0) {
                              inputBuffer[pos++] = buffer[offset++];
                              length = 0; 
                              ret--;
                              active = true;
                          }
                          if(length == 0) {
// Do we have enough bytes to determine the length (they may arrive across reads)
                            for(; pos < HEADER && ret > 0; ret--) {
                                inputBuffer[pos++] = buffer[offset++];
                            }
                            if(pos < HEADER) {
                                    continue;
                            }
                            // The length is taken from the header stored in inputBuffer[1..4], so
                            // the stored frame keeps its header.
                            length = BaseMessage.getInt32Value(inputBuffer,1);
                            logger.debug("Thread.run() length readed %d",length);
                            // Check the length
                            if(length < 0) {
                                logger.error("Thread.run() invalid frame length: %d", length);
                                throw new JposException(JposConst.JPOS_E_FAILURE,"run() invalid frame length " + length);
                            }
                            // Frames larger than the buffer are cut to inputBuffer.length - 5
                            // (1048571) payload bytes. The remainder is recorded in overflow and
                            // handed to lengthMax once the truncated frame is complete.
                            if(length > inputBuffer.length - HEADER) {
                                logger.warn("Thread.run() reads- buffer too small length: %d available %d", length, inputBuffer.length);
                            overflow = length - (inputBuffer.length - HEADER);
                            length = inputBuffer.length - HEADER;
                            } else {
                                overflow = 0;
                            }
                        }
                        // Read till here OR until the end of the buffer (a frame without payload
                        // is complete with its header)
                        while(ret > 0 || pos >= (length + HEADER)) {
                            if(pos < (length + HEADER)) {
                                inputBuffer[pos++] = buffer[offset++];
                                ret--;
                            }
                            // A complete frame resets pos and length before dispatch, so the next
                            // byte starts a new frame.
                            if(pos >= (length + HEADER)) {

                               inputBufferMax = length + HEADER;
                               length = 0;
                               pos = 0;
                               lengthMax = overflow;
                               active = false;
                               try {
                                   if(dcalListener != null) {
                                       // The message is built from inputBuffer, which is reused
                                       // for the next frame. The listener must not depend on that
                                       // array after inputAvailable returns.
                                       BaseMessage t = BaseMessage.createMessage(inputBuffer,0,inputBufferMax);
                                       logger.trace("Thread.run() BaseMessages is (maxByte. 30): %s",BaseMessage.getHexMessage());
                                       dcalListener.inputAvailable(t);
                                       logger.trace("Thread.run() inputAvailable back");
                                   }
                                    break;
                                } catch (Exception el) {
                                    // A failing listener drops only this frame; reading continues.
                                    logger.error("Thread.run() inputavailable() throws Exception %s",el.getMessage());
                                    break;
                                }

                            }
                        }
                    }
                    continue;
                } catch(SocketTimeoutException eTimeout) {
                    // A timeout is not an error. It only lets the loop recheck shouldFinish.
                    if(active) {
                        if(debug)System.out.println("Thread.run() read timeout, not all data received reset");
                        logger.error("Thread.run() read timeout, not all data received reset");
                    }
                	continue;
                } catch (Exception e) {
                    if(debug) System.out.println("Thread.run() Exception: "+e.getMessage());
                    logger.error("Thread.run() Exception: "+e.getMessage());
                    // disconnected marks that the socket was already closed and the listener already
                    // notified, so the exit path below does not do both a second time.
                    disconnected = true;
                    try { server.close(); } catch(Exception Ex) {}
                    try { input.close(); } catch(Exception Ex) {}
                    try { output.close(); } catch(Exception Ex) {}
                    // Create a MSG to the Supervisor
                    if(dcalListener != null) dcalListener.errorOccurred(JposConst.JPOS_E_NOHARDWARE,1,"portal scanner disconnect");
                    if(debug) e.printStackTrace();
                }
                break;
            }
            logger.debug("Thread.run() stopping ");
            // These flags are cleared on every exit path so that enable() can start a new thread
            // later.
            isEnabled = false;
            isStarted = false;
            shouldFinish = false;
                 // A requested stop is also reported to the listener as a JPOS_E_NOHARDWARE
                 // disconnect.
                 if(!disconnected) {
                // and close
            try { server.close(); } catch(Exception Ex) {}
            try { input.close(); } catch(Exception Ex) {}
                try { output.close(); } catch(Exception Ex) {}

                // TODO check about errorOccurred() in Jpos
                if(dcalListener != null) dcalListener.errorOccurred(JposConst.JPOS_E_NOHARDWARE,1,"portal scanner disconnect");
                 }

            logger.debug("Thread.run() finished enable:%b",isEnabled);
         return;
        }
  
    }

    private static InetAddress getValidatedIPAddress(String ip) throws Exception {
        if(ip == null) {
            throw new Exception("invalid ip address (==null)");
        }
        if(ip.length() < 7) {
            throw new Exception("invalid ip address (length<7)");
        }
        StringTokenizer token = new StringTokenizer(ip,".");
        // StringTokenizer skips empty tokens, so "1..2.3.4" yields three tokens and is rejected
        // here.
        if(token.countTokens() != 4) {
            throw new Exception("invalid ip address format, (x1.x2.x3.x4 expected)");
        }
        InetAddress ret;
        String s ="";
        int val;
        byte[] b = new byte[4];
        for(int i=0;i<4;i++) {
            try {
                s = token.nextToken();
                val = Integer.parseInt(s,10);
                // Each part must be decimal in 0..255. Parse errors and range errors are both
                // rewrapped with the same message prefix.
                if(val < 0 || val > 255) {
                    throw new Exception("invalid number at pos="+(i+1));
                }
                b[i] = (byte)val;
            } catch(Exception ex) {
                throw new Exception("invalid ip address format ("+ex.getMessage()+")");
            }
        }
        try {
           // getByAddress builds the address from the four bytes without a name lookup.
           ret = InetAddress.getByAddress(b);
        } catch (Exception e) {
            throw new Exception("invalid ip address format ("+ e.getMessage()+")");
        }
        return ret;
    }

}
