/*
 * Stand-in for ksoap2's SoapSerializationEnvelope (no registry serves ksoap2). write puts the
 * outgoing SoapObject in a SOAP 1.1 or 1.2 envelope; parse reads a response envelope and makes
 * bodyIn from the first element of its body: a child holding elements becomes a SoapObject, a
 * child holding text only a SoapPrimitive, and each property's type is its value's class.
 */
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlPullParserException;

public class SoapSerializationEnvelope extends SoapEnvelope {
	public boolean dotNet;
	boolean m_bBase64 = false;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object oSoapObject) {
		bodyOut = oSoapObject;
	}

	private String envelopeNamespace() {
		return (version == VER11) ? "http://schemas.xmlsoap.org/soap/envelope/" : "http://www.w3.org/2003/05/soap-envelope";
	}

	public void write(OutputStream oOut) throws IOException {
		SoapObject oRequest = (SoapObject) bodyOut;
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<v:Envelope xmlns:v=\"").append(envelopeNamespace()).append("\"><v:Body>");
		// .NET services want the parameters in the method's namespace; others want them unqualified.
		String sTag = dotNet ? oRequest.getName() : "n0:" + oRequest.getName();
		sb.append('<').append(sTag).append(dotNet ? " xmlns=\"" : " xmlns:n0=\"").append(escape(oRequest.getNamespace())).append("\">");
		PropertyInfo oProperty = new PropertyInfo();
		for (int i = 0; i < oRequest.getPropertyCount(); i++) {
			oRequest.getPropertyInfo(i, oProperty);
			// Each property element is written without an i:type attribute and in the SOAP 1.1
			// case without encoding attributes, unlike ksoap2's SoapSerializationEnvelope, which
			// adds an i:type attribute to each property unless implicitTypes is set.
			sb.append('<').append(oProperty.getName()).append('>');
			sb.append(escape(valueText(oProperty.getValue())));
			sb.append("</").append(oProperty.getName()).append('>');
		}
		sb.append("</").append(sTag).append("></v:Body></v:Envelope>");
		oOut.write(sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	private String valueText(Object oValue) {
		if (oValue == null) {
			return "";
		}
		if (oValue instanceof byte[]) {
			if (!m_bBase64) {
				throw new RuntimeException("Cannot serialize: " + oValue);
			}
			return Base64.getEncoder().encodeToString((byte[]) oValue);
		}
		return oValue.toString();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	public void parse(InputStream oIn) throws IOException, XmlPullParserException {
		Element oBody;
		try {
			DocumentBuilderFactory oFactory = DocumentBuilderFactory.newInstance();
			oFactory.setNamespaceAware(true);
			Element oEnvelope = oFactory.newDocumentBuilder().parse(oIn).getDocumentElement();
			oBody = firstChildElement(oEnvelope, "Body");
		} catch (Exception e) {
			throw new XmlPullParserException("Unreadable SOAP response: " + e.getMessage());
		}
		if (oBody == null) {
			throw new XmlPullParserException("SOAP response without a Body");
		}
		Element oResponse = firstChildElement(oBody, null);
		// A Fault here is thrown straight from parse as a plain IOException carrying the fault's
		// text, unlike ksoap2, which stores a SoapFault in bodyIn and throws it only when
		// getResponse is called.
		if (oResponse != null && oResponse.getLocalName().equals("Fault")) {
			throw new IOException("SOAP Fault: " + oResponse.getTextContent().trim());
		}
		bodyIn = (oResponse == null) ? null : toValue(oResponse);
	}

	private static Element firstChildElement(Element oParent, String sLocalName) {
		for (Node n = oParent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (sLocalName == null || sLocalName.equals(n.getLocalName()))) {
				return (Element) n;
			}
		}
		return null;
	}

	private static Object toValue(Element oElement) {
		if (firstChildElement(oElement, null) == null) {
			return new SoapPrimitive(oElement.getNamespaceURI(), oElement.getLocalName(), oElement.getTextContent());
		}
		SoapObject oObject = new SoapObject(oElement.getNamespaceURI(), oElement.getLocalName());
		for (Node n = oElement.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				Object oValue = toValue((Element) n);
				PropertyInfo oProperty = new PropertyInfo();
				oProperty.setName(n.getLocalName());
				oProperty.setValue(oValue);
				oProperty.setType(oValue.getClass());
				oObject.addProperty(oProperty);
			}
		}
		return oObject;
	}
}
