package com.wn.retail.jpos113.dcal;

import com.wn.retail.jpos113.OSServiceConfiguration;

import java.util.StringTokenizer;

import jpos.JposConst;
import jpos.JposException;

/**
 * Communication device for the scanner, belt and bagging area sub devices.
 *  
 * <p>
 * All sub devices share one COM port through a <b>SharedCommDevice</b>; this class
 * forwards the calls to it and dispatches its events to the installed listener.
 */


public class ACO_SPS_CommDevice extends IRetailDevice implements   DCALEventListener, SimpleCommDeviceInterface {

	public static final String SVN_REVISION = "$Revision: 9086 $";
	public static final String SVN_DATE = "$LastChangedDate:: 2012-06-08 10:48:29#$";

	String  portName     = null;
	

	private    SharedCommDevice    sharedCOM = null;
	private boolean         isOpened       = false;
	private boolean         isClaimed      = false;
	private boolean         isEnabled      = false;
	int type = 0;
	
	static final int IS_FOR_BELT1 = 1;
	static final int IS_FOR_BELT2 = 2;
	static final int IS_FOR_BELT3 = 3;
	static final int IS_FOR_BELT4 = 4;
	static final int IS_FOR_SCANNER = 5;
	static final int IS_FOR_BAGGING_AREA = 6; 
	static final int IS_UNKNOWN   = 0;
	
	static final int IS_SUBDEVICE_BELT = 1;
	static final int IS_SUBDEVICE_SCANNER = 2;
	static final int IS_SUBDEVICE_MASK = 3; // bitmask to check all  IS_SUBDEVICE_???
	
	
	static final byte ESC = 27;
	static final byte GS  = 29;
	static final byte EOT = 4;
	static final byte ENQ = 5;
	static final byte DLE = 16;
  
     /** Listener installed for this sub device, guarded by DCALlsync. */ 
    private Object DCALlsync		= new Object();
    private DCALEventListener DCALl = null;
    
    private byte[] InputDataBytes = new byte[50];
    private byte[] ASBData;
    
	/**
	 * Constructor getting a reference to the (shared) port. Other devices using this - shared - port too
	 * know the underlying implementation used here.
	 * 
	 * @param factoryDcalClassParameters
	 *            specified in factory configuration
	 * @param osConfiguration
	 * @throws JposException if a parameter is wrong or the 'uses' reference entry does not exist.
	 */ 
    public ACO_SPS_CommDevice(String factoryDcalClassParameters, OSServiceConfiguration  osConfiguration    )  throws JposException  {
    	
		boolean isStdCommAPI = false;
	
	    // check params <SCANNER|BELT1|BELT2|...>, unknown ones throw an exception
	    // option "std" -> for stdCommAPI instead of normal simplecommAPI
			
	    if (debug) System.out.println("ACO_SPS_CommDevice.<ctor>('" + factoryDcalClassParameters + "', "+osConfiguration+") called.");
		// Tokens are comma separated, trimmed and matched without regard to case. If several type
		// tokens are given, the last one wins. With no type token, type stays IS_UNKNOWN. Any
		// token not listed aborts construction with JPOS_E_NOSERVICE.
		StringTokenizer st = new StringTokenizer(factoryDcalClassParameters, ",");
		while (st.hasMoreTokens()) {
			
			String item = st.nextToken().trim();
			if (item.equalsIgnoreCase("SCANNER")){
				type =IS_FOR_SCANNER;
				continue;	
			}
			if (item.equalsIgnoreCase("BELT1") ){
				type = IS_FOR_BELT1;
				continue;
			}
			if (item.equalsIgnoreCase("BELT2") ){
				type = IS_FOR_BELT2;
				continue;
			}
			if (item.equalsIgnoreCase("BELT3") ){
				type = IS_FOR_BELT3;
				continue;
			}
			if (item.equalsIgnoreCase("BELT4") ){
				type = IS_FOR_BELT4;
				continue;
			}
			if (item.equalsIgnoreCase("BAGGINGAREA") ){
				type = IS_FOR_BAGGING_AREA;
				continue;
			}
			if (item.equalsIgnoreCase("std")) {
				isStdCommAPI = true;
				continue;
			}
			
		    throw new JposException(JposConst.JPOS_E_NOSERVICE, "configuration entry 'dcalClass' : wrong parameter '" + item + "' (SCANNER BELT std only allowed)");
		}
			         
		
					
		
   	  // The shared port is looked up by the name built here: "service.<uses>", else
   	  // "WN.Ports.<port>", else the own key name. Sub devices meant to share one port must
   	  // therefore resolve to the same name.
   	  String usesName = "";
	  OSServiceConfiguration osRef = null;
	  
	  // port name for Scanner and Belt / Bagging Area is the same
	  usesName =  osConfiguration.getValue("uses");
	  if ( usesName != null) {
		  usesName = "service." + usesName;
		  try {
		  	// A missing 'uses' target is fatal, whereas a missing 'port' target below falls back
		  	// to the key name.
		  	osRef = new OSServiceConfiguration ( usesName );
	      } catch( Exception e) {       
	      	throw new JposException( JposConst.JPOS_E_NOSERVICE, "configuration entry 'uses' found but reference entry '"+usesName+"' does not exist."); 
	      }
      } else {
		  // try to find standard wn port entry. Look for property 'port'
		  usesName = osConfiguration.getValue("port");
		  if (usesName != null) {
		  		usesName = "WN.Ports." + usesName;
		  	    try {
		  		      osRef = new OSServiceConfiguration ( usesName );
		  	    } catch( Exception e) { 
		  	    // if wn port does not exists take the plain keyname temporary 
		  		 	usesName   = osConfiguration.getKeyName();
		  		}
		  }else{
			  // finally simple take the keyName. CAUTION keyname is the same for SCANNER and BELT
			usesName   = osConfiguration.getKeyName();
		  }
      }
				
					
		
	  // The first sub device for a port name creates the shared port. Later ones only call
	  // addRef() on it.
	  sharedCOM = SharedCommDevice.portExists(usesName);
	  if (sharedCOM == null) 		{

		  String className = "SimpleCommDevice";
		  
		  // "std" makes a special driver class. 
		  if (isStdCommAPI)
		    className = "StdSimpleCommDevice";
		  if (debug) System.out.println("ACO_SPS_CommDevice: sharedComm. instanciate(class " + className + ") for '"+usesName+"'.");
		  // "asyncRead" means input arrives on a reader thread through inputAvailable(). That is
		  // why read() and writeRead() always throw.
		  sharedCOM = SharedCommDevice.createInstance(className, "shared,asyncRead", osConfiguration);
	  }
	  else	  {
		  if (debug) System.out.println("ACO_SPS_CommDevice: sharedComm.addRef() for '"+usesName+"'.");			  
		  sharedCOM.addRef();
	  }

	  if (type == IS_FOR_SCANNER) {       
	  }
	       
	      	
	  // A new instance is open, but neither claimed nor enabled.
	  isOpened = true;
	 
	  
    }

    
    /**
     * return the listener index of the sub device, -1 if none
     *
     */
    public int getSubDeviceListenerIndex(){
    	// Mapping: SCANNER gives 1 and BELT1..BELT4 give 2..5. BAGGINGAREA and unknown types give
    	// -1.
    	if (type == IS_FOR_SCANNER)
    	{
    		return 1;
    	}
    	if (type == IS_FOR_BELT1)
    	{
    		return 2;
    	}
    	if (type == IS_FOR_BELT2)
    	{
    		return 3;
    	}
    	if (type == IS_FOR_BELT3)
    	{
    		return 4;
    	}
    	if (type == IS_FOR_BELT4)
    	{
    		return 5;
    	}
    	   	
		return -1;
    }
    
    
	// -----------------------------------------------------------------------------------------
	/**
	 * Special implementation getting OSServiceConfiguration of parent device. This is used
	 * if any subdevice need the registry handle for a registry manager instance too.
	 * 
	 * @return OSServiceConfiguration from parent. 
	 */
	public OSServiceConfiguration  getOSServiceConfiguration() {
		return sharedCOM.getOSServiceConfiguration();
	}

	/**
	 * Description only for trace
	 */
	public String getDescription (int level){
		
		if (type != IS_FOR_SCANNER){
			 return sharedCOM.getDescription(level) + " via SCANNER  DS";
		}
		return  sharedCOM.getDescription(level);
		
	}
	
		
	// --------------------------------------------------------------------------------------------------
	// DeviceControl   ( _Open_Claim_Device_Enabled_ )
	// --------------------------------------------------------------------------------------------------
    
  
    /** Closes the shared port, disabling and releasing it first if needed. */
	public void close()   throws JposException  {
		
		if (debug) System.out.println("ACO_SPS_CommDevice.close() called (type="+type+").");
		
	    // Closing twice throws JPOS_E_CLOSED. Enable and claim are undone in reverse order before
	    // the shared port is closed.
	    if (! isOpened )
		    throw new JposException(JposConst.JPOS_E_CLOSED,  "ACO_SPS_CommDevice: for port " + portName + " is closed.");
		
		if ( isEnabled ) {
			sharedCOM.disable(); 
			isEnabled = false;
		}		
		if (  isClaimed ) {
			sharedCOM.release();  	
			isClaimed = false;
		} 
		
		sharedCOM.removeEventListener(this);
		sharedCOM.close();
		
		isOpened   = false;
   
	}


	public boolean isOpened() {
		return isOpened;
	}
 
    
	public void claim() throws JposException  {
		claim(0);
	}
	

	/**
	 * Claiming again is a no-op, so the timeout only reaches the shared port on the first claim.
	 * claim() passes 0.
	 */
	public void claim( int timeout) throws JposException  {
		
		if (debug) System.out.println("ACO_SPS_CommDevice.claim("+timeout+") called (type="+type+").");
		
		// if already claimed nothing to do
		if (  isClaimed ) 
			return;
	
		 sharedCOM.claim(timeout);
		 isClaimed = true;
	}
    
	 
	public void release() throws JposException  {
		
		if (debug) System.out.println("ACO_SPS_CommDevice.release() called (type="+type+").");
	
		// An enabled device is disabled before release, so isEnabled is never true once isClaimed
		// is false.
		if (! isClaimed ) 
		    throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "ACO_SPS_CommDevice: for port " + portName + " is not claimed.");

			if ( isEnabled ) {
				sharedCOM.disable(); 
				isEnabled = false;
			}	
			sharedCOM.release();
			isClaimed = false;
		
	}
	

	public boolean isClaimed() {
		
		return isClaimed;
		
	}
    
	public void enable() throws JposException {
	
		if (debug) System.out.println("ACO_SPS_CommDevice.enable() called (type="+type+").");
				
		// Enabling again is a no-op. This method does not check isClaimed.
		if (isEnabled)
			return;
	
		sharedCOM.enable(); 
	
		// mark the shared port as used by the belt/scanner sub devices
		if ( type == IS_FOR_SCANNER || 
			 type == IS_FOR_BELT1   || 
			 type == IS_FOR_BELT2   || 
			 type == IS_FOR_BELT3   ||
			 type == IS_FOR_BELT4 ) { 
			
			// is the sub device flag not yet set to belt?  
			if ( (sharedCOM.sharedFlag & IS_SUBDEVICE_MASK) != IS_SUBDEVICE_BELT ) {
				// if not , take the lowbits off & set the new
				sharedCOM.sharedFlag  &= (~IS_SUBDEVICE_MASK);
				sharedCOM.sharedFlag |= IS_SUBDEVICE_BELT;
			}	
		}
	
		isEnabled = true;
		
	}
	
	
	public void disable() throws JposException {
		
		if (debug) System.out.println("ACO_SPS_CommDevice.disable() called (type="+type+").");
		
		if (!isEnabled) {
			return;	
		}	
		sharedCOM.disable(); 
		isEnabled = false;
	}
	
    
	public boolean isEnabled() {
		return isEnabled;
	}
	

	 
	// --------------------------------------------------------------------------------------------------
	// SimpleComm   ( read_write_flush_ )
	// --------------------------------------------------------------------------------------------------

	
	
	/**
	 * Add the Listener for this device.
	 * It takes the ownership of the DCAL Listener.
	 * 
	 * @param l The event listener
	 */
	public void addEventListener(DCALEventListener l) throws JposException {
		
		// only one listener may be installed per instance
		synchronized( DCALlsync ) {
			// A second add throws and keeps the first listener. This instance, not the listener,
			// is registered with the shared port, so events only reach the listener through the
			// forwarding methods below.
			if (  DCALl != null ) 
				throw new JposException(JposConst.JPOS_E_NOSERVICE, "ACO_SPS_CommDevice: listener already installed."); 
		   DCALl = l;
		}	
		
		// receive the events of the shared port ourselves
        sharedCOM.addEventListener(this);		
		
	}


	/**
	 * Removes the Listener of this device.
	 * 
	 * @param l The Listener
	 */
	public void removeEventListener(DCALEventListener l) {
		// The argument is ignored: whatever listener is installed gets removed.
		synchronized( DCALlsync ) {
		   DCALl = null;
		}	
		sharedCOM.removeEventListener(this);	
	}

	
	
	public void flush(int timeout) throws JposException {
		sharedCOM.flush(timeout);
	}
	


	public boolean write (byte[] data, int dataOffset, int len, int timeout) throws JposException {
		
  	 
		// Locking on the shared port serializes writes from all ACO_SPS_CommDevice instances that
		// use it.
		synchronized (sharedCOM)   {
			if (debug) System.out.println("ACO_SPS_CommDevice,"+type+":write(w="+len+",timeout="+timeout+")");
		
						
			if (! sharedCOM.write(data, dataOffset, len, timeout)) {
				return false;
			}

			if ( (sharedCOM.sharedFlag & IS_SUBDEVICE_MASK) != IS_SUBDEVICE_BELT ) {
			}
			return true;
		}
		
	}
	
	
	/**
	 * Reading data is not needed because using async thread
	 */
	public int read(byte[] buffer, int start, int len, int timeout ) throws JposException {
	throw new JposException(JposConst.JPOS_E_ILLEGAL, "SimpleCommDevice: PROGRAMMING ERROR: read() called for port " + sharedCOM.getPortNameCOM() + " although async thread is running");
}
	
	
   	/**
	 * Reading data is not needed because using async thread
	 */
	public synchronized int writeRead(byte[] outBuffer, int outOffset, int outLen, byte[] inBuffer, int inOffset, int inLen, int timeout) throws JposException
	{
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "SimpleCommDevice: PROGRAMMING ERROR: readWrite() called for port " + sharedCOM.getPortNameCOM() + " although async thread is running");
	}

	

	
	
	/**
	 * Gets registered by SharedCommDevice as DCALListener and forwards
	 * the input of the belt and scanner sub devices to the installed listener.
	 */
	  
	
	public void inputAvailable(byte[] data, int len) {
		
		if (  debug) System.out.println("ACO_SPS_CommDevice,"+type+":receiving inputAvailable(..len="+len+",Buffer ='"+TraceRetailDevice.Byte2String(data,0,len)+"' )");

		// Each sub device on the port gets all of the port's input and forwards all of it.
		// BAGGINGAREA and unknown types drop input. The listener runs while DCALlsync is held, so
		// a slow listener delays removeEventListener().
		if ( type == IS_FOR_BELT1 || type == IS_FOR_BELT2 || type == IS_FOR_BELT3 || type == IS_FOR_BELT4){
			
			synchronized( DCALlsync ) {
				if ( DCALl  != null )
			      DCALl.inputAvailable(data, len);
			}
          
		}
		
		if ( type == IS_FOR_SCANNER){
			
			  synchronized( DCALlsync ) {
                if ( DCALl  != null )
  			      DCALl.inputAvailable(data, len);  
              }
				
 			
			
		}
		if (debug) System.out.println(""); 
		

	}

	/**
	 * Errors and status changes are forwarded for every type, including BAGGINGAREA.
	 */
	public void errorOccurred(int errorCode, int errorCodeExtended, String errorText) {
	    synchronized( DCALlsync ) {
	        if ( DCALl  != null )
		      DCALl.errorOccurred(errorCode, errorCodeExtended, errorText);
	     }
	}

	public void statusUpdateOccurred(int status) {
	     synchronized( DCALlsync ) {
	        if ( DCALl  != null )
		     DCALl.statusUpdateOccurred(status);
	     }
	}

	
    
}
