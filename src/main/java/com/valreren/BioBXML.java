/*
 * SAX handler that gathers each element's text and, at the end tag, copies selected values into
 * the MobileExtBioBData object it was given. onPut builds one per archive and hands it to an
 * XMLReader, and getBioBData returns that same object.
 */
package com.valreren;

import android.util.Log;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class BioBXML extends DefaultHandler {
//Variable declaration
	
	private static final String TAG = "VMw BioB SDK";
	private static final String vmwRootAttr = "_Config";
	private static final String trans_type = "transaction_type";
	private static final String trans_count = "transaction_count";
	private static final String deviceID = "DeviceID";
	private static final String cmtdeviceID = "vmw-serial";
		
	private MobileExtBioBData extBioBdata;
	/**
	 * Text of the element being parsed; cleared at each start tag and end tag.
	 */
	private StringBuffer elementStr;
	
	
	/**
	 * Zeroes Version, BufferSize and TransactionID of the given object, which must not be null.
	 */
	BioBXML (MobileExtBioBData ExtBioBData) {
		this.extBioBdata = ExtBioBData;	
		
		this.elementStr = new StringBuffer();
		this.extBioBdata.Version = 0;
		this.extBioBdata.BufferSize = 0;
		this.extBioBdata.TransactionID = 0;
	}

	//Return  mobile device supported data structure
	public MobileExtBioBData getBioBData()
	{
		return this.extBioBdata;
	}
	
	public void startDocument() {
	}
	
	public void endDocument() {
	}

	public void startElement(String uri, String name, String qname, Attributes atts) {
		// An element's text starts here, without the layout text before it.
		elementStr.setLength(0);
	}

	//XML elements processed in this function
	public void endElement(String uri, String name, String qname) {
		// Matches on the local name. Any name containing _Config sets CustomerID to the part
		// before it, so X1_Config gives X1; the other fields need exact names.
		String elementName = name;

		if (elementName.indexOf(vmwRootAttr) != -1) {
			int indexConfig = elementName.indexOf(vmwRootAttr);
			extBioBdata.CustomerID = new StringBuffer(elementName.substring(0, indexConfig));
			Log.i(TAG,"BioBXML VMWRoot: " + extBioBdata.CustomerID.toString().trim()) ;			
		} else if (elementName.equals(trans_type)) {
			// The stored text is untrimmed; only the log line trims it.
			extBioBdata.TransactionType = new StringBuffer(elementStr.toString());		
			Log.i(TAG,"BioBXML TransactionType: " + extBioBdata.TransactionType.toString().trim()) ;			
		} else if (elementName.equals(trans_count)) {
		    String tmpStr = elementStr.toString().trim();
			Log.i(TAG,"BioBXML trans_count: " + tmpStr) ;
			// Integer.valueOf throws on non-numeric text, and that exception leaves parse, so
			// onPut answers with an internal error.
			extBioBdata.TransactionID = Integer.valueOf(tmpStr);			
		} else if (elementName.equals(deviceID)) {
			extBioBdata.CustomerDeviceID = new StringBuffer(elementStr.toString()); 
			Log.i(TAG,"BioBXML CustomerDeviceID: " + extBioBdata.CustomerDeviceID.toString().trim()) ;			
		} else if (elementName.equals(cmtdeviceID)) {
			extBioBdata.CMTDeviceID = new StringBuffer(elementStr.toString());
			Log.i(TAG,"BioBXML CmtDeviceID: " + extBioBdata.CMTDeviceID.toString().trim()) ;			
		}

		if (elementStr.length() > 0) 
			elementStr.delete(0, elementStr.length());
	}

	/**
	 * A parser may split one element's text across several calls, so each slice from start to
	 * start+length is appended rather than replacing the buffer.
	 */
	public void characters(char ch[], int start, int length) {
		int i;
		StringBuffer tempStr = new StringBuffer();		
		for (i = start; i < start + length; i++)
			tempStr.append(ch[i]);
		elementStr.append(tempStr.toString());		
	}	
}
