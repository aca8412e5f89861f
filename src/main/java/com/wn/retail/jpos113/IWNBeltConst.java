package com.wn.retail.jpos113;

import jpos.BeltConst;
import jpos.JposConst;

/**
 * The JavaPOS constants (JPOS_..., BELT_...) the belt services use unqualified.
 */
public interface IWNBeltConst extends JposConst, BeltConst {
}
