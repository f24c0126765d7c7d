/*
 * Tests the VMw finger flows: a login that waits for the user's finger when the server settings
 * require it, finger logins that are refused, and the two-print capture screen. Each test sends
 * captures through m_oVMw with a transaction number, finger positions and print files. It then
 * checks the screen and the image file the app hands to the VMw under a name built from that
 * transaction number.
 */
package com.nortatec.android.fingerlookupvmw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

public class FingerprintTest extends AppHarness {
	/**
	 * Reads a picture from res/drawable-mdpi on the test classpath; the files the VMw receives are
	 * compared with it byte for byte.
	 */
	private static byte[] image(String sName) throws Exception {
		try (InputStream oIn = FingerprintTest.class.getResourceAsStream("/res/drawable-mdpi/" + sName)) {
			return oIn.readAllBytes();
		}
	}

	private LoginActivity fingerLogin() throws Exception {
		// Must be written before MainActivity starts, because the settings are read on start and
		// passed to LoginActivity as extras.
		writeServerFile("MobileIDServerSettings.ini", "Require User Finger : yes\n");
		return child(startMain(), LoginActivity.class);
	}

	private void signIn(LoginActivity oLogin, String sUsername, String sPassword) {
		type(oLogin, R.id.txtUsername, sUsername);
		type(oLogin, R.id.txtPassword, sPassword);
		oLogin.findViewById(R.id.btnSignIn).performClick();
		idle();
	}

	@Test
	public void fingerprintLogin() throws Exception {
		LoginActivity oLogin = fingerLogin();
		// With a finger required, a correct password alone only changes the instructions and
		// leaves the screen open.
		signIn(oLogin, "WALLY", "wally1");
		assertEquals("User fingerprint is required to login.  Login will proceed when finger is captured.", text(oLogin, R.id.txtInstructions));
		assertFalse(oLogin.isFinishing());

		// Transaction 7 sends finger 2, which shows as "Right index", with WALLY's own enrolled
		// print.
		m_oVMw.sendCapture(7, new int[] { 2 }, print("users/WALLY/2.png"));
		idle();
		assertEquals("Right index", text(oLogin, R.id.txtFinger));
		ImageView oFinger = oLogin.findViewById(R.id.imgFinger);
		assertEquals(96, ((BitmapDrawable) oFinger.getDrawable()).getBitmap().getWidth());
		assertTrue(oLogin.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(oLogin).getResultCode());
		assertEquals("WALLY", shadowOf(oLogin).getResultIntent().getStringExtra("Username"));
		// The file name joins the transaction number and the outcome, so transaction 7 gives
		// vmwlogin~7success.jpg.
		assertArrayEquals(image("vmwloginsuccess.jpg"), m_oVMw.waitForFile("vmwlogin~7success.jpg", 5000));

		// Tapping the finger image opens the full-size view, titled with the finger's name.
		oFinger.performClick();
		Intent oFull = shadowOf(oLogin).getNextStartedActivity();
		assertEquals(DisplayImageActivity.class.getName(), oFull.getComponent().getClassName());
		assertEquals("Right index", oFull.getStringExtra("Name"));
	}

	@Test
	public void refusedFingers() throws Exception {
		LoginActivity oLogin = fingerLogin();
		// WALLYNOFP waits for the finger too, and leaves it required for the next user; the first
		// capture below then signs WALLY in by itself, as the case after it does.
		for (String sUsername : new String[] { "WALLYNOFP", "WALLY" }) {
			signIn(oLogin, sUsername, "wally1");
			assertEquals("User fingerprint is required to login.  Login will proceed when finger is captured.", text(oLogin, R.id.txtInstructions));
			assertFalse(oLogin.isFinishing());
		}
		// Each row holds the username, the password, the print file, the finger position sent and
		// the error expected on the password field; the rows are WALLY's print sent as finger 3,
		// another person's print as finger 2, and a user with no enrolled fingers.
		String[][] sCases = {
				{ "WALLY", "wally1", "users/WALLY/2.png", "3", "That finger is not enrolled.  Login failed." },
				{ "WALLY", "wally1", "people/3/2.png", "2", "User finger not verified.  Login failed." },
				{ "CAROL", "carol1", "users/WALLY/2.png", "2", "You do not have any fingers enrolled to login.  Login failed." } };
		// Transactions count up from 11, so each case checks its own error file, starting with
		// vmwlogin~11error.jpg.
		int iTransaction = 10;
		for (String[] sCase : sCases) {
			m_oVMw.sendCapture(++iTransaction, new int[] { Integer.parseInt(sCase[3]) }, print(sCase[2]));
			idle();
			signIn(oLogin, sCase[0], sCase[1]);
			// Every refusal appears as the password field's error and leaves the login screen open
			// for the next case.
			assertEquals(sCase[4], ((EditText) oLogin.findViewById(R.id.txtPassword)).getError().toString());
			assertFalse(oLogin.isFinishing());
			assertArrayEquals(image("vmwloginerror.jpg"), m_oVMw.waitForFile("vmwlogin~" + iTransaction + "error.jpg", 5000));
		}
	}

	/**
	 * Logs in and opens the capture screen from Search.
	 */
	private ScannerCaptureVMw capture() {
		MainActivity oMain = loggedInMain();
		oMain.findViewById(R.id.btnSearch).performClick();
		return child(oMain, ScannerCaptureVMw.class);
	}

	@Test
	public void captureTwoPrints() throws Exception {
		ScannerCaptureVMw oCapture = capture();
		// OK stays disabled until a capture arrives.
		assertFalse(oCapture.findViewById(R.id.btnOK).isEnabled());
		// Fingers 7 and 8 show as "Left index" and "Left middle" through fingerPos.
		m_oVMw.sendCapture(3, new int[] { 7, 8 }, print("people/1/2.png"), print("people/1/3.png"));
		idle();
		assertEquals("Left index", text(oCapture, R.id.txtFinger1));
		assertEquals("Left middle", text(oCapture, R.id.txtFinger2));
		assertNotNull(((ImageView) oCapture.findViewById(R.id.imgFinger2)).getDrawable());
		assertArrayEquals(image("vmwcaptured.jpg"), m_oVMw.waitForFile("vmwcaptured~3.jpg", 5000));

		oCapture.findViewById(R.id.btnOK).performClick();
		Intent oResult = shadowOf(oCapture).getResultIntent();
		// Every extra in the result is a string: Captured is "true" or "false", and each finger is
		// its number as text.
		assertEquals("true", oResult.getStringExtra("Captured"));
		assertEquals("7", oResult.getStringExtra("Finger1"));
		assertEquals("8", oResult.getStringExtra("Finger2"));
		// The prints are written to the paths MainActivity put into the capture screen's intent,
		// and fp2.wsq goes in the same folder as fp1.wsq.
		File oFP1 = new File(oCapture.getIntent().getStringExtra("FP1FileName"));
		assertEquals("fp1.wsq", oFP1.getName());
		// ISO-8859-1 maps each byte to one char, so the binary file can be checked for a PGM P5
		// header giving 96 by 112.
		assertTrue(new String(Files.readAllBytes(oFP1.toPath()), "ISO-8859-1").startsWith("P5\n96 112\n"));
		assertTrue(new File(oFP1.getParentFile(), "fp2.wsq").isFile());
	}

	@Test
	public void captureRules() throws Exception {
		ScannerCaptureVMw oCapture = capture();
		// A single print is refused with a message giving the count, and OK stays off.
		m_oVMw.sendCapture(4, new int[] { 2 }, print("people/1/2.png"));
		idle();
		assertEquals("Incorrect number of fingerprints captured (1). Capture only two prints.", text(oCapture, R.id.txtInstructions));
		assertFalse(oCapture.findViewById(R.id.btnOK).isEnabled());

		// Up cancels.
		oCapture.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		// Cancelling still sets a result intent, with Captured set to "false".
		assertEquals("false", shadowOf(oCapture).getResultIntent().getStringExtra("Captured"));

		// The auto-send box finishes by itself and is remembered.
		oCapture = capture();
		((CheckBox) oCapture.findViewById(R.id.chkAutoSend)).setChecked(true);
		m_oVMw.sendCapture(5, new int[] { 2, 3 }, print("people/1/2.png"), print("people/1/3.png"));
		idle();
		assertTrue(oCapture.isFinishing());
		assertEquals("true", shadowOf(oCapture).getResultIntent().getStringExtra("Captured"));
		// The box state is saved in AppPreferences, so a new capture screen starts with it already
		// checked.
		assertTrue(new AppPreferences(m_oContext).getAutoSendPrints());
		assertTrue(((CheckBox) capture().findViewById(R.id.chkAutoSend)).isChecked());
	}
}
