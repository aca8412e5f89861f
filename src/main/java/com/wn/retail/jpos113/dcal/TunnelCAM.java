/*
 * Wraps a native camera interface behind JNI methods and turns negative native return codes into
 * exceptions. The constructor loads the native library on first use and then opens the device. The
 * read, write, flush, getState, waitForImage, waitForImageID and waitForState methods check a
 * per-instance open flag, which close clears. Images arrive either through waitForImage, which
 * gets a length from native code and copies the image into the caller's buffer, or through
 * waitForImageID followed by getPicture. The info, size and event methods call native code without
 * checking the open flag.
 */
package com.wn.retail.jpos113.dcal;

public class TunnelCAM {

    /**
     * Status values are zero or negative; the methods below treat any negative native result as a
     * failure.
     */
    public final static int SUCCESS = 0;

    public final static int ERR_ALREADY_OPEN = -1;

    public final static int ERR_NOT_OPEN = -2;

    public final static int ERR_CLOSED = -3;

    public final static int ERR_FAIL = -4;

    /**
     * Static, so it is shared by all instances: only the first constructed instance attempts the
     * library load, even if that attempt fails.
     */
    private static boolean isFirst = true;

    /**
     * Set only after a successful Nopen and cleared only after a successful Nclose.
     */
    private boolean isOpened = false;

    private native int Nopen(String dllName, String FilePrefix, int MaxPicNumber);

    private native int Nclose();

    private native int Nread(byte[] buffer, int offset, int len, int timeout);

    private native int Nwrite(byte[] buffer, int offset, int len, int timeout);

    private native int Nflush(int timeout);

    private native int NgetState();

    private native int NwaitForState(int timeout);

    private native int NwaitForImage(int timeout);

    private native long[] NCAMInfo();

    private native long NImageNr();

    private native int NBits();

    private native int NSizeX();

    private native int NSizeY();

    private native int NSetEvent(int eMask);

    private native byte[] NCamImage(int cam_size);

    private native byte[] NgetPicture(int buffer, int image_number);

    public TunnelCAM(String dllName, String FilePrefix, int MaxPicNumber) throws Exception {

        // The library must be loaded before Nopen runs; otherwise the native call raises
        // UnsatisfiedLinkError.
        ConditionalLoadNative();

        if (this.isOpened) {
            throw new Exception("CAM Device is already opened.");
        } else {
            if (FilePrefix == null) {
                throw new Exception("Picture file prefix == NULL");
            }

            int ret = Nopen(dllName, FilePrefix, MaxPicNumber);
            // Zero or a positive result counts as success, and only then is the instance marked
            // open.
            if (ret < 0) {
                throw new Exception("cannot open CAM JNI-Nopen");
            }
            this.isOpened = true;
        }
    }

    public void close() throws Exception {
        // If Nclose fails, the flag stays true, so close can be called again.
        if (this.isOpened) {
            int ret = Nclose();
            if (ret < 0) {
                throw new Exception("TunnelCAM-close Camera Device cannot close port");
            }
            this.isOpened = false;
        } else {
            throw new Exception("TunnelCAM-close Camera Device not opened.");
        }

    }

    public int read(byte[] buffer, int offset, int len, int timeout) throws Exception {
        if (this.isOpened) {
            // Checks only the upper end of the range: with a 100-byte buffer, offset 90 and len 20
            // give 110 > 100, so the call throws.
            if ((offset + len) > buffer.length) {
                throw new Exception("TunnelCAM-read Camera Device buffer error: offset + len > sizeof(buffer)");
            }
            int ret = Nread(buffer, offset, len, timeout);
            if (ret < 0) {
                throw new Exception("TunnelCAM-read Barcode Device cannot read from port");
            }
            // The non-negative native result is returned unchanged.
            return ret;
        } else {
            throw new Exception("TunnelCAM-read Camera Device not opened.");
        }
    }

    public int write(byte[] buffer, int offset, int len, int timeout) throws Exception {
        if (this.isOpened) {
            if ((offset + len) > buffer.length) {
                throw new Exception("TunnelCAM-write Camera Device buffer error: offset + len > sizeof(buffer)");
            }
            int ret = Nwrite(buffer, offset, len, timeout);
            if (ret < 0) {
                throw new Exception("TunnelCAM-write Camera Device cannot write to Camera device");
            }
            return ret;
        } else {
            throw new Exception("TunnelCAM-write Camera Device not opened.");
        }
    }

    public int flush(int periode) throws Exception {
        if (this.isOpened) {
            // The timeout value goes straight to the native flush.
            int ret = Nflush(periode);
            if (ret < 0) {
                throw new Exception("TunnelCAM-flush Camera Device cannot reset to camera device");
            }
            return ret;
        } else {
            throw new Exception("TunnelCAM-flush Camera Device not opened.");
        }
    }

    public int getState() throws Exception {
        if (this.isOpened) {
            int ret = NgetState();
            if (ret < 0) {
                throw new Exception("TunnelCAM-getState Barcode Device cannot read status from barcode device");
            }
            return ret;
        } else {
            throw new Exception("TunnelCAM-getState Camera Device not opened.");
        }
    }

    public int waitForImage(byte[] cam_image, int timeout) throws Exception {
        byte[] tcam_image = null;
        int tlength = 0;

        if (this.isOpened) {
            // A negative result is an error code and zero means no image. A positive result is the
            // image length in bytes.
            tlength = NwaitForImage(timeout);
            if (tlength < 0) {
                throw new Exception("TunnelCAM-waitImage with error" + tlength);
            } else if (tlength == 0) {
                // With zero, cam_image is left untouched.
                return tlength;
            } else if (tlength > cam_image.length) {
                throw new Exception("TunnelCAM-waitImage buffer overflow " + tlength + "> your buffer " + cam_image.length);
            } else {
                // One byte more than the image length is requested. The loop copies up to the
                // shorter of the returned array and cam_image.
                tcam_image = NCamImage(tlength + 1);
                for (int i = 0; i < tcam_image.length && i < cam_image.length; i++) {
                    cam_image[i] = tcam_image[i];
                }
            }
            return tlength;
        } else {
            throw new Exception("TunnelCAM-waitImage Device not opened");
        }
    }

    public int waitForImageID(int timeout) throws Exception {

        if (this.isOpened) {
            // Returns the native value raw, negatives included, and copies no image data.
            return NwaitForImage(timeout);

        } else {
            throw new Exception("TunnelCAM-waitImage Device not opened");
        }

    }

    public long[] getCAMInfo() {
        return NCAMInfo();
    }

    public int getPicture(int tlength, int picID, byte[] cam_image) {
        byte[] tcam_image = null;
        int i = 0;

        // The tlength argument is passed as the native buffer argument. Copying stops at tlength
        // bytes or at the first zero byte, whichever comes first. For example, a zero at index 40
        // with tlength 100 returns 40.
        tcam_image = NgetPicture(tlength, picID);
        for (i = 0; (i < tlength) && tcam_image[i] != 0; i++) {
            cam_image[i] = tcam_image[i];
        }
        return i;
    }

    public long getCAMTransNumber() {
        return (NImageNr());
    }

    public int getCAMBits() {
        return (NBits());
    }

    public int getCAMSizeX() {
        return (NSizeX());
    }

    public int getCAMSizeY() {
        return (NSizeY());
    }

    public int waitForState(int periode) throws Exception {

        if (this.isOpened) {
            int state = NwaitForState(periode);
            if (state < 0) {
                // The negative native code is included in the message.
                throw new Exception("TunnelCAM-waitState Camera Device state wait error: " + state);
            }
            return state;
        } else {
            throw new Exception("TunnelCam-waitState Camera Device not opened");
        }
    }

    public int camSetEvent(int eMask) {

        return NSetEvent(eMask);
    }

    private void ConditionalLoadNative() {
        if (isFirst == true) {

            /*
             * Loads the native library WNTunnelCAM2Java once; load failures
             * are only reported on the console.
             */

            try {
                System.loadLibrary("WNTunnelCAM2Java");
            } catch (SecurityException se) {
                System.out.println("TunnelCAM SecurityException : cannot load library WNTunnelCAM2Java, " + se.getMessage());
            } catch (UnsatisfiedLinkError ule) {
                System.out.println("TunnelCAM UnsatisfiedLinkError : cannot load library WNTunnelCAM2Java, " + ule.getMessage());
            }

            // Cleared whether or not the load succeeded, so a failed load is never retried.
            isFirst = false;
        }
    }
}
