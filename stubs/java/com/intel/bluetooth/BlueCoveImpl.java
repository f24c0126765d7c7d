/*
 * Stand-in for BlueCove's BlueCoveImpl (its Android build isn't served): keeps the configuration
 * objects the app hands to the Bluetooth stack, such as the Android context.
 */
package com.intel.bluetooth;

import java.util.HashMap;
import java.util.Map;

public class BlueCoveImpl {
	private static final Map<String, Object> s_oConfig = new HashMap<String, Object>();

	public static synchronized void setConfigObject(String sName, Object oValue) {
		s_oConfig.put(sName, oValue);
	}
}
