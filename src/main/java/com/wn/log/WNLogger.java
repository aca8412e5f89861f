/*
 * Wraps a java.util.logging Logger so callers log printf-style messages at five levels, from trace
 * (FINER) up to error (SEVERE). Formatting is skipped whenever the level is off.
 */
package com.wn.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logger of the device services: printf style messages on java.util.logging.
 */
public class WNLogger {

  private final Logger logger;

  public WNLogger(Logger logger) {
    this.logger = logger;
  }

  public boolean isTraceEnabled() { return logger.isLoggable(Level.FINER); }

  public boolean isWarnEnabled() { return logger.isLoggable(Level.WARNING); }

  public boolean isErrorEnabled() { return logger.isLoggable(Level.SEVERE); }

  public void trace(String fmt, Object... args) { log(Level.FINER, fmt, args); }

  public void debug(String fmt, Object... args) { log(Level.FINE, fmt, args); }

  public void info(String fmt, Object... args) { log(Level.INFO, fmt, args); }

  public void warn(String fmt, Object... args) { log(Level.WARNING, fmt, args); }

  public void error(String fmt, Object... args) { log(Level.SEVERE, fmt, args); }

  private void log(Level level, String fmt, Object[] args) {
    if (!logger.isLoggable(level))
      return;
    String text;
    try {
      // With no arguments the text is logged as given, so a lone '%' does no harm. A format that
      // does not match its arguments is logged raw instead of throwing.
      text = args.length == 0 ? fmt : String.format(fmt, args);
    } catch (java.util.IllegalFormatException e) {
      text = fmt;
    }
    logger.log(level, text);
  }
}
