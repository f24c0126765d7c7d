/*
 * Tests what MainActivity does on start and after login. On start that means registering the
 * device, reading the server settings files and passing them to LoginActivity, and handling a
 * pending registration. After login it covers refused logins, the special usernames, password
 * expiry and other warnings, and a Turkish default locale. Each test starts MainActivity afresh,
 * then either reads the LoginActivity request it makes or logs in with login and returnTo and
 * checks the dialog and buttons that follow.
 */
package com.nortatec.android.fingerlookupvmw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class StartAndLoginTest extends AppHarness {
	/**
	 * Starts MainActivity and returns the LoginActivity request it makes on start; the request
	 * carries the URL and the two settings flags.
	 */
	private Intent loginRequest() {
		MainActivity oMain = startMain();
		Intent oIntent = shadowOf(oMain).getNextStartedActivityForResult().intent;
		assertEquals(LoginActivity.class.getName(), oIntent.getComponent().getClassName());
		return oIntent;
	}

	@Test
	public void initRegistersTheDeviceReadsTheSettingsAndOpensLogin() {
		Intent oIntent = loginRequest();
		assertEquals(m_oServer.getURL(), oIntent.getStringExtra("URL"));
		// Reading with a default of true shows each flag was set to false rather than missing.
		assertFalse(oIntent.getBooleanExtra("RequireUserFinger", true));
		assertFalse(oIntent.getBooleanExtra("AllowUserFingerEnroll", true));
		AppPreferences oPreferences = new AppPreferences(m_oContext);
		assertTrue(oPreferences.getRegistrationChecked());
		assertEquals(DEVICE_ID, oPreferences.getDeviceId());
		assertNull(dialogMessage());
	}

	@Test
	public void settingsValuesAndTheDeviceSpecificFile() throws Exception {
		// ON, yes and TRUE must all count as on and off as off, and lines end in CRLF to check
		// those endings are read.
		String[] sValues = { "ON", "yes", "TRUE", "off" };
		for (String sValue : sValues) {
			writeServerFile("MobileIDServerSettings.ini", "Require User Finger : " + sValue + "\r\nAllow User Finger Enroll : no\r\n");
			Intent oIntent = loginRequest();
			// The value doubles as the failure message.
			assertEquals(sValue, !sValue.equals("off"), oIntent.getBooleanExtra("RequireUserFinger", false));
			assertFalse(oIntent.getBooleanExtra("AllowUserFingerEnroll", true));
		}
		// The device's own file comes after the general one and overrides it.
		writeServerFile("MobileIDServerSettings.ini." + DEVICE_ID, "Allow User Finger Enroll : on\n");
		Intent oIntent = loginRequest();
		// RequireUserFinger stays off from the general file written last, while the device file
		// turns enroll on.
		assertFalse(oIntent.getBooleanExtra("RequireUserFinger", true));
		assertTrue(oIntent.getBooleanExtra("AllowUserFingerEnroll", false));
	}

	@Test
	public void noSettingsFileLeavesBothOff() {
		// With the general file deleted there is no settings file left in the copy, so both flags
		// default to off.
		assertTrue(new File(m_oData, "files/MobileIDServerSettings.ini").delete());
		Intent oIntent = loginRequest();
		assertFalse(oIntent.getBooleanExtra("RequireUserFinger", true));
		assertFalse(oIntent.getBooleanExtra("AllowUserFingerEnroll", true));
	}

	@Test
	public void pendingRegistrationStopsInitWithTheDeviceIdAndURL() {
		// Replaces the id set in startStandIns with one the server reports as pending.
		Settings.Secure.putString(m_oContext.getContentResolver(), Settings.Secure.ANDROID_ID, "pendingdevice01");
		MainActivity oMain = startMain();
		// Start stops before asking for login.
		assertNull(shadowOf(oMain).getNextStartedActivityForResult());
		assertEquals("Finger Lookup: DID - pendingdevice01", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertTrue(dialogMessage(), dialogMessage().startsWith("Error: Device Registration is pending."));
		// The message ends with the server URL after a CRLF.
		assertTrue(dialogMessage().endsWith("URL:\r\n" + m_oServer.getURL()));
		assertFalse(new AppPreferences(m_oContext).getRegistrationChecked());
		// With no login, Search answers with a dialog instead of starting a capture.
		oMain.findViewById(R.id.btnSearch).performClick();
		assertEquals("User not currently logged in; exit the app and log in again.", dialogMessage());
	}

	@Test
	public void loginEnablesSearch() {
		MainActivity oMain = startMain();
		// Search stays off until a login result comes back.
		assertFalse(oMain.findViewById(R.id.btnSearch).isEnabled());
		LoginActivity oLogin = login(oMain, "WALLY", "wally1");
		assertTrue(oLogin.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(oLogin).getResultCode());
		returnTo(oMain, oLogin);
		assertTrue(oMain.findViewById(R.id.btnSearch).isEnabled());
		assertFalse(oMain.findViewById(R.id.btnPreviousHit).isEnabled());
		assertNull(dialogMessage());
	}

	@Test
	public void refusedLogins() {
		MainActivity oMain = startMain();
		LoginActivity oLogin = login(oMain, "", "wally1");
		// An empty username is refused on the field, and the screen stays open.
		assertEquals("Username is required to login.", ((EditText) oLogin.findViewById(R.id.txtUsername)).getError().toString());
		assertFalse(oLogin.isFinishing());

		type(oLogin, R.id.txtUsername, "WALLY");
		type(oLogin, R.id.txtPassword, "wrong");
		oLogin.findViewById(R.id.btnSignIn).performClick();
		idle();
		assertEquals("Server error on logon: Invalid username or password.",
				((EditText) oLogin.findViewById(R.id.txtPassword)).getError().toString());
		assertFalse(oLogin.isFinishing());

		// Back from login closes the app.
		oLogin.onBackPressed();
		// Back sets a result that MainActivity treats as closing the app.
		returnTo(oMain, oLogin);
		assertTrue(oMain.isFinishing());
	}

	@Test
	public void specialUsers() throws Exception {
		MainActivity oMain = startMain();
		returnTo(oMain, login(oMain, "train", "TRAIN"));
		// The training login succeeds on the login screen but is refused by MainActivity, which
		// leaves Search off.
		assertEquals("Training mode currently not supported.", dialogMessage());
		assertFalse(oMain.findViewById(R.id.btnSearch).isEnabled());

		oMain = startMain();
		// This username opens the URL screen, prefilled with the current URL.
		returnTo(oMain, login(oMain, "DWPCHANGEURL", "dwpchangeurl"));
		Intent oIntent = shadowOf(oMain).getNextStartedActivityForResult().intent;
		assertEquals(CheckURLActivity.class.getName(), oIntent.getComponent().getClassName());
		assertEquals(m_oServer.getURL(), oIntent.getStringExtra("URL"));

		// WALLYNOFP logs in as WALLY (FingerprintTest: still with the finger the settings require).
		oMain = startMain();
		LoginActivity oLogin = login(oMain, "WALLYNOFP", "wally1");
		assertEquals(Activity.RESULT_OK, shadowOf(oLogin).getResultCode());
		returnTo(oMain, oLogin);
		assertTrue(oMain.findViewById(R.id.btnSearch).isEnabled());
	}

	@Test
	public void expiredPasswordMustBeChanged() {
		MainActivity oMain = startMain();
		returnTo(oMain, login(oMain, "ALICE", "alice1"));
		// For an expired password the server message is shown and the change screen opens for that
		// user while Search stays off.
		assertEquals("Server error on logon: Your password has expired.You must change your password now.", dialogMessage());
		Intent oIntent = shadowOf(oMain).getNextStartedActivityForResult().intent;
		assertEquals(PasswordChangeActivity.class.getName(), oIntent.getComponent().getClassName());
		assertEquals("ALICE", oIntent.getStringExtra("Username"));
		assertFalse(oMain.findViewById(R.id.btnSearch).isEnabled());
	}

	@Test
	public void expiryWarningAsksToChangeThePassword() {
		// Runs once per button of the warning dialog, each time from a new main screen; the
		// dialog's label and buttons are found by id on the dialog.
		for (int iButton : new int[] { R.id.btnYES, R.id.btnNO }) {
			MainActivity oMain = startMain();
			returnTo(oMain, login(oMain, "BOB", "bob1"));
			Dialog oDialog = ShadowDialog.getLatestDialog();
			assertEquals("Your password will expire in 3 days.  Do you want to change your password now?", text(oDialog, R.id.lblMessage));
			// Search is already on while the warning is shown.
			assertTrue(oMain.findViewById(R.id.btnSearch).isEnabled());
			oDialog.findViewById(iButton).performClick();
			assertFalse(oDialog.isShowing());
			if (iButton == R.id.btnYES) {
				Intent oNext = shadowOf(oMain).getNextStartedActivityForResult().intent;
				assertEquals(PasswordChangeActivity.class.getName(), oNext.getComponent().getClassName());
				assertEquals("BOB", oNext.getStringExtra("Username"));
			} else {
				// Choosing No starts nothing.
				assertNull(shadowOf(oMain).getNextStartedActivityForResult());
			}
		}
	}

	@Test
	public void otherWarningIsShown() {
		MainActivity oMain = startMain();
		returnTo(oMain, login(oMain, "CAROL", "carol1"));
		// Any other server warning is shown as it is, and the login still completes.
		assertEquals("The server will be down for maintenance tonight.", dialogMessage());
		assertTrue(oMain.findViewById(R.id.btnSearch).isEnabled());
	}

	@Test
	public void turkishDeviceLanguage() {
		// The default locale is restored in finally so a failure cannot leave later tests running
		// in Turkish.
		Locale oDefault = Locale.getDefault();
		Locale.setDefault(new Locale("tr", "TR"));
		try {
			// The i of the server's path stays an I in the FIO URL; "expired" and "expire" are still seen.
			MainActivity oMain = startMain();
			returnTo(oMain, login(oMain, "ALICE", "alice1"));
			assertEquals(PasswordChangeActivity.class.getName(), shadowOf(oMain).getNextStartedActivityForResult().intent.getComponent().getClassName());
			oMain = startMain();
			returnTo(oMain, login(oMain, "BOB", "bob1"));
			assertEquals("Your password will expire in 3 days.  Do you want to change your password now?", text(ShadowDialog.getLatestDialog(), R.id.lblMessage));
		} finally {
			Locale.setDefault(oDefault);
		}
	}

	/**
	 * Same as AppHarness.text, but looks the view up on a Dialog instead of an Activity.
	 */
	private static String text(Dialog oDialog, int iId) {
		return ((TextView) oDialog.findViewById(iId)).getText().toString();
	}
}
