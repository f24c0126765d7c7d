package com.valreren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.ContextWrapper;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.Radio;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.obex.ClientSession;
import javax.obex.HeaderSet;
import javax.obex.Operation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.VMwDevice;

/** BioB's OBEX server against the radio and VMw stand-ins, with a plain context as its SDK layer. */
@RunWith(RobolectricTestRunner.class)
public class BioBTest {
	/**
	 * BioB offers its OBEX service under this 128-bit UUID, given in long form.
	 */
	private static final UUID BIOB_UUID = new UUID("bb886aeb36b54c858652c823d300997e", false);

	/**
	 * Uses the Robolectric application as its context and ignores every event.
	 */
	private static class Sdk extends ContextWrapper implements BioBSdk {
		Sdk() {
			super(RuntimeEnvironment.getApplication());
		}

		public void eventCallBack(int event) {
		}
	}

	private final Vector<byte[]> m_vFir = new Vector<byte[]>();
	private final MobileExtBioBData m_oData = new MobileExtBioBData();
	private BioB m_oBioB;

	@Before
	public void open() {
		// Radio's state is static, so devices and phone services left by an earlier test are
		// cleared here.
		Radio.reset();
		m_oBioB = new BioB(new Sdk());
		m_oBioB.RegisterDeviceCallback(enumBioBEvents.BIOB_DATA_AVAILABLE, m_vFir, m_oData);
		m_oBioB.Open();
	}

	@After
	public void close() throws InterruptedException {
		m_oBioB.Close();
		// The join waits at most 5000 ms, and the assert fails if the server thread is still
		// running.
		m_oBioB.t.join(5000);
		assertFalse(m_oBioB.t.isAlive());
	}

	@Test
	public void theDevicesXmlIsReadWithoutItsLayout() throws Exception {
		// Device 4711 sends capture 7. One FIR must arrive, along with the IDs and type parsed
		// from the device's XML.
		new VMwDevice("4711").sendCapture(7, new int[] { 2 }, new File("stubs/data/users/WALLY/2.png"));
		assertEquals(1, m_vFir.size());
		assertEquals(7, m_oData.TransactionID);
		assertEquals("capture", m_oData.TransactionType.toString());
		assertEquals("0050C2000001", m_oData.CustomerDeviceID.toString());
		assertEquals("4711", m_oData.CMTDeviceID.toString());
	}

	@Test
	public void aFailedReceiveIsRefused() throws Exception {
		String sURL = null;
		// Open starts the server on its own thread, so this polls up to 500 × 10 ms for the
		// service to be registered.
		for (int i = 0; i < 500 && (sURL = Radio.findLocalService(BIOB_UUID)) == null; i++) {
			Thread.sleep(10);
		}
		ClientSession oSession = (ClientSession) Connector.open(sURL);
		oSession.connect(null);
		HeaderSet oHeaders = oSession.createHeaderSet();
		oHeaders.setHeader(HeaderSet.NAME, "capture.zip"); // and no length header
		Operation oPut = oSession.put(oHeaders);
		oPut.openDataOutputStream().write(new byte[] { 1, 2, 3 });
		try {
			oPut.close();
			fail("the put was taken");
		} catch (IOException e) {
			assertEquals("OBEX put refused: 0xd0", e.getMessage());
		}
	}

	@Test
	public void closeRightAfterOpenEndsTheServer() throws Exception {
		// This Close may come before the server thread has even accepted. The @After method then
		// calls Close a second time.
		m_oBioB.Close();
		m_oBioB.t.join(5000);
		assertFalse(m_oBioB.t.isAlive());
		assertNull(Radio.findLocalService(BIOB_UUID));
	}
}
