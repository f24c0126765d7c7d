/*
 * Stand-in for the VMw capture device, which can't be had here: a paired device in range of the
 * in-process radio (javax.bluetooth.Radio) whose friendly name begins with "VM". It offers OBEX
 * Object Push (0x1105) and keeps each file the phone pushes to it. sendCapture pushes a capture to
 * the phone's BioB service as the device does: a ZIP holding the device's XML
 * (<Customer>_Config) and one FIR record holding the given 8-bit gray images with their finger
 * positions, laid out as BioB.getImages reads it.
 */
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.bluetooth.Radio;
import javax.bluetooth.UUID;
import javax.imageio.ImageIO;
import javax.microedition.io.Connector;
import javax.obex.ClientSession;
import javax.obex.HeaderSet;
import javax.obex.Operation;
import javax.obex.ResponseCodes;
import javax.obex.ServerRequestHandler;

public class VMwDevice extends ServerRequestHandler {
	private static final String ADDRESS = "0050C2000001";
	// The UUID under which the phone's BioB service receives captures.
	private static final UUID BIOB_UUID = new UUID("bb886aeb36b54c858652c823d300997e", false);

	private final String m_sSerial;
	private final Map<String, byte[]> m_oReceived = new LinkedHashMap<String, byte[]>();

	public VMwDevice(String sSerial) {
		m_sSerial = sSerial;
		Radio.addDevice(ADDRESS, "VMw " + sSerial, true, new UUID(0x1105), this);
	}

	@Override
	public int onPut(Operation op) {
		try {
			HeaderSet oHeaders = op.getReceivedHeaders();
			InputStream oIn = op.openInputStream();
			byte[] oData = oIn.readAllBytes();
			oIn.close();
			synchronized (this) {
				m_oReceived.put((String) oHeaders.getHeader(HeaderSet.NAME), oData);
				notifyAll();
			}
			return ResponseCodes.OBEX_HTTP_OK;
		} catch (IOException e) {
			return ResponseCodes.OBEX_HTTP_INTERNAL_ERROR;
		}
	}

	/** The file the phone pushed under the name, waiting up to the timeout for it; null if none came. */
	public synchronized byte[] waitForFile(String sName, long lTimeoutMs) throws InterruptedException {
		long lDeadline = System.currentTimeMillis() + lTimeoutMs;
		long lWait;
		while (!m_oReceived.containsKey(sName) && (lWait = lDeadline - System.currentTimeMillis()) > 0) {
			wait(lWait);
		}
		return m_oReceived.get(sName);
	}

	/** Pushes one capture to the phone: the images (PNG files) with their finger positions. */
	public void sendCapture(int iTransaction, int[] iPositions, File... oImages) throws IOException {
		ByteArrayOutputStream oZip = new ByteArrayOutputStream();
		try (ZipOutputStream oZipOut = new ZipOutputStream(oZip)) {
			oZipOut.putNextEntry(new ZipEntry("VMW_Config.xml"));
			oZipOut.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<VMW_Config>\n"
					+ "<transaction_type>capture</transaction_type>\n"
					+ "<transaction_count>" + iTransaction + "</transaction_count>\n"
					+ "<DeviceID>" + ADDRESS + "</DeviceID>\n"
					+ "<vmw-serial>" + m_sSerial + "</vmw-serial>\n</VMW_Config>\n").getBytes(StandardCharsets.UTF_8));
			oZipOut.putNextEntry(new ZipEntry("capture.fir"));
			oZipOut.write(fir(iPositions, oImages));
		}
		byte[] oData = oZip.toByteArray();

		// The phone's BioB service appears once its thread has started; wait a while for it.
		String sURL;
		long lDeadline = System.currentTimeMillis() + 5000;
		while ((sURL = Radio.findLocalService(BIOB_UUID)) == null) {
			if (System.currentTimeMillis() > lDeadline) {
				throw new IOException("The phone offers no BioB service");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		}
		ClientSession oSession = (ClientSession) Connector.open(sURL);
		oSession.connect(null);
		HeaderSet oHeaders = oSession.createHeaderSet();
		oHeaders.setHeader(HeaderSet.NAME, "capture.zip");
		oHeaders.setHeader(HeaderSet.LENGTH, Long.valueOf(oData.length));
		Operation oPut = oSession.put(oHeaders);
		try (DataOutputStream oOut = oPut.openDataOutputStream()) {
			oOut.write(oData);
		}
		oPut.close();
		oSession.disconnect(null);
		oSession.close();
	}

	// A finger image record: an 18-byte header (format "FIR", version, record length, device id),
	// the finger count, 13 bytes of scale and resolution, then per finger a 14-byte header (block
	// length, position, views, view, quality, impression, width, height, reserved) and its pixels,
	// top row first.
	private static byte[] fir(int[] iPositions, File[] oImages) throws IOException {
		ByteArrayOutputStream oRecord = new ByteArrayOutputStream();
		DataOutputStream oOut = new DataOutputStream(oRecord);
		oOut.writeBytes("FIR\u0000010\u0000");
		oOut.write(new byte[6]);
		oOut.writeShort(0);
		oOut.writeShort(0);
		oOut.writeByte(oImages.length);
		oOut.writeByte(1);
		oOut.writeShort(500);
		oOut.writeShort(500);
		oOut.writeShort(500);
		oOut.writeShort(500);
		oOut.writeByte(8);
		oOut.writeByte(0);
		oOut.writeShort(0);
		for (int i = 0; i < oImages.length; i++) {
			BufferedImage oImage = ImageIO.read(oImages[i]);
			int iWidth = oImage.getWidth();
			int iHeight = oImage.getHeight();
			oOut.writeInt(14 + iWidth * iHeight);
			oOut.writeByte(iPositions[i]);
			oOut.writeByte(1);
			oOut.writeByte(1);
			oOut.writeByte(100);
			oOut.writeByte(0);
			oOut.writeShort(iWidth);
			oOut.writeShort(iHeight);
			oOut.writeByte(0);
			for (int y = 0; y < iHeight; y++) {
				for (int x = 0; x < iWidth; x++) {
					oOut.writeByte(oImage.getRaster().getSample(x, y, 0));
				}
			}
		}
		oOut.flush();
		return oRecord.toByteArray();
	}
}
