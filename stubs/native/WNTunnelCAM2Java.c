/*
 * Stand-in for the native library WNTunnelCAM2Java, the driver of the scanner tunnel's camera
 * (device and driver cannot be had). It implements the native methods of
 * com.wn.retail.jpos113.dcal.TunnelCAM that WNScannerTunnel reaches. Build:
 *   gcc -shared -fPIC -pthread -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *       -o libWNTunnelCAM2Java.so WNTunnelCAM2Java.c
 *
 * The library name Nopen gets (the CAM entry's camLibrary) is taken as the file or FIFO the
 * camera's pictures are announced on (created if missing). Each line written after the device
 * has been enabled is one picture:
 *   [w=<width>] [h=<height>] [bits=8|24]      (default 640 x 480, 8 bits)
 * Empty lines and lines starting with '#' are skipped. For each picture the stand-in writes a
 * blank (white) placeholder picture "<FilePrefix><number>.pgm" (".ppm" for 24 bits) and reports
 * that file name as the picture data. Picture numbers count up from 1 for the process; the last
 * MaxPicNumber pictures can be fetched by number (NgetPicture). Event bit 1 ends a picture wait,
 * bit 2 a state wait.
 */
#include "tunnel_feed.h"

#define NAME_LEN 512

static char prefix[NAME_LEN];
static int maxPics = 0;
static char (*names)[NAME_LEN] = NULL; /* ring of the last maxPics picture names */
static long *nrs = NULL;
static long picNr = 0;
static long info[4];                   /* picture number, bits, size x, size y */
static char last[NAME_LEN];

/* writes the placeholder picture of the line's size; returns the name's length or ERR_FAIL */
static int takePicture(char *line) {
  long w = 640, h = 480, bits = 8, y;
  char *tok, *save = NULL, *row;
  FILE *f;
  for (tok = strtok_r(line, " \t", &save); tok != NULL; tok = strtok_r(NULL, " \t", &save)) {
    if (strncmp(tok, "w=", 2) == 0) w = strtol(tok + 2, NULL, 10);
    else if (strncmp(tok, "h=", 2) == 0) h = strtol(tok + 2, NULL, 10);
    else if (strncmp(tok, "bits=", 5) == 0) bits = strtol(tok + 5, NULL, 10);
  }
  if (w <= 0 || h <= 0 || (bits != 8 && bits != 24)) return ERR_FAIL;
  picNr++;
  snprintf(last, sizeof last, "%s%ld.%s", prefix, picNr, bits == 8 ? "pgm" : "ppm");
  f = fopen(last, "wb");
  if (f == NULL) return ERR_FAIL;
  fprintf(f, "P%d\n%ld %ld\n255\n", bits == 8 ? 5 : 6, w, h);
  row = malloc(w * (bits / 8));
  memset(row, 0xff, w * (bits / 8));
  for (y = 0; y < h; y++) fwrite(row, 1, w * (bits / 8), f);
  free(row);
  if (fclose(f) != 0) return ERR_FAIL;
  strcpy(names[picNr % maxPics], last);
  nrs[picNr % maxPics] = picNr;
  info[0] = picNr; info[1] = bits; info[2] = w; info[3] = h;
  return (int) strlen(last);
}

JNIEXPORT jint JNICALL Java_com_wn_retail_jpos113_dcal_TunnelCAM_Nopen(JNIEnv *env, jobject o, jstring dllName,
    jstring FilePrefix, jint MaxPicNumber) {
  const char *feedName, *pre;
  int rc;
  if (feed.fd >= 0) return ERR_ALREADY_OPEN;
  if (dllName == NULL || FilePrefix == NULL) return ERR_FAIL;
  feedName = (*env)->GetStringUTFChars(env, dllName, NULL);
  pre = (*env)->GetStringUTFChars(env, FilePrefix, NULL);
  pthread_mutex_lock(&feed.lock);
  rc = feed_open(feedName);
  snprintf(prefix, sizeof prefix, "%s", pre);
  maxPics = MaxPicNumber > 0 ? MaxPicNumber : 1;
  free(names); free(nrs);
  names = calloc(maxPics, NAME_LEN);
  nrs = calloc(maxPics, sizeof(long));
  memset(info, 0, sizeof info);
  last[0] = 0;
  pthread_mutex_unlock(&feed.lock);
  (*env)->ReleaseStringUTFChars(env, dllName, feedName);
  (*env)->ReleaseStringUTFChars(env, FilePrefix, pre);
  return rc < 0 ? ERR_NOT_OPEN : SUCCESS;
}

JNIEXPORT jint JNICALL Java_com_wn_retail_jpos113_dcal_TunnelCAM_Nclose(JNIEnv *env, jobject o) {
  return feed_close();
}

JNIEXPORT jint JNICALL Java_com_wn_retail_jpos113_dcal_TunnelCAM_Nflush(JNIEnv *env, jobject o, jint timeout) {
  return feed_flush();
}

JNIEXPORT jint JNICALL Java_com_wn_retail_jpos113_dcal_TunnelCAM_NSetEvent(JNIEnv *env, jobject o, jint eMask) {
  return feed_set_event(eMask);
}

/* the state is the number of the last picture */
JNIEXPORT jint JNICALL Java_com_wn_retail_jpos113_dcal_TunnelCAM_NwaitForState(JNIEnv *env, jobject o, jint timeout) {
  jint rc = feed_wait_state(timeout);
  return rc < 0 ? rc : (jint) info[0];
}

/* length of the next picture's data (its file name); 0 for an event or the timeout */
JNIEXPORT jint JNICALL Java_com_wn_retail_jpos113_dcal_TunnelCAM_NwaitForImage(JNIEnv *env, jobject o, jint timeout) {
  return feed_wait_item(timeout, takePicture);
}

JNIEXPORT jlongArray JNICALL Java_com_wn_retail_jpos113_dcal_TunnelCAM_NCAMInfo(JNIEnv *env, jobject o) {
  return feed_info(env, info, 4);
}

static jbyteArray nameArray(JNIEnv *env, jint size, const char *name) {
  jbyteArray a = (*env)->NewByteArray(env, size);   /* zero filled */
  int n = (int) strlen(name);
  (*env)->SetByteArrayRegion(env, a, 0, n < size ? n : size, (const jbyte *) name);
  return a;
}

JNIEXPORT jbyteArray JNICALL Java_com_wn_retail_jpos113_dcal_TunnelCAM_NCamImage(JNIEnv *env, jobject o, jint cam_size) {
  jbyteArray a;
  pthread_mutex_lock(&feed.lock);
  a = nameArray(env, cam_size, last);
  pthread_mutex_unlock(&feed.lock);
  return a;
}

/* the file name of picture image_number, all zero when it is not among the last MaxPicNumber */
JNIEXPORT jbyteArray JNICALL Java_com_wn_retail_jpos113_dcal_TunnelCAM_NgetPicture(JNIEnv *env, jobject o, jint buffer,
    jint image_number) {
  jbyteArray a;
  pthread_mutex_lock(&feed.lock);
  a = nameArray(env, buffer, (maxPics > 0 && image_number > 0 && nrs[image_number % maxPics] == image_number)
      ? names[image_number % maxPics] : "");
  pthread_mutex_unlock(&feed.lock);
  return a;
}
