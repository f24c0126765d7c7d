/*
 * Event flags on distinct bits, so several can be OR-ed into one mask.
 */
package com.valreren;

public class enumBioBEvents {
	public final static int BIOB_DATA_AVAILABLE     = 0x0001;
	public final static int BIOB_ACQUISITION_START  = 0x0002;
	public final static int BIOB_ACQUISITION_COMPLETE = 0x0004;
}
