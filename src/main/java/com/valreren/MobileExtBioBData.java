/*
 * Plain holder filled by BioBXML from pushed XML; there Version and BufferSize are only zeroed.
 */
package com.valreren;

public class MobileExtBioBData {
	public StringBuffer CustomerID;  
	public StringBuffer TransactionType;
	public int TransactionID;
	public StringBuffer CustomerDeviceID;
	public StringBuffer CMTDeviceID;
	public int Version;
	public int BufferSize;
}
