/*
 * Base class for the app's Robolectric tests. Before each test it copies stubs/data into a
 * temporary folder, starts an FPSServer on that copy, opens a VMwDevice, and points the app's
 * preferences and ANDROID_ID at them; after each test it stops the server. Subclasses drive
 * screens through startMain, child and returnTo, which replay Android's start-for-result round
 * trip by hand. For any one child, child must run before returnTo, because returnTo looks up the
 * intent that child recorded. AsyncTasks run inline, so the work they start is finished once
 * idle() has drained the main looper.
 */
package com.nortatec.android.fingerlookupvmw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import javax.bluetooth.Radio;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.FPSServer;
import standin.VMwDevice;

/** Runs the app against the FPS/FIO stand-in on a copy of stubs/data and the VMw stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
	/**
	 * Written as Settings.Secure.ANDROID_ID before each test; tests compare it with the device id
	 * the app stores, and it also names the device-specific settings file.
	 */
	protected static final String DEVICE_ID = "phone0001";

	/**
	 * A new folder for every test, so settings written by one test, or changes made through the
	 * server, never reach the next test.
	 */
	@Rule
	public TemporaryFolder m_oTemp = new TemporaryFolder();
	protected File m_oData;
	protected FPSServer m_oServer;
	protected VMwDevice m_oVMw;
	protected Context m_oContext;
	/**
	 * Pairs each child built by child() with the intent that started it, so returnTo can send the
	 * result back with the matching request.
	 */
	private final Map<Activity, Intent> m_oRequests = new HashMap<Activity, Intent>();

	@Before
	public void startStandIns() throws IOException {
		m_oData = m_oTemp.newFolder("data");
		// This is a relative path, so tests must run with the project directory as the working
		// directory.
		Path oSource = Paths.get("stubs/data");
		try (Stream<Path> oPaths = Files.walk(oSource)) {
			// Files.walk lists a directory before its contents, so every target directory exists
			// before any file is copied into it.
			for (Path p : (Iterable<Path>) oPaths::iterator) {
				// Maps each source path to the same relative place in the copy, e.g.
				// stubs/data/files/x.ini becomes <temp>/data/files/x.ini.
				Path oTarget = m_oData.toPath().resolve(oSource.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(oTarget);
				} else {
					Files.copy(p, oTarget);
				}
			}
		}
		m_oServer = new FPSServer(m_oData, 0);
		Radio.reset();
		m_oVMw = new VMwDevice("4711");
		m_oContext = RuntimeEnvironment.getApplication();
		// Set before any screen starts, so the app sees this id when it registers the device.
		Settings.Secure.putString(m_oContext.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
		new AppPreferences(m_oContext).putURL(m_oServer.getURL());
		// Runs AsyncTask background work on the calling thread, so after a click plus idle() both
		// the background step and its posted result have run.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void stopServer() {
		m_oServer.stop();
	}

	/**
	 * Writes into files/ of the copy, where the server settings files live; an existing file of
	 * that name is replaced.
	 */
	protected void writeServerFile(String sName, String sText) throws IOException {
		Files.write(new File(m_oData, "files/" + sName).toPath(), sText.getBytes());
	}

	/**
	 * Resolves a sample print such as people/3/2.png inside the copy; it does not check that the
	 * file exists.
	 */
	protected File print(String sPath) {
		return new File(m_oData, sPath);
	}

	/**
	 * Runs every task queued on the main looper, including results that AsyncTasks post back to
	 * it.
	 */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static String text(Activity oActivity, int iId) {
		return ((TextView) oActivity.findViewById(iId)).getText().toString();
	}

	protected static void type(Activity oActivity, int iId, String sText) {
		((EditText) oActivity.findViewById(iId)).setText(sText);
	}

	protected static String dialogMessage() {
		AlertDialog oDialog = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null when no AlertDialog has been shown in this test; otherwise it returns the
		// message of the latest one shown.
		return (oDialog == null) ? null : shadowOf(oDialog).getMessage().toString();
	}

	protected MainActivity startMain() {
		// setup() takes the activity through create, start and resume, so on return any screen
		// MainActivity requests on start is already queued.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Builds the screen the parent started for a result, with the intent it sent. */
	protected <T extends Activity> T child(Activity oParent, Class<T> oClass) {
		// getNextStartedActivityForResult consumes the request, so requests must be taken in the
		// order the parent made them.
		Intent oIntent = shadowOf(oParent).getNextStartedActivityForResult().intent;
		assertEquals(oClass.getName(), oIntent.getComponent().getClassName());
		T oChild = Robolectric.buildActivity(oClass, oIntent).setup().get();
		m_oRequests.put(oChild, oIntent);
		return oChild;
	}

	/** Hands a finished child's result back to its parent, as Android does. */
	protected void returnTo(Activity oParent, Activity oChild) {
		// Stops the test when the child was not built through child(), since then there is no
		// request to pair the result with.
		assertNotNull("no request for " + oChild, m_oRequests.get(oChild));
		// The result code and intent are whatever the child passed to setResult; idle() then runs
		// any work the parent posts while handling them.
		shadowOf(oParent).receiveResult(m_oRequests.get(oChild), shadowOf(oChild).getResultCode(), shadowOf(oChild).getResultIntent());
		idle();
	}

	/**
	 * Expects MainActivity to have already asked for LoginActivity; it returns the login screen so
	 * callers can check errors or finishing before calling returnTo.
	 */
	protected LoginActivity login(MainActivity oMain, String sUsername, String sPassword) {
		LoginActivity oLogin = child(oMain, LoginActivity.class);
		type(oLogin, R.id.txtUsername, sUsername);
		type(oLogin, R.id.txtPassword, sPassword);
		oLogin.findViewById(R.id.btnSignIn).performClick();
		idle();
		return oLogin;
	}

	protected MainActivity loggedInMain() {
		MainActivity oMain = startMain();
		returnTo(oMain, login(oMain, "WALLY", "wally1"));
		return oMain;
	}

	/** Search, capture two prints on the VMw, OK, and the search they start. */
	protected SearchingActivity captureAndSearch(MainActivity oMain, File oPrint1, File oPrint2) throws IOException {
		// Takes the capture request and then the search request, in that order; anything
		// MainActivity starts after the search, such as a hit display, is left for the caller.
		oMain.findViewById(R.id.btnSearch).performClick();
		ScannerCaptureVMw oCapture = child(oMain, ScannerCaptureVMw.class);
		// Transaction 1 sends fingers 2 and 3, one print file each.
		m_oVMw.sendCapture(1, new int[] { 2, 3 }, oPrint1, oPrint2);
		idle();
		oCapture.findViewById(R.id.btnOK).performClick();
		returnTo(oMain, oCapture);
		SearchingActivity oSearch = child(oMain, SearchingActivity.class);
		returnTo(oMain, oSearch);
		return oSearch;
	}
}
