/*
 * Tests the password change screen and the server URL screen. Password changes start from the
 * logged-in main screen's menu and are then confirmed by logging on to the server directly with
 * FPS. The URL tests cover what is stored in AppPreferences, the shortcut words the URL screen
 * turns into full URLs, and the main screen refusing an empty URL.
 */
package com.nortatec.android.fingerlookupvmw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.nortatec.android.fps.FPS;
import com.nortatec.android.fps.FPSUserLogonObj;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PasswordAndURLTest extends AppHarness {
	/**
	 * Opens the change screen from the menu, fills the three fields and presses OK; idle() lets
	 * any server call finish before the caller checks the outcome.
	 */
	private PasswordChangeActivity changePassword(MainActivity oMain, String sOld, String sNew, String sConfirm) {
		shadowOf(oMain).clickMenuItem(R.id.action_changepassword);
		PasswordChangeActivity oChange = child(oMain, PasswordChangeActivity.class);
		// The username comes from the logged-in user and is not typed.
		assertEquals("WALLY", text(oChange, R.id.txtUsername));
		type(oChange, R.id.txtOldPassword, sOld);
		type(oChange, R.id.txtNewPassword, sNew);
		type(oChange, R.id.txtNewPasswordConfirm, sConfirm);
		oChange.findViewById(R.id.btnOK).performClick();
		idle();
		return oChange;
	}

	private String error(Activity oActivity, int iId) {
		CharSequence sError = ((EditText) oActivity.findViewById(iId)).getError();
		// Returns null when the field shows no error.
		return (sError == null) ? null : sError.toString();
	}

	@Test
	public void changePasswordFromTheMenu() {
		MainActivity oMain = loggedInMain();
		PasswordChangeActivity oChange = changePassword(oMain, "wally1", "wally2", "wally2");
		assertEquals(Activity.RESULT_OK, shadowOf(oChange).getResultCode());
		returnTo(oMain, oChange);
		assertEquals("Password successfully changed.", dialogMessage());
		FPSUserLogonObj oLogon = new FPSUserLogonObj();
		oLogon.setUsername("WALLY");
		oLogon.setPassword("wally2");
		// Confirms that the server itself took the new password: a direct UserLogon with it
		// returns 0.
		assertEquals(0, new FPS(m_oServer.getURL()).UserLogon(oLogon));
	}

	@Test
	public void refusedPasswordChanges() {
		MainActivity oMain = loggedInMain();
		PasswordChangeActivity oChange = changePassword(oMain, "wally1", "", "");
		// A blank new password is refused on the field itself.
		assertEquals("New password cannot be blank.", error(oChange, R.id.txtNewPassword));

		type(oChange, R.id.txtNewPassword, "new1");
		type(oChange, R.id.txtNewPasswordConfirm, "new2");
		// A mismatch is caught without idle(), so it is checked on the screen before any
		// background work; the confirm field is also cleared.
		oChange.findViewById(R.id.btnOK).performClick();
		assertEquals("Passwords entered do not match.", error(oChange, R.id.txtNewPassword));
		assertEquals("", text(oChange, R.id.txtNewPasswordConfirm));

		// A wrong old password passes the local checks, so its refusal comes from the server,
		// lands on the old-password field and keeps the screen open.
		type(oChange, R.id.txtOldPassword, "wrong");
		type(oChange, R.id.txtNewPassword, "new1");
		type(oChange, R.id.txtNewPasswordConfirm, "new1");
		oChange.findViewById(R.id.btnOK).performClick();
		idle();
		assertEquals("Server error on change password: Invalid username or password.", error(oChange, R.id.txtOldPassword));
		assertFalse(oChange.isFinishing());
	}

	@Test
	public void checkURLStoresTheURLForTheNextStart() {
		MainActivity oMain = loggedInMain();
		shadowOf(oMain).clickMenuItem(R.id.action_checkurl);
		CheckURLActivity oCheck = child(oMain, CheckURLActivity.class);
		// The screen opens with the URL currently stored in preferences.
		assertEquals(m_oServer.getURL(), text(oCheck, R.id.txtURL));
		type(oCheck, R.id.txtURL, "http://127.0.0.1:1/fps/fps.asmx");
		oCheck.findViewById(R.id.btnOK).performClick();
		returnTo(oMain, oCheck);
		assertTrue(dialogMessage().startsWith("URL was changed."));
		AppPreferences oPreferences = new AppPreferences(m_oContext);
		assertEquals("http://127.0.0.1:1/fps/fps.asmx", oPreferences.getURL());
		// Changing the URL also clears the registration-checked flag set on start.
		assertFalse(oPreferences.getRegistrationChecked());
	}

	/**
	 * Builds CheckURLActivity directly, outside the main screen, and returns its result intent; OK
	 * must give RESULT_OK and Cancel must give RESULT_CANCELED.
	 */
	private Intent checkURL(String sTyped, boolean bOK) {
		Intent oIntent = new Intent(m_oContext, CheckURLActivity.class).putExtra("URL", m_oServer.getURL());
		CheckURLActivity oCheck = Robolectric.buildActivity(CheckURLActivity.class, oIntent).setup().get();
		type(oCheck, R.id.txtURL, sTyped);
		oCheck.findViewById(bOK ? R.id.btnOK : R.id.btnCancel).performClick();
		assertEquals(bOK ? Activity.RESULT_OK : Activity.RESULT_CANCELED, shadowOf(oCheck).getResultCode());
		return shadowOf(oCheck).getResultIntent();
	}

	@Test
	public void urlShortcutsEmptyURLAndCancel() {
		// Each shortcut word, as typed here, comes back as a full server URL, while a typed URL
		// comes back unchanged.
		assertEquals("https://demo.fps-server.example/fps/fps.asmx", checkURL("urlDemo", true).getStringExtra("URL"));
		assertEquals("https://rapid.fps-server.example/fps/fps.asmx", checkURL("WALLYDWP", true).getStringExtra("URL"));
		assertEquals("https://agency-one.fps-server.example/fps/fps.asmx", checkURL("urlgbi", true).getStringExtra("URL"));
		assertEquals("https://agency-two.example/fps/fps.asmx", checkURL("WallyMsp", true).getStringExtra("URL"));
		assertEquals("http://other/fps/fps.asmx", checkURL("http://other/fps/fps.asmx", true).getStringExtra("URL"));
		checkURL("http://other/fps/fps.asmx", false);
		// Under a Turkish default locale the letter i changes case differently, so the shortcut
		// must still be recognised; the default is restored in finally so later tests are
		// unaffected.
		Locale oDefault = Locale.getDefault();
		Locale.setDefault(new Locale("tr", "TR"));
		try {
			assertEquals("https://agency-one.fps-server.example/fps/fps.asmx", checkURL("urlgbi", true).getStringExtra("URL"));
		} finally {
			Locale.setDefault(oDefault);
		}

		// An empty URL is refused by the main screen.
		MainActivity oMain = loggedInMain();
		shadowOf(oMain).clickMenuItem(R.id.action_checkurl);
		CheckURLActivity oCheck = child(oMain, CheckURLActivity.class);
		// With the field cleared the URL screen still returns OK; MainActivity refuses the empty
		// value and keeps the stored URL.
		type(oCheck, R.id.txtURL, "");
		oCheck.findViewById(R.id.btnOK).performClick();
		returnTo(oMain, oCheck);
		assertEquals("URL cannot be empty.", dialogMessage());
		assertEquals(m_oServer.getURL(), new AppPreferences(m_oContext).getURL());
	}
}
