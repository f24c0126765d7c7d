package com.nortatec.android.fingerlookupvmw;

/*
 * Names of the finger positions the VMw reports: 0 unknown, 1-5 right thumb to little, 6-10 left
 * thumb to little.
 */
public class fingerPos {
	public String[] fPos = { "Unknown finger", "Right thumb", "Right index", "Right middle", "Right ring",
			"Right little", "Left thumb", "Left index", "Left middle", "Left ring", "Left little" };
}
