/*
 * Stand-in helper, shared by the stand-ins for the scanner tunnel's native driver libraries
 * WNTunnelBCR2Java and WNTunnelCAM2Java (the devices and their drivers cannot be had): the feed
 * each library reads its device's input from, and the native methods both libraries have alike.
 *
 * A feed is a file or FIFO that a test or user writes lines to; the stand-in reads it like
 * "tail -f": lines present when the device is flushed are skipped, later lines are delivered one
 * by one. Waits poll the feed and end early when the Java side sets the matching event bit.
 */
#ifndef TUNNEL_FEED_H
#define TUNNEL_FEED_H

#include <jni.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define SUCCESS 0
#define ERR_ALREADY_OPEN -1
#define ERR_NOT_OPEN -2
#define ERR_CLOSED -3
#define ERR_FAIL -4

#define FEED_LINE_MAX 4096
#define FEED_POLL_MS 10

typedef struct {
  int fd;                  /* the feed, -1 while closed */
  int outFd;               /* where bytes written to the device go, -1 if none */
  char buf[FEED_LINE_MAX]; /* bytes read but not yet taken */
  int used;
  int events;              /* event bits set by NSetEvent, taken by the waits */
  pthread_mutex_t lock;
} Feed;

/* the one device of the library */
static Feed feed = { -1, -1, {0}, 0, 0, PTHREAD_MUTEX_INITIALIZER };

static long feed_now_ms(void) {
  struct timespec ts;
  clock_gettime(CLOCK_MONOTONIC, &ts);
  return ts.tv_sec * 1000L + ts.tv_nsec / 1000000L;
}

/* opens the feed (created if missing); caller holds the lock */
static int feed_open(const char *path) {
  /* O_NONBLOCK: a FIFO opens without a writer and reads never block */
  feed.fd = open(path, O_RDONLY | O_NONBLOCK | O_CREAT, 0666);
  feed.used = 0;
  feed.events = 0;
  return feed.fd < 0 ? -1 : 0;
}

/* reads what the feed holds now into buf; caller holds the lock */
static void feed_fill(void) {
  while (feed.used < FEED_LINE_MAX) {
    ssize_t n = read(feed.fd, feed.buf + feed.used, FEED_LINE_MAX - feed.used);
    if (n <= 0) break;     /* end of file, no writer or EAGAIN: nothing more now */
    feed.used += (int) n;
  }
}

/* takes the next complete line (without its end) into line; caller holds the lock */
static int feed_take_line(char *line, int size) {
  char *nl;
  feed_fill();
  nl = memchr(feed.buf, '\n', feed.used);
  if (nl == NULL) {
    if (feed.used == FEED_LINE_MAX) feed.used = 0; /* a line longer than the buffer is dropped */
    return 0;
  }
  int len = (int) (nl - feed.buf);
  int n = len < size - 1 ? len : size - 1;
  memcpy(line, feed.buf, n);
  line[n] = 0;
  if (n > 0 && line[n - 1] == '\r') line[n - 1] = 0;
  feed.used -= len + 1;
  memmove(feed.buf, nl + 1, feed.used);
  return 1;
}

/*
 * Waits up to timeout ms (negative: no limit) for the event bit or, when line is not NULL, for the
 * next line that is neither empty nor a '#' comment.
 * Returns 1 for a line, 0 for the event or the timeout, -1 when the feed is closed.
 */
static int feed_wait(int eventBit, int timeout, char *line, int size) {
  long end = feed_now_ms() + timeout;
  for (;;) {
    pthread_mutex_lock(&feed.lock);
    if (feed.fd < 0) { pthread_mutex_unlock(&feed.lock); return -1; }
    if (feed.events & eventBit) {
      feed.events &= ~eventBit;
      pthread_mutex_unlock(&feed.lock);
      return 0;
    }
    while (line != NULL && feed_take_line(line, size)) {
      char *p = line + strspn(line, " \t");
      if (*p != 0 && *p != '#') { pthread_mutex_unlock(&feed.lock); return 1; }
    }
    pthread_mutex_unlock(&feed.lock);
    if (timeout >= 0 && feed_now_ms() >= end) return 0;
    usleep(FEED_POLL_MS * 1000);
  }
}

/* Nclose: closes the feed (and where written bytes go) */
static jint feed_close(void) {
  pthread_mutex_lock(&feed.lock);
  if (feed.fd < 0) { pthread_mutex_unlock(&feed.lock); return ERR_NOT_OPEN; }
  close(feed.fd);
  if (feed.outFd >= 0) close(feed.outFd);
  feed.fd = feed.outFd = -1;
  feed.used = 0;
  pthread_mutex_unlock(&feed.lock);
  return SUCCESS;
}

/* Nflush: discards everything the feed holds now */
static jint feed_flush(void) {
  struct stat st;
  pthread_mutex_lock(&feed.lock);
  if (feed.fd < 0) { pthread_mutex_unlock(&feed.lock); return ERR_NOT_OPEN; }
  if (fstat(feed.fd, &st) == 0 && S_ISREG(st.st_mode))
    lseek(feed.fd, 0, SEEK_END);
  else
    feed_fill();
  feed.used = 0;
  pthread_mutex_unlock(&feed.lock);
  return SUCCESS;
}

/*
 * NwaitForBarcode/NwaitForImage: waits up to timeout ms for the next line and gives what take makes
 * of it under the lock; 0 when event bit 1 or the timeout ends the wait.
 */
static jint feed_wait_item(jint timeout, int (*take)(char *line)) {
  char line[FEED_LINE_MAX];
  int rc = feed_wait(1, timeout, line, sizeof line);
  if (rc <= 0) return rc < 0 ? ERR_CLOSED : 0;
  pthread_mutex_lock(&feed.lock);
  rc = take(line);
  pthread_mutex_unlock(&feed.lock);
  return rc;
}

/* NwaitForState: waits up to timeout ms for event bit 2; ERR_CLOSED when the feed is closed */
static jint feed_wait_state(jint timeout) {
  return feed_wait(2, timeout, NULL, 0) < 0 ? ERR_CLOSED : SUCCESS;
}

/* NBCRInfo/NCAMInfo: the n info values of the last item as a Java long[] */
static jlongArray feed_info(JNIEnv *env, const long *info, int n) {
  jlongArray a = (*env)->NewLongArray(env, n);
  jlong v[n];
  int i;
  pthread_mutex_lock(&feed.lock);
  for (i = 0; i < n; i++) v[i] = info[i];
  pthread_mutex_unlock(&feed.lock);
  (*env)->SetLongArrayRegion(env, a, 0, n, v);
  return a;
}

/* NSetEvent: sets event bits that end the waits */
static jint feed_set_event(jint bits) {
  pthread_mutex_lock(&feed.lock);
  feed.events |= bits;
  pthread_mutex_unlock(&feed.lock);
  return feed.fd < 0 ? ERR_NOT_OPEN : SUCCESS;
}

#endif
