/*
 * Shows a block of text and a title passed in the intent, and lets the user step the font size up
 * or down from the menu. Each change is saved in AppPreferences, and onCreate applies the saved
 * size, so the choice carries over to the next time the screen opens.
 */
package com.nortatec.android.fingerlookupvmw;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

public class TextBlobActivity extends Activity 
{
	private String m_sTitle = "";
		
	private String m_sTextBlob = "";
	
	private TextView m_txtTextBlob;
	private AppPreferences m_oAppPreferences;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_text_blob);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);

		m_oAppPreferences = new AppPreferences(getApplicationContext());
		// The stored size is later passed to setTextSize(float), which treats it as sp.
		Float fTextSize = m_oAppPreferences.getTextBlobSize();
		
		Intent oIntent = getIntent();
		m_sTitle = oIntent.getStringExtra("Title");
		m_sTextBlob = oIntent.getStringExtra("TextBlob");

		getActionBar().setTitle(m_sTitle);
		getActionBar().setSubtitle(R.string.app_name);
		
		m_txtTextBlob = (TextView)findViewById(R.id.txtTextBlob);
		m_txtTextBlob.setTextSize(fTextSize);
		m_txtTextBlob.setText(m_sTextBlob);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.text_blob, menu);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// The step starts from the size last set, in sp: the saved one, which onCreate applied and
		// each step stores. The view's pixels can't be turned back into sp by a density, since the
		// system font scale, non-linear on newer devices, lies between them.
		Float fTextSize = m_oAppPreferences.getTextBlobSize();
		
		switch (item.getItemId()) 
		{
			case android.R.id.home:
			{
				finish();
				return true;
			}
			case R.id.action_font_smaller:
			{
				// The size is reduced only while it is above 1, so a size of 1 or less stays
				// unchanged.
				if(fTextSize > 1)
				{
					fTextSize -= 1;
					m_txtTextBlob.setTextSize(fTextSize);
					m_oAppPreferences.putTextBlobSize(fTextSize);
				}

				return true;
			}
			case R.id.action_font_larger:
			{
				// The larger step has no upper limit.
				fTextSize += 1;
				m_txtTextBlob.setTextSize(fTextSize);
				m_oAppPreferences.putTextBlobSize(fTextSize);
				
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

}
