/*
 * Stand-in for Integrated Biometrics' WsqUtilities: no WSQ encoder is served, so compress does no
 * compression and returns the bitmap's gray pixels as a binary PGM (P5), which keeps the size. The
 * FPS stand-in (standin.FPSServer) reads that form to match prints.
 */
package com.integratedbiometrics.NbisUtilities;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class WsqUtilities {
	public static byte[] compress(Bitmap oBitmap, float fBitRate) {
		int iWidth = oBitmap.getWidth();
		int iHeight = oBitmap.getHeight();
		int[] oPixels = new int[iWidth * iHeight];
		oBitmap.getPixels(oPixels, 0, iWidth, 0, 0, iWidth, iHeight);
		ByteArrayOutputStream oOut = new ByteArrayOutputStream();
		byte[] oHeader = ("P5\n" + iWidth + " " + iHeight + "\n255\n").getBytes(StandardCharsets.US_ASCII);
		oOut.write(oHeader, 0, oHeader.length);
		for (int iPixel : oPixels) {
			oOut.write((Color.red(iPixel) * 299 + Color.green(iPixel) * 587 + Color.blue(iPixel) * 114) / 1000);
		}
		return oOut.toByteArray();
	}
}
