/*
 * Lets the user edit a server address passed in as the "URL" extra and hands the result back to
 * the calling activity. onCreate fills the text box from the extra. OK expands a fixed set of
 * shortcut words to full endpoint addresses and returns RESULT_OK with the "URL" extra. Cancel
 * returns RESULT_CANCELED with no extra.
 */
package com.nortatec.android.fingerlookupvmw;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import java.util.Locale;

public class CheckURLActivity extends Activity {
	
	private EditText m_txtURL;
	private String m_sURL = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_check_url);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		Intent oIntent = getIntent();
		m_sURL = oIntent.getStringExtra("URL");

		m_txtURL = (EditText) findViewById(R.id.txtURL);
		m_txtURL.setText(m_sURL);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bRet = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Goes to the parent activity declared for this screen without returning a result.
			NavUtils.navigateUpFromSameTask(this);
			bRet = true;
			break;
		default:
			bRet = super.onOptionsItemSelected(item);
		}
		return bRet;
	}
	
	public void btnCancel_Click(View v){

		// The intent carries no "URL", so the caller gets nothing to read on cancel.
		Intent intent = new Intent();
		setResult(RESULT_CANCELED, intent);
		finish();
	}

	public void btnOK_Click(View v){

		// Upper-casing with Locale.US makes the match ignore case whatever the device language is,
		// so "urldemo" and "URLDEMO" pick the same address; any other text, including empty text,
		// is returned as typed.
		m_sURL = m_txtURL.getText().toString();
		// Replace known shortcut codes with their server URLs

		if (m_sURL.toUpperCase(Locale.US).equals("WALLYDEMO") || m_sURL.toUpperCase(Locale.US).equals("URLDEMO")){
			m_sURL="https://demo.fps-server.example/fps/fps.asmx";
		} else if (m_sURL.toUpperCase(Locale.US).equals("WALLYDWP") || m_sURL.toUpperCase(Locale.US).equals("URLDWP")){
			m_sURL="https://rapid.fps-server.example/fps/fps.asmx";
		} else if (m_sURL.toUpperCase(Locale.US).equals("WALLYGBI") || m_sURL.toUpperCase(Locale.US).equals("URLGBI")){
			m_sURL="https://agency-one.fps-server.example/fps/fps.asmx";
		} else if (m_sURL.toUpperCase(Locale.US).equals("WALLYMSP") || m_sURL.toUpperCase(Locale.US).equals("URLMSP")){
			m_sURL="https://agency-two.example/fps/fps.asmx";
		}
		Intent intent = new Intent();
		intent.putExtra("URL", m_sURL);
		setResult(RESULT_OK, intent);
		finish();
	}
}
