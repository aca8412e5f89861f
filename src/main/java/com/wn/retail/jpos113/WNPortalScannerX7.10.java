package com.wn.retail.jpos113;
import com.wn.retail.jpos113.dcal.DCALX7EventListener;
import com.wn.retail.jpos113.dcal.IRetailDevice;

import jpos.JposConst;
import jpos.ScannerConst;
import jpos.events.StatusUpdateEvent;
import jpos.services.ScannerService113;

public class WNPortalScannerX7 extends WNBaseServiceWNLoggerBased implements ScannerService113, JposConst,
        ScannerConst, DCALX7EventListener {

    private static boolean debug;

    protected boolean opened;

    protected IRetailDevice dcal;

    /**
     * Background thread that tries to re-enable the device while a reconnect
     * is pending.
     */
    public class SocketThread extends Thread {
        /**
         * Volatile so that changes from another thread reach the running loops.
         */
        volatile boolean finSocketThread = false;
        volatile boolean socketThreadActive = false;
        int timerSock;

        @Override
        public void run() {
            logger.trace("SocketThread STARTED ... ");
            while (!finSocketThread) {
                synchronized (syncSocketActive) {
                    try {
                        // Wakes on a notify of syncSocketActive or after 2 s at most, then
                        // rechecks the flags. Interrupts are swallowed, so only finSocketThread
                        // ends this thread.
                        syncSocketActive.wait(2000);
                    } catch (InterruptedException e) {
                    }
                }
                timerSock = reconnectTime;
                while (socketThreadActive) {
                    logger.trace("Socket waiting ...wait %dms before reconnect only for test", timerSock);

                    try {
                        Thread.sleep(timerSock);
                    } catch (InterruptedException e) {
                    }
                    // If the device is closed or the thread is finishing, this leaves the retry
                    // loop without clearing socketThreadActive, so retries resume on the next
                    // outer pass.
                    if (opened && !finSocketThread) {
                        logger.trace("--- SocketThread Try reconnect ---");
                        try {
                            logger.trace("socketActive try enable...");
                            dcal.enable();
                            if (dcal.isEnabled()) {
                                logger.debug("dcal is enabled...");
                                if (powerNotify == 1) {
                                    powerState = JPOS_PS_ONLINE;
                                    putEvent(new StatusUpdateEvent(callbacks.getEventSource(), JPOS_SUE_POWER_ONLINE), null);
                                }
                                // Clearing the flag stops retries until it is set true again.
                                socketThreadActive = false;
                                break;
                            } else {
                                try {
                                    // Short extra pause when enable() returned but the device is
                                    // still not enabled; the next pass then sleeps timerSock
                                    // again.
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                }
                            }
                        } catch (Exception e) {
                            logger.error("Re connect with error: %s...wait %dsec",
                                    new Object[]{e.getMessage(), Integer.valueOf(reconnectTime)});
                            timerSock = reconnectTime;
                        }
                    } else {
                        break;
                    }
                }
            }
            logger.trace("@@@@@@@@@@ SocketThread Re Connect Thread  background has finished ");
        }
    }

    private Object syncSocketActive = new Object();

    /**
     * Retry interval in milliseconds, so the default of 1000 is 1 s.
     */
    private int reconnectTime = 1000;

    public void run() {
        logger.trace("@@@@@@@@@@---->run() in run type: PortalScanner <------ @@@@@@@@@@@@@@@@@");
    }

}
