/*
 * Stand-in for the native library WNTunnelBCR2Java, the driver of the scanner tunnel's barcode
 * reader (device and driver cannot be had). It implements the native methods of
 * com.wn.retail.jpos113.dcal.TunnelBCR that WNScannerTunnel reaches. Build:
 *   gcc -shared -fPIC -pthread -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *       -o libWNTunnelBCR2Java.so WNTunnelBCR2Java.c
 *
 * Instead of a serial line it reads packets from the file or FIFO named as the port (created if
 * missing), one packet a line, written after the device has been enabled:
 *   [key=value ...] [label ...]
 * Labels are separated by blanks; each is delivered followed by CR. Keys (numbers):
 *   status  packet status, 128 = capture packet (announces a picture frame, X6)
 *   ext     extended status (2 no read, 8 multi item, 16 multi barcode, 32 not matched)
 *   frame   frame number (capture: last + 1, labels: last capture's frame)
 *   cam     camera id (1), count label count (number of labels), nr transaction number (last + 1),
 *   vendor, specific, version (0)
 * Empty lines and lines starting with '#' are skipped. Bytes written to the reader (control
 * strings) are appended to "<port>.out", one write a line. Event bit 1 ends a barcode wait,
 * bit 2 a state wait.
 */
#include "tunnel_feed.h"

/* the last packet: info as NBCRInfo returns it and the label bytes */
static long info[9];          /* nr, vendor, specific, version, status, ext, count, cam, frame */
static char label[FEED_LINE_MAX];
static int labelLen = 0;
static long lastNr = 0, lastFrame = 0;

/* takes the packet; returns the length of its labels */
static int parsePacket(char *line) {
  long v[9] = { lastNr + 1, 0, 0, 0, 0, 0, -1, 1, -1 };
  static const char *keys[9] = { "nr", "vendor", "specific", "version", "status", "ext", "count", "cam", "frame" };
  int labels = 0, i;
  char *tok, *save = NULL;
  labelLen = 0;
  for (tok = strtok_r(line, " \t", &save); tok != NULL; tok = strtok_r(NULL, " \t", &save)) {
    char *eq = strchr(tok, '=');
    for (i = 0; eq != NULL && i < 9; i++) {
      if ((size_t) (eq - tok) == strlen(keys[i]) && strncmp(tok, keys[i], eq - tok) == 0) break;
    }
    if (eq != NULL && i < 9) {
      v[i] = strtol(eq + 1, NULL, 0);
    } else if (labelLen + (int) strlen(tok) + 1 < (int) sizeof label) {
      memcpy(label + labelLen, tok, strlen(tok));
      labelLen += (int) strlen(tok);
      label[labelLen++] = '\r';
      labels++;
    }
  }
  if (v[6] < 0) v[6] = labels;
  if (v[8] < 0) v[8] = v[4] == 128 ? lastFrame + 1 : lastFrame;
  if (v[4] == 128) lastFrame = v[8];
  lastNr = v[0];
  memcpy(info, v, sizeof info);
  return labelLen;
}

JNIEXPORT jint JNICALL Java_com_wn_retail_jpos113_dcal_TunnelBCR_Nopen(JNIEnv *env, jobject o, jstring dllName,
    jstring portName, jint baudrate, jint parity, jint stopbits, jint databits, jint flowControl) {
  const char *port;
  char out[FEED_LINE_MAX];
  int rc;
  if (feed.fd >= 0) return ERR_ALREADY_OPEN;
  if (portName == NULL) return ERR_FAIL;
  port = (*env)->GetStringUTFChars(env, portName, NULL);
  pthread_mutex_lock(&feed.lock);
  rc = feed_open(port);
  if (rc == 0) {
    snprintf(out, sizeof out, "%s.out", port);
    feed.outFd = open(out, O_WRONLY | O_CREAT | O_APPEND, 0666);
  }
  memset(info, 0, sizeof info);
  labelLen = 0;
  pthread_mutex_unlock(&feed.lock);
  (*env)->ReleaseStringUTFChars(env, portName, port);
  return rc < 0 ? ERR_NOT_OPEN : SUCCESS;
}

JNIEXPORT jint JNICALL Java_com_wn_retail_jpos113_dcal_TunnelBCR_Nclose(JNIEnv *env, jobject o) {
  return feed_close();
}

/* appends the command to "<port>.out" as a line; 0 when the reader took the whole command */
JNIEXPORT jint JNICALL Java_com_wn_retail_jpos113_dcal_TunnelBCR_NsendSync(JNIEnv *env, jobject o, jbyteArray buffer,
    jint len, jint timeout) {
  jbyte *b;
  int ok;
  pthread_mutex_lock(&feed.lock);
  if (feed.fd < 0) { pthread_mutex_unlock(&feed.lock); return ERR_NOT_OPEN; }
  b = (*env)->GetByteArrayElements(env, buffer, NULL);
  ok = feed.outFd >= 0 && write(feed.outFd, b, len) == len && write(feed.outFd, "\n", 1) == 1;
  (*env)->ReleaseByteArrayElements(env, buffer, b, JNI_ABORT);
  pthread_mutex_unlock(&feed.lock);
  return ok ? SUCCESS : ERR_FAIL;
}

JNIEXPORT jint JNICALL Java_com_wn_retail_jpos113_dcal_TunnelBCR_Nflush(JNIEnv *env, jobject o, jint timeout) {
  return feed_flush();
}

JNIEXPORT jint JNICALL Java_com_wn_retail_jpos113_dcal_TunnelBCR_NSetEvent(JNIEnv *env, jobject o, jint eNumber) {
  return feed_set_event(eNumber);
}

/* the state is the packet status of the last packet */
JNIEXPORT jint JNICALL Java_com_wn_retail_jpos113_dcal_TunnelBCR_NwaitForState(JNIEnv *env, jobject o, jint timeout) {
  jint rc = feed_wait_state(timeout);
  return rc < 0 ? rc : (jint) info[4];
}

/* length of the next packet's labels (0 for a capture packet, an event or the timeout) */
JNIEXPORT jint JNICALL Java_com_wn_retail_jpos113_dcal_TunnelBCR_NwaitForBarcode(JNIEnv *env, jobject o, jint timeout) {
  return feed_wait_item(timeout, parsePacket);
}

JNIEXPORT jlongArray JNICALL Java_com_wn_retail_jpos113_dcal_TunnelBCR_NBCRInfo(JNIEnv *env, jobject o) {
  return feed_info(env, info, 9);
}

JNIEXPORT jbyteArray JNICALL Java_com_wn_retail_jpos113_dcal_TunnelBCR_NBLabel(JNIEnv *env, jobject o, jint length) {
  jbyteArray a = (*env)->NewByteArray(env, length);
  pthread_mutex_lock(&feed.lock);
  (*env)->SetByteArrayRegion(env, a, 0, length < labelLen ? length : labelLen, (jbyte *) label);
  pthread_mutex_unlock(&feed.lock);
  return a;
}
