/*
 * Stand-in helper, shared by the stand-ins for the scanner tunnel's native driver libraries
 * WNTunnelBCR2Java and WNTunnelCAM2Java (the devices and their drivers cannot be had).
 *
 * A feed is a file or FIFO that a test or user writes lines to; the stand-in reads it like
 * "tail -f": lines present when the device is flushed are skipped, later lines are delivered one
 * by one. Waits poll the feed and end early when the Java side sets the matching event bit.
 */
#ifndef TUNNEL_FEED_H
#define TUNNEL_FEED_H

#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define FEED_LINE_MAX 4096
#define FEED_POLL_MS 10

typedef struct {
  int fd;                  /* the feed, -1 while closed */
  int outFd;               /* "<feed>.out": bytes written to the device */
  char buf[FEED_LINE_MAX]; /* bytes read but not yet taken */
  int used;
  int events;              /* event bits set by NSetEvent, taken by the waits */
  pthread_mutex_t lock;
} Feed;

static long feed_now_ms(void) {
  struct timespec ts;
  clock_gettime(CLOCK_MONOTONIC, &ts);
  return ts.tv_sec * 1000L + ts.tv_nsec / 1000000L;
}

static int feed_open(Feed *f, const char *path) {
  char out[FEED_LINE_MAX];
  /* O_NONBLOCK: a FIFO opens without a writer and reads never block */
  f->fd = open(path, O_RDONLY | O_NONBLOCK | O_CREAT, 0666);
  if (f->fd < 0) return -1;
  snprintf(out, sizeof out, "%s.out", path);
  f->outFd = open(out, O_WRONLY | O_CREAT | O_APPEND, 0666);
  f->used = 0;
  f->events = 0;
  return 0;
}

static void feed_close(Feed *f) {
  if (f->fd >= 0) close(f->fd);
  if (f->outFd >= 0) close(f->outFd);
  f->fd = f->outFd = -1;
  f->used = 0;
}

/* reads what the feed holds now into buf; caller holds the lock */
static void feed_fill(Feed *f) {
  while (f->used < FEED_LINE_MAX) {
    ssize_t n = read(f->fd, f->buf + f->used, FEED_LINE_MAX - f->used);
    if (n <= 0) break;     /* end of file, no writer or EAGAIN: nothing more now */
    f->used += (int) n;
  }
}

/* discards everything the feed holds now; caller holds the lock */
static void feed_flush(Feed *f) {
  struct stat st;
  f->used = 0;
  if (fstat(f->fd, &st) == 0 && S_ISREG(st.st_mode)) {
    lseek(f->fd, 0, SEEK_END);
  } else {
    feed_fill(f);
    f->used = 0;
  }
}

/* takes the next complete line (without its end) into line; caller holds the lock */
static int feed_take_line(Feed *f, char *line, int size) {
  char *nl;
  feed_fill(f);
  nl = memchr(f->buf, '\n', f->used);
  if (nl == NULL) {
    if (f->used == FEED_LINE_MAX) f->used = 0; /* a line longer than the buffer is dropped */
    return 0;
  }
  int len = (int) (nl - f->buf);
  int n = len < size - 1 ? len : size - 1;
  memcpy(line, f->buf, n);
  line[n] = 0;
  if (n > 0 && line[n - 1] == '\r') line[n - 1] = 0;
  f->used -= len + 1;
  memmove(f->buf, nl + 1, f->used);
  return 1;
}

/*
 * Waits up to timeout ms (negative: no limit) for the event bit or, when line is not NULL, for the
 * next line that is neither empty nor a '#' comment.
 * Returns 1 for a line, 0 for the event or the timeout, -1 when the feed is closed.
 */
static int feed_wait(Feed *f, int eventBit, int timeout, char *line, int size) {
  long end = feed_now_ms() + timeout;
  for (;;) {
    pthread_mutex_lock(&f->lock);
    if (f->fd < 0) { pthread_mutex_unlock(&f->lock); return -1; }
    if (f->events & eventBit) {
      f->events &= ~eventBit;
      pthread_mutex_unlock(&f->lock);
      return 0;
    }
    while (line != NULL && feed_take_line(f, line, size)) {
      char *p = line + strspn(line, " \t");
      if (*p != 0 && *p != '#') { pthread_mutex_unlock(&f->lock); return 1; }
    }
    pthread_mutex_unlock(&f->lock);
    if (timeout >= 0 && feed_now_ms() >= end) return 0;
    usleep(FEED_POLL_MS * 1000);
  }
}

/* raw read of up to len bytes, waiting up to timeout ms for the first one */
static int feed_read(Feed *f, char *dst, int len, int timeout) {
  long end = feed_now_ms() + timeout;
  for (;;) {
    pthread_mutex_lock(&f->lock);
    if (f->fd < 0) { pthread_mutex_unlock(&f->lock); return -1; }
    feed_fill(f);
    if (f->used > 0) {
      int n = f->used < len ? f->used : len;
      memcpy(dst, f->buf, n);
      f->used -= n;
      memmove(f->buf, f->buf + n, f->used);
      pthread_mutex_unlock(&f->lock);
      return n;
    }
    pthread_mutex_unlock(&f->lock);
    if (timeout >= 0 && feed_now_ms() >= end) return 0;
    usleep(FEED_POLL_MS * 1000);
  }
}

/* appends bytes written to the device to "<feed>.out", one write a line */
static int feed_write(Feed *f, const char *src, int len) {
  int ok;
  pthread_mutex_lock(&f->lock);
  ok = f->outFd >= 0 && write(f->outFd, src, len) == len && write(f->outFd, "\n", 1) == 1;
  pthread_mutex_unlock(&f->lock);
  return ok ? len : -1;
}

#endif
