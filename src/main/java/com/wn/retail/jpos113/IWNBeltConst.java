package com.wn.retail.jpos113;

import jpos.JposConst;

/**
 * The JavaPOS constants (JPOS_...) the belt services use unqualified.
 */
public interface IWNBeltConst extends JposConst {
}
