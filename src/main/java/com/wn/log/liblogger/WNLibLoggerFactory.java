package com.wn.log.liblogger;

import java.util.logging.Logger;

import com.wn.log.WNLogger;

/**
 * Creates the loggers of the device services; a name with a base name becomes "base.name".
 */
public class WNLibLoggerFactory {

  public static WNLogger getLogger(String name) {
    return new WNLogger(Logger.getLogger(name));
  }

  public static WNLogger getLogger(String baseName, String name) {
    return getLogger(baseName + "." + name);
  }
}
