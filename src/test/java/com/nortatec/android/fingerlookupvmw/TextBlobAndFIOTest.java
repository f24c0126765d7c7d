/*
 * Tests the text blob screen's font size steps and how they persist, and the FIO client's file
 * calls against the harness's server. The screen tests open the activity, click its menu items,
 * and then read the displayed size and the size stored in AppPreferences. The FIO tests write,
 * find and read files both with and without the local flag, and check that each client keeps its
 * own URL. One test forces a first connect to time out through a process-wide ProxySelector and
 * counts the connections each retrying call makes. The last test covers missing files and an init
 * that fails on a FIO error.
 */
package com.nortatec.android.fingerlookupvmw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.nortatec.android.fio.FIO;
import com.nortatec.android.fio.FIOFileExistsObj;
import com.nortatec.android.fio.FIOFileReadObj;
import com.nortatec.android.fps.FPS;
import com.nortatec.android.fps.FPSUserLogonObj;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class TextBlobAndFIOTest extends AppHarness {
	/**
	 * Each call builds a new activity from the same intent, so a second call shows whether a size
	 * set on the first screen was kept.
	 */
	private TextBlobActivity textScreen() {
		Intent oIntent = new Intent(m_oContext, TextBlobActivity.class).putExtra("Title", "Record").putExtra("TextBlob", "one\ntwo");
		return Robolectric.buildActivity(TextBlobActivity.class, oIntent).setup().get();
	}

	/**
	 * Dividing the pixel size by the display density makes the result independent of the density
	 * Robolectric uses, so at font scale 1 it equals the size in sp.
	 */
	private static float size(TextBlobActivity oText) {
		return ((TextView) oText.findViewById(R.id.txtTextBlob)).getTextSize() / oText.getResources().getDisplayMetrics().density;
	}

	@Test
	public void fontSizeIsRemembered() {
		TextBlobActivity oText = textScreen();
		assertEquals("one\ntwo", text(oText, R.id.txtTextBlob));
		// The default is 14; larger, larger, smaller gives 14 → 15 → 16 → 15.
		assertEquals(14f, size(oText), 0.01f);
		shadowOf(oText).clickMenuItem(R.id.action_font_larger);
		shadowOf(oText).clickMenuItem(R.id.action_font_larger);
		shadowOf(oText).clickMenuItem(R.id.action_font_smaller);
		assertEquals(15f, size(oText), 0.01f);
		// A fresh screen also shows 15, so the size is read back from preferences.
		assertEquals(15f, size(textScreen()), 0.01f);
	}

	@Test
	public void fontSizeStopsAtOne() {
		// Starting from a stored 2, two steps down give 2 → 1 → 1, and the stored value stays at 1
		// too.
		new AppPreferences(m_oContext).putTextBlobSize(2f);
		TextBlobActivity oText = textScreen();
		shadowOf(oText).clickMenuItem(R.id.action_font_smaller);
		shadowOf(oText).clickMenuItem(R.id.action_font_smaller);
		assertEquals(1f, size(oText), 0.01f);
		assertEquals(1f, new AppPreferences(m_oContext).getTextBlobSize(), 0.01f);
	}

	@Test
	public void fontStepsAtAnotherFontScale() {
		// With the font scale at 1.3, one step down stores 13, which is 14 − 1. A step on the
		// scaled pixel size would have stored about 17.2 instead.
		RuntimeEnvironment.setFontScale(1.3f);
		shadowOf(textScreen()).clickMenuItem(R.id.action_font_smaller);
		assertEquals(13f, new AppPreferences(m_oContext).getTextBlobSize(), 0.01f);
	}

	/**
	 * The whole URL is uppercased first, so the replace matches whatever case the server URL uses.
	 * Each call returns a new client.
	 */
	private FIO fio() {
		return new FIO(m_oServer.getURL().toUpperCase(Locale.US).replace("FPS/FPS.ASMX", "FIO/FIO.ASMX"));
	}

	@Test
	public void fileWriteExistsAndRead() {
		// The file names differ by flag, so the remote run and the local run do not see each
		// other's file. Each call returns 0 on success.
		for (boolean bLocal : new boolean[] { false, true }) {
			String sName = "notes" + bLocal + ".txt";
			FIOFileReadObj oWrite = new FIOFileReadObj();
			oWrite.setFileName(sName);
			oWrite.setData(("hello " + bLocal).getBytes());
			assertEquals(0, fio().FileWrite(bLocal, oWrite));

			FIOFileExistsObj oExists = new FIOFileExistsObj();
			oExists.setFileName(sName);
			assertEquals(0, fio().FileExists(bLocal, oExists));
			assertTrue(oExists.getFound());

			FIOFileReadObj oRead = new FIOFileReadObj();
			oRead.setFileName(sName);
			assertEquals(0, fio().FileRead(bLocal, oRead));
			assertArrayEquals(("hello " + bLocal).getBytes(), oRead.getData());
		}
	}

	@Test
	public void aSecondClientKeepsToItsOwnURL() {
		FIO oFIO = fio();
		// The second client's URL is never used. The call on oFIO must still reach the server
		// after it is made, which shows the URL belongs to each client and is not shared.
		new FIO(m_oServer.getURL().replace("mobileid", "elsewhere"));
		FIOFileExistsObj oExists = new FIOFileExistsObj();
		oExists.setFileName("MobileIDServerSettings.ini");
		assertEquals(oFIO.LastError(), 0, oFIO.FileExists(true, oExists));
		assertTrue(oExists.getFound());
	}

	@Test
	public void aRetryAfterAConnectTimeoutIsTheLastCall() throws Exception {
		List<Socket> oQueued = new ArrayList<Socket>();
		ProxySelector oDefault = ProxySelector.getDefault();
		// The server socket has a backlog of 1 and never accepts. The loop connects until one
		// attempt times out after 300 ms, and it keeps every socket open so the queue stays full.
		try (ServerSocket oFull = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// A connect to a socket whose queue is full times out.
			try {
				while (true) {
					Socket oSocket = new Socket();
					oQueued.add(oSocket);
					oSocket.connect(oFull.getLocalSocketAddress(), 300);
				}
			} catch (SocketTimeoutException e) {
			}
			// The first connection of each call goes there, as to a proxy; the others reach the server.
			int[] iConnections = { 0 };
			// The counter runs across all connections, so only the very first one is sent to the
			// full socket, where it times out. Every later connection goes direct.
			ProxySelector.setDefault(new ProxySelector() {
				public List<Proxy> select(URI oURI) {
					return Collections.singletonList((iConnections[0]++ == 0) ? new Proxy(Proxy.Type.HTTP, oFull.getLocalSocketAddress()) : Proxy.NO_PROXY);
				}

				public void connectFailed(URI oURI, SocketAddress oAddress, IOException e) {
				}
			});
			FPS oFPS = new FPS(m_oServer.getURL());
			oFPS.setTimeout(300);
			oFPS.setRetryOnTimeoutCount(4);
			FPSUserLogonObj oLogon = new FPSUserLogonObj();
			oLogon.setUsername("WALLY");
			oLogon.setPassword("wally1");
			assertEquals(oFPS.LastError(), 0, oFPS.UserLogon(oLogon));
			// Two connections means the timed-out one plus a single retry that succeeded. Nothing
			// is opened after the successful retry, even though 4 retries were allowed.
			assertEquals(2, iConnections[0]);

			// Resetting the counter sends FIO's first connection to the full socket as well.
			iConnections[0] = 0;
			FIO oFIO = fio();
			oFIO.setTimeout(300);
			oFIO.setRetryOnTimeoutCount(4);
			FIOFileExistsObj oExists = new FIOFileExistsObj();
			oExists.setFileName("MobileIDServerSettings.ini");
			assertEquals(oFIO.LastError(), 0, oFIO.FileExists(true, oExists));
			assertEquals(2, iConnections[0]);
		} finally {
			// The default selector is JVM-wide, so restoring it keeps other tests off the full
			// socket.
			ProxySelector.setDefault(oDefault);
			for (Socket oSocket : oQueued) {
				oSocket.close();
			}
		}
	}

	@Test
	public void fileErrors() {
		FIOFileExistsObj oExists = new FIOFileExistsObj();
		oExists.setFileName("missing.txt");
		// A missing file is not an error for FileExists: it returns 0 and sets found to false.
		assertEquals(0, fio().FileExists(true, oExists));
		assertFalse(oExists.getFound());

		FIO oFIO = fio();
		FIOFileReadObj oRead = new FIOFileReadObj();
		oRead.setFileName("missing.txt");
		// FileRead on the same missing file returns 1 and puts the reason in LastError.
		assertEquals(1, oFIO.FileRead(true, oRead));
		assertTrue(oFIO.LastError(), oFIO.LastError().startsWith("Cannot access missing.txt"));

		// Init stops on a FIO error: here FIO's URL, made from a URL without FPS/FPS.ASMX, reaches FPS.
		new AppPreferences(m_oContext).putURL(m_oServer.getURL().replace("fps.asmx", "other.asmx"));
		startMain();
		assertTrue(dialogMessage(), dialogMessage().startsWith("Error reading settings file from server: \nError reading server settings file (x): Error: SOAP Fault"));
	}
}
