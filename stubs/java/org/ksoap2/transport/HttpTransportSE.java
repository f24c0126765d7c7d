/*
 * Stand-in for ksoap2's HttpTransportSE (no registry serves ksoap2): POSTs an envelope to the URL
 * over HTTP, as SOAP 1.1 (text/xml with a SOAPAction header) or SOAP 1.2 (application/soap+xml),
 * and parses the answer into the envelope. A connect timeout is reported in the words of Android's
 * HTTP stack, which FPS and FIO look for before they retry.
 */
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserException;

public class HttpTransportSE {
	private final String m_sURL;
	private final int m_iTimeout;

	public HttpTransportSE(String sURL, int iTimeout) {
		m_sURL = sURL;
		m_iTimeout = iTimeout;
	}

	public void call(String sSoapAction, SoapEnvelope oEnvelope) throws IOException, XmlPullParserException {
		SoapSerializationEnvelope oSerializationEnvelope = (SoapSerializationEnvelope) oEnvelope;
		URL oURL = new URL(m_sURL);
		HttpURLConnection oConnection = (HttpURLConnection) oURL.openConnection();
		oConnection.setConnectTimeout(m_iTimeout);
		oConnection.setReadTimeout(m_iTimeout);
		oConnection.setRequestMethod("POST");
		oConnection.setDoOutput(true);
		if (oEnvelope.version == SoapEnvelope.VER11) {
			oConnection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
			oConnection.setRequestProperty("SOAPAction", "\"" + sSoapAction + "\"");
		} else {
			oConnection.setRequestProperty("Content-Type", "application/soap+xml;charset=utf-8;action=\"" + sSoapAction + "\"");
		}
		try {
			oConnection.connect();
		} catch (SocketTimeoutException e) {
			int iPort = (oURL.getPort() == -1) ? oURL.getDefaultPort() : oURL.getPort();
			throw new SocketTimeoutException("failed to connect to /" + oURL.getHost() + ":" + iPort + " after " + m_iTimeout + "ms");
		}
		try (OutputStream oOut = oConnection.getOutputStream()) {
			oSerializationEnvelope.write(oOut);
		}
		int iStatus = oConnection.getResponseCode();
		// A SOAP fault comes back with status 500 and is read like any other answer.
		if (iStatus != HttpURLConnection.HTTP_OK && iStatus != HttpURLConnection.HTTP_INTERNAL_ERROR) {
			throw new IOException("HTTP request failed, HTTP status: " + iStatus);
		}
		try (InputStream oIn = (iStatus == HttpURLConnection.HTTP_OK) ? oConnection.getInputStream() : oConnection.getErrorStream()) {
			oSerializationEnvelope.parse(oIn);
		} finally {
			oConnection.disconnect();
		}
	}
}
