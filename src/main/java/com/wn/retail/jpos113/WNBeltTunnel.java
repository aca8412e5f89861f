package com.wn.retail.jpos113;

import com.wn.retail.jpos113.dcal.DCALEventListener;
import com.wn.retail.jpos113.dcal.IRetailDevice;
import com.wn.retail.jpos113.dcal.TraceRetailDevice;
import com.wn.retail.jpos113base.utils.StringHelper;
import com.wn.retail.jpos113base.utils.WNManifestReader;

import jpos.BeltConst;
import jpos.JposConst;
import jpos.JposException;
import jpos.events.DirectIOEvent;
import jpos.events.StatusUpdateEvent;

/**
 * JavaPOS Belt service for one belt of a tunnel scanner. Commands are short ESC or GS sequences
 * written through dcal. sendCommand expects each to be answered with ACK or NAK and then a 7-byte
 * status block (ASB), from which the motion status and the events are derived. While the belt
 * moves, a running thread resends the current move every 20 s.
 */
public class WNBeltTunnel extends ADSBase0113Belt implements DCALEventListener, IWNBeltConst
    {
    /**
     * Revision of this implementation.
     */
    public static final String SVN_REVISION = "$Revision: 8686 $";

    /**
     * Date when this implementation was last modified.
     */
    public static final String SVN_DATE = "$LastChangedDate:: 2012-04-24 15:58:17#$";

    /**
     *  BeltTunnel specific constant for NumberOfSpeedStepsBackward
     */
    private static final int beltMotorStepsBackward = 4; // must be same as CapSpeedStepsBackward and correspond to parameter values

    /**
     *  BeltTunnel specific constant for NumberOfSpeedStepsForward
     */
    private static final int beltMotorStepsForward = 4; // must be same as CapSpeedStepsForward and correspond to parameter values

    /** 
	  * used tracing constants, variables and object
	  */
    static boolean debug = Boolean.getBoolean("WNJavaPOS.debug.ds.BeltTunnel"); // initialized property to "WNJavaPOS.debug.ds.BeltTunnel"

    static final byte BIT0 = (byte)0x01;
    static final byte BIT1 = (byte)0x02;
    static final byte BIT2 = (byte)0x04;
    static final byte BIT3 = (byte)0x08;
    static final byte BIT4 = (byte)0x10;
    static final byte BIT5 = (byte)0x20;
    static final byte BIT6 = (byte)0x40;
    static final char BIT7 = (char)0x80;

    /**
     * Single-byte responses; every received byte with one of these values is treated as a command
     * response.
     */
    static final byte ACK = (byte)0x06;
    static final byte NAK = (byte)0x15;
    static final char ESC = (char)0x1B;
    static final char DLE = (char)0x10;
    static final char EOT = (char)0x04;
    static final char GS = (char)0x1D;

    // The single ESC-commands for belt TunnelScanner
    private static final char CMD_ScannerEnbDis = 66;   //  'B'/  GS B
    private static final char CMD_BeepSignal = 98;      //  'b'/  ESC b
    private static final char CMD_ControlMotors = 109;  //  'm'/  ESC m
    private static final char CMD_ResetPowerUpBit = 112;//  'p'/  ESC p
    // field data Constants for movement of TunnelScanners Belt
    private static final char OFF_BACKWARD  = (char)0x00;
    /**
     * In the direction byte, bit 0 switches the motor on and bit 1 selects forward. The speed
     * constants below use bits 6 and 7 and are ORed in.
     */
    private static final char ON_BACKWARD   = (char)0x01;
    private static final char OFF_FORWARD   = (char)0x02;
    private static final char ON_FORWARD    = (char)0x03;

    // Constants for speed of Belt motor; combined with one of the direction values above
    private static final char SPEED_FASTEST     = (char)0x00;
    /**
     * Not ordered by value: 0x00 is fastest, 0x80 fast, 0x40 slow and 0xC0 slowest, matching move
     * speeds 4, 3, 2 and 1.
     */
    private static final char SPEED_FAST        = (char)0x80;
    private static final char SPEED_SLOW        = (char)0x40;
    private static final char SPEED_SLOWEST     = (char)0xC0;

    private static final char SPEED_1 =(char)0xE0;

    private static final char SPEED_2 =(char)0xC0;

    private static final char SPEED_3 =(char)0xA0;

    private static final char SPEED_4 =(char)0x80;

    private static final char SPEED_5 =(char)0x60;

    private static final char SPEED_6 =(char)0x40;

    private static final char SPEED_7 =(char)0x20;

    private static final char SPEED_8 =(char)0x00;

    /**
     * The last byte built by a move call of this belt, which the running thread resends.
     */
    private char beltspeed =(char) 0x00;

    private int speedParameter = 1;

    // starting initial direction of belt is forward !
    private boolean currentDirection = true;

    private char stopCommandByte = (char)0x00;

    // Runningthread-Flags
    private volatile boolean readyForCommand = false;
    /**
     * Set by examineASB when byte 6 reports an abort, and cleared by sendCommand when it fails the
     * command for it.
     */
    private boolean aborted = false;

    // Belt and other constants
    private byte[] buffer;
    private byte[] rspBuffer;

    /**
     * ASBBuffer collects the 7 bytes of the ASB being received; mirrorBuffer holds the previous
     * complete one for detecting changes.
     */
    protected byte[] ASBBuffer;
    protected byte[] mirrorBuffer;

    private int beltNumber = 1;  //default belt number = 1
    private int sensorDelay = 0;  // default sensor delay = 0 ms

    /**
     * STORE_STAT is GS 'm' 0x01, ENABLE_ASB is GS 'a' 0x01 and DISABLE_ASB is GS 'a' 0x00.
     * SET_DELAY needs one more byte, the delay divided by 4.
     */
    private static final String STORE_STAT = "" + GS + CMD_ControlMotors + ON_BACKWARD ;
    private static final String ENABLE_ASB = "" + GS + 'a' + ON_BACKWARD;
    private static final String DISABLE_ASB = "" + GS + 'a' + OFF_BACKWARD;
    private static final String SET_DELAY = "" + ESC + 'd';

    protected IRetailDevice dcal = null;

    protected OSServiceConfiguration serviceConfiguration;

    // Thread for recurrently activating belt move command when running
    protected WNBeltRunningThread brunt = null;

    // threadsave synchronization objects
    private Object syncResponseReceived = new Object();
    /**
     * syncResponseReceived guards responseReceived and rspBuffer, and syncAbortedFlag guards
     * aborted. syncRestartMove serialises move, stop and the thread's resend, and
     * syncThreadActivate carries the running thread's activation.
     */
    private Object syncAbortedFlag = new Object();
    private Object syncRestartMove = new Object();
    private Object syncThreadActivate = new Object();

    private volatile boolean responseReceived = false;

    private volatile boolean startedASB = false;
    /**
     * Number of ASB bytes received so far, 0 to 7; sendCommand treats 7 as a completed ASB.
     */
    private volatile int countASB = 0;

    private String physicalDeviceDescription = "Acme Retail Belt";
    private String physicalDeviceName = "Acme Retail Belt";

    private boolean deviceIsEnabled = false;

    /**
     * default constructor without parameters
     * used to instantiate this class.
     */
    public WNBeltTunnel()
        {
        super();
        initializeTrace("DS-WNBeltTunnel");
        initializeMembers();
        }

    /**
     * initializes member variables out of the constructor
     */
    private void initializeMembers()
        {
        // ASBBuffer and mirrorBuffer must have the same length, since examineASB reads bytes 0 to
        // 6 of both. This method also runs from doClose, so a reopened service starts with these
        // values again.
        ASBBuffer = new byte[7];
        mirrorBuffer = new byte[ASBBuffer.length];
        mirrorBuffer[0] = 0x30;  // Masking of "Speedgeber" bit and " ESC ack" bits not
        mirrorBuffer[2] = 0x30;  // included into examination of changing bits in ASB

        // Only rspBuffer[0] is used.
        rspBuffer = new byte[3];

        currentDirection = true;
        // reset runningthread-Flags
        readyForCommand = true;
        // readyForCommand starts true because it is otherwise set only from an ASB, and ENABLE_ASB
        // must be sent before any ASB can arrive.
        responseReceived = false;
        startedASB = false;
        countASB = 0;
        }

    /**
     * Open (initialize) device.
     */
    protected void doOpen(String logicalDeviceName,
                          OSServiceConfiguration ossc)
        throws JposException
        {
        // Kept for getConfigurationStrings, which reads beltNumber and sensorDelay from it and
        // creates dcal. A configuration error fails open with JPOS_E_ILLEGAL.
        serviceConfiguration = ossc;

        // get device configuration entries from XML file
        String err = getConfigurationStrings(logicalDeviceName);
        if (err != null)
            {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "WNBeltTunnel Open(): " + err);
            }
        }

    /**
     * Claim this device for exclusive use.
     *
     * @param timeout   if -1 then unlimited timeout; else it is in milliseconds
     */
    protected void doClaim(int timeout)
            throws JposException
        {
        // dcal.claim(0) is tried every 500 ms until it succeeds or the timeout is used up;
        // JPOS_FOREVER (-1) retries without end. With timeout 1200 the tries come at about 0, 500
        // and 1000 ms, the timeout goes to 700, 200 and -300, and the call fails after a last 500
        // ms sleep. With timeout 0 there is one try and no sleep.
        JposException je = null;
        final int waitTime = 500;
        boolean wasClaimed = false;
        // wait up to timeout for successful claim
        while (timeout >= 0 || timeout == JposConst.JPOS_FOREVER)
            {
            // try to claim DCAL
            try
                {
                dcal.claim(0);
                wasClaimed = true;
                break;
                }
            // on JposException
            catch (JposException e)
                {
                // The last failure is kept so its error codes are passed on. The generic
                // JPOS_E_TIMEOUT is thrown only when no try was made, that is for a timeout below
                // -1.
                je = e;

                // remaining time
                if (timeout != JposConst.JPOS_FOREVER)
                    {
                    // decrement wait time
                    timeout -= waitTime;
                    // if remaining time is very close to JPOS_FOREVER, then set it to the lowest
                    // allowed value
                    if (timeout == JposConst.JPOS_FOREVER)
                        {
                        // A finite timeout that lands exactly on -1 would otherwise read as
                        // JPOS_FOREVER and loop for ever. For example, 499 - 500 = -1 is made -2,
                        // which ends the loop.
                        --timeout;
                        }
                    }
                // if positive, remaining time remains
                if (timeout > -waitTime)
                    {
                    // wait
                    try
                        {
                        Thread.sleep(waitTime);
                        }
                    catch (InterruptedException e1)
                        {}
                    }
                }
            }
        
        // check for successful claim
        if (!wasClaimed)
            {
            // get error from previous trial or generate a generic one
            if (je != null)
                throw new JposException(je.getErrorCode(), je.getErrorCodeExtended(),
                                        "claim() failed: " + je.getMessage(), je);
            else
                throw new JposException(JposConst.JPOS_E_TIMEOUT, "claim() failed!");
            }
        
        // successful
        if (debug)
            System.out.println("claim() ok !");
        }

    /**
     *   Enable or disable the device.
     */
    protected void doSetDeviceEnabled(boolean deviceEnabled)
            throws JposException
        {
        // Order matters when enabling. The listener and dcal.enable come first because sendCommand
        // can only finish once inputAvailable delivers the ACK and the following ASB. The running
        // thread is started before any move can activate it.
        if (deviceEnabled)
            {
            // Enable DCAL to receive its events
            try
                {
                dcal.addEventListener(this);
                dcal.enable();
                }
            // on JposException
            catch (JposException je)
                {
                try
                    {
                    // A failed enable is rolled back and not reported: the method returns with
                    // deviceIsEnabled false.
                    if (dcal.isEnabled())
                        dcal.disable();
                    dcal.removeEventListener(this);
                    }
                catch (JposException e)
                    {}
                deviceIsEnabled = false;
                return;
                }

            // create ONE Belt-Thread
            brunt = new WNBeltRunningThread(this);
            if (debug)
                System.out.println("setDeviceEnabled(true): starting WNBeltRunningThread ...");
            brunt.start();

            // set Powerstatus
            try
                {
                if (getPowerNotify() == JposConst.JPOS_PN_ENABLED)
                    setPowerState(JposConst.JPOS_PS_ONLINE);
                }
            catch (JposException je) {}

            // Enable ASB-Messages to be sent
            buffer = convertBuffer(ENABLE_ASB);
            try
                {
                sendCommand(buffer, 3000);
                }
            catch (JposException je)
                {
                // undo the enable: the running thread ends and dcal's events stop
                brunt.runningThreadShouldFinish = true;
                brunt = null;
                dcal.disable();
                dcal.removeEventListener(this);
                throw new JposException(je.getErrorCode(), je.getErrorCodeExtended(),
                                        "setDeviceEnabled(true) fails: " + je.getMessage(), je);
                }

            // For belt 2 only
            if (beltNumber == 2)
                {
                // Set new delay in clock sensor
                buffer = convertBuffer(SET_DELAY + (char)(sensorDelay/4));
                // The configured sensorDelay is sent only for belt 2, in units of 4 ms: 35 ms is
                // sent as 8. Only the low 8 bits reach the device, so 1100 ms (275) arrives as 19.
                try
                    {
                    sendCommand(buffer, 3000);
                    }
                catch (JposException je)
                    {
                    // undo the enable: the running thread ends and dcal's events stop
                    brunt.runningThreadShouldFinish = true;
                    brunt = null;
                    dcal.disable();
                    dcal.removeEventListener(this);
                    throw new JposException(je.getErrorCode(), je.getErrorCodeExtended(),
                                            "setDeviceEnabled(true) fails: " + je.getMessage(), je);
                    }
                }

            deviceIsEnabled = true;
            // Hurra - OK
            if (debug)
                System.out.println("setDeviceIsEnabled(true) ok !");
            }
        else
            {
            // stop belt
            doStopBelt();
            // stop sending events
            buffer = convertBuffer(DISABLE_ASB);
            // The belt is stopped while ASBs are still enabled, since sendCommand waits for an ASB
            // after each ACK. Only after that are ASBs switched off.
            try
                {
                sendCommand(buffer, 3000);
                }
            catch (JposException je)
                {
                throw new JposException(je.getErrorCode(), je.getErrorCodeExtended(),
                                        "setDeviceEnabled(false) fails: " + je.getMessage(), je);
                }
            // set Powerstatus
            try
                {
                if (getPowerNotify()== JposConst.JPOS_PN_ENABLED)
                    setPowerState(JposConst.JPOS_PS_OFF_OFFLINE);
                }
            catch (JposException je) {}
            // waiting for last events
            try
                {
                // Gives inputAvailable 200 ms to handle the last ASBs before the running thread
                // and the listener are removed.
                Thread.sleep(200 );
                }
            catch (InterruptedException e)
                {}

            if (debug)
                System.out.println("setDeviceEnabled(false): calling deactivateWNBeltRunningThread()");
            // The thread is deactivated first so its inner loops end, then it is told to finish.
            // join can take about 1.1 s, since the thread waits up to 1000 ms and sleeps 100 ms
            // before it tests runningThreadShouldFinish.
            deactivateWNBeltRunningThread();
            if (brunt != null)
                {
                brunt.runningThreadShouldFinish = true;
                try
                    {
                    brunt.join();
                }
                catch (InterruptedException e)
                    {}
                brunt = null;
                }
            // Disable DCAL to receive its events
            try
                {
                // The listener is removed last, after every command that needs its ACK has been
                // sent.
                if (dcal.isEnabled())
                    dcal.disable();
                dcal.removeEventListener(this);
                }
            catch (JposException je)
                {}
            deviceIsEnabled = false;
            }
        }

    /**
     * Release this device for regular private use.
     */
    protected void doRelease()
        throws JposException
        {
        try {
            dcal.release();
        }
        catch (JposException je)
        {
            throw new JposException(je.getErrorCode(), je.getErrorCodeExtended(),
                    "release(): can't release dcal" + je.getMessage(), je);
        }
        }

    /**
     *   Close and free any resources captured during open().
     */
    protected void doClose()
            throws JposException
        {
        // This is the cleanup method for Close
        // If deviceIsEnabled, then do Disable of device -> stop thread
        if (deviceIsEnabled)
            {
            // Disabling first sends the stop and ASB-off commands, which need dcal still open.
            doSetDeviceEnabled(false);
            }
        
        try
            {
            dcal.close();
            }
        catch (JposException je)
            {
            throw new JposException(je.getErrorCode(), je.getErrorCodeExtended(),
                    "close(): can't close (dcal)" + je.getMessage(), je);
            }
        // initializeMembers then restores readyForCommand, the ASB counters and the starting
        // mirror bytes for the next open. beltNumber and sensorDelay are kept until the next open
        // reads them again.
        dcal = null;

        // Reset all others
        initializeMembers();
        }


    /**
     * @param speed
     * @throws JposException
     */
    protected void doMoveBackward(int speed)
            throws JposException
        {
        // beltspeed is the speed bits ORed with the direction byte: speed 1 backward is 0xC0 |
        // 0x01 = 0xC1, and speed 4 backward is 0x00 | 0x01 = 0x01. A speed outside 1 to 4 leaves
        // beltspeed as the last move set it. The running thread resends the value stored here.
        speedParameter = speed;
        if (speed==1)    beltspeed = (char)(SPEED_SLOWEST | ON_BACKWARD);
        if (speed==2)    beltspeed = (char)(SPEED_SLOW | ON_BACKWARD);
        if (speed==3)    beltspeed = (char)(SPEED_FAST | ON_BACKWARD);
        if (speed==4)    beltspeed = (char)(SPEED_FASTEST | ON_BACKWARD);

        // Attention Bouncing W4 firing of Event starting Move 
        synchronized (syncRestartMove)
            {

            // command format: ESC m <beltNumber> <speed and direction>
            String s = "" + ESC + CMD_ControlMotors + (char)beltNumber + beltspeed;
            // (char)beltNumber makes the belt number one raw byte; without the cast it would be
            // appended as decimal text. Belt 2 backward at speed 2 gives ESC 'm' 0x02 0x41.
            buffer = convertBuffer(s);
            if (debug)
            {
                System.out.println("doMoveBackward(): Speed = " + convertSpeedText(speed) +
                " buffer = " + WNBaseServiceWNLoggerBased.transformFromByteArray2(buffer, 0, buffer.length));
            }

        // write command buffer to dcal
            try
            {
                sendCommand(buffer, 3000);
            }
            catch (JposException je)
            {
                throw new JposException(je.getErrorCode(), je.getErrorCodeExtended(),
                        "moveBackward() fails: " + je.getMessage(), je);
            }

        // normally (without error) DCAL would have thrown an exception before
        // thus WNBelt is in backward direction from now on !
        currentDirection = false;
            }

        // Let run the running-thread
        synchronized (syncThreadActivate)
            {
            // The notify wakes the running thread from its 1000 ms wait, so its 20 s resend timer
            // starts without that delay.
            if (brunt != null)
                {
                brunt.runningThreadActivated = true;
                }
            if (debug)
                System.out.println("doMoveBackward(): WNBeltRunningThread activated");
            syncThreadActivate.notify();
            }
        }

    /**
     * @param speed
     * @throws JposException
     */
    protected void doMoveForward(int speed)
            throws JposException
        {
        // Same encoding as doMoveBackward but with ON_FORWARD: speed 1 forward is 0xC3, and speed
        // 4 forward is 0x03.
        speedParameter = speed;
        if (speed==1)    beltspeed = (char)(SPEED_SLOWEST | ON_FORWARD);
        if (speed==2)    beltspeed = (char)(SPEED_SLOW | ON_FORWARD);
        if (speed==3)    beltspeed = (char)(SPEED_FAST | ON_FORWARD);
        if (speed==4)    beltspeed = (char)(SPEED_FASTEST | ON_FORWARD);

        // Attention Bouncing W4 firing of Event  starting Move
        synchronized (syncRestartMove)
            {
            
            // command format: ESC m <beltNumber> <speed and direction>
            String s = "" + ESC + CMD_ControlMotors + (char)beltNumber + beltspeed;
            buffer = convertBuffer(s);
            if (debug)
            {
                System.out.println("doMoveForward(): Speed = " + convertSpeedText(speed) +
                " buffer = " + WNBaseServiceWNLoggerBased.transformFromByteArray2(buffer, 0, buffer.length));
            }

        // write command buffer to dcal
            try
            {
                sendCommand(buffer, 3000);
            }
            catch (JposException je)
            {
                throw new JposException(je.getErrorCode(), je.getErrorCodeExtended(),
                        "moveForward() fails: " + je.getMessage(), je);
            }

        // normally (without error) DCAL would have thrown an exception before
        // thus WNBelt is in forward direction from now on !
        currentDirection = true;
            }

        // Let run the running-thread
        synchronized (syncThreadActivate)
            {
            if (brunt != null)
                    {
                    brunt.runningThreadActivated = true;
                }
            if (debug)
                System.out.println("doMoveForward(): WNBeltRunningThread activated");
            syncThreadActivate.notify();
            }
        }

    /**
     * Stops the belt and the running thread.
     */
    protected void doResetBelt()
            throws JposException
        {
        // always stop belt without looking at status, reset should be unconditional
        doStopBelt();

        // doStopBelt deactivates the running thread only when the motor was reported moving; this
        // call covers the case where it was not.
        if (debug)
            System.out.println("doResetBelt(): calling deactivateWNBeltRunningThread()");
        deactivateWNBeltRunningThread();
        }

    /**
     * Stops the belt motor if it is moving.
     */
    protected void doStopBelt()
            throws JposException
        {
        // did belt Motor run or not (1 = forward, 2 = backward)
        if ((internalGetMotionStatus() == BeltConst.BELT_MT_FORWARD)
            || (getMotionStatus() == BeltConst.BELT_MT_BACKWARD) )
            {
            // Belt motor was running
            stopCommandByte = currentDirection ? OFF_FORWARD : OFF_BACKWARD;

            // The stop command and the deactivation run under syncRestartMove, the lock the
            // running thread takes before it re-checks runningThreadActivated and resends a move,
            // so no resend follows this stop. stopCommandByte is the OFF code for the last direction: 0x02
            // after forward, 0x00 after backward.
            synchronized (syncRestartMove)
            {
                
            // imperative sequence for command format
            String s = "" + ESC + CMD_ControlMotors + (char)beltNumber + stopCommandByte;
            buffer = convertBuffer(s);

            // write command buffer to dcal
            try
                {
                sendCommand(buffer, 3000);
                }
            catch (JposException je)
                {
                throw new JposException(je.getErrorCode(), je.getErrorCodeExtended(),
                                        "stopBelt() fails: " + je.getMessage(), je);
                }

            if (debug)
                System.out.println("doStopBelt(): calling deactivateWNBeltRunningThread()");
            deactivateWNBeltRunningThread();
            }
            }
        }


    /**
     * Adjust number of items on belt for backward or forward direction
     */
    protected void doAdjustItemCount(int direction, int count)
        throws JposException
        {
        }

    /**
     * Reset number of items on belt for backward or forward direction to 0
     */
    protected void doResetItemCount(int direction)
        throws JposException
        {
        }


    /**
    *  convert String contents to byte-array
    */
    protected byte[] convertBuffer(String s)
        {
        // Each char is cut to its low 8 bits, so commands must be built from chars 0 to 255: 0x1B
        // stays 0x1B, while (char)300 becomes 0x2C.
        byte[] buffer = new byte[s.length()];
        for (int i = 0; i < buffer.length; i++)
            {
            buffer[i] = (byte)(s.charAt(i) & 0xff);
            }
        return buffer;
        }

    /**
    *  convert Speedstep-Cap values to a readable text
    */
    protected String convertSpeedText(int speed)
        {
        String s = "";
        switch (speed)
            {
            case 1:
                s = "slowest;";
                break;
            case 2:
                s = "slow;";
                break;
            case 3:
                s = "fast;";
                break;
            case 4:
                s = "fastest;";
                break;
            default:
                s = " !!! unknown speed=" + speed + "; cannot convert !!! ";
            }
        return s;
        }


    /**
    *  when WNBelt is running:
    * Manipulates running-thread by modifying "runningThreadActivated"-flag
    */
    protected void deactivateWNBeltRunningThread()
        {
        // Notifies only on a real change from active to inactive. The running thread's inner loops
        // test the flag and end within about 500 ms.
        synchronized (syncThreadActivate)
            {
            if (brunt != null)
                {
                if (brunt.runningThreadActivated)
                    {
                    brunt.runningThreadActivated = false;
                    if (debug)
                        System.out.println("deactivateWNBeltRunningThread: " +
                                           "WNBeltRunningThread deactivated");
                    syncThreadActivate.notify();
                    }
                }
            }
        }

    /**
     * sends command buffer to dcal and waits up to Timeout for response (ACK/NAK),
     * repeating command send, when response is NAK up to 3 times
     *
     * @param   outBuffer     Command for Belt-device
     * @param   timeout       in ms
     *
     * @throws JposException when response is NAK after three trials of command;
     *                       or no response ist received after Timeout ms
     */
    private void sendCommand(byte[] outBuffer, int timeout) throws JposException
        {
        // One exchange has four steps: wait for readyForCommand, write, wait for ACK or NAK, and
        // after an ACK wait for the next complete ASB. A NAK makes up to three writes in all. An
        // ACK ends the loop, and any other response byte ends it with an exception.
        byte[] inBuffer = null;
        int myTime = 0;

        // try command, if response is NAK three times
        for (int j = 0; j < 3; ++j)
            {
            // check if write is possible = DCAL readyForCommand with timeout
            myTime = timeout;
            // Polls every 100 ms, so a timeout of 3000 gives up to 30 polls. readyForCommand is
            // set only by examineASB from byte 6 of each ASB.
            while (!readyForCommand && myTime > 0)
                {
                try
                    {
                    Thread.sleep(100);
                    }
                catch (InterruptedException e)
                    {
                    }
                myTime -= 100;
                }
            if (!readyForCommand)
                {
                throw new JposException(JposConst.JPOS_E_FAILURE, 0,
                                        "sendCommand() fails (not ready for command)!");
                }

            // send buffer to dcal
            synchronized (syncResponseReceived)
                {
                // Cleared before the write while the lock is held. inputAvailable sets it under
                // the same lock, which is free to it only while wait() runs below.
                responseReceived = false;

                // write command buffer to dcal
                try
                    {
                    dcal.write(outBuffer, 0, outBuffer.length, timeout);
                    }
                catch (JposException je)
                    {
                    throw new JposException(je.getErrorCode(), je.getErrorCodeExtended(),
                                            "DCAL write: " + je.getMessage(), je);
                    }

                // ok command written to dcal
                if (debug)
                    System.out.println("sendCommand(" +
                                       WNBaseServiceWNLoggerBased.transformFromByteArray2(outBuffer,0,outBuffer.length) +
                                       "): command written !");

                // wait for response
                if (debug)
                    System.out.println("sendCommand(): ********************************* W A I T !");
                // Two waits of up to 3000 ms each, about 6 s at most. A notify from inputAvailable
                // ends a wait early. The timeout argument is not used for this wait, only for the
                // ready poll and the write.
                myTime = 2;
                do
                    {
                    try
                        {
                        syncResponseReceived.wait(3000);  // max time to wait must be 3000 msec
                        }
                    catch (InterruptedException e)
                        {}
                    myTime -= 1;
                    }
                while (!responseReceived && myTime > 0);
                if (!responseReceived)
                    {
                    throw new JposException(JposConst.JPOS_E_FAILURE, 0,
                                            "sendCommand(): dcal waiting for reponse timed out");
                    }
                if (debug)
                    System.out.println("sendCommand(): ********************* wake up by notify   !");
                // copy received buffer
                inBuffer = new byte[rspBuffer.length];
                // rspBuffer is written by inputAvailable, so it is copied while the lock is still
                // held. Only its first byte is read.
                System.arraycopy(rspBuffer, 0, inBuffer, 0, inBuffer.length);
                if (inBuffer[0] == ACK)
                    {
                    if (debug)
                        System.out.println("sendCommand(): ACK response received !");
                    // waiting for anything (ASB) being send after ACK
                    synchronized (syncAbortedFlag)
                        {
                        if (debug)
                            System.out.println("sendCommand(): ******* for next ASB ********** W A I T !");
                        // Same limit of two waits of up to 3000 ms. countASB is 7 only from the
                        // end of a complete ASB until the next non-ACK/NAK byte arrives. The
                        // do-while always waits at least once before it tests the count, and the
                        // notify from examineASB ends that wait early.
                        myTime = 2;
                        do
                            {
                            try
                                {
                                syncAbortedFlag.wait(3000);  // max time to wait must be 3000 msec
                                }
                            catch (InterruptedException e)
                                {}
                            myTime -= 1;
                            }
                        while ( (countASB != 7) && (myTime > 0) );
                        if (countASB != 7)
                            {
                            if (debug)
                                System.out.println("sendCommand(): *********** E R R O R ******  countASB/myTime = "
                                                   + countASB + "/" + myTime);
                            throw new JposException(JposConst.JPOS_E_FAILURE, 0,
                                                    "sendCommand(): dcal waiting for ASB timed out");
                            }
                        if (debug)
                            System.out.println("sendCommand(): ******* by next ASB ****** wake up by notify   !");

                        // Examine if aborted (by reading status)
                        if (aborted)
                            {
                            // Command aborted by VPN-Card
                            if (debug)
                                System.out.println("sendCommand(): aborted = true (throws exception), being reset to false");
                            // aborted is cleared only here, so the same abort does not fail a
                            // later command.
                            aborted = false;
                            throw new JposException(JposConst.JPOS_E_FAILURE, 0,
                                                    "sendCommand() fails (command aborted by hardware)!");
                            }
                        }
                    // done if response is ACK
                    break;
                    }
                else if (inBuffer[0] == NAK)
                    {
                    // repeat command if response is NAK
                    }
                else
                    {
                    throw new JposException(JposConst.JPOS_E_FAILURE, 0,
                                            "sendCommand(): unknown reponse received from dcal ");
                    }
                }
            // Reached only after a NAK, since an ACK breaks out of the loop and every other path
            // throws.
            if (debug)
                {
                System.out.println("sendCommand(): NAK response received ! Repeating command ...");
                }
            }
        // Every pass that does not throw sets inBuffer. A NAK here means all three tries were
        // refused.
        if (inBuffer[0] == NAK)
            {
            throw new JposException(JposConst.JPOS_E_FAILURE, 0,
                                    "sendCommand() fails (3x NAK received)!");
            }
        }



    /**
     * Perform the needed operations to allow setXXX() to succeed on validation
     * of the logical devices's XML definition.
     *	Retrieve values from the XML definition and populate the capabilities.
     *
     * @param logicalName
     * @throws JposException
     */

    protected String getConfigurationStrings(String logicalName) throws JposException
        {
        // beltNumber is required and must be an integer; a non-numeric value makes parseInt throw
        // NumberFormatException. sensorDelay is optional, is read only when beltNumber is present,
        // and stays 0 when missing.
        String err = null;
        String s = null;

        // Check, if XML entries are there - find configuration strings in Class Instance
        // Retrieving FixedValues
        // BeltNumber
        s = serviceConfiguration.getValue("beltNumber");
        if (s != null)
            {
            if (debug)
                System.out.println("beltNumber entry found !");
            beltNumber = Integer.parseInt(s);
            // SensorDelay
            s = serviceConfiguration.getValue("sensorDelay");
            if (s != null)
                {
                if (debug)
                    System.out.println("sensorDelay entry found !");
                sensorDelay = Integer.parseInt(s);
                }
            }
        else
            {
            err = "open-getConfigurationStrings(): beltNumber entry not found !";
            return err;
            }

        // Now handle DCAL
        if (err != null)
            {
            return err; // no device was found
            }
        try
            {
            // The DCAL device is looked up by "Belt." followed by the logical name.
            dcal = TraceRetailDevice.instanciateRetailDevice("Belt." + logicalName, "DS-WNBeltTunnel");
            }
        catch (JposException je)
            {
            throw new JposException(je.getErrorCode(), je.getErrorCodeExtended(),
                                    "DCAL(instantiate): " + je.getMessage(), je);
            }

        // get PhysicalDeviceDescription
        // join various texts to get a pdDescription string
        physicalDeviceDescription = "Belt device for tunnel scanner, " + "logicalName=" + logicalName
                                    + ", connected at " + dcal.getDescription(0)
                                    + ", " + serviceConfiguration.getValue("productDescription");
        // get PhysicalDeviceName - identifies WNBelt
        physicalDeviceName = "BeltForTunnelScanner";

        return err;
        }

    /**
     * Perform external health check (no access to the device being requested
     *
     * @throws JposException
     */

    protected String doCheckHealthExternal() throws JposException
        {
        return null;
        }

    /**
     * Perform interactive health check (acKnowledge interactions required).
     *
     * @throws JposException
     */
    protected String doCheckHealthInteractive() throws JposException
        {
        return null;
        }

    /**
     * Perform internal health check (physical device accessed during test).
     *
     * @throws JposException
     */
    protected String doCheckHealthInternal() throws JposException
        {
        return null;
        }

    /**
     * Perform the comparison of current firmware version with firmwareFileName; not supported
     *
     * @throws JposException
     */
    protected void doCompareFirmwareVersion(String firmwareFileName, int[] result)
        throws JposException
        {
        }

    /**
     * Process vendor specific direct commands.
     * <p>
     *
     * <OL>
     * <LI>BEEP_SIGNAL_COMMAND (1) - issue a beep audio signal; data[0] = number of beeps, data[1] = duration.
     * The speaker of TunnelScanner is used.
     *
     * <LI>SCANNER_ENB_DIS_COMMAND (2) -  enable or disable internal barcode scanner of TunnelScanner
     * data[0] = [off/on] = 0/1.
     *
     * <LI>SET_CLOCK_SENSOR_DELAY_COMMAND (3) - defines in ms the delay time of the
     * clock belt for the sensing of a item if it has  reached despatcher conveyer belt
     * data[0] = number of ms  e.g. data[0] = 35;
     *
     * <LI>STORE_SPS_STATISTIC_DATA (4) - Store all statistical data in the sps device
     * </OL>
     *
     * the obligatory commandType<br><br>
     *
     * commandType=999 (extension of UPOS standard) returns<br>
     *
     * object[0] = int[] containing the commandType's of the implemented commands<br>
     *
     * object[1] = String[] containing the corresponding command names<br>
     *
     * @throws JposException
     */
    protected void doDirectIO(int commandType, int[] data, Object object)
            throws JposException
        {
        if (traceUserMethodIsOn())
            traceUserMethod("directIO(commandType=" + commandType + ") called");

        // Matrix for Directio-commandType's
        String[] sCommands =
                {
                "get directIO commandType list",
                "Beep signal", // Beep signal example 1
                "Enb/Dis barcode scanner",
                "Set clock sensor delay",
		"Store statistic data in sps device"
                };
        // iCommands and sCommands are parallel, and index 0 is the list command 999. The range of
        // real commands follows from the length: 1 to iCommands.length - 1, here 1 to 4.
        int[] iCommands =
                {
                999,
                1, 2, 3, 4
                };

        // commandType - 999- get info
        if (commandType == 999)
            {
            if (debug)
                System.out.println("WNBeltTunnel - directIO(): command 999");
            
            try
                {
                checkOpenedClaimedEnabled(true, false, false);
                }
            catch (JposException x)
                {
                // DS does not throw an exception when not claimed and enabled !!!
                }

            if (object == null)
                {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "WNBeltTunnel directIO(999): object must be new Object[2] and not null!");
                }

            Object[] resultObj = new Object[2];
            try
                {
                resultObj[0] = iCommands;
                resultObj[1] = sCommands;
                // object must be an Object[] with room for two entries. It receives the int[] of
                // codes and the String[] of names.
                System.arraycopy(resultObj, 0, object, 0 , 2);
                }
            catch (ArrayStoreException x)
                {
                // cannot set info in object[0] or object[1] separately !
                }
            logger.debug("directIO(commandType = %d, ...) returns.", commandType);
            
            // avoid running into the following code !!!
            return;
            }
        
        // check the remaining real commands
        try
            {
            checkOpenedClaimedEnabled(true, true, true);
            }
        catch (JposException e)
            {
            traceAndThrowJposException(e);
            }
            
            
        // command is out of range or not implemented
        if (commandType <= 0 || commandType > iCommands.length - 1)
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL));

        // directly execute all other commands

        // 1 - BEEP_SIGNAL_COMMAND:  value for parameter BeepCount;
        if (commandType == 1)
            {
            if (debug)
                System.out.println("directIO(): command BEEP_SIGNAL_COMMAND (1)");
            // issue a series (Count) of Beeps
            int beepCount = data[0];   // number of beeps
            int beepDuration = data[1];   // beep duration
            
            // data needs two entries, and each is sent as one byte of its low 8 bits: 3 beeps of
            // length 10 give ESC 'b' 0x03 0x0A.
            String s = "" + ESC + CMD_BeepSignal + (char)beepCount + (char)beepDuration;
            buffer = convertBuffer(s);
            try
                {
                sendCommand(buffer, 3000);
                }
            catch (JposException je)
                {
                throw new JposException(je.getErrorCode(), je.getErrorCodeExtended(),
                                        "directIO(): sendCommand() fails: " + je.getMessage(), je);
                }
            }
        // 2 - SCANNER_ENB_DIS_COMMAND
        if (commandType == 2)
            {
            if (debug)
                System.out.println("directIO(): command SCANNER_ENB_DIS_COMMAND (2)");
            // value of data[0] is sent as decimal text
            int n = data[0];
            // data[0] = 1 gives GS 'B' '1', that is 0x1D 0x42 0x31.
            String s = "" + GS + CMD_ScannerEnbDis + n;
            buffer = convertBuffer(s);
            try
                {
                sendCommand(buffer, 3000);
                }
            catch (JposException je)
                {
                throw new JposException(je.getErrorCode(), je.getErrorCodeExtended(),
                                        "directIO(): sendCommand() fails: " + je.getMessage(), je);
                }
            }
        // 3 - SET_CLOCK_SENSOR_DELAY_COMMAND: ms value for parameter SensorDelay
        if (commandType == 3)
            {
            if (debug)
                System.out.println("directIO(): command SET_CLOCK_SENSOR_DELAY_COMMAND (3)");
            // Set new delay in clock sensor
            int n = data[0];
            // delay is set in multiple of 4 ms
            String s = "" + ESC + 'd' + (char)(n/4);
            // The integer division drops the remainder: 35 ms is sent as 8, which covers 32 ms.
            buffer = convertBuffer(s);
            try
                {
                sendCommand(buffer, 3000);
                }
            catch (JposException je)
                {
                throw new JposException(je.getErrorCode(), je.getErrorCodeExtended(),
                                        "directIO(): sendCommand() fails: " + je.getMessage(), je);
                }
            }
        // 4 - STORE_SPS_STATISTIC_DATA:
        if (commandType == 4)
            {
            if (debug)
                System.out.println("directIO(): command STORE_SPS_STATISTIC_DATA (4)");
            int n = data[0];

            // STORE_STAT is the fixed sequence GS 'm' 0x01.
            buffer = convertBuffer(STORE_STAT);
            // write command buffer to dcal
            try
                {
                sendCommand(buffer, 3000);
                }
            catch (JposException je)
                {
                throw new JposException(je.getErrorCode(), je.getErrorCodeExtended(),
                                        "directIO(): store statistic fails: " + je.getMessage(), je);
                }
            }
        }


    /**
    *  Capabilities
    **/

    protected boolean doGetCapCompareFirmwareVersion()
        {
        return false;
        }

    protected int doGetCapPowerReporting()
        {
        return JposConst.JPOS_PR_STANDARD;
        }

    protected boolean doGetCapStatisticsReporting()
        {
        return false;
        }

    protected boolean doGetCapUpdateFirmware()
        {
        return false;
        }

    protected boolean doGetCapUpdateStatistics()
        {
        return false;
        }

    /**
     * @return description of this device service
     */
    protected String  doGetDeviceServiceDescription()
        {
        String description = "UnifiedPOS compatible Belt Device Service for TunnelScanner, ";
        // version of Framework and this class
        description += "version " + commonGetRevision() + "-"
                       + specificGetClassRevision() + "-" + StringHelper.getVersionFromSVNRevision(SVN_REVISION) + ", ";
        description += "(C) 2010 Acme Retail Systems";
        return description;
        }

    /**
     * @return version from the manifest, or 1013000 if none is found
     */
    protected int doGetDeviceServiceVersion()
        {
        int dsVersion = WNManifestReader.getDeviceServiceVersion(getClass());
        if (dsVersion == 0)
            {
            // 1013000 encodes 1.13.0 in the UnifiedPOS form major * 1000000 + minor * 1000 +
            // build.
            dsVersion = 1013000;
            }
        return dsVersion;
        }

    protected String doGetPhysicalDeviceDescription()
        {
        return physicalDeviceDescription;
        }

    protected String doGetPhysicalDeviceName()
        {
        return physicalDeviceName;
        }

    protected boolean doGetCapAutoStopBackward()
        {
        return false;
        }

    protected boolean doGetCapAutoStopBackwardItemCount()
        {
        return false;
        }

    protected boolean doGetCapAutoStopForward()
        {
        return false;
        }

    protected boolean doGetCapAutoStopForwardItemCount()
        {
        return false;
        }

    protected boolean doGetCapLightBarrierBackward()
        {
        return false;
        }

    protected boolean doGetCapLightBarrierForward()
        {
        return true;
        }

    protected boolean doGetCapMoveBackward()
        {
        return true;
        }

    protected boolean doGetCapSecurityFlapBackward()
        {
        return false;
        }

    protected boolean doGetCapSecurityFlapForward()
        {
        return true;
        }

    /**
     * @return 0 if no backward move; else number of backward speed steps
     */
    protected int doGetCapSpeedStepsBackward()
        {
        if (!doGetCapMoveBackward())
            {
            return 0;
            }
        else
            {
            // 4 steps, matching speeds 1 to 4 in doMoveBackward and doMoveForward.
            return beltMotorStepsBackward; //number of steps
            }
        }

    protected int doGetCapSpeedStepsForward()
        {
        return beltMotorStepsForward;
        }

    protected void doResetStatistics(String statisticsBuffer)
        throws JposException
        {
        }


    protected void doRetrieveStatistics(String[] statisticsBuffer)
        throws JposException
        {
        }


    protected void doUpdateFirmware(String firmwareFileName)
        throws JposException
        {
        }


    protected void doUpdateStatistics(String statisticsBuffer)
        throws JposException
        {
        }

    /**
     * @return false
     */
    public boolean getCapRealTimeData() throws JposException
        {
        return false; // default value for getCapRealTimeData
        }

    /**
    *
    *  Event notifications from DCAL for raw input data
    *  Receive bytes from dcal; ACK/NAK are handed to sendCommand, all other bytes are collected into ASBs
    *
    * @param data
    * @param len
    */
    public void inputAvailable(byte[] data, int len)
        {
        if (debug)
            System.out.println("Belt-inputAvailable(): " + len + " bytes received (hex): " +
                               WNBaseServiceWNLoggerBased.transformFromByteArray2(data, 0, len));

        // Bytes are handled one at a time, so an ASB may span several calls. countASB and
        // startedASB keep the position between calls.
        for (int i = 0; i < len; ++i)
            {
            // Any byte equal to ACK or NAK is taken as a command response, also between ASB bytes,
            // and is not stored in ASBBuffer. Only rspBuffer[0] is written, so a later response
            // overwrites an earlier one not yet read.
            if (data[i] == ACK || data[i] == NAK)
                {
                synchronized (syncResponseReceived)
                    {
                    rspBuffer[0] = data[i];
                    // signal, that ACK was received
                    responseReceived = true;
                    if (debug)
                        System.out.println("data: " + WNBaseServiceWNLoggerBased.transformFromByteArray2(data,i,1));
                    if (debug)
                        System.out.println("inputAvailable(): ACK/NAK ***************** N O T I F Y  !");
                    syncResponseReceived.notify();
                    }
                }
            else
                {
                // not ACK or NAK; receive and save to ASB Buffer
                if (!startedASB)
                    {
                    // Outside an ASB, bytes are dropped until one matches the start pattern: bit 4
                    // set and bits 0, 1 and 7 clear. 0x30 matches (0x30 & 0x93 = 0x10), 0x31 does
                    // not. countASB is reset for every such byte, which is how sendCommand sees a
                    // value other than 7.
                    countASB = 0;
                    if ((data[i] & 0x93) == 0x10)
                        {
                        // first byte of an ASB is recognized by its bit pattern
                        ASBBuffer[countASB] = data[i];
                        startedASB = true;
                        countASB = 1;
                        if (debug)
                            System.out.println("A - startedASB");
                        }
                    }
                else
                    {
                    if (debug)
                        System.out.println("a");

                    ASBBuffer[countASB] = data[i];
                    countASB += 1;
                    // wait for full buffer
                    if (countASB==7)
                        {
                        // Exactly 7 bytes make an ASB. startedASB is cleared before examineASB so
                        // the next byte is tested as a new start byte.
                        startedASB = false;
                        examineASB();
                        }
                    }
                }
            }
        }

    /**
    * Examine received ASB messages, generate events and reflect PhysicalDeviceStatus
    */
    public void examineASB()
        {
        // Called from inputAvailable each time 7 ASB bytes are collected. Most events fire only on
        // a change: a bit is compared with the same bit in mirrorBuffer, which holds the previous
        // ASB and is replaced at the end. lowNib and higNib select the bits of the configured
        // belt.
        int lowNib=0;
        int higNib=0;

        if (debug)
            System.out.println("ASB Buffer    = " +
                               WNBaseServiceWNLoggerBased.transformFromByteArray2(ASBBuffer, 0, ASBBuffer.length));
        if (debug)
            System.out.println("Mirror Buffer = " +
                               WNBaseServiceWNLoggerBased.transformFromByteArray2(mirrorBuffer, 0, mirrorBuffer.length));

        // examine byte 6 for "Command aborted by VPN-Card" or "command stored in VPN-Card" == not ready for new command
        if (((ASBBuffer[6]&0x03) == 0x00) || ((ASBBuffer[6]&0x10) == 0x01))
            {
            // True only when both low bits of byte 6 are clear. sendCommand polls this flag before
            // each write and fails after its timeout while the flag stays false.
            readyForCommand = true;
            if (debug)
                System.out.println("readyForCommand = true");
            }
        else
            {
            readyForCommand = false;
            if (debug)
                System.out.println("readyForCommand = false");
            }

        
        // Set and notified under syncAbortedFlag, the lock sendCommand holds while it waits after
        // an ACK. The notify ends that wait whether or not the command was aborted.
        synchronized (syncAbortedFlag)
            {
            // set flag that command was aborted by VPN-Card
            // low bits of Byte6
            if ((ASBBuffer[6]&0x03) == 0x01)
                {
                aborted = true;
                if (debug)
                    System.out.println("aborted = true");
                }

            // indicate that Flagwerte are assigned and "notify()" the wait for ASB
            if (debug)
                System.out.println("inputAvailable(): Aborted or not **** N O T I F Y  !");
            syncAbortedFlag.notify();
            }
        

        // examine byte 0 ==================================================================
        
        // examine bit 2 for POWER_UP_OCCURRED ==> reset bit 2 of byte 0
        if ((ASBBuffer[0]&0x04) != 0)
            {
            // The power-up bit is bit 2 of byte 0. ESC p 0 is written straight to dcal rather than
            // through sendCommand, which waits for an ACK that only inputAvailable sets, and this
            // method runs inside inputAvailable. The test is on the bit's level, not on a change,
            // so every ASB with the bit still set tries the reset again. The reset is sent only
            // while readyForCommand is true.
            try
                {
                if (getPowerNotify()== JposConst.JPOS_PN_ENABLED)
                    setPowerState(JposConst.JPOS_PS_ONLINE);
                }
            catch (JposException je) {}

            
            if (debug)
                System.out.println("POWER UP OCCURRED !");

            synchronized (syncResponseReceived)
                {
                try
                    {
                    if (readyForCommand) // only while buffer is free of command we want to send reset command (ESC p 0)
                        {
                        String s = "" + ESC + CMD_ResetPowerUpBit + OFF_BACKWARD; // (ESC p 0)
                        byte[] buffer = convertBuffer(s);

                        // write command buffer to dcal
                        dcal.write(buffer, 0, buffer.length, 1000);
                        if (debug)
                            System.out.println("POWER UP BIT HAS BEEN RESET !(ESC p 0)");
                        logger.warn("The power up bit has been reset! ");
                        }
                    }
                catch (JposException je)
                    {
                    }
                }
            }
        // examine running/stopped bit 3 of byte 0 for invalid belt movement
        if (((ASBBuffer[0]&0x08) != 0)&&((mirrorBuffer[0]&0x08) == 0))
            {
            if (debug)
                System.out.println("ASB - Byte 0 - Belt " + beltNumber + ": Invalid motor direction reported!");
            putEvent(new StatusUpdateEvent( this, 13), null);
            }
        // examine bit 5 of byte 0 (alive bit) for emergency stop
        if ((ASBBuffer[0]&0x20) == 0)
            {
            // check for mirror-difference and deactivate running-thread in _any case_
            if ((mirrorBuffer[0]&0x20) != 0)
                {
                // mirrorBuffer starts with 0x30 in byte 0, so bit 5 counts as set before the first
                // ASB. A first ASB without the alive bit raises event 12 at once, and a first ASB
                // with the bit raises no event 95.
                if (debug)
                    System.out.println("ASB - Byte 0 - ALive Bit emergency stop !");
                putEvent(new StatusUpdateEvent( this, BeltConst.BELT_SUE_EMERGENCY_STOP), null);
                if (debug)
                    System.out.println("inputAvailable() - (not ALive) Emergency stop: calling deactivateWNBeltRunningThread()");
                // This only stops the periodic resend; no stop command is sent to the belt here.
                deactivateWNBeltRunningThread();
                // report power off/offline
                try
                    {
                    if (getPowerNotify()== JposConst.JPOS_PN_ENABLED)
                        {
                        setPowerState(JposConst.JPOS_PS_OFF_OFFLINE);
                        }
                    }
                catch (JposException je) {}
                }
            }
        else
            {
            // alive bit is set
            if ((mirrorBuffer[0]&0x20) == 0)
                {
                if (debug)
                    System.out.println("ASB - Byte 0 - ALive Bit normal operation !");
                if (debug)
                    System.out.println("* WNBeltTunnel: putEvent --> 'DirectIOEvent'; EventNumber=95");
                putEvent(new DirectIOEvent( this, 95, 0, "ALive power present"), null);
                // Normale Operation = Power on and zurueck
                try
                    {
                    if (getPowerNotify()== JposConst.JPOS_PN_ENABLED)
                        {
                        setPowerState(JposConst.JPOS_PS_ONLINE);
                        }
                    }
                catch (JposException je) {}
                }
            }

        // ================= Analyze corresponding bits for belt(s)  =====================================
        switch (beltNumber)
            {
            // Belt n uses bit n-1 in the low nibble and bit n+3 in the high nibble: belt 3 gives
            // 0x04 and 0x40. Any other beltNumber falls back to the bits of belt 1.
            case 1:
                {
                lowNib=0x01; // byte0/3 for motor; byte2 for Barrier; byte5 for correcting voltage
                higNib=0x10; // byte4 running status
                break;
                }
            case 2:
                {
                lowNib=0x02; // byte0/3 for motor moving; byte2 for customer Barrier; byte5 for  correcting voltage
                higNib=0x20; // byte4 running status
                break;
                }
            case 3:
                {
                lowNib=0x04; // byte0/3 for motor moving; byte2 for customer Barrier; byte5 for correcting voltage
                higNib=0x40; // byte4 running status
                break;
                }
            case 4:
                {
                lowNib=0x08; // byte0/3 forward motor moving; byte2 for customer Barrier; byte5 for correcting voltage
                higNib=0x80; // byte4 running status
                break;
                }
            default:
                {
                if (debug)
                    System.out.println("Wrong beltNumber only (1-4) - Number: " + beltNumber);
                lowNib=0x01;
                higNib=0x10;
                break;
                }
            }

        // motion status is only updated while the motor is not locked
        if ((ASBBuffer[0]&0x40)==0)
            {
            // In byte 3 the belt's low-nibble bit means the motor turns, and its high-nibble bit
            // then means forward. While byte 0 bit 6 (motor lock) is set, this block is skipped
            // and the last motion status stays.
            if ((ASBBuffer[3]&lowNib)!=0 && (ASBBuffer[3]&higNib)!=0)
                internalSetMotionStatus(BeltConst.BELT_MT_FORWARD); // moving forward
            else if ((ASBBuffer[3]&lowNib)!=0 && (ASBBuffer[3]&higNib)==0)
                internalSetMotionStatus(BeltConst.BELT_MT_BACKWARD); // moving backward
            else
                // Motor is _not_ running - status changed
                internalSetMotionStatus(BeltConst.BELT_MT_STOPPED); // stopped
            }
        // examine correcting voltage bit 4 of byte 5
        if (((ASBBuffer[5]&0x10)!=0)&&((mirrorBuffer[5]&0x10)==0))
            {
            // Bit 4 of byte 5 is the same for every belt; only its rising edge is reported.
            putEvent( new StatusUpdateEvent(this, 11), null);
            }
        
        // examine byte 0 for MotorLockFlag in _any case_
        if ((ASBBuffer[0]&0x40) != 0)
            {
            // bit has been set
            if ((mirrorBuffer[0]&0x40) == 0)
                {
                // Events 93 and 94 are the set and cleared edges of byte 0 bit 6. Setting the bit
                // also stops the periodic resend.
                if (debug)
                    {
                    System.out.println("ASB - Byte 0 - Belt " + beltNumber + ": MotorLockFlag locked!");
                    }
                if (debug)
                    {
                    System.out.println("* WNBeltTunnel: putEvent --> 'DirectIOEvent'; EventNumber=93");
                    }
                putEvent(new DirectIOEvent(this,
                                           93,
                                           0,
                                           "MotorLockFlag locked"),
                        null);
                if (debug)
                    System.out.println("inputAvailable() - (Motor Lock) Emergency stop: calling deactivateWNBeltRunningThread()");
                deactivateWNBeltRunningThread();
                }
            }
        else
            {
            // bit was released
            if ((mirrorBuffer[0]&0x40) != 0)
                {
                if (debug)
                    {
                    System.out.println("ASB - Byte 0 - Belt " + beltNumber + ": MotorLockFlag not locked!");
                    }
                if (debug)
                    {
                    System.out.println("* WNBeltTunnel: putEvent --> 'DirectIOEvent'; EventNumber=94");
                    }
                putEvent(new DirectIOEvent(this,
                                           94,
                                           0,
                                           "MotorLockFlag not locked"),
                        null);
                }
            }

        // examine byte 5 for Motor Voltage (bit) indicating  overvoltage (on or off)
        if (((ASBBuffer[5]&lowNib)!=0)&&((mirrorBuffer[5]&lowNib)==0))
            {
            // Byte 5 uses the belt's low-nibble bit. Only the rising edge gives an event.
            putEvent( new StatusUpdateEvent(this, 14), null);
            }
        // examine byte 4 for Motor _running_ running (bit) indicating running(on) and stopped(off)
        if (((ASBBuffer[4]&higNib)!=0)&&((mirrorBuffer[4]&higNib)==0))
            {
            // Rising edges only: the byte 4 high-nibble bit gives 16, and the low-nibble bit gives
            // 15.
            StatusUpdateEvent e = new StatusUpdateEvent(this, 16);
            putEvent(e, null );
            }
        // examine byte 4 for Motor _rotation_ rotation (bit) indicating rotation(on) and upright(off)
        if (((ASBBuffer[4]&lowNib)!=0)&&((mirrorBuffer[4]&lowNib)==0))
            {
            StatusUpdateEvent e = new StatusUpdateEvent(this, 15);
            putEvent(e, null );
            }

        // ===============  Global for tunnel scanner        ==========================================

        // examine byte 2, bit 0  security flap 1 for opening
        if ((ASBBuffer[2]&0x01)!=0)
            {
            // bit has been set
            if ((mirrorBuffer[2]&0x01)==0)
                {
                if (debug)
                    System.out.println("ASB - Byte 2 - Belt " + beltNumber + ": Security Flap 1 Forward opened !");
                // Flap 1, flap 2 and the door contact (byte 2 bits 0 to 2) all report 23 when
                // opened and 24 when closed, so a listener cannot tell them apart by the status
                // code. Each opening also stops the periodic resend.
                StatusUpdateEvent e = new StatusUpdateEvent(this, BeltConst.BELT_SUE_SECURITY_FLAP_FORWARD_OPENED);
                putEvent(e, null );
                // stop the belt as consequence of opening the flap
                if (debug)
                    System.out.println("inputAvailable() - security flap forward opened: calling deactivateWNBeltRunningThread()");
                deactivateWNBeltRunningThread();
                }
            }
        else
            {
            if ((mirrorBuffer[2]&0x01)!=0)
                {
                // released if bit was set and is unset
                if (debug)
                    System.out.println("ASB - Byte 2 - Belt " + beltNumber + ": Security Flap 1 Forward closed !");
                StatusUpdateEvent e = new StatusUpdateEvent(this, BeltConst.BELT_SUE_SECURITY_FLAP_FORWARD_CLOSED);
                putEvent(e, null );
                }
            }

        // examine byte 2, bit 1  security flap 2 for opening
        if ((ASBBuffer[2]&0x02)!=0)
            {
            // bit has been set
            if ((mirrorBuffer[2]&0x02)==0)
                {
                if (debug)
                    System.out.println("ASB - Byte 2 - Belt " + beltNumber + ": Security Flap 2 Forward opened !");
                StatusUpdateEvent e = new StatusUpdateEvent(this, BeltConst.BELT_SUE_SECURITY_FLAP_FORWARD_OPENED);
                putEvent(e, null );
                // stop the belt as consequence of opening the flap
                if (debug)
                    System.out.println("inputAvailable() - security flap forward opened: calling deactivateWNBeltRunningThread()");
                deactivateWNBeltRunningThread();
                }
            }
        else
            {
            if ((mirrorBuffer[2]&0x02)!=0)
                {
                // released if bit was set and is unset
                if (debug)
                    System.out.println("ASB - Byte 2 - Belt " + beltNumber + ": Security Flap 2 Forward closed !");
                StatusUpdateEvent e = new StatusUpdateEvent(this, BeltConst.BELT_SUE_SECURITY_FLAP_FORWARD_CLOSED);
                putEvent(e, null );
                }
            }

        // examine byte 2, bit 2  security door contact for opening
        if ((ASBBuffer[2]&0x04)!=0)
            {
            // bit has been set
            if ((mirrorBuffer[2]&0x04)==0)
                {
                if (debug)
                    System.out.println("ASB - Byte 2 - Belt " + beltNumber + ": Security door contact Forward opened !");
                StatusUpdateEvent e = new StatusUpdateEvent(this, BeltConst.BELT_SUE_SECURITY_FLAP_FORWARD_OPENED);
                putEvent(e, null );
                // stop the belt as consequence of opening the door
                if (debug)
                    System.out.println("inputAvailable() - security flap forward opened: calling deactivateWNBeltRunningThread()");
                deactivateWNBeltRunningThread();
                }
            }
        else
            {
            if ((mirrorBuffer[2]&0x04)!=0)
                {
                // released if bit was set and is unset
                if (debug)
                    System.out.println("ASB - Byte 2 - Belt " + beltNumber + ": Security door contact closed !");
                StatusUpdateEvent e = new StatusUpdateEvent(this, BeltConst.BELT_SUE_SECURITY_FLAP_FORWARD_CLOSED);
                putEvent(e, null );
                }
            }

        // ==============  belts 1 and 2 both !!! ==================================
        // only Belts 1 and 2 (not 3 nor 4) signal this states, belt number 3 and 4 don't
        if (beltNumber < 3)
            {
            // examine byte 2, higNib bit for Light Barrier  should be lightened
            if ((ASBBuffer[2]&higNib)==0)
                {
                // bit has been cleared
                if ((mirrorBuffer[2]&higNib)!=0)
                    {
                    // For the light barrier a cleared bit means interrupted (19) and a set bit
                    // means clear (20). mirrorBuffer byte 2 starts as 0x30, which has the barrier
                    // bits of belts 1 and 2 set. So a first ASB with the barrier interrupted
                    // reports 19, and one with it clear reports nothing.
                    if (debug)
                        System.out.println("ASB - Byte 2 - Belt " + beltNumber + ": Light Barrier forward interrupted !");
                    StatusUpdateEvent e = new StatusUpdateEvent(this, BeltConst.BELT_SUE_LIGHT_BARRIER_FORWARD_INTERRUPTED);
                    putEvent(e, null );
                    }
                }
            else
                {
                if ((mirrorBuffer[2]&higNib)==0)
                    {
                    // bit has been set
                    if (debug)
                        System.out.println("ASB - Byte 2 - Belt " + beltNumber + ": Light Barrier forward OK !");
                    StatusUpdateEvent e = new StatusUpdateEvent(this, BeltConst.BELT_SUE_LIGHT_BARRIER_FORWARD_OK);
                    putEvent(e, null );
                    }
                }
            }

        // examine byte 2, bit 7 for customer proximity sensor of tunnel scanner
        if ((ASBBuffer[2]&0x80)==0)
            {
            // switch on
            if ((mirrorBuffer[2]&0x80)!=0)
                {
                // Inverted like the barrier: bit 7 of byte 2 cleared means the sensor has
                // triggered (91), set means free (92). The starting mirror has bit 7 clear, so a
                // first ASB with the bit set reports 92.
                if (debug)
                    System.out.println("ASB - Byte 2 - Customer Proximity Sensor occurred !");
                if (debug)
                    System.out.println("* WNBeltTunnel: putEvent --> 'DirectIOEvent'; EventNumber=91");
                putEvent( new DirectIOEvent(this, 91, 0, "Proximity sensor occurred"), null);
                }
            }
        else
            {
            // switch off
            if ((mirrorBuffer[2]&0x80)==0)
                {
                if (debug)
                    System.out.println("ASB - Byte 2 - Customer Proximity Sensor free !");
                if (debug)
                    System.out.println("* WNBeltTunnel: putEvent --> 'DirectIOEvent'; EventNumber=92");
                putEvent( new DirectIOEvent(this, 92, 0, "Proximity sensor free"), null);
                }
            }

        // examine byte 2, bit 3 for separator barcode
        if ((ASBBuffer[2]&0x08)!=0)
            {
            // bit has been set
            if ((mirrorBuffer[2]&0x08)==0)
                {
                // Only the rising edge is reported; clearing the bit gives no event.
                if (debug)
                    System.out.println("ASB - Byte 2 - Separator Barcode received !");
                if (debug)
                    System.out.println("* WNBeltTunnel: putEvent --> 'DirectIOEvent'; EventNumber=96");
                putEvent( new DirectIOEvent(this, 96, 0, "Barcode separator received"), null);
                }
            }

        // End of all bit tests - mirror buffer now get the contents which was examined

        // reset mirror buffer
        mirrorBuffer = new byte [ASBBuffer.length];
        // Replaced only after every test, so all tests in one pass compare with the same previous
        // ASB.
        System.arraycopy(ASBBuffer, 0, mirrorBuffer, 0, ASBBuffer.length);
        }

    /**
     *  Event notifications from dcal for errors
     *
     * @param errorCode
     * @param errorCodeExtended
     * @param errorLocus
     */
    public void errorOccurred(int errorCode, int errorCodeExtended, String errorLocus)
        {
        }

    /**
     *  Event notifications from dcal for status changes
     *  (power states, connection).
     *  dispatches JposPowerEvents
     * @param status
     *  @see DCALEventListener#statusUpdateOccurred(int)
     */
    public void statusUpdateOccurred(int status){
        logger.debug("statusUpdateOccurred, status=%d", status);
        switch (status)
            {
            case JposConst.JPOS_SUE_POWER_ONLINE:
            case JposConst.JPOS_SUE_POWER_OFF:
            case JposConst.JPOS_SUE_POWER_OFFLINE:
            case JposConst.JPOS_SUE_POWER_OFF_OFFLINE:
                // Only the four power codes are passed on to the application, as
                // StatusUpdateEvents with the code unchanged.
                putEvent( new StatusUpdateEvent(this, status), null);
                break;
            default:
                logger.warn("WARNING: statusUpdateOccurred(): wrong SUE from dcal received! ");
            }
        }

        /**
         * Thread for recurrently activating belt move command when running
         */
        class WNBeltRunningThread extends Thread
            {
            WNBeltTunnel beltDS;
            volatile boolean runningThreadShouldFinish = false;
            volatile boolean runningThreadActivated = false;
            int     ret= 0;
            long    startTime = 0, endTime = 0;

            public WNBeltRunningThread(WNBeltTunnel tunnel)
                {
                beltDS = tunnel;
                runningThreadShouldFinish = false;
                runningThreadActivated = false;
                startTime = 0;
                endTime = 0;
                }

            public void run()
                {
                // Each pass waits up to 1000 ms for the notify from a move, then, while activated,
                // resends the stored move every 20 s. runningThreadShouldFinish is tested only
                // between passes.
                while (!this.runningThreadShouldFinish)
                    {
                    // running thread has to be activated with a move command
                    synchronized (syncThreadActivate)
                        {
                        if (debug)
                            System.out.println("WNBeltRunningThread is waiting for move command ... ");
                        try
                            {
                            syncThreadActivate.wait(1000);
                            }
                        catch (InterruptedException e)
                            {}

                        }

                    // while belt is running, resend belt-movement-command periodically
                    while (this.runningThreadActivated)
                        {
                        startTime = System.currentTimeMillis();
                        if (debug)
                            System.out.println("WNBeltRunningThread: activated (Time= " + startTime
                                               + " )....");
                        // Polled in 500 ms steps, so a resend comes 20 to 20.5 s after activation
                        // or after the previous resend.
                        endTime = startTime + 20000; // resend move command after 20 Sec
                        while (this.runningThreadActivated)
                            {
                            // check timeout
                            if (endTime > System.currentTimeMillis())
                                {
                                // wait
                                try
                                    {
                                    sleep(500);
                                    }
                                catch (InterruptedException e)
                                    {}
                                continue;
                                }

                            // lock, so that the restart does not interleave with
                            // move or stop commands sent by the client
                            synchronized (syncRestartMove)
                            {
                            // Re-checked under syncRestartMove: a stop that ran while this thread
                            // slept has already cleared the flag, and no move is resent.
                            if (this.runningThreadActivated)
                                {
                                if (debug)
                                    System.out.println("WNBeltRunningThread: After 20 sec : R E S T A R T   move command: ");
                                try
                                    {
                                    // restart move - send command
                                    if (currentDirection)
                                    {
                                        if (debug)
                                            System.out.println("WNBeltRunningThread: restarting belt forward (speed=" + 
                                                convertSpeedText(speedParameter) + ")");
                                    }
                                    else
                                    {
                                        if (debug)
                                            System.out.println("WNBeltRunningThread: restart belt backward (speed=" + 
                                               convertSpeedText(speedParameter) + ")");                                    
                                    }
                                    // Resends beltspeed as the last move stored it, direction
                                    // included; currentDirection only selects the debug text.
                                    String s = "" + ESC + CMD_ControlMotors + (char)beltNumber + beltspeed;
                                    buffer = convertBuffer(s);
                                    try
                                    {
                                        sendCommand(buffer, 3000);
                                    }
                                    catch (JposException je)
                                    {
                                        throw new JposException(je.getErrorCode(),
                                            je.getErrorCodeExtended(),
                                             "WNBeltRunningThread: sendCommand() fails: " + je.getMessage(), je);
                                    }   
                                    }
                                catch (JposException je)
                                    {
                                    try
                                        {
                                        // A failed resend sets runningThreadShouldFinish, so the
                                        // thread ends after this pass. No further resends happen
                                        // until the device is enabled again, which creates a new
                                        // thread.
                                        runningThreadShouldFinish = true;
                                        throw new JposException(je.getErrorCode(),
                                                                je.getErrorCodeExtended(),
                                                                "???? EXCEPTION: " + je.getMessage(),
                                                                je);
                                        }
                                    catch (JposException y)
                                        {
                                        y.printStackTrace();
                                        }
                                    }
                                if (debug)
                                    System.out.println("WNBeltRunningThread(): Restart move completed **** B R E A K  !");
                                }

                            }
                            // break while (runningThreadActivated)
                            break;
                            }
                        if (debug)
                        {
                            System.out.println("break while (true) OK ! **** !  ! **** !  ! **** !");
                        }
                        }
                    try
                        {
                        sleep(100);
                        }
                    catch (InterruptedException e)
                        {}
                    }
                }
            }

    public void deleteInstance()
        {
        }
    }
