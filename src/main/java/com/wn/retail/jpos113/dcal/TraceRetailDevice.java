/*
 * Builds a device-layer port from a configuration entry by reflection and formats bytes for
 * traces. The entry's dcalClass value is split at its first blank into class name and parameters,
 * and the class's (String, configuration) constructor is called; every failure comes out as a
 * JposException.
 */
package com.wn.retail.jpos113.dcal;

import java.lang.reflect.InvocationTargetException;

import com.wn.retail.jpos113.OSServiceConfiguration;

import jpos.JposConst;
import jpos.JposException;

/**
 * Creates the DCAL device that a configuration entry names in its property dcalClass
 * ("&lt;class&gt; &lt;params&gt;"; a class name without a package is one of this package).
 */
public class TraceRetailDevice {

  public static IRetailDevice instanciateRetailDevice(String entryName, String traceProfile) throws JposException {
    OSServiceConfiguration config = new OSServiceConfiguration(entryName);
    String dcalClass = config.getValue("dcalClass");
    if (dcalClass == null)
      throw new JposException(JposConst.JPOS_E_NOSERVICE, "configuration entry '" + entryName + "' has no dcalClass");
    dcalClass = dcalClass.trim();
    // Trimmed first so leading blanks do not give an empty class name; "SimpleCommDevice
    // shared,asyncRead" gives class SimpleCommDevice and params "shared,asyncRead", and without a
    // blank the params are "".
    int blank = dcalClass.indexOf(' ');
    String className = blank < 0 ? dcalClass : dcalClass.substring(0, blank);
    String params = blank < 0 ? "" : dcalClass.substring(blank + 1).trim();
    // A name without a dot is taken from this package, e.g.
    // com.wn.retail.jpos113.dcal.SimpleCommDevice.
    if (className.indexOf('.') < 0)
      className = TraceRetailDevice.class.getPackage().getName() + "." + className;
    try {
      return (IRetailDevice) Class.forName(className).getConstructor(String.class, OSServiceConfiguration.class)
          .newInstance(params, config);
    } catch (InvocationTargetException e) {
      // A JposException thrown by the constructor passes through unchanged, so callers see the
      // device's own error code.
      if (e.getCause() instanceof JposException)
        throw (JposException) e.getCause();
      throw new JposException(JposConst.JPOS_E_NOSERVICE, "can't create " + className + ": " + e.getCause(), e);
    } catch (ReflectiveOperationException | ClassCastException e) {
      throw new JposException(JposConst.JPOS_E_NOSERVICE, "can't create " + className + ": " + e, e);
    }
  }

  /** Printable form of bytes: printable ASCII as is, others as &lt;hh&gt;. */
  public static String Byte2String(byte[] data, int offset, int len) {
    StringBuilder sb = new StringBuilder();
    // Stops at the array end even if len reaches past it; bytes 0x41 0x0D give "A<0D>".
    for (int i = offset; i < offset + len && i < data.length; i++) {
      int b = data[i] & 0xff;
      if (b >= 0x20 && b < 0x7f)
        sb.append((char) b);
      else
        sb.append(String.format("<%02X>", b));
    }
    return sb.toString();
  }
}
