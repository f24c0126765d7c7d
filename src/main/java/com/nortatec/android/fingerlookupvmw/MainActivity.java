/*
 * Runs the app's top-level flow. On first creation it stores device identity in preferences, then
 * runs InitTask off the UI thread to register the device once per server URL and to download and
 * parse server settings files. When init succeeds, onPostExecute opens the login screen. Each
 * child screen (login, password change, capture, search, hit display, URL check) is started with
 * startActivityForResult, and its result returns through onActivityResult, which chains capture
 * into search and search into hit display. Fields such as m_sURL, m_sUsername, the finger file
 * paths and m_sLastError are shared by all steps; every do* method fills m_sLastError when it
 * returns 1.
 */
package com.nortatec.android.fingerlookupvmw;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nortatec.android.fio.FIO;
import com.nortatec.android.fio.FIOFileExistsObj;
import com.nortatec.android.fio.FIOFileReadObj;
import com.nortatec.android.fps.FPS;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Scanner;

public class MainActivity extends Activity
{
	/**
	 * Captured context, used to build the password-expiry Dialog inside onActivityResult.
	 */
	final Context m_oThis = this;
	private String m_sAppName = "Finger Lookup";
	private String m_sDeviceType = "VMw";
	/**
	 * Default server endpoint, replaced in onCreate by a non-empty stored URL; InitTask derives
	 * the settings-file endpoint from it by text replacement.
	 */
	private String m_sURL = "https://demo.vendor.example/fps/fps.asmx";
	private String m_sUsername = "";
	/**
	 * Last search that had hits, restored from preferences and saved again after each search with
	 * at least one hit; a positive count enables the Previous Hit button.
	 */
	private String  m_sPrevReferenceId = "";
	private int m_iPrevNumberOfHits = 0;
	/**
	 * Set only in onPostExecute after a successful init; the buttons and the password-change menu
	 * do nothing useful until it is true.
	 */
	private boolean m_bInited = false;
	/**
	 * Set when the URL-check menu cancels a running init, so onCancelled skips its "Init
	 * Cancelled" message.
	 */
	private boolean m_bCheckURL = false;
	/**
	 * Fixed paths in the app files directory; capture is told to write here and search reads from
	 * the same paths.
	 */
	private String m_sFP1FileName = "";
	private String m_sFP2FileName = "";
	private AppPreferences m_oAppPreferences;
	/**
	 * Finger positions sent as strings to capture and search, and overwritten by the values the
	 * capture screen returns.
	 */
	private int m_iFinger1 = 2;
	private int m_iFinger2 = 3;
		
	/**
	 * Non-null only while init runs; both onPostExecute and onCancelled reset it, so the menu
	 * cancels only a live task.
	 */
	private InitTask m_oInitTask = null;    // AsyncTask
	/**
	 * Filled from the server settings files by parseSettingsLine and passed on to the login
	 * screen.
	 */
	private boolean m_bRequireUserFinger = false;
	private boolean m_bAllowUserFingerEnroll = false;
	private File m_oFilesDir;
	
	/**
	 * Holds the message from the most recent failing step; parseSettingsLine also appends every
	 * parsed setting to it, so later error text can include those lines.
	 */
	private String m_sLastError = "";
	
	/**
	 * Request codes that onActivityResult switches on to tell which child screen returned.
	 */
	private static final int ACTIVITYLOGIN = 1;
	private static final int ACTIVITYPASSWORDCHANGE = 2;
	private static final int ACTIVITYCAPTURE = 3;
	private static final int ACTIVITYSEARCH = 4;
	private static final int ACTIVITYDISPLAYHIT = 5;
	private static final int ACTIVITYCHECKURL = 6;
	
	// UI references
	private TextView m_txtStatusMessage;
	private ProgressBar m_oProgressBar;
	private Button m_btnPreviousHit;
	private Button m_btnSearch;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
				
		if(!m_bInited)
		{
			m_oFilesDir = getFilesDir();
			m_sFP1FileName = new File(m_oFilesDir, "fp1.wsq").getAbsolutePath();
			m_sFP2FileName = new File(m_oFilesDir, "fp2.wsq").getAbsolutePath();
			
			// AppPreferences
			m_oAppPreferences = new AppPreferences(getApplicationContext());
			
			// Get URL
			String sTempURL = m_oAppPreferences.getURL();
			// A non-empty stored URL replaces the default; a null or empty one leaves the default
			// in place.
			if(!TextUtils.isEmpty(sTempURL))
			{
				if(!sTempURL.equals(m_sURL))
				{
					m_sURL = sTempURL;
				}
			}
			// Device identity is written on every launch because doDeviceRegistration reads it
			// back from preferences rather than from these calls.
			m_oAppPreferences.putMachine(Build.MODEL);
			m_oAppPreferences.putMachineType("Android");
            m_oAppPreferences.putDeviceId(Settings.Secure.getString(getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID));
			m_oAppPreferences.putDeviceType(m_sDeviceType);
			
			m_sPrevReferenceId = m_oAppPreferences.getPrevReferenceId();
			m_iPrevNumberOfHits = m_oAppPreferences.getPrevNumberOfHits();
			
			// Clear First Device Registration
			if(!m_sURL.equals(m_oAppPreferences.getURL()))
			{
				m_oAppPreferences.putRegistrationChecked(false);
				m_oAppPreferences.putURL(m_sURL);
			}
			
	        m_txtStatusMessage = (TextView) findViewById(R.id.txtStatusMessage);
	        m_oProgressBar = (ProgressBar)findViewById(R.id.pbProgress);
	        m_btnPreviousHit = (Button)findViewById(R.id.btnPreviousHit);
	        m_btnSearch = (Button)findViewById(R.id.btnSearch);
			
	        // Do init
	        m_txtStatusMessage.setText("Initializing ...");
	        // The progress bar stays visible until onPostExecute or onCancelled hides it.
	        showProgress(true);
	    	m_oInitTask = new InitTask();
	    	m_oInitTask.execute((Void) null); 
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean ret = true;
		switch (item.getItemId())
		{
			case R.id.action_checkurl:
				{
					// The flag is set before cancelling so onCancelled knows the cancel came from
					// here and stays quiet.
					if(m_oInitTask != null)
					{
						m_bCheckURL = true;
						m_oInitTask.cancel(true);
					}

					Intent oIntent = new Intent(MainActivity.this, CheckURLActivity.class);
					oIntent.putExtra("URL", m_sURL);
					startActivityForResult(oIntent, ACTIVITYCHECKURL);
				}
				break;
			case R.id.action_changepassword:
				{
					// Password change needs a finished init; m_sUsername may still be empty if
					// login has not returned yet.
					if(m_bInited)
					{
						Intent oIntent = new Intent(MainActivity.this, PasswordChangeActivity.class);
						oIntent.putExtra("URL", m_sURL);
						oIntent.putExtra("Username", m_sUsername);
						startActivityForResult(oIntent, ACTIVITYPASSWORDCHANGE);
					}
					else
					{
						MessageBox(m_sAppName, "User not currently logged in.");
					}
				}
				break;
			default:
				ret = super.onOptionsItemSelected(item);
				break;
		}
		return(ret);
	}

	private void showProgress(final boolean show)
	{
		m_oProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
	}
	
	public void btnPreviousHit_Click(View V)
	{
		try
		{
			if(m_bInited)
			{
				// doDisplayHit returns 0 as soon as the display screen is started; a nonzero
				// result means building or starting the intent threw, and m_sLastError holds why.
				if(doDisplayHit(m_sPrevReferenceId, m_iPrevNumberOfHits) == 0){}
				else
				{
					MessageBox(m_sAppName, m_sLastError);
				}
			}
			else
			{
				MessageBox(m_sAppName, "User not currently logged in; exit the app and log in again.");
			}
		}
		catch(Exception ex)
		{
			m_sLastError = "Error (btnPreviousHit): " + ex.getMessage();
			MessageBox(m_sAppName, m_sLastError);
		}
	}
	
	public void btnSearch_Click(View V)
	{	
		try
		{
			if(m_bInited)
			{
				// Only starts the capture screen; the search itself runs later from the
				// ACTIVITYCAPTURE result.
				if(doCapture() == 0){}
				else
				{
					MessageBox(m_sAppName, m_sLastError);
				}	
			}
			else
			{
				MessageBox(m_sAppName, "User not currently logged in; exit the app and log in again.");
			}	
		}
		catch(Exception ex)
		{
			m_sLastError = "Error (btnSearch): " + ex.getMessage();
			MessageBox(m_sAppName, m_sLastError);
		}
	}

	/**
	 * Starts the login screen with the flags parsed from the server settings; its outcome arrives
	 * in the ACTIVITYLOGIN case.
	 */
	private int doLogin()
	{
		int ret = 1;  // default to ERROR

		try
		{
			Intent oIntent = new Intent(MainActivity.this, LoginActivity.class);
			oIntent.putExtra("URL", m_sURL);
			oIntent.putExtra("RequireUserFinger", m_bRequireUserFinger);
			oIntent.putExtra("AllowUserFingerEnroll", m_bAllowUserFingerEnroll);
			startActivityForResult(oIntent, ACTIVITYLOGIN);
			
			ret = 0;  // success
		}
		catch (Exception ex)
		{
			m_sLastError = "Error (doLogin): " + ex.getMessage();
		}
		return ret;
	}

	/**
	 * Does not block: show returns at once, so the caller keeps running, as when a password change
	 * is started right after the expiry message.
	 */
	private void MessageBox(String sTitle, String sMessage)
	{
		AlertDialog.Builder dlgAlert = new AlertDialog.Builder(MainActivity.this);
		dlgAlert.setMessage(sMessage);
		dlgAlert.setTitle(sTitle);
		dlgAlert.setPositiveButton("OK", null);
		dlgAlert.setCancelable(true);
		dlgAlert.create().show();
	}

	private int doCapture()
	{
		int ret = 1; // default to ERROR

		try
		{
			File oFilesDir = getFilesDir();
			// Makes sure the files directory exists before the capture screen writes the finger
			// files there.
			if (!oFilesDir.exists())
			{
				oFilesDir.mkdirs();
			}		
			
			m_oAppPreferences.putDeviceType(m_sDeviceType);
			
			Intent oInent = new Intent(MainActivity.this, ScannerCaptureVMw.class);
			m_oAppPreferences.putDeviceType(m_sDeviceType);
			oInent.putExtra("URL", m_sURL);
			oInent.putExtra("FP1FileName", m_sFP1FileName);
			oInent.putExtra("FP2FileName", m_sFP2FileName);
			oInent.putExtra("Finger1", String.valueOf(m_iFinger1));
			oInent.putExtra("Finger2", String.valueOf(m_iFinger2));
			
			startActivityForResult(oInent, ACTIVITYCAPTURE);

			ret = 0; // return success
		}
		catch (Exception ex)
		{
			m_sLastError = "Error (doCapture): " + ex.getMessage();
		}
		return ret;
	}
	
	/**
	 * Called only after a capture reports success; sends the same file paths and finger positions
	 * that capture used.
	 */
	private int doSearch()
	{
		int ret = 1; // default to ERROR

		try
		{
			Intent oInent = new Intent(MainActivity.this, SearchingActivity.class);
			oInent.putExtra("URL", m_sURL);
			oInent.putExtra("Username", m_sUsername);
			oInent.putExtra("FP1FileName", m_sFP1FileName);
			oInent.putExtra("FP2FileName", m_sFP2FileName);
			oInent.putExtra("Finger1", String.valueOf(m_iFinger1));
			oInent.putExtra("Finger2", String.valueOf(m_iFinger2));
			
			startActivityForResult(oInent, ACTIVITYSEARCH);

			ret = 0; // return success
		}
		catch (Exception ex)
		{
			m_sLastError = "Error (doSearch): " + ex.getMessage();
		}
		return ret;
	}

	private int doDisplayHit(String sReferenceId, int iNumberOfHits)
	{
		int ret = 1; // default to ERROR

		try
		{
			Intent oInent = new Intent(MainActivity.this, DisplayHitActivity.class);
			oInent.putExtra("URL", m_sURL);
			oInent.putExtra("Username", m_sUsername);
			oInent.putExtra("ReferenceId", sReferenceId);
			// The hit count is sent as a string here, while the search result delivers it as an
			// int extra.
			oInent.putExtra("NumberOfHits", Integer.valueOf(iNumberOfHits).toString());
			
			startActivityForResult(oInent, ACTIVITYDISPLAYHIT);

			ret = 0; // return success
		}
		catch (Exception ex)
		{
			m_sLastError = "Error (doDisplayHits): " + ex.getMessage();
		}
		return ret;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        Boolean bError = false;
		String sLastError;
		Boolean bCancelled = false;
		
		// check which request we're responding to
		switch(requestCode)
		{
			case ACTIVITYLOGIN:
				{
					// Cancelling login closes the app, since nothing else is usable without a
					// user.
					if(resultCode == RESULT_CANCELED)
					{
						finish();
					}
					else
					{
						Boolean bPasswordExpired;
						Boolean bPasswordExpireWarning;
						Boolean bWarning;
						String sMsg;
						
						m_sUsername = data.getStringExtra("Username");
						
						// Two special usernames are intercepted before any password checks: one
						// only shows a message, the other opens the URL check screen.
						if(m_sUsername.equalsIgnoreCase("TRAIN"))
						{
							MessageBox(m_sAppName, "Training mode currently not supported.");
						}
						else if(m_sUsername.equalsIgnoreCase("DWPCHANGEURL"))
						{
							Intent oIntent = new Intent(MainActivity.this, CheckURLActivity.class);
							oIntent.putExtra("URL", m_sURL);
							startActivityForResult(oIntent, ACTIVITYCHECKURL);
						}
						else
						{
							// was password expired?
							bPasswordExpired = data.getBooleanExtra("PasswordExpired", false);
							bPasswordExpireWarning = data.getBooleanExtra("PasswordExpireWarning", false);
							bWarning = data.getBooleanExtra("Warning", false);
							// Only the first true flag is handled, in order expired, expire
							// warning, general warning.
							if(bPasswordExpired)
							{
								sMsg = data.getStringExtra("PasswordExpiredMsg");
								MessageBox(m_sAppName, sMsg);

								// run Update Password activity
								Intent oIntent = new Intent(MainActivity.this, PasswordChangeActivity.class);
								oIntent.putExtra("URL", m_sURL);
								oIntent.putExtra("Username", m_sUsername);
								startActivityForResult(oIntent, ACTIVITYPASSWORDCHANGE);
							}
							else if(bPasswordExpireWarning)
							{           
								sMsg = data.getStringExtra("PasswordExpireWarningMsg");
								final Dialog dialog = new Dialog(m_oThis);
								dialog.setContentView(R.layout.activity_password_expire_warning);
								dialog.setTitle("Password Expiration");
			
								TextView oDialogText = (TextView)dialog.findViewById(R.id.lblMessage);
								oDialogText.setText(sMsg);
			
								Button oDialogBtnYES = (Button) dialog.findViewById(R.id.btnYES);
								Button oDialogBtnNO = (Button) dialog.findViewById(R.id.btnNO);
								
								oDialogBtnYES.setOnClickListener(new View.OnClickListener(){
									@Override
									public void onClick(View v)
									{
										dialog.dismiss();
										// run Update Password activity
										Intent oIntent = new Intent(MainActivity.this, PasswordChangeActivity.class);
										oIntent.putExtra("URL", m_sURL);
										oIntent.putExtra("Username", m_sUsername);
										startActivityForResult(oIntent, ACTIVITYPASSWORDCHANGE);
									}
								});

								oDialogBtnNO.setOnClickListener(new View.OnClickListener(){
									@Override
									public void onClick(View v){
										dialog.dismiss();
									}
								});
								dialog.show();
							}
							else if(bWarning)
							{
								sMsg = data.getStringExtra("WarningMsg");
								MessageBox(m_sAppName, sMsg);
							}
						
							// an expired password must be changed first
							if(!bPasswordExpired)
							{
								// starting functionality here
								m_btnSearch.setEnabled(true);
								m_btnPreviousHit.setEnabled(m_iPrevNumberOfHits > 0);
							}
						}
					}
				}
				break;
			case ACTIVITYPASSWORDCHANGE:
				{
					// A cancelled password change leaves the buttons in whatever state they
					// already had.
					if (resultCode == RESULT_CANCELED)
					{
					}
					else
					{
						MessageBox(m_sAppName, "Password successfully changed.");

						// starting functionality here
						m_btnSearch.setEnabled(true);
						m_btnPreviousHit.setEnabled(m_iPrevNumberOfHits > 0);
					}
				}
				break;
			case ACTIVITYCAPTURE:
				{
					Boolean bCaptured = false;
					if(resultCode == RESULT_CANCELED)
					{
						// user hit the BACK button
						bCaptured = false;
					}
					else
					{
						// Boolean.valueOf gives true only for the text "true" in any case; a
						// missing or different value counts as not captured, so no search starts.
						bCaptured = Boolean.valueOf(data.getStringExtra("Captured"));
						m_iFinger1 = Integer.valueOf(data.getStringExtra("Finger1"));
						m_iFinger2 = Integer.valueOf(data.getStringExtra("Finger2"));
					}

					if (bCaptured == true)
					{
						if(doSearch() == 0){}
						else
						{
							MessageBox(m_sAppName, m_sLastError);
						}
					}
				}
				break;
			case ACTIVITYSEARCH:
				{
					String sReferenceId;
					int iNumberOfHits;

					if(resultCode == RESULT_CANCELED)
					{
						// user hit the BACK button
						bCancelled = true;
					}
					else
					{
						// extract the extended data    	
						bCancelled = Boolean.valueOf(data.getStringExtra("Cancelled"));
						// Error is checked before Cancelled, and on RESULT_CANCELED bError stays
						// false, so a back press shows nothing.
						bError = Boolean.valueOf(data.getStringExtra("Error"));
					}
			
					if(bError)
					{
						sLastError = data.getStringExtra("LastError");
						MessageBox("Search Error", sLastError);
					}
					else if(!bCancelled)
					{
						sReferenceId = data.getStringExtra("ReferenceId");
						iNumberOfHits = data.getIntExtra("NumberOfHits", 0);
						// Zero hits shows NO HIT and keeps the earlier previous hit; any other
						// count becomes the new previous hit, is saved so it survives a restart,
						// and is displayed.
						if(iNumberOfHits == 0)
						{
							MessageBox(m_sAppName, "NO HIT");
						}
						else
						{
							m_sPrevReferenceId = sReferenceId;
							m_iPrevNumberOfHits = iNumberOfHits;
							m_oAppPreferences.putPrevReferenceId(m_sPrevReferenceId);
							m_oAppPreferences.putPrevNumberOfHits(m_iPrevNumberOfHits);
							m_btnPreviousHit.setEnabled(true);
							
							if(doDisplayHit(sReferenceId, iNumberOfHits) == 0){}
							else
							{
								MessageBox(m_sAppName, m_sLastError);
							}
						}
					}
				}
				break;
			case ACTIVITYDISPLAYHIT:
				{
				}
				break;
			case ACTIVITYCHECKURL:
				{
					if (resultCode == RESULT_CANCELED)
					{
						// user hit the BACK button
						bCancelled = true;
					}
					else
					{
						// A new URL does not change m_sURL now; only preferences are updated and
						// registration is reset, so the next launch picks up the stored URL in
						// onCreate and InitTask registers again.
						String sTempURL = data.getStringExtra("URL");
						if(TextUtils.isEmpty(sTempURL))
						{
							MessageBox(m_sAppName, "URL cannot be empty.");
						}
						else if(!m_sURL.equals(sTempURL))
						{
							m_oAppPreferences.putRegistrationChecked(false);
							m_oAppPreferences.putURL(sTempURL);
							MessageBox(m_sAppName, "URL was changed.\r\n\r\nClose the app and login again for the URL change to take effect.");
						}
					}

				}
				break;
		}
	}

    /**
     * Runs doInit on a worker thread and reports success to onPostExecute as true when doInit
     * returned 0.
     */
    public class InitTask extends AsyncTask<Void, Void, Boolean> {

    	@Override
    	protected Boolean doInBackground(Void... params)
    	{	
       		return (doInit() != 0) ? false : true;         	
    	}
    	
    	/**
    	 * Called from init, which runs before login returns, so m_sUsername is still empty here;
    	 * the device values come from those stored in onCreate.
    	 */
    	private int doDeviceRegistration()
    	{
	    	int ret = 1;  // error
	    	
    		FPS oFPS = new FPS(m_sURL);

    		ret = oFPS.doDeviceRegistration(m_oAppPreferences.getMachine(), m_oAppPreferences.getMachineType(),
    				m_oAppPreferences.getDeviceId(), m_oAppPreferences.getDeviceType(), m_sUsername);
    		if(ret != 0)
    		{
				m_sLastError = "Error: " + oFPS.LastError();
    		}
    		else ret = 0;
    								
    		return ret;
    	}

    	private int doInit()
    	{		
    		int ret = 1;  // default to ERROR
    		try
    		{   		
    			// Registration runs once per stored URL. The flag is set only on success; a
    			// failure returns early, skipping the settings download, and onPostExecute shows
    			// the error.
    			if(!m_oAppPreferences.getRegistrationChecked())
    			{ 				
    				// Device Registration with Server
    				ret = doDeviceRegistration();
    		    	if(ret == 0)
    		    	{
    		    		m_oAppPreferences.putRegistrationChecked(true);
    		    	}
    		    	else
    		    	{
    	    			return ret;
    		    	}
    			}

    			// doInit runs on the worker thread, so the status text must be set through the UI
    			// thread.
    			runOnUiThread(new Runnable() {
    				@Override
    				public void run()
    				{
    					m_txtStatusMessage.setText("Checking server configuration ...");
    				}
    			});

    			ret = doInitServerSettingsFile();
    			if(ret != 0)
    			{
    				// The cause left by doInitServerSettingsFile is kept, prefixed with a header
    				// line.
    				m_sLastError = "Error reading settings file from server: " + System.getProperty("line.separator") + m_sLastError;
    			}
    		}
			catch (Exception ex)
			{
				ex.printStackTrace();
				m_sLastError = "Error (doInit): " + ex.toString();
				ret = 1;  // ERROR
			}
    		return ret;
    	}
    	
    	private int doInitServerSettingsFile()
    	{
    		int ret = 1;  // default to ERROR
    		String sFIOURL  = "";
    		FIO oFIO;
    		String sFileName;
    		String sLocalFileName;
        	FIOFileExistsObj oFileExistsObj;
    		FIOFileReadObj oFileReadObj;
    		FIOFileExistsObj oFileExistsObj1;
    		FIOFileReadObj oFileReadObj1;

    		try
    		{
				// Both flags are reset first so a setting missing from the files means false.
				m_bRequireUserFinger = false;
				m_bAllowUserFingerEnroll = false;
				
				// The whole URL is uppercased before the replace. Example: a path ending
				// "fps/fps.asmx" becomes "FPS/FPS.ASMX" and then "FIO/FIO.ASMX"; a URL without
				// that path is used unchanged, apart from case.
				sFIOURL = m_sURL.toUpperCase(Locale.US).replace("FPS/FPS.ASMX", "FIO/FIO.ASMX");
	    		oFIO = new FIO(sFIOURL);
	    		
	    		// check for FIO File Settings
            	sFileName = "MobileIDServerSettings.ini";
	    		sLocalFileName = new File(m_oFilesDir, sFileName).getAbsolutePath();
        		oFileExistsObj = new FIOFileExistsObj();
        		oFileExistsObj.setFileName(sFileName);
        		ret = oFIO.FileExists(true, oFileExistsObj);
        		// A zero return means the existence check itself worked and getFound tells whether
        		// the file is there; a missing general file is a success with both flags false.
        		if(ret != 0)
            	{
        			m_sLastError = "Error reading server settings file (x): " + oFIO.LastError();
            	}
        		else if(oFileExistsObj.getFound())
        		{
            		oFileReadObj = new FIOFileReadObj();
            		oFileReadObj.setFileName(sFileName);
            		ret = oFIO.FileRead(true, oFileReadObj);
                	if(ret != 0)
                	{
                		m_sLastError = "Error reading server settings file: " + oFIO.LastError();
                	}
                	else
                	{
                		// write the byte data to the local file
                		writeFile(oFileReadObj.getData(), sLocalFileName);

                		ret = parseSettingsFile(sLocalFileName);
                		if(ret != 0)
                		{
                    		m_sLastError = "Error parsing server settings file: " + m_sLastError;
                		}
                		else
                		{
                	    	// check for device specific settings
                        	sFileName = "MobileIDServerSettings.ini." + m_oAppPreferences.getDeviceId();
                	   		sLocalFileName = new File(m_oFilesDir, sFileName).getAbsolutePath();
                    		oFileExistsObj1 = new FIOFileExistsObj();
                    		oFileExistsObj1.setFileName(sFileName);
                    		ret = oFIO.FileExists(true, oFileExistsObj1);
                    		if(ret != 0)
                        	{
                    			m_sLastError = "Error reading server settings file (x): " + oFIO.LastError();
                        	}
                    		else if(oFileExistsObj1.getFound())
                    		{
                        		oFileReadObj1 = new FIOFileReadObj();
                        		oFileReadObj1.setFileName(sFileName);
                        		ret = oFIO.FileRead(true, oFileReadObj1);
                            	if(ret != 0)
                            	{
                            		m_sLastError = "Error reading server settings file: " + oFIO.LastError();
                            	}
                            	else
                            	{
                            		// write the byte data to the local file
                            		writeFile(oFileReadObj1.getData(), sLocalFileName);

                            		ret = parseSettingsFile(sLocalFileName);
                            		if(ret != 0)
                                    {
                        	    		m_sLastError = "Error parsing server settings file: " + m_sLastError;
                                    }
                            		else
                            		{
                                		ret = 0;  // successful
                            		}
                            	}		 
                    		}
                    		else
                    		{
                        		// A missing device-specific file is not an error; the general
                        		// settings stand.
                        		ret = 0;  // successful        			
                    		}
                		}
                	}
        		}
        		else
        		{
            		ret = 0;  // successful     		
        		}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				m_sLastError = "Error (doInitServerSettingsFile): " + ex.getMessage();
				ret = 1;  // ERROR
			}
			return ret;
    		
    	}
    	
    	private int parseSettingsFile(String sFileName)
    	{
    		int ret = 1; // default to ERROR
    		
    		try
    		{
  	        	Scanner oScanner = new Scanner(new File(sFileName));
  	        	// Lines are split on the platform line separator; a trailing carriage return stays
  	        	// on the line until parseSettingsLine trims each token.
  	        	oScanner.useDelimiter(System.getProperty("line.separator"));
  	        	while (oScanner.hasNext())
  	        	{
  	        		String sLine = oScanner.next();
  	        		// The line result is ignored: a bad line only overwrites m_sLastError and does
  	        		// not fail the file.
  	        		parseSettingsLine(sLine);
  	        	}
  	    		if (oScanner != null) 
  	    		{
  	    			oScanner.close(); 
  	    		}
  	        	ret = 0;	// success
    		}
    		catch (Exception ex)
    		{
    			ex.printStackTrace();
    			m_sLastError = "Error (parseSettingsFile): " + ex.getMessage();
    		}
    		return ret;
    	}
    	
    	private int parseSettingsLine(String sLine)
    	{
    		int ret = 0; // return success
    		
    		try
    		{
    			String sDelimiter = ":";
    			String sParameter;
    			String sValue;
    			
    			// Lines without ":" are skipped, and only the first two tokens count. Example:
    			// "Require User Finger : yes" gives "REQUIRE USER FINGER" and "YES", so
    			// m_bRequireUserFinger becomes true; in "A:B:C" the value is "B".
    			if(sLine.contains(sDelimiter) == true)	// is this a line with the delimiter
    			{
    		        Scanner oScannerLine = new Scanner(sLine);		// create a line scanner
    		        oScannerLine.useDelimiter(sDelimiter);			// set the delimiter to the delimiter
    				sParameter = oScannerLine.next().trim().toUpperCase(Locale.getDefault());
    				sValue = oScannerLine.next().trim().toUpperCase(Locale.getDefault());

    				if(sParameter.equalsIgnoreCase("Require User Finger"))
    				{
    					// ON, YES or TRUE, in any case, enables the setting; any other value
    					// disables it.
    					m_bRequireUserFinger = (sValue.equalsIgnoreCase("ON") || sValue.equalsIgnoreCase("YES") || sValue.equalsIgnoreCase("TRUE")) ? true : false;
    				}
    				else if(sParameter.equalsIgnoreCase("Allow User Finger Enroll"))
    				{
    					m_bAllowUserFingerEnroll = (sValue.equalsIgnoreCase("ON") || sValue.equalsIgnoreCase("YES") || sValue.equalsIgnoreCase("TRUE")) ? true : false;
    				}
				
    				// Each parsed pair is appended to m_sLastError, so a later failure message in
    				// onPostExecute also lists the settings read so far.
    				m_sLastError += sParameter + " - " + sValue + System.getProperty("line.separator");
		  	    	if (oScannerLine != null) 
		  	    	{
		  	    		oScannerLine.close(); 
		  	    	}
    			}
    		}
    		catch (Exception ex)
    		{
    			ex.printStackTrace();
    			m_sLastError = "Error (parseSettingsLine): " + ex.getMessage();
    			ret = 1;   // ERROR
    		}
    		return ret;
    	}
    	
    	/**
    	 * Creates or overwrites the local copy with the full byte array.
    	 */
    	private void writeFile(byte[] data, String fileName) throws IOException
    	{
    		try (FileOutputStream out = new FileOutputStream(fileName))
    		{
    			out.write(data);
    		}
    	}
    	
    	
    	@Override
    	protected void onPostExecute(final Boolean success)
    	{
    		// Cleared first so the URL-check menu no longer tries to cancel a finished task.
    		m_oInitTask = null;
    		showProgress(false);
    		
    		if (success)
    		{
    			// Success unlocks the buttons and moves straight on to login; if login cannot be
    			// started, its error shows in the status line.
    			m_bInited = true;
    			m_txtStatusMessage.setText("");
    			if(doLogin() == 0){}
       			else
       			{
       				m_txtStatusMessage.setText(m_sLastError);
       			}
            }
    		else
    		{
   				m_txtStatusMessage.setText("");
        		// On failure the dialog title carries the device id and the body the URL;
        		// m_bInited stays false, so the buttons only report that no user is logged in.
        		MessageBox(m_sAppName + ": DID - " + m_oAppPreferences.getDeviceId(), m_sLastError + "\r\n \r\nURL:\r\n" + m_sURL);
    		} 
    	}
    	
    	@Override
    	protected void onCancelled()
    	{
    		m_oInitTask = null;
    		showProgress(false);
   			m_txtStatusMessage.setText("");
   			// When the URL-check menu cancelled init, that screen is already opening, so no extra
   			// message is shown.
   			if(!m_bCheckURL)
   			{
   				MessageBox(m_sAppName, "Init Cancelled");
   			}
    	}
    }
}
