/*
 * Shows one search hit at a time for a reference id, loading it from a server through FPS on a
 * background task. onCreate reads the URL, ReferenceId and NumberOfHits extras and calls
 * refreshHits. refreshHits cancels any running task, resets the header and buttons, clears the
 * data area and starts a DisplayHitTask. The task may first re-query the hit count, then loads the
 * current hit's prompt/value pairs and, if not yet loaded, its thumbnail. onPostExecute then
 * builds the screen with setData or shows the message with setError. Next and Prev move a 1-based
 * hit id and reset the image flag, so the new hit's thumbnail is fetched.
 */
package com.nortatec.android.fingerlookupvmw;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nortatec.android.fps.FPS;
import com.nortatec.android.fps.FPSSearchResultDataReturnObj;
import com.nortatec.android.fps.FPSSearchResultThumbnailReturnObj;
import com.nortatec.android.fps.FPSSearchResultsObj;

public class DisplayHitActivity extends Activity {

	private LinearLayout m_llDataControl;
	private ScrollView m_svScrollView;
	private TextView m_txtName;
	private TextView m_txtHitCount;
	private Button m_btnPrev;
	private Button m_btnNext;
	private ProgressBar m_pbProgressBar;
	private String m_sURL = "";
	private String m_sReferenceId = "";
	private int m_iNumberOfHits = 0;
	/**
	 * 1-based index of the hit being shown; the Next and Prev enable states keep it within
	 * 1..m_iNumberOfHits.
	 */
	private int m_iHitId = 1;
	/**
	 * While true, the next task first re-queries the search results to get the hit count; the task
	 * clears it only after that query succeeds.
	 */
	private Boolean m_bFirst = true;
	/**
	 * True when m_oImage already holds the current hit's thumbnail, so the task skips that
	 * request; the refresh menu item leaves it set, so a refresh reuses the loaded thumbnail.
	 */
	private Boolean m_bImageDone = false;
	private String m_sLastError = "";
	private String m_sName = "";
	private byte[] m_oImage;
	/**
	 * Parallel to m_sDataVals: index i of each array belongs to the same item, and m_iNumDataItems
	 * bounds both.
	 */
	private String[] m_sDataPrompts;
	private String[] m_sDataVals;
	private int m_iNumDataItems = 0;
	private DisplayHitTask m_oDisplayHitTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_display_hit);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		Intent oIntent = getIntent();
		m_sURL = oIntent.getStringExtra("URL");
		m_sReferenceId = oIntent.getStringExtra("ReferenceId");
		// The extra must be a decimal string; a missing or non-numeric value makes parseInt throw
		// NumberFormatException.
		m_iNumberOfHits = Integer.parseInt(oIntent.getStringExtra("NumberOfHits"));
		m_bImageDone = false;

		m_txtHitCount = (TextView) findViewById(R.id.txt_hitcount);
		m_txtName = (TextView) findViewById(R.id.txt_name);
		m_pbProgressBar = (ProgressBar) findViewById(R.id.pb_progressbar);
		m_btnPrev = (Button) findViewById(R.id.prev_btn);
		m_btnNext = (Button) findViewById(R.id.next_btn);
		m_svScrollView = (ScrollView) findViewById(R.id.svScrollView);
		m_llDataControl = (LinearLayout) findViewById(R.id.llDataControl);
		refreshHits();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.display_hit, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bRet = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			bRet = true;
			break;
		case R.id.action_refresh:
			// Forces the hit count to be fetched again, which can change where Next and Prev stop.
			m_bFirst=true;
			refreshHits();
			bRet = true;
			break;
		default:
			bRet = super.onOptionsItemSelected(item);
		}
		return bRet;
	}

	private void refreshHits() {

		// A cancelled AsyncTask runs onCancelled instead of onPostExecute, so an older request
		// never draws over the newer one.
		if (m_oDisplayHitTask != null) {
			m_oDisplayHitTask.cancel(true);
			m_oDisplayHitTask = null;
		}

		m_txtName.setText("");
		m_txtName.setVisibility(View.GONE);
		m_pbProgressBar.setVisibility(View.VISIBLE);

		// With exactly one hit, navigation is hidden; otherwise Next is enabled only below the
		// last hit and Prev only above the first, e.g. hit 3 of 3 disables Next, enables Prev and
		// shows "Hit 3 of 3".
		if (m_iNumberOfHits == 1) {
			m_btnNext.setVisibility(View.GONE);
			m_btnPrev.setVisibility(View.GONE);
			m_txtHitCount.setVisibility(View.GONE);
		} else {
			m_btnNext.setVisibility(View.VISIBLE);
			m_btnPrev.setVisibility(View.VISIBLE);
			m_btnNext.setEnabled((m_iHitId < m_iNumberOfHits));
			m_btnPrev.setEnabled((m_iHitId > 1));
			m_txtHitCount.setText("Hit " + m_iHitId + " of " + m_iNumberOfHits);
			m_txtHitCount.setVisibility(View.VISIBLE);
		}

		// setData appends to this container, so the previous hit's views must be removed first.
		if (m_llDataControl.getChildCount() > 0) {
			m_llDataControl.removeAllViews();
		}

		m_oDisplayHitTask = new DisplayHitTask();
		m_oDisplayHitTask.execute((Void) null);

	}

	/**
	 * Builds the hit view: a name header ("Unknown" if none), the navigation state again because
	 * the task may have changed the hit count, an optional thumbnail, and then one block per data
	 * item.
	 */
	private void setData() {

		// A value that contains this separator is shown as a multi-line text blob rather than
		// inline.
		String sNEW_LINE = System.getProperty("line.separator");
		// Alternates row backgrounds, starting with white for the first single-line item shown.
		Boolean bLastColored = true;
		
		if (m_sName.isEmpty()) {
			m_txtName.setText("Unknown");
		} else {
			m_txtName.setText(m_sName);
		}
		m_txtName.setVisibility(View.VISIBLE);
		if (m_iNumberOfHits == 1) {
			m_btnNext.setVisibility(View.GONE);
			m_btnPrev.setVisibility(View.GONE);
			m_txtHitCount.setVisibility(View.GONE);
		} else {
			m_btnNext.setVisibility(View.VISIBLE);
			m_btnPrev.setVisibility(View.VISIBLE);
			m_btnNext.setEnabled((m_iHitId < m_iNumberOfHits));
			m_btnPrev.setEnabled((m_iHitId > 1));
			m_txtHitCount.setText("Hit " + m_iHitId + " of " + m_iNumberOfHits);
			m_txtHitCount.setVisibility(View.VISIBLE);
		}

		if (m_oImage != null) {
			Bitmap oBMP = BitmapFactory.decodeByteArray(m_oImage, 0, m_oImage.length);
			// decodeByteArray returns null for bytes it cannot decode; in that case neither the
			// image nor its separator is added.
			if (oBMP != null) {
				// Scales the longer side to 400 px and keeps the aspect ratio: 800x600 gives scale
				// 0.5 and 400x300, and 200x100 is enlarged by 2 to 400x200.
				int iMaxSize = 400;
				int iBitmapWidth = oBMP.getWidth();
				int iBitmapHeight = oBMP.getHeight();
				Float fScale;
				if (iBitmapHeight > iBitmapWidth) {
					fScale = (float) iMaxSize / (float) iBitmapHeight;
				} else {
					fScale = (float) iMaxSize / (float) iBitmapWidth;
				}
				ImageView imgImageView = new ImageView(this);
				m_llDataControl.addView(imgImageView);
				imgImageView.setImageBitmap(oBMP);
				imgImageView.setLayoutParams(new LinearLayout.LayoutParams((int) (iBitmapWidth * fScale),
						(int) (iBitmapHeight * fScale)));
				imgImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

				// Tapping the thumbnail opens the full-size view, passing the name and the raw
				// image bytes.
				imgImageView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent oIntent = new Intent(DisplayHitActivity.this, DisplayImageActivity.class);
						oIntent.putExtra("Name", m_sName);
						oIntent.putExtra("Image", m_oImage);
						startActivity(oIntent);
					}
				});
				
				drawLineSeparator(m_llDataControl);
			}
		}
		
		for (int i = 0; i < m_iNumDataItems; i++) {
			// All colons are removed from the prompt, so "Date:" is shown as "Date".
			String sPrompt = m_sDataPrompts[i].replaceAll(":", "");
			String sValue = m_sDataVals[i];
			// Multi-line values become one tappable row of prompt and ">" that opens
			// TextBlobActivity; the row's tags hold the title and text, so the listener reads them
			// from the clicked view.
			if (sValue.contains(sNEW_LINE)) {
				LinearLayout llTextBlobArrow = new LinearLayout(this);
				llTextBlobArrow.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
				llTextBlobArrow.setOrientation(LinearLayout.HORIZONTAL);
				llTextBlobArrow.setTag(R.string.TAG_TITLE, sPrompt);
				llTextBlobArrow.setTag(R.string.TAG_TEXTBLOB, sValue);
				llTextBlobArrow.setClickable(true);
				TextView txtDataPrompt = new TextView(this);
				txtDataPrompt.setText(sPrompt);
				txtDataPrompt.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
				txtDataPrompt.setBackgroundColor(getResources().getColor(R.color.dataheadercolor));
				txtDataPrompt.setPadding(20, 30, 20, 40);
				txtDataPrompt.setTextSize(20.0f);
				TextView txtTextBlobArrow = new TextView(this);
				txtTextBlobArrow.setText(">");
				txtTextBlobArrow.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
				txtTextBlobArrow.setBackgroundColor(getResources().getColor(R.color.dataheadercolor));
				txtTextBlobArrow.setPadding(20, 30, 20, 40);
				txtTextBlobArrow.setTextSize(20.0f);
				txtTextBlobArrow.setGravity(Gravity.RIGHT);

				llTextBlobArrow.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent oIntent = new Intent(DisplayHitActivity.this, TextBlobActivity.class);
						oIntent.putExtra("Title", (String) v.getTag(R.string.TAG_TITLE));
						oIntent.putExtra("TextBlob", (String) v.getTag(R.string.TAG_TEXTBLOB));
						startActivity(oIntent);
					}
				});
				
				llTextBlobArrow.addView(txtDataPrompt);
				llTextBlobArrow.addView(txtTextBlobArrow);
				m_llDataControl.addView(llTextBlobArrow);
				drawLineSeparator(m_llDataControl);
			} else {
				// The name item is skipped because it is already the header; bLastColored flips
				// only for rows added here, so blob rows and the skipped name keep the white/gray
				// alternation intact.
				if (!sPrompt.equalsIgnoreCase("Name") && !sPrompt.equalsIgnoreCase("Name:")){
					TextView txtDataPrompt = new TextView(this);
					txtDataPrompt.setText(sPrompt);
					txtDataPrompt.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
					if (bLastColored) {
						txtDataPrompt.setBackgroundColor(Color.WHITE);
					} else {
						txtDataPrompt.setBackgroundColor(getResources().getColor(R.color.lightergray));
					}
					txtDataPrompt.setPadding(20, 10, 20, 0);
					txtDataPrompt.setTextSize(20.0f);
					m_llDataControl.addView(txtDataPrompt);
					TextView txtDataValue = new TextView(this);
					txtDataValue.setText(sValue);
					txtDataValue.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
					if (bLastColored) {
						txtDataValue.setBackgroundColor(Color.WHITE);
					} else {
						txtDataValue.setBackgroundColor(getResources().getColor(R.color.lightergray));
					}
					txtDataValue.setPadding(20, 0, 20, 20);
					txtDataValue.setTextSize(16.0f);
					txtDataValue.setClickable(true);
					m_llDataControl.addView(txtDataValue);
					bLastColored = !bLastColored;
				}
			}
		}
	}

	private void drawLineSeparator(LinearLayout llLayout) {
		View viewLine = new View(this);
		viewLine.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, 4));
		viewLine.setBackgroundColor(getResources().getColor(R.color.lineseparatorcolor));
		llLayout.addView(viewLine);
	}

	/**
	 * Shows "Error" as the header and the last error text in the already-cleared data area; the
	 * navigation buttons keep the state refreshHits gave them.
	 */
	private void setError() {

		m_txtName.setText("Error");
		m_txtName.setVisibility(View.VISIBLE);
		TextView txtError = new TextView(this);
		txtError.setText(m_sLastError);
		m_llDataControl.addView(txtError);

	}

	public void btnNext_Click(View v) {
		// Nothing checks the upper bound here; the Next button is disabled on the last hit.
		m_iHitId += 1;
		// Cleared so that the newly selected hit's thumbnail is requested.
		m_bImageDone = false;
		refreshHits();
	}

	public void btnPrev_Click(View v) {
		m_iHitId -= 1;
		m_bImageDone = false;
		refreshHits();
	}

	public void txtHitCount_Click(View v) {
		m_svScrollView.scrollTo(0, 0);	
	}

	public void txtName_Click(View v) {
		m_svScrollView.scrollTo(0, 0);		
	}

	/**
	 * Runs the server calls off the UI thread; the result is true only when doRetrieve returns 0.
	 */
	public class DisplayHitTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			int iRet = doRetrieve();
			if (iRet != 0) {
				return false;
			} else {
				return true;
			}
		}

		private int doRetrieve() {
			int iRet = 1;
			try {
				// A new FPS client is built from m_sURL on every run.
				FPS oFPS = new FPS(m_sURL);
				// If this query fails or the server reports no success, the run returns nonzero
				// with m_bFirst still true, so the next refresh or navigation tries it again.
				if (m_bFirst) {
					FPSSearchResultsObj oSearchResultsObj = new FPSSearchResultsObj();
					oSearchResultsObj.setReferenceId(m_sReferenceId);
					iRet = oFPS.SearchResults(oSearchResultsObj);
					if (iRet != 0) {
						m_sLastError = "Search Results Error: " + oFPS.LastError();
						return iRet;
					}

					if (!oSearchResultsObj.getSuccess()) {
						m_sLastError = "Server Search Results Error: " + oSearchResultsObj.getErrorStr();
						return 1;
					}

					// The server's count replaces the count passed in the extra; setData sets the
					// navigation state again from it.
					m_iNumberOfHits = oSearchResultsObj.getNumberOfHits();
					m_bFirst = false;
				}

				FPSSearchResultDataReturnObj oSearchResultDataReturnObj = new FPSSearchResultDataReturnObj();
				oSearchResultDataReturnObj.setReferenceId(m_sReferenceId);
				oSearchResultDataReturnObj.setHitId(m_iHitId);
				iRet = oFPS.SearchResultDataReturn(oSearchResultDataReturnObj);
				if (iRet != 0) {
					m_sLastError = "Search Result Data Return Error: " + oFPS.LastError();
					return iRet;
				}
				
				m_sDataPrompts = oSearchResultDataReturnObj.getDataPrompts();
				m_sDataVals = oSearchResultDataReturnObj.getDataVals();
				m_iNumDataItems = oSearchResultDataReturnObj.getNumDataItems();
				
				// Name comes from the item whose prompt is "Name" or "Name:", ignoring case; the
				// last match wins, and with no match the header shows "Unknown".
				m_sName = "";
				for (int i = 0; i < oSearchResultDataReturnObj.getNumDataItems(); i++) {
					String sPrompt = oSearchResultDataReturnObj.getDataPrompts()[i];
					String sValue = oSearchResultDataReturnObj.getDataVals()[i];
					if (sPrompt.equalsIgnoreCase("Name") || sPrompt.equalsIgnoreCase("Name:")) {
						m_sName = sValue;
					}
				}				

				// If the thumbnail request fails, the flag stays false, so the next run asks
				// again.
				if (!m_bImageDone) {
					FPSSearchResultThumbnailReturnObj oSearchResultThumbnailReturnObj = new FPSSearchResultThumbnailReturnObj();
					oSearchResultThumbnailReturnObj.setReferenceId(m_sReferenceId);
					oSearchResultThumbnailReturnObj.setHitId(m_iHitId);
					iRet = oFPS.SearchResultThumbnailReturn(oSearchResultThumbnailReturnObj);
					if (iRet != 0) {
						m_sLastError = "Search Result Image Return Error: " + oFPS.LastError();
						return iRet;
					}
					m_oImage = oSearchResultThumbnailReturnObj.getImage();
					m_bImageDone = true;
				}
			} catch (Exception e) {
				// Any exception becomes error text and result 1, so onPostExecute shows setError.
				e.printStackTrace();
				m_sLastError = "Error (doRetrieve): " + e.getMessage();
				iRet = 1;
			}
			return iRet;

		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// Runs on the UI thread; clearing the reference stops refreshHits from cancelling a
			// task that has already finished.
			m_oDisplayHitTask = null;
			m_pbProgressBar.setVisibility(View.GONE);
			if (success) {
				setData();
			} else {
				setError();
			}
		}

		@Override
		protected void onCancelled() {
			// A replacement may already be stored by refreshHits; it stays cancellable.
			if (m_oDisplayHitTask == this) {
				m_oDisplayHitTask = null;
			}
		}
	}

}
