/*
 * Runs a Bluetooth OBEX server that receives pushed zip archives and splits them into XML metadata
 * and binary records. It also sends one file to a nearby device whose friendly name starts with
 * VM. Open starts the server thread in run, and its accepted sessions call onPut, which fills the
 * vector and data object given to RegisterDeviceCallback and reports progress through the BioBSdk
 * event callback. SetOutputData starts discovery, and the DiscoveryListener callbacks end in
 * servicesDiscovered, which launches an obClientInner thread that pushes the buffered bytes.
 * getImages turns one received record into BMP finger images.
 */
package com.valreren;

import android.content.Context;
import android.util.Log;

import com.intel.bluetooth.BlueCoveImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.bluetooth.BluetoothConnectionException;
import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.obex.ClientSession;
import javax.obex.HeaderSet;
import javax.obex.Operation;
import javax.obex.ResponseCodes;
import javax.obex.ServerRequestHandler;
import javax.obex.SessionNotifier;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class BioB extends ServerRequestHandler implements Runnable, DiscoveryListener {
	/**
	 * Bit mask of the events the caller registered; onPut raises an event only when its bit is set
	 * here.
	 */
	int BiobEventsCalled = 0;		//Events already called in HL already
	/**
	 * Bit mask of the enumBioBEvents flags this class can raise, fixed in the constructor;
	 * registration is refused for any other bit.
	 */
	int BioEventsSupported = 0; 	//Events supported by Mobile Vendor
	private static final String TAG = "VMw BioB SDK";
	static final int obexuid = 0x1105;		//Obex server UID
	private static final String obex_UUID = "bb886aeb36b54c858652c823d300997e";
	String fileName;
	Thread t;
	/**
	 * Loop flag of the server thread; it is volatile so that run sees a Close made on another
	 * thread.
	 */
	private volatile boolean execute;
	private volatile boolean serverStatus;
	Vector<byte[]> vFir;
	private MobileExtBioBData extBioBData=null;
	/**
	 * Opened once by run and reused for every accept; run and stopObexServer touch it only under
	 * this object's lock.
	 */
	SessionNotifier sessionNotifier;
	Connection clientConn;
	byte[] sendbuffer;
	static final String serviceName = "MOBILE OBEX PUSH PROFILE";
	/**
	 * Connection URL of the OBEX Push service found by servicesDiscovered, read later by the
	 * client thread.
	 */
	String cs = null;
	/**
	 * Target device for sending; it keeps its value between SetOutputData calls, so a device found
	 * earlier is reused when no listed device matches.
	 */
	RemoteDevice remDev = null;
	obClientInner oc;

	private int tryTimesStop = 0;
	
	BioBSdk bioSdk;
	Context context;


	public BioB(BioBSdk sdk)
	{
		this.bioSdk = sdk;
		// The SDK object must also be an Android Context, or this cast throws ClassCastException.
		this.context = (Context)sdk;
		//set events supported by this Sdk
		BioEventsSupported |= enumBioBEvents.BIOB_DATA_AVAILABLE;
		BioEventsSupported |= enumBioBEvents.BIOB_ACQUISITION_START;
		BioEventsSupported |= enumBioBEvents.BIOB_ACQUISITION_COMPLETE;
		serverStatus = false;
		// BlueCove needs the Android context before any Bluetooth call, and run and discovery make
		// those calls later.
		BlueCoveImpl.setConfigObject("bluecove.android.context", context);
	}
	
	//Called by SDK layer to open biosdk
	public void Open(){
		t = new Thread(this);
		// execute is set before start, so the new thread's loop sees true on its first check.
		execute = true;
		serverStatus = true;
		t.start();
	}
	
	//Called by SDK layer to close biosdk
	public void Close(){
		// Only a running server is stopped; execute is cleared first so the loop leaves once the
		// connections are closed.
		if (serverStatus) {
			this.stopExecuting();
			this.stopObexServer();
		}
		serverStatus = false;
	}
	
	public void CloseClient(){
		// Disconnects the current client session and drops it, so the next servicesDiscovered
		// starts a new client thread.
		if(oc!=null) {
			oc.CloseObexClient();
			oc = null;
		}
	}
	
	//Register Callback to SDK to notify caller with events reported by mobile device
	public boolean RegisterDeviceCallback (int EventRegistered, Vector<byte[]> Fir, MobileExtBioBData ExtBioBData){
		// Accepts only if every requested bit is supported: 0x0003 passes against the supported
		// 0x0007, while 0x0008 is refused. Bits add up over calls, but each success replaces the
		// vector and data object that onPut fills, so a success must come before any push arrives.
		if((BioEventsSupported&EventRegistered)==EventRegistered){
			BiobEventsCalled |= EventRegistered;
			this.vFir = Fir;
			this.extBioBData = ExtBioBData;
			return(true);
		}
		else
			return(false);
	}
	
	//SDK layer calls this function to send data blob to the device
	public boolean SetOutputData(byte[] RtnData, String FileName){
		boolean success = false;
		
		// Only names ending in JPG, BMP, PNG or TXT in any case are sent; for example scan.Png
		// becomes SCAN.PNG and matches. Any other name returns false without touching Bluetooth.
		if(FileName.toUpperCase(Locale.getDefault()).endsWith("JPG")||FileName.toUpperCase(Locale.getDefault()).endsWith("BMP")||
				FileName.toUpperCase(Locale.getDefault()).endsWith("PNG")||FileName.toUpperCase(Locale.getDefault()).endsWith("TXT")) {
			sendbuffer = RtnData;
			fileName = FileName;
			if(oc!=null) {
				// Dropping the old client lets servicesDiscovered start a new sending thread for
				// this buffer.
				oc=null;
			}
			try {
				startDiscoverService();
			} catch (IOException e) {
				Log.e(TAG, "Exception on startDiscoverService " + e);
				return(false);
			}

			// True means discovery started, not that the file was delivered; the transfer runs
			// later on the client thread.
			success = true;
		}			
		
		return(success);
	}

	/**
	 * Looks for a target among PREKNOWN devices, then CACHED ones, picking the last whose name
	 * starts with VM, and starts a search for the OBEX Object Push service on it. Only when no
	 * device is known does it start a general inquiry, whose callbacks deviceDiscovered and
	 * inquiryCompleted continue the search.
	 */
	private void startDiscoverService() throws BluetoothStateException, BluetoothConnectionException {
	    UUID[] uuidSet = new UUID[1];
	    uuidSet[0]=new UUID(obexuid); //Obex Object Push UUID

	    LocalDevice ld = LocalDevice.getLocalDevice();
	    DiscoveryAgent agent = ld.getDiscoveryAgent();
		try {
			RemoteDevice[] rd = agent.retrieveDevices(DiscoveryAgent.PREKNOWN);
			for(int i=0; rd!=null && i<rd.length; i++) {
			        String name = rd[i].getFriendlyName(false);
			        if (name == null) {
			        	Log.i(TAG, "Retrieve Devices- no friendly name");
			        } else if(name.startsWith("VM"))  {
			           	remDev = rd[i];
			            Log.i(TAG, "Remote device: " + name );
			        }
	        }
			if(remDev != null) {
				agent.searchServices(null, uuidSet, remDev, this);
			}
			else {
				rd = agent.retrieveDevices(DiscoveryAgent.CACHED);
				for(int i=0; rd!=null && i<rd.length; i++) {
				        String name = rd[i].getFriendlyName(false);
				        if (name == null) {
				           	Log.i(TAG, "Retrieve Devices- no friendly name");
				        } else if(name.startsWith("VM")) {
				           	remDev = rd[i];
				            Log.i(TAG, "Remote device: " + name );
				        }
				}
				if(remDev != null) {
					agent.searchServices(null, uuidSet, remDev, this);
				}				
			}
		} catch (Exception e) {
			// Errors while listing devices are only logged; the inquiry below still runs if no
			// device was chosen.
			Log.e(TAG, "Exception on SendData : " + e );
		}

		if(remDev == null) {
			Log.i(TAG, "start device Inquiry ");
			agent.startInquiry(DiscoveryAgent.GIAC, this);
		}
	}
	
	//Obex calls the onGet function to be supported by each vendor. The return data is further processed.
	public int onGet(Operation op) {
		return 0;
	}

	//Obex calls the onPut function to be supported by each vendor. The return data is further processed.
		public int onPut(Operation op)
		{
			    InputStream inStream = null;
				    HeaderSet headers = null;
				
				    try{
				    	// Events fire in this order, each only if registered: acquisition start,
				    	// then acquisition complete once the bytes are read, then data available
				    	// once the archive is unpacked.
				    	if((BiobEventsCalled&enumBioBEvents.BIOB_ACQUISITION_START)==enumBioBEvents.BIOB_ACQUISITION_START) {//event
				    		this.bioSdk.eventCallBack(enumBioBEvents.BIOB_ACQUISITION_START);					            
					    }
						headers = op.getReceivedHeaders();
					    // The name is only logged; the payload is read as a zip archive whatever
					    // it is called.
					    String fileNameRec = (String)headers.getHeader(HeaderSet.NAME);
					    Log.i(TAG, "received file: " + fileNameRec);
					
						inStream = op.openInputStream();
						ByteArrayOutputStream outFile=new ByteArrayOutputStream();
			
						int b;
						// The LENGTH header bounds the read; if it is missing, the unboxing throws
						// and the catch answers with an internal error.
						int datalength = (int)((Long)headers.getHeader(HeaderSet.LENGTH)).doubleValue();
						for (int n=1;n<=datalength;n++) {
							b=inStream.read();
							// A stream that ends early gives fewer bytes instead of an error.
							if (b == -1) {
								break;
							}
							outFile.write((byte)b);
						}
				
						inStream.close();
						byte obj_data[]=outFile.toByteArray();
			
						outFile.close();
						op.close();
						
					    if((BiobEventsCalled&enumBioBEvents.BIOB_ACQUISITION_COMPLETE)==enumBioBEvents.BIOB_ACQUISITION_COMPLETE) {//event
					    	this.bioSdk.eventCallBack(enumBioBEvents.BIOB_ACQUISITION_COMPLETE);					            
					    }
						
					    ByteArrayInputStream infile = new ByteArrayInputStream(obj_data);
					    ZipInputStream inZip = new ZipInputStream(infile);
					    ZipEntry curEntry;
					
					    byte[] buffer=new byte[1024];
					
					    // XMLReaderFactory reads this system property to choose the SAX driver, so
					    // it must be set before createXMLReader.
					    System.setProperty("org.xml.sax.driver","org.xmlpull.v1.sax2.Driver");
					    XMLReader xr = XMLReaderFactory.createXMLReader();
				    	// One handler and one parser serve every XML entry of the archive; the
				    	// handler zeroes Version, BufferSize and TransactionID on the registered
				    	// data object.
				    	BioBXML xmlHandler = new BioBXML(extBioBData);
				    	xr.setContentHandler(xmlHandler);
				        xr.setErrorHandler(xmlHandler);
				        // unzip all files
					    while((curEntry = inZip.getNextEntry()) != null)
					    {
					    	String curName = curEntry.getName();
					    	Log.i(TAG, "ZipEntry: " + curName);
					    	
				            ByteArrayOutputStream outZip = new ByteArrayOutputStream();
				            int nrBytesRead = 0;
					        
				            // Reads the current entry until the zip stream reports its end with
				            // -1.
				            while ((nrBytesRead=inZip.read(buffer)) > 0) {
				            	outZip.write(buffer, 0, nrBytesRead);
				            }
					        
				            // Entries ending in XML, in any case, update the registered data
				            // object; every other entry is appended whole to the caller's record
				            // vector.
				            if (curName.toUpperCase(Locale.getDefault()).endsWith("XML"))
				            {
				            	ByteArrayInputStream XML_inputstream = new ByteArrayInputStream(outZip.toByteArray());
				            	InputSource xmlFile=new InputSource();
						        xmlFile.setEncoding("UTF-8");
						        xmlFile.setByteStream(XML_inputstream);
						        //use SAX parser to process XML
						        xr.parse(xmlFile);
						        extBioBData = xmlHandler.getBioBData();
				            } else {
				                Log.i(TAG, "Fir Record: " + outZip.toByteArray().length);
				                vFir.addElement(outZip.toByteArray());
				            }
				            outZip.close();
					    }
					    if((buffer!=null)&&((BiobEventsCalled&enumBioBEvents.BIOB_DATA_AVAILABLE)==enumBioBEvents.BIOB_DATA_AVAILABLE)) {//event
					    	this.bioSdk.eventCallBack(enumBioBEvents.BIOB_DATA_AVAILABLE);
					    }
					    inZip.close();
				    }
				    catch (Exception e){
				    	Log.e(TAG, "exception receiving file");
				    	// On any failure the input and the operation are closed and the client
				    	// gets an internal-error response; records and events from before the
				    	// failure remain.
				    	try {
				    		if (inStream != null) inStream.close();
				    		op.close();
				    	} catch (IOException closeException) {
				    	}
				    	return ResponseCodes.OBEX_HTTP_INTERNAL_ERROR;
				    }

				    return ResponseCodes.OBEX_HTTP_OK;
			}	
		
	public void onDisconnect(HeaderSet arg0, HeaderSet arg1) {
	}

	public int onConnect(HeaderSet request, HeaderSet reply) {
		// Every OBEX connect is accepted without checking headers.
		return ResponseCodes.OBEX_HTTP_OK;
	}
	
	//Thread to start obex server to receive data from device
	public void run() {
	    String serverURL;
	    UUID obexUUID; 

	   	// The false flag makes this a 128-bit UUID built from the hex string.
	   	obexUUID = new UUID(obex_UUID,false);
		// A btgoep URL on localhost makes Connector.open create an OBEX server notifier advertised
		// under this UUID and service name.
		serverURL = "btgoep://localhost:" + obexUUID.toString() + ";name=" + serviceName + ";";	        
		   
		// Any exception ends the thread and the server stays down until Open starts a new one.
		try {
			while(execute){
								
				LocalDevice localDevice = LocalDevice.getLocalDevice();
				// One notifier accepts every push. Close may come before it is open: then none is.
				synchronized (this) {
					if (!execute) break;
					if (sessionNotifier == null) sessionNotifier = (SessionNotifier)Connector.open(serverURL);
				}
				localDevice.getRecord(sessionNotifier);		    
				
				serverStatus = true;
				// Blocks until a client connects; the OBEX requests of that session then go to
				// this object's onConnect and onPut. Each pass accepts one more session and
				// replaces clientConn.
				clientConn = sessionNotifier.acceptAndOpen(this);
				Log.i(TAG, "BioB run() done ");
			}
		}catch (Exception e){ Log.e(TAG, "Exception on BioB run():" + e );}
			
	}

	private void stopExecuting(){
		execute = false;		
	}

	/**
	 * Returns 0 when both closes succeed and 1 if one throws; nulling the notifier under the lock
	 * keeps run from reusing a closed one.
	 */
	private synchronized int stopObexServer(){
		int success = 1;
		try {
			Log.i(TAG, "stopObexServer ");
			if (clientConn != null) clientConn.close();
			if (sessionNotifier != null) sessionNotifier.close();
			sessionNotifier = null;
			success = 0;
		} catch (IOException stopServerException) {			
		}
		return success;
	}
	
	/**
	 * Reverses the four bytes so that DataOutputStream's big-endian writeInt emits the
	 * little-endian order BMP needs: 0x00000028 becomes 0x28000000 and is written as 28 00 00 00.
	 */
	private int littleE(int value){
		return ((value & 0xff) << 24) | (((value >> 8) & 0xff) << 16) | (((value >> 16) & 0xff) << 8) | ((value >> 24) & 0xff);
	}

	/**
	 * Two-byte form of the same swap: 8 becomes 0x0800 and is written as 08 00.
	 */
	private int littleES(int value){
		return ((value & 0xff) << 8) | ((value >> 8) & 0xff);
	}

	
	/**
	 * Copies rows in reverse order after the offset, because BMP stores the bottom row first. With
	 * w=2 and h=3, the first row copied starts at offset+4, which is the last row. The first
	 * offset bytes of the new array stay zero for the header.
	 */
	private byte[] flipImage(byte[] img, int offset, int w, int h) {
		byte[] flipimage=new byte[w * h + offset];
		int s=offset;
		int d=offset+w*h;
		for (int i=0;i<h;i++) {
			d=d-w;
			System.arraycopy(img, d, flipimage, s, w);
			s=s+w;
		}
		return flipimage;
	}
	
	/**
	 * Writes a 14-byte file header, a 40-byte DIB header and a 256-entry grayscale palette into
	 * the start of img in place, then returns the same array. The total is 14+40+4*256=1078, which
	 * matches the gap getImages reserves.
	 */
	private byte[] addBmpHeader(byte[] img,int w,int h) {
		int sigB=0x42;
		int sigM=0x4D;
		int dipHeader=0x28;
		int bitmapWidth=w;
		int bitmapHeight=h;
		int colorPlanes=1;
		int bitperPixel=8;
		int compression=0;
		int bitmapsize=bitmapWidth*bitmapHeight*colorPlanes;
		int horRes=19685;
		int verRes=19685;
		int colorPalette=0;
		int colorUsed=0;
		int grayScale=256;
		int bmpHeaderSize=14+dipHeader+4*grayScale;
		DataOutputStream out=null;
		try {
			ByteArrayOutputStream bytes=new ByteArrayOutputStream();
			out=new DataOutputStream(bytes);
			out.writeByte(sigB);
			out.writeByte(sigM);
			// File size is the pixel bytes plus the header; for example, 300x400 gives
			// 120000+1078=121078.
			out.writeInt(littleE(bitmapsize+bmpHeaderSize));
			out.writeShort(0);
			out.writeShort(0);
			out.writeInt(littleE(bmpHeaderSize));
			// DIB header
			out.writeInt(littleE(dipHeader));
			out.writeInt(littleE(bitmapWidth));
			out.writeInt(littleE(bitmapHeight));
			out.writeShort(littleES(colorPlanes));
			out.writeShort(littleES(bitperPixel));
			out.writeInt(littleE(compression));
			out.writeInt(littleE(bitmapsize));
			out.writeInt(littleE(horRes));
			out.writeInt(littleE(verRes));
			out.writeInt(littleE(colorPalette));
			out.writeInt(littleE(colorUsed));
			// Grayscale color table
			for (int i=0;i<256;i++) {
				out.writeByte(i);	//Blue
				out.writeByte(i);	//Green
				out.writeByte(i);	//Red
				out.writeByte(0);
			}
			
			byte[] header=bytes.toByteArray();
			System.arraycopy(header, 0, img, 0, bmpHeaderSize);			
			
			out.close();
			bytes.close();
			
		} catch (IOException e) {
		}
		return img;
	}
	
	//gets image data from Fir record.
	public void getImages(byte[] data,Vector<fingerImg> images){
		// Parses one record. After 18 skipped bytes comes the finger count, then after 13 more
		// bytes each finger has a position byte, big-endian width and height shorts and w*h pixel
		// bytes, with skipped bytes in between. Each image is read past a 1078-byte gap, flipped,
		// given a BMP header and added with its position; a read error is logged and stops
		// parsing, leaving earlier fingers in the vector.
		ByteArrayInputStream inFir;
		DataInputStream in;
		try {
			inFir=new ByteArrayInputStream(data);
			in=new DataInputStream(inFir);
			in.skipBytes(18);
			// readByte is signed, so a count above 127 reads as negative and the loop does not
			// run.
			int nf=in.readByte();
			in.skipBytes(13);
			for (int i=1;i<=nf;i++) {
				in.skipBytes(4);
				int fp=in.readByte();
				in.skipBytes(4);
				int w=in.readShort();
				int h=in.readShort();
				in.skipBytes(1);
				// 1078 is the BMP header size that addBmpHeader writes, reserved so the pixels and
				// the header share one array.
				int offset=1078;
				byte[] img=new byte[w*h+offset];
				in.readFully(img,offset,w*h);
				img=flipImage(img,offset,w,h);
				img=addBmpHeader(img, w, h);
				fingerImg f=new fingerImg(fp, img);
				images.addElement(f);
			}
			in.close();
			inFir.close();
		} catch (Exception e) {
			Log.e(TAG, "Exception on getImages: " + e );
		}
	}

	/**
	 * Called for each device the inquiry finds; the last one whose name has the VM prefix becomes
	 * the target.
	 */
	public void deviceDiscovered(RemoteDevice btdev, DeviceClass arg1) {
		try {
			Log.i(TAG, "device discovered ");
			String name = btdev.getFriendlyName(false);
			if (name == null) {
				Log.i(TAG, "deviceDiscovered-no friendly name");
			} else if(name.startsWith("VM"))  {
				remDev = btdev;
			} else {
				Log.i(TAG, "deviceDiscovered- " + name );
			}
		} catch (IOException e) {
			Log.e(TAG, "Exception device discovered: " + e );
		}
	}

	public void inquiryCompleted(int inquirystatus) {
		// Only a normally finished inquiry goes on; if no device was chosen, discovery stops here
		// and the buffer is not sent.
		if(inquirystatus==DiscoveryListener.INQUIRY_COMPLETED){
			try {
				Log.i(TAG, "inquiryCompleted ");
				UUID[] uuidSet = new UUID[1];
			    uuidSet[0]=new UUID(obexuid); //obex Object Push UUID
			    LocalDevice ld = LocalDevice.getLocalDevice();
			    DiscoveryAgent agent = ld.getDiscoveryAgent();
				if(remDev != null) {
					Log.i(TAG, "inquiryCompleted -remDev");
					agent.searchServices(null, uuidSet, remDev, this);
				}
			} catch (Exception e) {
				Log.e(TAG, "Exception inquiry comleted: " + e );
			}
		}
	}

	public void serviceSearchCompleted(int TransID, int respCode) {
		if (respCode == DiscoveryListener.SERVICE_SEARCH_COMPLETED) {
			Log.i(TAG, "serviceSearchCompleted: " + String.valueOf(respCode));
		} else if (respCode == DiscoveryListener.SERVICE_SEARCH_DEVICE_NOT_REACHABLE) {
			// Counts up on each unreachable result and goes back to 0 on the sixth.
			if (tryTimesStop++ >= 5) 
				tryTimesStop = 0;
		} else {	
			Log.e(TAG, "serviceSearchCompleted: error " + String.valueOf(respCode));
		}
	}

	/**
	 * Uses the first record's URL, asking for no authentication or encryption and no master role;
	 * a client thread starts only if none exists.
	 */
	public void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
		Log.i(TAG, "servicesDiscovered " );
		cs = servRecord[0].getConnectionURL(0, false) ;
		if(oc==null){
			oc = new obClientInner();
			oc.start();		
		}
	}
	
	/**
	 * Performs one send: opens the session from cs, connects, puts the buffer and disconnects; an
	 * IO failure only closes the session.
	 */
	private class obClientInner extends Thread{
		
		private ClientSession obexsession;
		
		public void run() {
			try {
		    	obexsession = (ClientSession) Connector.open(cs);
				obexsession.connect(null);
				PutMessage();
				CloseObexClient();
				
			} catch (IOException e) {
				 Log.e(TAG, "Exception Services Discovered : " + e );
				 try {
					 if (obexsession != null) obexsession.close();
				 } catch (IOException closeException) {
				 }
			}
		}
		
		/**
		 * Sends an OBEX DISCONNECT before closing the transport; CloseClient also calls it on the
		 * caller's thread.
		 */
		public void CloseObexClient(){
			if(obexsession!=null){
				HeaderSet header = obexsession.createHeaderSet();			
				try {
					obexsession.disconnect(header);		
					obexsession.close();
				} catch (IOException e) {				
					Log.e(TAG, "Exception CloseObexClient : " + e );
				}		
			}
		}
		
        /**
         * Sends fileName and the buffer length as headers, then the whole buffer; once the
         * operation exists, it is closed on every path.
         */
        public void PutMessage() {
        	if(obexsession!=null) {
	            Log.i(TAG, "obex transaction: start");
	            Log.i(TAG, "obex transaction: " + cs);
	            Operation op = null;
	            HeaderSet headerset = obexsession.createHeaderSet();
	            try {
	                headerset.setHeader(HeaderSet.NAME, fileName);
					headerset.setHeader(HeaderSet.LENGTH, new Long(sendbuffer.length));
	            } catch (IllegalArgumentException e) {
	                Log.e(TAG, "obex transaction: headerset error " + e);
	                return;
	            }
	            try {
	            	op = obexsession.put(headerset);
	            	op.sendHeaders(headerset);
	            } catch (IOException ex) {
	                Log.e(TAG, "obex transaction: put error " + ex);
					return;
				}
	            try {
	                DataOutputStream out = op.openDataOutputStream();  
					out.write(sendbuffer);
					out.flush();
					out.close();
	            } catch (Exception ex) {
	                Log.e(TAG, "obex transaction: " + ex);
	            } finally {
	                try {
	                    op.close();
					} catch (IOException ex) {
	                	Log.e(TAG, "obex transaction: close error " + ex);
					}
	            }
        	}
        }		
	}	

}
