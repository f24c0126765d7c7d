/*
 * Stand-in for ksoap2's SoapPrimitive (no registry serves ksoap2): an element of a response that
 * holds text only.
 */
package org.ksoap2.serialization;

public class SoapPrimitive {
	private final String m_sValue;

	public SoapPrimitive(String sNamespace, String sName, String sValue) {
		m_sValue = sValue;
	}

	@Override
	public String toString() {
		return m_sValue;
	}
}
