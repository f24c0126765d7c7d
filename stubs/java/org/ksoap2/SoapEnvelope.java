/*
 * Stand-in for ksoap2's SoapEnvelope (no registry serves ksoap2): the SOAP version and the bodies
 * going out and coming in.
 */
package org.ksoap2;

public class SoapEnvelope {
	public static final int VER11 = 110;
	public static final int VER12 = 120;

	public int version;
	public Object bodyIn;
	public Object bodyOut;

	public SoapEnvelope(int version) {
		this.version = version;
	}
}
