/*
 * Stand-in for ksoap2's MarshalBase64 (no registry serves ksoap2): once registered, an envelope
 * writes byte[] values as base64 text.
 */
package org.ksoap2.serialization;

public class MarshalBase64 {
	public void register(SoapSerializationEnvelope oEnvelope) {
		oEnvelope.m_bBase64 = true;
	}
}
