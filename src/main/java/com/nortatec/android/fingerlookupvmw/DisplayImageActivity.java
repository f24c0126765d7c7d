/*
 * Shows a full-screen image decoded from the "Image" byte-array extra, with the "Name" extra as
 * the action bar title and the app name as the subtitle. Up calls finish, which returns to the
 * activity that started this one with its loaded hit still shown.
 */
package com.nortatec.android.fingerlookupvmw;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;

public class DisplayImageActivity extends Activity {
	
	private ImageView m_imgImageView;
	private String m_sName = "";
	private byte[] m_oImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_display_image);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		Intent oIntent = getIntent();
		m_sName = oIntent.getStringExtra("Name");
		m_oImage = oIntent.getByteArrayExtra("Image");

		getActionBar().setTitle(m_sName);
		getActionBar().setSubtitle(R.string.app_name);
		
		m_imgImageView = (ImageView) findViewById(R.id.imgImage);
		// Needs the "Image" extra; if it is absent, reading its length throws a
		// NullPointerException.
		Bitmap oBMP = BitmapFactory.decodeByteArray(m_oImage, 0, m_oImage.length);
		m_imgImageView.setImageBitmap(oBMP);
		m_imgImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bRet = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			// finish() keeps the existing hit screen below this one instead of creating a new one.
			finish();
			bRet = true;
			break;
		default:
			bRet = super.onOptionsItemSelected(item);
		}
		return bRet;
	}
}
