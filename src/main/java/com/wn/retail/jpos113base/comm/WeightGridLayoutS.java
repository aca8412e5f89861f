/*
 * Places the components of an AWT container on a fixed grid of equal cells. addLayoutComponent
 * turns each constraint into an array {x, y, xs, ys, ia} kept per component. Size queries take the
 * largest per-cell need over the visible registered components. layoutContainer splits the free
 * space into fractional cells and sets each component's bounds over its span, shrunk by its inset.
 * Components never registered through addLayoutComponent are left where they are.
 */
package com.wn.retail.jpos113base.comm;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * A grid of equal cells, columns by rows. A component takes the cells that its string constraint
 * "x=.. y=.. xs=.. ys=.. ia=.." names: x/y the first cell, xs/ys the span (default 1), ia an inset
 * in pixels on each side (default 0). Spans past the edge are cut at the edge; a component added
 * without a constraint fills the grid.
 */
public class WeightGridLayoutS implements LayoutManager2 {

  private final int columns;
  private final int rows;
  private final Map<Component, int[]> cells = new HashMap<Component, int[]>();

  public WeightGridLayoutS(int columns, int rows) {
    this.columns = columns;
    this.rows = rows;
  }

  public void addLayoutComponent(Component comp, Object constraints) {
    // Without a string constraint the component covers the whole grid; a string constraint starts
    // from a 1x1 span at 0,0.
    int[] c = { 0, 0, columns, rows, 0 };
    if (constraints instanceof String) {
      c[2] = 1;
      c[3] = 1;
      // Tokens are split at blanks, commas or semicolons and keys are matched in any case; tokens
      // without '=' or with an unknown key are ignored, but a value that is not a number throws
      // NumberFormatException.
      StringTokenizer st = new StringTokenizer((String) constraints, " ,;");
      while (st.hasMoreTokens()) {
        String token = st.nextToken();
        int eq = token.indexOf('=');
        if (eq < 0)
          continue;
        int i = java.util.Arrays.asList("x", "y", "xs", "ys", "ia").indexOf(token.substring(0, eq).trim().toLowerCase());
        if (i >= 0)
          c[i] = Integer.parseInt(token.substring(eq + 1).trim());
      }
    }
    // Clamping keeps the span inside the grid: with 4 columns, x=6 xs=3 gives x=3 xs=1, and xs=0
    // becomes 1.
    c[0] = Math.max(0, Math.min(c[0], columns - 1));
    c[1] = Math.max(0, Math.min(c[1], rows - 1));
    c[2] = Math.max(1, Math.min(c[2], columns - c[0]));
    c[3] = Math.max(1, Math.min(c[3], rows - c[1]));
    cells.put(comp, c);
  }

  public void addLayoutComponent(String name, Component comp) {
    addLayoutComponent(comp, (Object) null);
  }

  public void removeLayoutComponent(Component comp) {
    cells.remove(comp);
  }

  private Dimension size(Container parent, boolean preferred) {
    int cellW = 0, cellH = 0;
    for (Component comp : parent.getComponents()) {
      int[] c = cells.get(comp);
      if (c == null || !comp.isVisible())
        continue;
      Dimension d = preferred ? comp.getPreferredSize() : comp.getMinimumSize();
      // Rounds up the width each spanned cell must give: width 100, ia 5, xs 3 gives (100+10+2)/3
      // = 37, and 3*37 = 111 covers the 110 needed.
      cellW = Math.max(cellW, (d.width + 2 * c[4] + c[2] - 1) / c[2]);
      cellH = Math.max(cellH, (d.height + 2 * c[4] + c[3] - 1) / c[3]);
    }
    Insets in = parent.getInsets();
    // All cells are equal, so the grid is the largest cell need times the cell count, plus the
    // container insets.
    return new Dimension(cellW * columns + in.left + in.right, cellH * rows + in.top + in.bottom);
  }

  public Dimension preferredLayoutSize(Container parent) {
    return size(parent, true);
  }

  public Dimension minimumLayoutSize(Container parent) {
    return size(parent, false);
  }

  public Dimension maximumLayoutSize(Container target) {
    return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
  }

  public void layoutContainer(Container parent) {
    Insets in = parent.getInsets();
    // Cell size stays fractional and edges come from rounding each boundary, so neighbours share
    // edges and rounding does not add up: width 100 with 3 columns starts column 1 at 33 and ends
    // it at round(66.67) = 67, so w = 34.
    double cellW = (parent.getWidth() - in.left - in.right) / (double) columns;
    double cellH = (parent.getHeight() - in.top - in.bottom) / (double) rows;
    for (Component comp : parent.getComponents()) {
      int[] c = cells.get(comp);
      // Unlike the size queries, this also places invisible components.
      if (c == null)
        continue;
      int x = in.left + (int) Math.round(c[0] * cellW);
      int y = in.top + (int) Math.round(c[1] * cellH);
      int w = in.left + (int) Math.round((c[0] + c[2]) * cellW) - x;
      int h = in.top + (int) Math.round((c[1] + c[3]) * cellH) - y;
      // The inset is taken off every side; width and height stay at 0 when the inset is larger
      // than the span.
      comp.setBounds(x + c[4], y + c[4], Math.max(0, w - 2 * c[4]), Math.max(0, h - 2 * c[4]));
    }
  }

  public float getLayoutAlignmentX(Container target) {
    return 0.5f;
  }

  public float getLayoutAlignmentY(Container target) {
    return 0.5f;
  }

  public void invalidateLayout(Container target) {
  }
}
