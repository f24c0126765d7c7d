/*
 * Android activity that changes a user's password on a remote service. It takes a URL and username
 * from the starting Intent, checks the form on the UI thread, then runs the change in an AsyncTask
 * that calls the FPS client. The values captured at submit are kept in fields that the background
 * task reads. Error text passes from the worker method to the UI through m_sLastError. On success
 * the activity finishes with RESULT_OK plus "Username" and "PasswordChanged" extras; on failure
 * the error is shown on the old-password field and the password fields are cleared.
 */
package com.nortatec.android.fingerlookupvmw;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.nortatec.android.fps.FPS;
import com.nortatec.android.fps.FPSChangePasswordObj;

public class PasswordChangeActivity extends Activity {
    // UI references.
    private EditText m_txtUsername;
    private EditText m_txtOldPassword;
    private EditText m_txtNewPassword;
    private EditText m_txtNewPasswordConfirm;
    private View m_oStatusView;
    private View m_oFormView;
    private TextView m_oStatusMessageView;
    /**
     * Non-null while a change request is running. doChangePassword ignores submits while it is
     * set, and onPostExecute and onCancelled reset it to null.
     */
    private ChangePasswordTask m_oChangePasswordTask = null;

    private String m_sAppName = "Finger Lookup";
    private String m_sURL = "";
    private String m_sUsername = "";
    private String m_sOldPassword = "";
    private String m_sNewPassword = "";
    private String m_sNewPasswordConfirm = "";
    private String m_sLastError = "";
    /**
     * Copied from m_sLastError by doInBackground, so that onPostExecute shows the message from the
     * background run.
     */
    private String m_sChangePasswordError = "";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_change);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        
        Intent oIntent = getIntent();
        // If the starting Intent lacks these extras, getStringExtra yields null, which replaces
        // the empty defaults above.
        m_sURL = oIntent.getStringExtra("URL");
        m_sUsername = oIntent.getStringExtra("Username");

        // Set up the password change form.
		m_oFormView = findViewById(R.id.layout_form);
		m_oStatusView = findViewById(R.id.layout_status);
		m_oStatusMessageView = (TextView) findViewById(R.id.status_message);
        m_txtUsername = (EditText) findViewById(R.id.txtUsername);
        m_txtOldPassword = (EditText) findViewById(R.id.txtOldPassword);
        m_txtNewPassword = (EditText) findViewById(R.id.txtNewPassword);
        m_txtNewPasswordConfirm = (EditText) findViewById(R.id.txtNewPasswordConfirm);
        // Pressing the keyboard's Done action on the confirm field submits the form just like the
        // OK button, and returning true consumes the action.
        m_txtNewPasswordConfirm.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_DONE) {
                	btnOK_Click(textView);
                	return true;
                }
                return false;
            }
        });
        
        m_txtUsername.setText(m_sUsername);
        
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // This ID represents the Home or Up button. In the case of this
                // activity, the Up button is shown. Use NavUtils to allow users
                // to navigate up one level in the application structure.
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    public void btnCancel_Click(View v) {
    	// An Intent with no extras, so on cancel the caller receives no data.
    	Intent oIntent = new Intent();
    	setResult(RESULT_CANCELED, oIntent);
		this.finish();
    }
    
    /**
     * Field validation errors appear inline inside doChangePassword. This dialog only shows
     * m_sLastError when doChangePassword returns nonzero or throws.
     */
    public void btnOK_Click(View v) {
    	try {
    		if (doChangePassword() != 0) {
    			MessageBox(m_sAppName, m_sLastError);
    			return;
    		}
    	}
    	catch(Exception ex) {
    		m_sLastError = "Error (btnSearch): " + ex.getMessage();
    		MessageBox(m_sAppName, m_sLastError);
    	}
    }
    
    
    public int doChangePassword() {
    	// Reset errors.
    	if (m_oChangePasswordTask == null) {
    		m_txtUsername.setError(null);
    		m_txtOldPassword.setError(null);
    		m_txtNewPassword.setError(null);
    		m_txtNewPasswordConfirm.setError(null);
    	
    		// Store values at the time of the change attempt.
    		m_sUsername = m_txtUsername.getText().toString();
    		m_sOldPassword = m_txtOldPassword.getText().toString();
    		m_sNewPassword = m_txtNewPassword.getText().toString();
    		m_sNewPasswordConfirm = m_txtNewPasswordConfirm.getText().toString();

    		boolean cancel = false;
    		View focusView = null;
    		
    		// The checks form an else-if chain, so only the first failing rule is flagged. For
    		// example, an empty username together with an empty new password shows only the
    		// username error. The old password is not checked here.
    		if (TextUtils.isEmpty(m_sUsername)) {
    			m_txtUsername.setError("Username is required to change password.");
    			focusView = m_txtUsername;
    			cancel = true;
    		}
    		else if (TextUtils.isEmpty(m_sNewPassword)) {
    			m_txtNewPassword.setError("New password cannot be blank.");
    			focusView = m_txtNewPassword;
    			cancel = true;
    		}
    		else if (!m_sNewPassword.equals(m_sNewPasswordConfirm)) {
    			m_txtNewPassword.setError("Passwords entered do not match.");
    			focusView = m_txtNewPassword;
    			// Both new-password fields are cleared on a mismatch so the user must retype both.
    			m_txtNewPassword.setText("");
    			m_txtNewPasswordConfirm.setText("");
    			cancel = true;
    		}
		
    		if (cancel) {
    			// There was an error; don't attempt the change and focus the first form field with an error.
    			focusView.requestFocus();
    		} else {
    			// Show a progress spinner, and kick off a background task to perform the password change.
    			m_oStatusMessageView.setText(R.string.changepassword_progress);
    			showProgress(true);
    			m_oChangePasswordTask = new ChangePasswordTask();
    			m_oChangePasswordTask.execute((Void) null);
    		}
    	}
    	
		// Returns 0 whether validation failed, the task started or the submit was ignored; the
		// real outcome arrives later through onPostExecute.
		return 0;
	}
    
    private void MessageBox(String sTitle, String sMessage) {
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
        dlgAlert.setMessage(sMessage);
        dlgAlert.setTitle(sTitle);
        // A null listener means OK simply dismisses the dialog.
        dlgAlert.setPositiveButton("OK", null);
        dlgAlert.setCancelable(true);
        dlgAlert.create().show();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show) {
    	// On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
    	// for very easy animations. If available, use these APIs to fade-in
    	// the progress spinner.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
    		int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
    		// Cross-fade: both views are made visible first so the fade can be seen, then the one
    		// fading out is set GONE in onAnimationEnd. With show=true, the status view goes to
    		// alpha 1 and stays VISIBLE, while the form goes to alpha 0 and ends GONE.
    		m_oStatusView.setVisibility(View.VISIBLE);
    		m_oStatusView.animate()
    			.setDuration(shortAnimTime)
    			.alpha(show ? 1 : 0)
    			.setListener(new AnimatorListenerAdapter() {
    				@Override
    				public void onAnimationEnd(Animator animation) {
    					m_oStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
    				}
    			});

    		m_oFormView.setVisibility(View.VISIBLE);
    		m_oFormView.animate()
    			.setDuration(shortAnimTime)
    			.alpha(show ? 0 : 1)
    			.setListener(new AnimatorListenerAdapter() {
    				@Override
    				public void onAnimationEnd(Animator animation) {
    					m_oFormView.setVisibility(show ? View.GONE : View.VISIBLE);
    				}
    			});
    	} else {
    		// The ViewPropertyAnimator APIs are not available, so simply show
    		// and hide the relevant UI components.
    		m_oStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
    		m_oFormView.setVisibility(show ? View.GONE : View.VISIBLE);
    	}
    }
    
    
    /**
	 * Represents an asynchronous task used to change the user's password.
	 */
    public class ChangePasswordTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			// Unqualified, this resolves to the inner class's doChangePassword, not the
			// activity's. A nonzero code becomes false, and the error is copied for the UI thread.
			if (doChangePassword() != 0) {
				m_sChangePasswordError = m_sLastError;
			    return false;
			}
			return true;
		}

		/**
		 * Runs on the background thread and touches no views; it only reads the captured strings
		 * and writes m_sLastError.
		 */
		private int doChangePassword() {
			int iRet;
			try {
				FPS oFPS = new FPS(m_sURL);
				// The retry count and timeout are configured on the client before the request is
				// sent.
				oFPS.setRetryOnTimeoutCount(4);
				oFPS.setTimeout(15000);
					
				FPSChangePasswordObj oChangePasswordObj = new FPSChangePasswordObj();
				oChangePasswordObj.setUsername(m_sUsername);
				oChangePasswordObj.setPassword(m_sOldPassword);
				oChangePasswordObj.setNewPassword(m_sNewPassword);
				iRet = oFPS.ChangePassword(oChangePasswordObj); 
				// Zero means success here. A nonzero code takes its text from the client's
				// LastError, and an exception is reported as code 1 with its message.
				if (iRet != 0) {
					m_sLastError = oFPS.LastError();
				}
				else {
					iRet = 0;
				}
			}
			catch(Exception ex) {
				ex.printStackTrace();
				m_sLastError = "Error (doChangePassword): " + ex.getMessage();
				iRet = 1;
			}
			
			return iRet;
    		
		}
		
		@Override
		protected void onPostExecute(final Boolean success) {
			// The reference is cleared first so the form accepts a new submit, whatever the
			// result.
			m_oChangePasswordTask = null;
			showProgress(false);

			if (success) {
				// Pass back the username and flag that the password was changed.
				Intent oIntent = new Intent();
				oIntent.putExtra("Username", m_sUsername);
				oIntent.putExtra("PasswordChanged", true);
				setResult(RESULT_OK, oIntent);
				finish();
			} else {
				// Every failure, whatever its cause, is shown on the old-password field, and all
				// three password fields are emptied.
				m_txtOldPassword.setError(m_sChangePasswordError);
				m_txtOldPassword.setText("");
				m_txtOldPassword.requestFocus();
				
				m_txtNewPassword.setText("");
				m_txtNewPasswordConfirm.setText("");
			}
		}

		@Override
		protected void onCancelled() {
			// A cancelled task restores the form but leaves the field contents and the activity
			// result untouched.
			m_oChangePasswordTask = null;
			showProgress(false);
		}
	}
}
