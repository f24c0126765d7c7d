/*
 * Runs a fingerprint search against a server in the background and returns the outcome to the
 * activity that started it. onCreate reads the server URL, username, two fingerprint file paths
 * and finger positions from the launching intent, shows a progress view and starts SearchTask. The
 * task registers the device once, uploads both files, polls until the search finishes, and leaves
 * the reference id, hit count and error text in activity fields. These fields are written on the
 * background thread and read on the UI thread, which packs them into a result intent before
 * finishing. The cancel path does the same.
 */
package com.nortatec.android.fingerlookupvmw;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.nortatec.android.fps.FPS;
import com.nortatec.android.fps.FPSDeviceRegistrationObj;
import com.nortatec.android.fps.FPSDeviceRegistrationResultsObj;
import com.nortatec.android.fps.FPSSearchObj;
import com.nortatec.android.fps.FPSSearchResultsObj;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class SearchingActivity extends Activity 
{
	/**
	 * Sent back to the caller as the strings "true" or "false" rather than as boolean extras.
	 */
	private Boolean m_bError = false;
	private Boolean m_bCancelled = false;
	
	private String m_sURL = "";
	private String m_sUsername = "";
	private String m_sFP1FileName = "";
	private String m_sFP2FileName = "";
	private int m_iFinger1 = 0;
	private int m_iFinger2 = 0;

	private AppPreferences m_oAppPreferences;
	
	/**
	 * Set by doSearch as soon as the search is submitted, so a reference id is returned even if
	 * polling later fails.
	 */
	private String m_sReferenceId = "";
	private int m_iNumberOfHits = 0;

	// UI references
	private View m_oSearchStatusView;
	private TextView m_txtSearchingMessage;
	
	private SearchTask m_oSearchTask = null;
	
	/**
	 * Holds the last failure text from registration, search or an exception, and is returned as
	 * the LastError extra.
	 */
	private String m_sLastError = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_searching);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		m_oAppPreferences = new AppPreferences(getApplicationContext());
		
		Intent oIntent = getIntent();
		m_sURL = oIntent.getStringExtra("URL");
		m_sUsername = oIntent.getStringExtra("Username");
		m_sFP1FileName = oIntent.getStringExtra("FP1FileName");
		m_sFP2FileName = oIntent.getStringExtra("FP2FileName");
		// Integer.valueOf throws NumberFormatException if the extra is missing or not numeric, so
		// the caller must always pass these as numeric strings.
		m_iFinger1 = Integer.valueOf(oIntent.getStringExtra("Finger1"));
		m_iFinger2 = Integer.valueOf(oIntent.getStringExtra("Finger2"));

		m_oSearchStatusView = findViewById(R.id.search_status);
		m_txtSearchingMessage = (TextView)findViewById(R.id.searching_status_message);
		
		// The progress view is shown before the task starts, so it covers the whole registration
		// and search.
		showProgress(true);
		m_oSearchTask = new SearchTask();
		m_oSearchTask.execute((Void) null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
			case android.R.id.home:
			{
				// The Up button counts as a cancel, so the caller gets an explicit Cancelled
				// result instead of no result.
				btnCancel_Click();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show) 
	{
		// On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
		// for very easy animations. If available, use these APIs to fade-in
		// the progress spinner.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) 
		{
			// The view is made visible before the fade so that a fade-in can be seen. The listener
			// then sets GONE after a fade-out so the view stops taking layout space.
			int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

			m_oSearchStatusView.setVisibility(View.VISIBLE);
			m_oSearchStatusView.animate().setDuration(shortAnimTime).alpha(
					show ? 1 : 0).setListener(new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationEnd(Animator animation) 
				{
					m_oSearchStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
				}
			});
		} 
		else 
		{
			// The ViewPropertyAnimator APIs are not available, so simply show and hide the relevant UI components.
			m_oSearchStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * cancel(true) interrupts the worker thread, which wakes the polling sleep in doSearch. The
	 * result reports Cancelled true and Error false and carries no reference id or hit count.
	 */
	private void btnCancel_Click()
	{
		m_bCancelled = true;
		m_bError = false;
		m_oSearchTask.cancel(true);

		// These are the values that the main activity will get
		Intent oIntent = new Intent();
		oIntent.putExtra("Cancelled", m_bCancelled.toString());
		oIntent.putExtra("Error", m_bError.toString());
		setResult(RESULT_OK, oIntent);
		
		finish();
	}
	
	// Returns the contents of the file in a byte array.
	private static byte[] readFile(String file) throws IOException 
	{
		return readFile(new File(file));
	}

	// Returns the contents of the file in a byte array.
	private static byte[] readFile(File file) throws IOException 
	{
		RandomAccessFile oFile = new RandomAccessFile(file, "r");
		try 
		{		
			long longlength = oFile.length();
			// Casting to int changes any length of 2^31 bytes or more, so the mismatch catches
			// files too large for one array. For example, 3,000,000,000 bytes casts to a negative
			// int.
			int length = (int) longlength;
			if (length != longlength)
				throw new IOException("File size >= 2 GB");
			
			byte[] data = new byte[length];
			// readFully either fills the whole array or throws, so a partly read file is never
			// returned.
			oFile.readFully(data);
			return data;
		} 
		finally 
		{
			// Closing in finally releases the file handle even when the size check or the read
			// throws.
			oFile.close();
		}
	}
	
	public class SearchTask extends AsyncTask<Void, Void, Boolean> 
	{
		@Override
		protected Boolean doInBackground(Void... params) 
		{
			// Registration runs only until it succeeds once. The flag is saved only after success,
			// so a failed or pending registration is checked again on the next search.
			if(m_oAppPreferences.getRegistrationChecked() == false)
			{
				// doInBackground runs off the UI thread, so status text is posted through
				// runOnUiThread.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						m_txtSearchingMessage.setText("Checking device registration...");
					}	
				});
				
				if(doDeviceRegistration() != 0)
				{
					m_bError = true;
					return false;
				}
				
				m_oAppPreferences.putRegistrationChecked(true);
			}
			
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					m_txtSearchingMessage.setText("Searching...");
				}
				
			});
			
			// A nonzero code marks an error, but the result is still delivered through
			// onPostExecute with m_sLastError filled in.
			if(doSearch() != 0)
			{
				m_bError = true;
				return false;
			}
			else
				return true;
		}

		/**
		 * Returns 0 only when the server reports the device as registered and not pending. A
		 * nonzero code from DeviceRegistration is passed through unchanged. Every other failure,
		 * including an exception, returns 1 with m_sLastError set.
		 */
		private int doDeviceRegistration()
		{
			int iRet = 1;
			boolean bRegistered = false;
			
			try
			{
				FPS oFPS = new FPS(m_sURL);

				FPSDeviceRegistrationResultsObj oDeviceRegistrationResultsObj = new FPSDeviceRegistrationResultsObj();
				oDeviceRegistrationResultsObj.setDeviceId(m_oAppPreferences.getDeviceId());
				
				// The device is queried first, and a 0 code means it is already known, so the
				// registration request is skipped.
				if(oFPS.DeviceRegistrationResults(oDeviceRegistrationResultsObj) == 0)
					bRegistered = true;

				if(bRegistered == false)
				{
					FPSDeviceRegistrationObj oDeviceRegistrationObj = new FPSDeviceRegistrationObj();
					oDeviceRegistrationObj.setMachine(m_oAppPreferences.getMachine());
					oDeviceRegistrationObj.setMachineType(m_oAppPreferences.getMachineType());
					oDeviceRegistrationObj.setUserName(m_sUsername);
					oDeviceRegistrationObj.setDeviceId(m_oAppPreferences.getDeviceId());
					oDeviceRegistrationObj.setDeviceType(m_oAppPreferences.getDeviceType());
					
					int iRegRet = oFPS.DeviceRegistration(oDeviceRegistrationObj);
					if(iRegRet != 0)
					{
						m_sLastError = "DeviceReg Error: " + oFPS.LastError();
						return iRegRet;
					}

					// The results object is queried again so that its pending flag reflects the
					// new registration.
					if(oFPS.DeviceRegistrationResults(oDeviceRegistrationResultsObj) == 0)
						bRegistered = true;
				}
				
				// The pending flag is taken from whatever the last DeviceRegistrationResults call
				// left in the object.
				boolean bRegistrationPending = oDeviceRegistrationResultsObj.getRegistrationPending();
				if(bRegistered == false)
				{
					m_sLastError = "Device Registration is not complete.  An unknown error has occurred." + 
							System.getProperty("line.separator") +
							"Machine: " + m_oAppPreferences.getMachine() + System.getProperty("line.separator") +
							"DeviceId: " + m_oAppPreferences.getDeviceId() + System.getProperty("line.separator");
				}
				else if(bRegistrationPending == true)
				{
					m_sLastError = "Device Registration is pending.  This device cannot be used until the registration is approved." +
							System.getProperty("line.separator") +
					        "Machine: " + m_oAppPreferences.getMachine() + System.getProperty("line.separator") +
							"DeviceId: " + m_oAppPreferences.getDeviceId() + System.getProperty("line.separator");
				}
				else
					iRet = 0;
			}
			catch(Exception e)
			{
				e.printStackTrace();
				m_sLastError = "Error (doSearch): " + e.getMessage();
			}
			
			return iRet;
		}
		
		/**
		 * Returns 0 on success. FPS error codes from SearchWSQ or SearchResults are passed
		 * through, and 1 means a failure reported by the server or an exception.
		 */
		private int doSearch()
		{
			int iResult = 1;
			
			try
			{
				FPS oFPS = new FPS(m_sURL);
				
				FPSSearchObj oSearchObj = new FPSSearchObj();
				// Both files are read fully into memory. An IOException goes to the catch block
				// and produces a return of 1.
				oSearchObj.setFinger1(readFile(m_sFP1FileName));
				oSearchObj.setFinger2(readFile(m_sFP2FileName));
				oSearchObj.setFinger1Position(m_iFinger1);
				oSearchObj.setFinger2Position(m_iFinger2);
				oSearchObj.setUserName(m_sUsername);
				oSearchObj.setMachine(m_oAppPreferences.getMachine());
				oSearchObj.setDevice(m_oAppPreferences.getDeviceId());
				
				int iRet = oFPS.SearchWSQ(oSearchObj);
				if(iRet != 0)
				{
					m_sLastError = "Search Error: " + oFPS.LastError();
					return iRet;
				}
				
				m_sReferenceId = oSearchObj.getReferenceId();
				
				runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							m_txtSearchingMessage.setText("Waiting for response...");
						}
					});
				
				// Retry on timeout 10 times with a 9 second timeout
				oFPS.setRetryOnTimeoutCount(10);
				// These retry and timeout settings are set after SearchWSQ, so they govern only
				// the SearchResults polling calls.
				oFPS.setTimeout(9000);
				
				FPSSearchResultsObj oSearchResultsObj = new FPSSearchResultsObj();
				oSearchResultsObj.setReferenceId(m_sReferenceId);
				iRet = oFPS.SearchResults(oSearchResultsObj);
				if(iRet == 0)
				{
					// Polling continues only while the search is pending and still marked
					// successful. A pending result with success false ends the loop and is
					// reported below as a server error.
					boolean bDone = (oSearchResultsObj.getSearchPending() == true && oSearchResultsObj.getSuccess()) ? false : true;
					while(bDone == false)
					{
						// The loop waits 500 ms between polls and has no count limit. It ends only
						// on completion, on an FPS error, or when an interrupt from cancel(true)
						// throws into the catch block.
						Thread.sleep(500);
						iRet = oFPS.SearchResults(oSearchResultsObj);
						if(iRet != 0)
						{
							m_sLastError = "Search Results Error (2): " + oFPS.LastError();
							return iRet;
						}
						else
							bDone = (oSearchResultsObj.getSearchPending() == true && oSearchResultsObj.getSuccess()) ? false : true;
					}
					
					if(oSearchResultsObj.getSuccess() == false)
					{
						m_sLastError = "Server Search Error (2): " + oSearchResultsObj.getErrorStr();
						return iResult;
					}
					else
					{
						// The hit count is set only on a successful search, so every failure path
						// returns 0 hits.
						m_iNumberOfHits = oSearchResultsObj.getNumberOfHits();
						iResult = 0;
					}
				}
				else
				{
					m_sLastError = "Search Results Error: " + oFPS.LastError();
					// The FPS error code is returned unchanged rather than being replaced by 1.
					iResult = iRet;
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				m_sLastError = "Error (doSearch): " + e.getMessage();
			}
			
			return iResult;
		}
	
		@Override
		protected void onPostExecute(final Boolean success) 
		{
			// Got search results...
			m_oSearchTask = null;			
			showProgress(false);
	
			// These are the values that the main activity will get
			Intent oIntent = new Intent();
			// AsyncTask does not call onPostExecute after a cancel, so reaching this point means
			// the task finished, and Cancelled is always false here.
			m_bCancelled = false;
			oIntent.putExtra("Cancelled", m_bCancelled.toString());
			oIntent.putExtra("Error", m_bError.toString());
			oIntent.putExtra("LastError", m_sLastError);
			oIntent.putExtra("ReferenceId", m_sReferenceId);
			// NumberOfHits is put as an int extra, unlike the boolean flags, which are sent as
			// strings.
			oIntent.putExtra("NumberOfHits", m_iNumberOfHits);
			
			setResult(RESULT_OK, oIntent);
			
			finish();
		}
	
		@Override
		protected void onCancelled()
		{
			// Only resets the task and hides progress, because btnCancel_Click has already set the
			// result and finished the activity.
			m_oSearchTask = null;
			showProgress(false);
		}
	}
}
