package com.wn.retail.jpos113.dcal;

import com.wn.log.WNLogger;
import com.wn.log.liblogger.WNLibLoggerFactory;

/**
 * 
 * The implementation of the BCR native access through the library WNTunnelBCR2Java.
 * <p>
 * Native read functions use a timeout parameter.
 * <br>
 * Completed with some tools (getTransNr...).
 *
 */
public class TunnelBCR {
	
    /**
     * The native functions use these negative values for errors. Otherwise they return byte
     * counts, lengths or states.
     */
    public  static final int SUCCESS = 0;
    public  static final int ERR_ALREADY_OPEN = -1;
    public  static final int ERR_NOT_OPEN = -2;
    public  static final int ERR_CLOSED = -3;
    public  static final int ERR_FAIL = -4;
	
	/**
	 * Static: the library load is attempted once per class. A failed load is not retried; it is
	 * only printed, and the first native call then throws UnsatisfiedLinkError.
	 */
	private static boolean isFirst = true;   
	private boolean isOpened  = false;
	protected WNLogger logger = null;
	
	     /******************************************************************************
     * open the barcode device with the specified parameter
     * @param portName e.g.  /dev/ttyUSB7
     * @param baudrate e.g.  9600
     * @param parity   e.g.  none
     * @param stopbits e.g.  2
     * @return Global error value :   0  -> no error
     *                               -1  -> already opened
     *								-2  -> no access
     *                               -3 -> device closed
     *								-4  -> program error
     */     
    private native int Nopen(String dllName, String portName, int baudrate, int parity, int stopbits, int databits, int flowControl );
    
    /** 
     * closing the opened barcode device
     * @return Global error value:   0  -> no error
     *                               -1  -> already opened
     *                               -2  -> no access
     *                               -3 -> device closed
     *                               -4  -> program error
     */        
    private native int Nclose( );
    
    /** 
     * reading data from the barcode device
     * @param buffer the buffer to store the data
     * @param offset the offset to retrieve data
     * @param len number of bytes to be read
     * @return number of bytes retrieved from device
     *                              -1  -> already opened
     *                               -2  -> no access
     *                               -3 -> device closed
     *                               -4  -> program error
     */    
    private native int Nread(byte[] buffer, int offset, int len, int timeout);

    /**
     * writes data to the barcode device
     * @param buffer the data buffer
     * @param len length of the data
     * @return number of bytes written
     *          Global error value:     -1  -> already opened
     *                                  -2  -> no access
     *                                 -3 -> device closed
     * 								   -4  -> program error
     */   
    private native int Nwrite(byte[] buffer, int len, int timeout);

    /**
     * writes data to the barcode device with read back
     * @param buffer the data buffer
     * @param len length of the data
     * @return number of bytes written
     *         Global error value:     -1  -> already opened
     *                                 -2  -> no access
     *                                 -3 -> device closed
     *                                 -4  -> program error
     */    
    public native int NsendSync(byte[] buffer, int len, int timeout);    
    
    /** 
     * reset the barcode device
     * @return a Global error value:    -1  -> already opened
     *                                  -2  -> no access
     *                                  -3 -> device closed
     * 								    -4  -> program error
     */ 
    private native int Nflush(int timeout);    

    /** 
     * read the product name and version number
     * @return a Global error value:    -1  -> already opened
     *                                  -2  -> no access
     *                                  -3 -> device closed
     * 								    -4  -> program error for no data available or other error
     */ 
    private native int NgetInfo( );
    
    /**
     * sends an event command to the BCR
     * @param eNumber  the event command
     * @return  global Error value
     */
    private native int NSetEvent(int eNumber);
    
    /**
     * read barcode state
     */
    private native int NgetState( );
    private native int NwaitForState(int timeout );

    /**
     * wait for barcode reading
     * @return  length of the barcode label or a global Error value 
     */
    private native int NwaitForBarcode(int timeout );
    
    private native long NBarcodeNr();
    
    private native long []NBCRInfo();
    
    private native byte []NBLabel(int length );
    
	public TunnelBCR(String dllName, String portName, int baudrate, int parity, int stopbits, int databits, int flowControl ) 
	throws Exception {
		
		int ret = 0;
		// The library has to be loaded before Nopen, the first native call.
		ConditionalLoadNative();
		logger = WNLibLoggerFactory.getLogger("DCAL-TunnelScanner");
		if ( isOpened ) {
	    throw new Exception("TunnelBCR Device is already opened.");   
	    }
		else{
		    logger.debug("Open TunnelBCR Port: %s",portName);
		    ret = Nopen( dllName, portName, baudrate, parity, stopbits, databits, flowControl  );
		    // A negative result aborts the constructor, so no instance exists without an opened
		    // device.
		    if ( ret < 0 ) {
		    	throw new Exception("TunnelBCR cannot open BCR Nopen '" + ret + "'");
		    }
		    isOpened = true;    
		    logger.debug("Open TunnelBCR leave...");
		}
    }
		
	/** close opened device.
	 *
	 */
	public void close() throws Exception {
		
		int ret = 0;
        logger.debug("Close TunnelBCR");		
		if ( !isOpened ) {
			throw new Exception("TunnelBCR-close Barcode Device not opened.");
		}
		ret = Nclose();
		// isOpened stays true when Nclose fails, so close() can be called again.
		if ( ret < 0 ) {
			throw new Exception("TunnelBCR close Barcode Device cannot close port");
		}
		logger.debug("Close TunnelBCR leave...");
		isOpened = false;
	}
	    
	/**
	 * read from opened device.
	 *
	 */
	public int read(byte[] buffer, int offset, int len, int timeout) throws Exception {
		
		if ( !isOpened ) {
			throw new Exception("TunnelBCR read Barcode Device not opened.");
		}
		
		// Example: a 50-byte buffer with offset 40 and len 20 needs 60 bytes and is rejected.
		if (offset + len > buffer.length) {
			throw new Exception("TunnelBCR read Barcode Device buffer error: offset + len > sizeof(buffer)");
		}
		
		int ret =Nread(buffer,offset,len,timeout);
		if ( ret < 0 ) {
			throw new Exception("TunnelBCR read Barcode Device cannot read from port");
		}
		return ret;
	}
   
    /**
     * write() and sendSync() do not throw. A closed device or a len larger than the buffer gives
     * -1. Otherwise the native result, including negative codes, is returned unchanged.
     */
    public int write(byte []buffer,int len, int timeout){
    	
		int ret = 0;
		logger.debug("Write TunnelBCR");
		if ( !isOpened ) {
			System.out.println("TunnelBCR write Barcode Device not opened.");
			return -1;
		}
		
		// Only len is checked because writing always starts at index 0.
		if (len > buffer.length) {
			System.out.println("TunnelBCR write Barcode Device buffer error: len > sizeof(buffer)");
			return -1;
		}
		
	  ret = Nwrite(buffer,len,timeout);
	  logger.debug ("Write TunnelBCR leave...");
	  return ret;
	}
    
    public int sendSync(byte []buffer,int len, int timeout){
    	
    	
    	int ret = 0;
    	
    	if ( !isOpened ) {
			System.out.println("TunnelBCR write Barcode Device not opened.");
			return -1;
		}
    	logger.debug("SendSync TunnelBCR Buffer: " + buffer + " length: " + len);
    			
		if (len > buffer.length) {
			System.out.println("TunnelBCR write Barcode Device buffer error: len > sizeof(buffer)");
			return -1;
		}
		
	  ret = NsendSync(buffer,len,timeout);
	  logger.debug ("SendSync TunnelBCR leave...");
	  return ret;
	}

	/**
	 * 
	 * @param timeout - timeout for flush
	 */
    public int flush(int timeout) throws Exception {
    	
    	int ret = 0;
    	
    	if ( !isOpened ) {
			throw new Exception("TunnelBCR flush Barcode Device not opened.");	
		}
    	
    	logger.debug ("Flush TunnelBCR");
	    
	    ret =  Nflush(timeout);
	    if( ret < 0 ) {  
	    	throw new Exception("TunnelBCR flush Barcode Device cannot reset to barcode device");
	    }
	    logger.debug ("Flush TunnelBCR leave...");
	    return ret;
	}
    
    public int getInformation() throws Exception {
    	
    	int ret = 0;
    	
    	if ( !isOpened ) {
			throw new Exception("TunnelBCR getInfo Barcode Device not opened.");
		}
		    
	    ret =  NgetInfo();    
	    if( ret < 0 ) {  
	    	throw new Exception("TunnelBCR getInfo Barcode Device cannot read Information to barcode device");
	    }
	    return ret;
	} 
    
    
    public int getState() throws Exception {
    	
    	int ret = 0; 
    	if ( !isOpened ) {
			throw new Exception("TunnelBCR getState Barcode Device not opened.");
		}
		logger.debug ("GetState TunnelBCR");
	    ret =  NgetState();    
	    if( ret < 0 ) {  
	    	throw new Exception("TunnelBCR get State Barcode Device cannot read status from barcode device");
	    }
	    logger.debug ("GetState TunnelBCR leave...");
	    return ret;
	} 

    /**
     * 
     * @param bcr_label return label
     * @param timeout   waiting time
     */
    
    public int waitForBarcode(byte[] bcr_label,int timeout) throws Exception {
    	
    	
    	int tlength = 0;
    	byte []tbcr_label = null;
    	
    	logger.debug ("TunnelBCR WaitBarcode...");

        if ( !isOpened ) {
			throw new Exception("TunnelBCR waitBarcode Device not opened"); 			
		}

	    tlength = 0;
	    
	    // A negative length throws. 0 means no barcode and leaves bcr_label untouched. A length
	    // larger than bcr_label throws before any copy.
	    tlength = NwaitForBarcode(timeout);
	    
	    logger.debug ("TunnelBCR WaitBarcode back Barcode-length %d",tlength);
	    if( tlength < 0 ) {	    	
	    	throw new Exception("TunnelBCR waitBarcode  Device barcode wait error" + tlength);	
	    }
	    if (tlength == 0) 
	    	return tlength;
	       
	    if (tlength > bcr_label.length) {
	    	throw new Exception("TunnelBCR waitBarcode buffer overflow " + tlength + "> your buffer " + bcr_label.length);
	    }
	    
	    // get the barcode label from c-lib
	    // NBLabel is asked for tlength+1 bytes, but only tlength are copied. Example: tlength 12
	    // and bcr_label of 20 give NBLabel(13), and bytes 12..19 keep their old values.
	    tbcr_label = NBLabel(tlength+1);
	    
	    for (int i=0;i < tlength;i++)
	    	bcr_label[i] = tbcr_label[i];
	    logger.debug ("TunnelBCR WaitBarcode " + new String(bcr_label,0,tlength) + " leave...");
	    return tlength;
	}

    
    /**
     * getBCRTransNumber(), getBCRInfo() and bcrSetEvent() call the native side without checking
     * isOpened.
     */
    public long getBCRTransNumber(){
    	
    	return NBarcodeNr();
    }
    
    
    public long [] getBCRInfo(){
    	
    	return NBCRInfo();
    }
    
    public int waitForState(int timeout) throws Exception {
    	
    	logger.debug ("TunnelBCR waitState...");
        if ( !isOpened ) {
           throw new Exception("TunnelBCR waitState Barcode Device not opened");
        }
        
        // A negative state throws. Any value of 0 or more is returned as is.
        int state = NwaitForState(timeout);
		
		if( state < 0 ) {
			throw new Exception("TunnelBCR waitState state wait error: " + state);	
	    }
		logger.debug ("TunnelBCR WaitForState leave...");
		return state;
 		
	}
    
    public int bcrSetEvent(int eNumber){
    	
    	return NSetEvent(eNumber);
    	
    }
    
    
	private void ConditionalLoadNative(){

		if (isFirst) {
	    	
			try {
				System.loadLibrary("WNTunnelBCR2Java");		
	    	}	
			catch (SecurityException se) {
	        	
				System.out.println ("TunnelBCR SecurityException : cannot load library WNTunnelBCR2Java, " + se.getMessage());
	    	}
			catch (UnsatisfiedLinkError ule) {
				System.out.println ("TunnelBCR UnsatisfiedLinkError : cannot load library WNTunnelBCR2Java, " + ule.getMessage());
	    	}
	
	    	isFirst = false;
		}
	}
    
}
