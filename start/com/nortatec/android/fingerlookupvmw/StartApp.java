/*
 * The start: runs the FPS/FIO stand-in on a free loopback port with the sample data in stubs/data,
 * points the app's stored URL at it as the Check URL screen does, launches the manifest's launcher
 * under Robolectric, lets its init finish, and prints the status line, any message shown and the
 * screen it opened. Run with: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.nortatec.android.fingerlookupvmw;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.FPSServer;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		FPSServer oServer = new FPSServer(new File("stubs/data"), 0);
		try {
			Context oContext = RuntimeEnvironment.getApplication();
			Settings.Secure.putString(oContext.getContentResolver(), Settings.Secure.ANDROID_ID, "phone0001");
			new AppPreferences(oContext).putURL(oServer.getURL());
			Intent oLaunch = oContext.getPackageManager().getLaunchIntentForPackage(oContext.getPackageName());
			Class<? extends Activity> oLauncher = Class.forName(oLaunch.getComponent().getClassName()).asSubclass(Activity.class);
			Activity oActivity = Robolectric.buildActivity(oLauncher, oLaunch).setup().get();
			Intent oOpened = null;
			AlertDialog oDialog = null;
			long lDeadline = System.currentTimeMillis() + 30000;
			while (oOpened == null && oDialog == null && System.currentTimeMillis() < lDeadline) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
				oOpened = shadowOf(oActivity).getNextStartedActivity();
				oDialog = ShadowAlertDialog.getLatestAlertDialog();
			}
			System.out.println("Server:  " + oServer.getURL());
			System.out.println("Status:  " + ((TextView) oActivity.findViewById(R.id.txtStatusMessage)).getText());
			if (oDialog != null) {
				System.out.println("Message: " + shadowOf(oDialog).getTitle() + ": " + shadowOf(oDialog).getMessage());
			}
			System.out.println("Screen:  " + ((oOpened == null) ? oLauncher.getSimpleName() : oOpened.getComponent().getShortClassName()));
		} finally {
			oServer.stop();
		}
	}
}
