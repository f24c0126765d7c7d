/*
 * Runs a login screen that checks a username and password against the FPS web service at the URL
 * passed in the launching Intent and, when the caller asks, also checks a fingerprint received
 * through a BioB server. In that mode onCreate opens the server, and eventCallBack keeps the first
 * image of each received buffer and posts UI changes through handler. attemptLogin validates the
 * form and starts at most one UserLoginTask, whose background step calls the service.
 * onPostExecute then either returns the name and password-expiry flags with RESULT_OK and
 * finishes, or shows the error; in finger mode it also hands a success or error image to the
 * server.
 */
package com.nortatec.android.fingerlookupvmw;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NavUtils;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valreren.BioB;
import com.valreren.BioBSdk;
import com.valreren.MobileExtBioBData;
import com.valreren.enumBioBEvents;
import com.valreren.fingerImg;
import com.nortatec.android.fps.FPS;
import com.nortatec.android.fps.FPSUserEnrollCheckObj;
import com.nortatec.android.fps.FPSUserLogonObj;
import com.nortatec.android.fps.FPSUserVerifyAndCheckObj;
import com.integratedbiometrics.NbisUtilities.WsqUtilities;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.droidparts.widget.ClearableEditText;

/**
 * Passes itself to the BioB constructor as the BioBSdk receiver; eventCallBack is the interface
 * method it overrides.
 */
public class LoginActivity extends Activity implements BioBSdk {

	// Values for username and password at the time of the login attempt.
	private String m_sUsername;
	/**
	 * Captured from the form in attemptLogin and read by UserLoginTask off the UI thread; they are
	 * not cleared after a task ends.
	 */
	private String m_sPassword;

	// UI references.
	private TextView m_txtInstructions;
	private TextView m_txtFinger;
	private ImageView m_imgFinger;
	private ClearableEditText m_txtUsername;
	private EditText m_txtPassword;
	private View m_oLoginFormView;
	private View m_oLoginStatusView;

	/**
	 * Non-null while a login runs; attemptLogin returns early in that case, and onPostExecute and
	 * onCancelled set it back to null, so only one task runs at a time.
	 */
	private UserLoginTask m_oAuthTask = null;

	private String m_sURL = ""; // URL of FPS Web Service, received from a
								// startActivityForResult call

	private boolean m_bRequireUserFinger = false; // Denotes whether User is
													// required to identify
													// himself/herself using
													// their enrolled finger(s),
													// received from a
													// startActivityForResult
													// call
	private boolean m_bPasswordExpired = false;
	/**
	 * The expiry and warning flags and messages are filled by doLogin and returned to the caller
	 * as Intent extras on success; doLogin resets the three flags at its start but not the
	 * messages.
	 */
	private String m_sPasswordExpiredMsg = "";
	private boolean m_bPasswordExpireWarning = false;
	private String m_sPasswordExpireWarningMsg = "";
	private boolean m_bWarning = false;
	private String m_sWarningMsg = "";
	private boolean m_bAllowUserFingerEnroll = false; // Denotes whether User is
														// allowed to enroll
														// his/her fingers from
														// this device, received
														// from a
														// startActivityForResult
														// call
	private boolean m_bWaitingForFinger = false;
	/**
	 * Chooses the error or success image in sendVMwImageFileLogin; onPostExecute sets it before
	 * that image is sent.
	 */
	private boolean m_bLoginError = false;

	/**
	 * m_sLastError holds the latest failure text from doLogin or GetUserEnrolledFingers;
	 * doInBackground copies it into m_sLoginError only when doLogin fails, and onPostExecute shows
	 * m_sLoginError on the password field.
	 */
	private String m_sLastError = "";
	private String m_sLoginError = "";

	final Handler handler = new Handler(); // This is needed to access TextView
											// and ImageView from non-UI threads

	// BioB variables
	boolean m_bServerOpen = false; // Does the server accept finger sent from
									// other Finger Scan device?
	private BioB m_oObexServer;
	/**
	 * m_vFir and m_oExtBioBData are the objects handed to every RegisterDeviceCallback call;
	 * eventCallBack reads received buffers from m_vFir and sendVMwImageFileLogin reads
	 * TransactionID from m_oExtBioBData. m_oFImgs is scratch space refilled for each buffer.
	 */
	private Vector<fingerImg> m_oFImgs;
	/**
	 * Latest captured image; read on the UI thread by updateUI and the image click handler, and by
	 * doLogin in the background.
	 */
	private fingerImg m_oFImg;
	private Vector<byte[]> m_vFir;
	private MobileExtBioBData m_oExtBioBData;
	private fingerPos fPos = new fingerPos();
	/**
	 * Set by updateUI from the image's position and sent to the server in the enroll check and
	 * verify requests.
	 */
	private int m_iFingerPosition = 0; // user's finger position on the scanner
	/**
	 * Set once an image is extracted and never cleared in this class; attemptLogin lets a
	 * finger-mode login proceed only when it is true.
	 */
	private Boolean m_bFingerCaptured = false;

	/**
	 * Text for the next updateTextUI post; each caller sets it just before posting.
	 */
	private String m_sData = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// Set up the login form.
		Intent oIntent = getIntent();
		// Missing extras fall back to defaults: the URL to null and the two flags to false.
		m_sURL = oIntent.getStringExtra("URL");
		m_bRequireUserFinger = oIntent.getBooleanExtra("RequireUserFinger",
				false);
		m_bAllowUserFingerEnroll = oIntent.getBooleanExtra(
				"AllowUserFingerEnroll", false);
		m_txtInstructions = (TextView) findViewById(R.id.txtInstructions);
		m_txtFinger = (TextView) findViewById(R.id.txtFinger);
		m_imgFinger = (ImageView) findViewById(R.id.imgFinger);
		m_txtUsername = (ClearableEditText) findViewById(R.id.txtUsername);
		m_txtPassword = (EditText) findViewById(R.id.txtPassword);
		m_txtPassword
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView textView, int id,
							KeyEvent keyEvent) {
						if (id == EditorInfo.IME_ACTION_DONE) {
							attemptLogin();
							return true;
						}
						return false;
					}
				});

		m_oLoginFormView = findViewById(R.id.login_form);
		m_oLoginStatusView = findViewById(R.id.login_status);
		findViewById(R.id.btnSignIn).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						attemptLogin();
					}
				});

		// Finger mode shows the capture widgets and opens the BioB server at once, so a finger can
		// arrive before the user presses sign in.
		if (m_bRequireUserFinger) {
			m_txtInstructions.setVisibility(View.VISIBLE);
			m_txtInstructions.setText("Fingerprint is required to login...");
			m_imgFinger.setVisibility(View.VISIBLE);
			m_txtFinger.setVisibility(View.VISIBLE);
			m_txtFinger.setText("fingerprint needed");
			startStopObex();

			m_imgFinger.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Tapping the image before any capture does nothing; afterwards it opens
					// DisplayImageActivity with the position name and the raw image bytes.
					if (m_bFingerCaptured) {
						fingerImg fImg = m_oFImg;
						byte[] fImgTemp;
						fImgTemp = fImg.getFimg();
						Intent oIntent = new Intent(LoginActivity.this,
								DisplayImageActivity.class);
						oIntent.putExtra("Name", fPos.fPos[fImg.getPos()]);
						oIntent.putExtra("Image", fImgTemp);
						startActivity(oIntent);
					}
				}
			});
		} // if (m_bRequireUserFinger)

	} // protected void onCreate(Bundle savedInstanceState)

	@Override
	protected void onDestroy() {

		// Closes the BioB server before the Activity is torn down; CloseScanner also handles a
		// server that was never opened.
		CloseScanner();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean bRet = true;
		switch (menuItem.getItemId()) {
		case android.R.id.home:
			// Navigate up to this Activity's parent Activity when the "up"
			// button is pressed.
			NavUtils.navigateUpFromSameTask(this);
			break;
		default:
			bRet = super.onOptionsItemSelected(menuItem);
			break;
		}
		return bRet;
	}

	private boolean startStopObex() {
		boolean bRet = true;

		// Toggles the server: a call while closed opens it, a call while open closes it. onCreate
		// is its only caller here, so it opens the server. It returns true in both branches.
		if (!m_bServerOpen) {
			// Open server and register for receive, start and completed
			// events
			m_oObexServer = new BioB(this);
			m_vFir = new Vector<byte[]>();
			m_oFImgs = new Vector<fingerImg>();
			m_oExtBioBData = new MobileExtBioBData();
			// Open comes before the three registrations, and all three share the same m_vFir and
			// m_oExtBioBData objects.
			m_oObexServer.Open();
			m_oObexServer.RegisterDeviceCallback(enumBioBEvents.BIOB_DATA_AVAILABLE,
					m_vFir, m_oExtBioBData);
			m_oObexServer.RegisterDeviceCallback(enumBioBEvents.BIOB_ACQUISITION_START,
					m_vFir, m_oExtBioBData);
			m_oObexServer.RegisterDeviceCallback(enumBioBEvents.BIOB_ACQUISITION_COMPLETE,
					m_vFir, m_oExtBioBData);

			// Set only after opening and registering, so CloseScanner calls Close only on a server
			// that was opened.
			m_bServerOpen = true;
			m_sData = "Waiting for login fingerprint...";
			handler.post(updateTextUI);
		} else {
			CloseScanner();
			m_sData = "Server closed. Start server to resume.";
			handler.post(updateTextUI);
		}

		// Redraw menu
		invalidateOptionsMenu();

		return bRet;
	}

	private int CloseScanner() {

		// Calls Close only on an opened server, then drops the reference and clears the flag in
		// every case, so a second call just resets fields. The return value is always 0.
		if ((m_oObexServer != null) && (m_bServerOpen)) {
			m_oObexServer.Close();
		}
		m_oObexServer = null;
		m_bServerOpen = false;
		return 0;
	}

	final Runnable updateUI = new Runnable() {
		public void run() {
			// Runs on the UI thread; copies m_oFImg first so one image supplies the label, the
			// position and the bitmap.
			fingerImg fImg = m_oFImg;
			m_txtFinger.setText(fPos.fPos[fImg.getPos()]);
			// doLogin sends this position to the server, so it holds the captured finger's
			// position only after this runnable has run.
			m_iFingerPosition = fImg.getPos();
			byte[] fImgTemp;
			fImgTemp = fImg.getFimg();
			BitmapFactory.Options opt = new BitmapFactory.Options();
			// decodeByteArray returns null for bytes it cannot decode, which leaves the view
			// without an image.
			Bitmap fBmp = BitmapFactory.decodeByteArray(fImgTemp, 0,
					fImgTemp.length, opt);
			m_imgFinger.setImageBitmap(fBmp);
		}
	};

	final Runnable updateTextUI = new Runnable() {
		public void run() {
			m_txtInstructions.setText(m_sData);
		}
	};

	/**
	 * Lets eventCallBack restart the login on the UI thread once a waited-for finger arrives.
	 */
	final Runnable doAttemptLogin = new Runnable() {
		public void run() {
			attemptLogin();
		}
	};

	/**
	 * Queues sendVMwImageFileLogin through handler; onPostExecute uses it on the failure path.
	 */
	final Runnable sendVMwResponse = new Runnable() {
		public void run() {
			sendVMwImageFileLogin();
		}
	};

	final Runnable clearUI = new Runnable() {
		public void run() {
			m_txtFinger.setText("");
		}
	};

	/*
	 * Send a login success or error image to the VMw Credential Provider.
	 */
	private void sendVMwImageFileLogin() {
		// The image is read from /res/drawable-mdpi in the APK.
		try {

			StringBuffer tmpStrBuff;
			int buffersize;
			String filename;

			// m_bLoginError picks the file, and each file has its own fixed buffer size for the
			// read below.
			if (m_bLoginError) {
				buffersize = 2436;
				filename = "vmwloginerror.jpg";
			} else {
				buffersize = 3081;
				filename = "vmwloginsuccess.jpg";
			}
			// Output name is "vmwlogin~<TransactionID>..." built from the file name
			tmpStrBuff = new StringBuffer(filename);
			// Example: with TransactionID 42, vmwloginerror.jpg becomes vmwlogin~error.jpg and
			// then vmwlogin~42error.jpg; with a TransactionID of 0 or below the success file is
			// sent as vmwlogin~1success.jpg.
			tmpStrBuff.insert(8, "~");
			if (m_oExtBioBData.TransactionID > 0) {
				tmpStrBuff.insert(9, m_oExtBioBData.TransactionID);
			} else {
				tmpStrBuff.insert(9, "1");
			}

			byte[] b = new byte[buffersize];
			// If the resource is missing, getResourceAsStream returns null and the resulting
			// exception is caught below; try-with-resources closes the stream otherwise.
			try (InputStream is = getClass().getResourceAsStream(
					"/res/drawable-mdpi/" + filename)) {
				is.read(b);
			}
			// Needs the open m_oObexServer, so this must run before CloseScanner drops it.
			m_oObexServer.SetOutputData(b, tmpStrBuff.toString());

		} catch (Exception e1) {
			// Any failure, including a missing server, is shown in the instruction text rather
			// than thrown.
			m_txtInstructions.setText(e1.toString());
		}
	}

	// BioBSdk Interface - start
	@Override
	public void eventCallBack(int BioBEvent) {

		try {
			if (BioBEvent == enumBioBEvents.BIOB_DATA_AVAILABLE) {
				// Finger data received
				for (int i = 0; i < m_vFir.size(); i++) {

					byte[] b = m_vFir.elementAt(i);

					// Cleared before each getImages call so only the current buffer's images
					// count; only the first is kept, so with several buffers the last one that
					// yields an image wins.
					m_oFImgs.removeAllElements();
					m_oObexServer.getImages(b, m_oFImgs);

					if (m_oFImgs.size() > 0) {
						m_oFImg = m_oFImgs.elementAt(0);
						// updateUI reads m_oFImg when it runs, not when posted.
						handler.post(updateUI);
						m_bFingerCaptured = true;
					}
				}

				// Emptied after processing so the next event does not handle these buffers again.
				m_vFir.removeAllElements();

				// If attemptLogin was held back waiting for a finger, the login restarts on the UI
				// thread; otherwise the user is told they may rescan.
				if (m_bWaitingForFinger && m_bFingerCaptured) {
					handler.post(doAttemptLogin);
				} else {
					m_sData = "You may recapture login fingerprint as necessary.";
					handler.post(updateTextUI);
				}
			} else if (BioBEvent == enumBioBEvents.BIOB_ACQUISITION_START) {
				// Clear image
				handler.post(clearUI);

				m_sData = "Fingerprint transfer started...";
				handler.post(updateTextUI);
			} else if (BioBEvent == enumBioBEvents.BIOB_ACQUISITION_COMPLETE) {
				m_sData = "Fingerprint transfer completed...";
				handler.post(updateTextUI);
			}
		} // try
		catch (Exception e) {
			// Extraction errors are shown as instruction text rather than passed back to the BioB
			// caller.
			m_sData = e.toString();
			handler.post(updateTextUI);
		} // catch
	}

	// BioBSdk Interface - end

	public void attemptLogin() {
		if (m_oAuthTask != null) {
			return;
		}

		// Reset errors.
		m_txtUsername.setError(null);
		m_txtPassword.setError(null);

		// Store values at the time of the login attempt.
		m_sUsername = m_txtUsername.getText().toString();
		m_sPassword = m_txtPassword.getText().toString();

		boolean cancel = false;
		View focusView = null;

		// Check for a username.
		if (TextUtils.isEmpty(m_sUsername)) {
			m_txtUsername.setError("Username is required to login.");
			focusView = m_txtUsername;
			cancel = true;
		} else if (m_bRequireUserFinger
				&& !m_sUsername.equalsIgnoreCase("TRAIN")
				&& !m_sUsername.equalsIgnoreCase("DWPCHANGEURL")) {
			// Only finger mode with usernames other than TRAIN and DWPCHANGEURL, in any case,
			// needs a captured finger; without one the login is postponed and m_bWaitingForFinger
			// makes the next received finger call attemptLogin again.
			if (!m_bFingerCaptured) {
				m_txtInstructions
						.setText("User fingerprint is required to login.  Login will proceed when finger is captured.");
				focusView = m_txtPassword;
				cancel = true;
				m_bWaitingForFinger = true;
			}
		}

		// Each branch that sets cancel also sets focusView, so it is non-null here.
		if (cancel) {
			// There was an error; don't attempt login and focus the first form
			// field with an error.
			focusView.requestFocus();
		} else {
			// Show a progress spinner, and kick off a background task to
			// perform the user login attempt.
			showProgress(true);
			// An AsyncTask runs only once, so a new instance is built for every attempt.
			m_oAuthTask = new UserLoginTask();
			m_oAuthTask.execute((Void) null);
		}
	}

	/**
	 * Shows the progress UI and hides the login form.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show) {

		// On API 13 and later the status and form views cross-fade; both are made visible first so
		// the fade shows, and the end listeners then set the faded-out view to GONE.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			int shortAnimTime = getResources().getInteger(
					android.R.integer.config_shortAnimTime);

			m_oLoginStatusView.setVisibility(View.VISIBLE);
			m_oLoginStatusView.animate().setDuration(shortAnimTime)
					.alpha(show ? 1 : 0)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							m_oLoginStatusView
									.setVisibility(show ? View.VISIBLE
											: View.GONE);
						}
					});

			m_oLoginFormView.setVisibility(View.VISIBLE);
			m_oLoginFormView.animate().setDuration(shortAnimTime)
					.alpha(show ? 0 : 1)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							m_oLoginFormView.setVisibility(show ? View.GONE
									: View.VISIBLE);
						}
					});
		} else {
			// The ViewPropertyAnimator APIs are not available, so simply show
			// and hide the relevant UI components.
			m_oLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
			m_oLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Represents an asynchronous login task used to authenticate
	 * the user.
	 */
	public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			int iRet;

			// The special usernames are checked locally without contacting the server, ignoring
			// case: TRAIN with password TRAIN (e.g. train/Train) succeeds, any other password
			// fails, and DWPCHANGEURL works the same way.
			if (m_sUsername.equalsIgnoreCase("TRAIN")) {
				if (m_sPassword.equalsIgnoreCase("TRAIN")) {
					return true;
				} else {
					return false;
				}
			} else if (m_sUsername.equalsIgnoreCase("DWPCHANGEURL")) {
				if (m_sPassword.equalsIgnoreCase("DWPCHANGEURL")) {
					return true;
				} else {
					return false;
				}
			} else {
				// Username is not "train" or "DWPChangeURL"

				iRet = doLogin();
				// A nonzero code means failure; m_sLastError becomes m_sLoginError for display in
				// onPostExecute.
				if (iRet != 0) {
					m_sLoginError = m_sLastError;
					return false;
				} else {
					return true;
				}

			} // else // Username is not "train" or "DWPChangeURL"
		} // protected Boolean doInBackground(Void... params)

		private int doLogin() {
			int iRet;
			// sUsername is the name sent in this method's requests; m_sUsername stays as typed and
			// is what is returned to the caller.
			String sUsername = m_sUsername;
			List<Integer> lUserEnrolledFingers = new ArrayList<Integer>();
			int iNumUserEnrolledFingers;

			// WALLYNOFP logs in as WALLY; a finger the settings require is still checked.
			if (m_sUsername.equalsIgnoreCase("WALLYNOFP")) {
				// The substitution changes only the name sent in this method's requests;
				// GetUserEnrolledFingers and the result Intent still use the typed name.
				sUsername = "WALLY";
			}

			// Reset per attempt so a previous attempt's flags are not returned.
			m_bWarning = false;
			m_bPasswordExpired = false;
			m_bPasswordExpireWarning = false;

			try {
				int iTimeoutConnectCount = 3;
				FPS oFPS = new FPS(m_sURL);

				// The retry count passed is 3 + 1 = 4 and the timeout passed is 15 * 1000 = 15000.
				oFPS.setRetryOnTimeoutCount(iTimeoutConnectCount + 1);
				oFPS.setTimeout(15 * 1000);

				FPSUserLogonObj oUserLogonObj = new FPSUserLogonObj();
				oUserLogonObj.setUsername(sUsername);
				oUserLogonObj.setPassword(m_sPassword);

				iRet = oFPS.UserLogon(oUserLogonObj);
				// A failed logon stops here unless its error text holds both PASSWORD and EXPIRED
				// in any case; for example "Password has expired." continues with
				// m_bPasswordExpired set, so the finger check still runs and the attempt can
				// succeed while telling the caller a change is needed.
				if (iRet != 0) {
					m_sLastError = oFPS.LastError();
					// An expired password is recognized by the words PASSWORD and
					// EXPIRED in the error message
					m_bPasswordExpired = m_sLastError.toUpperCase(Locale.US).contains("PASSWORD") && m_sLastError.toUpperCase(Locale.US).contains("EXPIRED");

					if (m_bPasswordExpired) {
						// User must change password.
						m_sPasswordExpiredMsg = m_sLastError + "You must change your password now.";
					} else {
						return iRet;
					}
				} 
				
				//Pick up warning anyway
				m_bWarning = oUserLogonObj.getWarning();
				// The warning is read even after an expired-password failure.
				m_sWarningMsg = oUserLogonObj.getWarningMsg();

				// User credentials are correct. Now check finger if required
				if (m_bRequireUserFinger) {
					// Relies on a captured finger: in finger mode attemptLogin starts the task
					// only once m_bFingerCaptured is true, and the two special usernames never
					// reach doLogin.
					fingerImg fImg = m_oFImg;
					byte[] fImgTemp;
					fImgTemp = fImg.getFimg();
					BitmapFactory.Options opt = new BitmapFactory.Options();
					Bitmap fBmp = BitmapFactory.decodeByteArray(fImgTemp, 0,
							fImgTemp.length, opt);
					// The captured bitmap is re-encoded as WSQ for the verify request.
					byte[] oWSQ = WsqUtilities.compress(fBmp, 2.0f);

					FPSUserEnrollCheckObj oUserEnrollCheckObj = new FPSUserEnrollCheckObj();
					oUserEnrollCheckObj.setUsername(sUsername);
					oUserEnrollCheckObj.setFingerPosition(m_iFingerPosition);

					// First asks whether the captured position is enrolled; only if it is not are
					// all ten positions queried, to choose the failure message.
					iRet = oFPS.UserEnrollCheck(oUserEnrollCheckObj);
					if (iRet != 0) {
						m_sLastError = oFPS.LastError();
						return iRet;
					} else {
						boolean bFound = oUserEnrollCheckObj.getFound();
						if (!bFound) {
							iRet = GetUserEnrolledFingers(lUserEnrolledFingers);
							if (iRet != 0) {
								return iRet;
							}

							iNumUserEnrolledFingers = lUserEnrolledFingers.size();

							// With no enrolled fingers the message differs from the case where
							// other fingers are enrolled; either way, and also when enrollment is
							// allowed, the attempt fails with 1.
							if (!m_bAllowUserFingerEnroll) {
								if (iNumUserEnrolledFingers == 0) {
									m_sLastError = "You do not have any fingers enrolled to login.  Login failed.";
									return 1;
								} else {
									m_sLastError = "That finger is not enrolled.  Login failed.";
									return 1;
								}
							} else if (m_bAllowUserFingerEnroll) {
								// Enrolling fingers from this device is not
								// supported.
								m_sLastError = "Finger enrollment from this device is not implemented yet.  Login failed.";
								return 1;
							}
						} // if (!bFound)

						// Reached only when the captured position is enrolled; the server then
						// checks the WSQ image against that position.
						FPSUserVerifyAndCheckObj oUserVerifyAndCheckObj = new FPSUserVerifyAndCheckObj();
						oUserVerifyAndCheckObj.setUsername(sUsername);
						oUserVerifyAndCheckObj.setFinger(oWSQ);
						oUserVerifyAndCheckObj
								.setFingerPosition(m_iFingerPosition);

						iRet = oFPS.UserVerifyAndCheck(oUserVerifyAndCheckObj);
						if (iRet != 0) {
							m_sLastError = oFPS.LastError();
							return iRet;
						} else {
							boolean bVerified = oUserVerifyAndCheckObj
									.getVerified();
							// A successful call with getVerified false is still a login failure,
							// reported with code 1.
							if (!bVerified) {
								m_sLastError = "User finger not verified.  Login failed.";
								return 1;
							}
						}
					} // if (iRet != 0)
				} // if (m_bRequireUserFinger) {
				
				// Check whether the warning is about password expiry
				if (m_bWarning) {
					// Looks for EXPIRE rather than EXPIRED, so "Your password will expire soon"
					// sets m_bPasswordExpireWarning; the generic warning is then cleared so the
					// caller sees only the expiry warning.
					m_bPasswordExpireWarning = m_sWarningMsg.toUpperCase(Locale.US).contains("PASSWORD") && m_sWarningMsg.toUpperCase(Locale.US).contains("EXPIRE");
					if (m_bPasswordExpireWarning) {
						// User must change password eventually.
						m_sPasswordExpireWarningMsg = m_sWarningMsg + "  Do you want to change your password now?";
						m_bWarning = false;
						m_sWarningMsg = "";
					}
				}
				
				// Everything is ok
				return 0;

			} catch (Exception e) {
				// Any exception from the service calls or image handling becomes code 1 with its
				// message in m_sLastError.
				e.printStackTrace();
				m_sLastError = "Error (doLogin): " + e.getMessage();
				return 1;
			}
		} // private int doLogin()

		/**
		 * Adds each position from 1 to 10 that the server reports as enrolled for m_sUsername,
		 * reusing one request object; the first server error stops the loop and returns its code,
		 * leaving the list partly filled.
		 */
		private int GetUserEnrolledFingers(List<Integer> lUserEnrolledFingers) {
			int iRet;
			int iFinger;

			try {
				int iTimeoutConnectCount = 3;
				// Uses its own FPS client with the same retry and timeout settings as doLogin.
				FPS oFPS = new FPS(m_sURL);

				oFPS.setRetryOnTimeoutCount(iTimeoutConnectCount + 1);
				oFPS.setTimeout(15 * 1000);

				FPSUserEnrollCheckObj oUserEnrollCheckObj = new FPSUserEnrollCheckObj();

				oUserEnrollCheckObj.setUsername(m_sUsername);

				for (iFinger = 1; iFinger <= 10; iFinger++) {
					oUserEnrollCheckObj.setFingerPosition(iFinger);
					iRet = oFPS.UserEnrollCheck(oUserEnrollCheckObj);
					if (iRet != 0) {
						m_sLastError = oFPS.LastError();
						return iRet;
					} else {
						if (oUserEnrollCheckObj.getFound()) {
							lUserEnrolledFingers.add(iFinger);
						}
					}
				}

				// Everything is ok
				return 0;

			} catch (Exception e) {
				e.printStackTrace();
				m_sLastError = "Error (GetUserEnrolledFingers): "
						+ e.getMessage();
				return 1;
			}

		} // private int GetUserEnrolledFingers

		@Override
		protected void onPostExecute(final Boolean success) {
			// Cleared first so a new attempt can start after this result.
			m_oAuthTask = null;
			showProgress(false);

			if (success) {
				m_bLoginError = false;
				// The success image must be sent before CloseScanner drops m_oObexServer; the
				// caller then gets the typed name and the expiry and warning values through the
				// result Intent.
				if (m_bRequireUserFinger) {
					sendVMwImageFileLogin();
					CloseScanner();
				}

				Intent oIntent = new Intent();
				oIntent.putExtra("Username", m_sUsername);
				oIntent.putExtra("PasswordExpired", m_bPasswordExpired);
				oIntent.putExtra("PasswordExpiredMsg", m_sPasswordExpiredMsg);
				oIntent.putExtra("PasswordExpireWarning", m_bPasswordExpireWarning);
				oIntent.putExtra("PasswordExpireWarningMsg", m_sPasswordExpireWarningMsg);
				oIntent.putExtra("Warning", m_bWarning);
				oIntent.putExtra("WarningMsg", m_sWarningMsg);
				setResult(Activity.RESULT_OK, oIntent);
				finish();
			} else {
				// Set before the send is queued so sendVMwImageFileLogin picks the error image;
				// the server stays open so another finger can arrive for a retry.
				m_bLoginError = true;
				if (m_bRequireUserFinger) {
					handler.post(sendVMwResponse);
				}
				// The password is cleared and the error shown on its field; the captured finger is
				// kept, so the next attempt does not wait for a new one.
				m_txtPassword.setError(m_sLoginError);
				m_txtPassword.setText("");
				m_txtPassword.requestFocus();
				m_txtInstructions.setText("");
			}
		}

		@Override
		protected void onCancelled() {
			// Resets the same state as onPostExecute so a later attempt is not blocked.
			m_oAuthTask = null;
			showProgress(false);
		}
	}
}
