/*
 * Stand-in for the adapter to the outside management service (CIM), which is not available
 * here. It keeps the monitoring and inventory entries it is given and
 * is enabled until it is disposed.
 */
package com.wn.rdbd.dmi;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JavaCIMAdapter {

  private final String category;
  private final String name;
  private boolean enabled = true;
  private final List<String> monitoringEntries = new ArrayList<String>();
  private final Map<String, String> pendingInventory = new LinkedHashMap<String, String>();
  private final Map<String, String> inventory = new LinkedHashMap<String, String>();

  public JavaCIMAdapter(String category, String name) {
    this.category = category;
    this.name = name;
  }

  public synchronized boolean getEnabled() {
    return enabled;
  }

  public synchronized void dispose() {
    enabled = false;
  }

  public synchronized void addMonitoringEntry(int type, int code, int extendedCode, String text, String detail) {
    if (enabled)
      monitoringEntries.add(category + "/" + name + " " + type + "," + code + "," + extendedCode + ": " + text
          + (detail == null || detail.length() == 0 ? "" : " (" + detail + ")"));
  }

  /** takes effect with the next updateInventoryEntries() */
  public synchronized void setInventoryEntry(String key, String value) {
    if (enabled)
      pendingInventory.put(key, value);
  }

  public synchronized void updateInventoryEntries() {
    inventory.putAll(pendingInventory);
    pendingInventory.clear();
  }
}
