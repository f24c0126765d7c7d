/*
 * Callback that receives event bits from BioB; implementations must also be an Android Context.
 */
package com.valreren;

public interface BioBSdk {
	public void eventCallBack(int event);
}
