/*
 * Runs a fingerprint capture screen that receives two finger images from an external device
 * through the BioB SDK, shows them, and on OK or auto-send writes each one as a WSQ file to the
 * paths passed in by the calling activity. onCreate reads those paths and finger numbers, then
 * opens the SDK server and registers for three events. eventCallBack handles each event and hands
 * all view work to runnables posted on the handler, reusing the fields m_oFImg1, m_oFImg2 and
 * m_sData. doFinish closes the server, writes the files and returns the finger positions and
 * capture flag to the caller.
 */
package com.nortatec.android.fingerlookupvmw;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valreren.BioB;
import com.valreren.BioBSdk;
import com.valreren.MobileExtBioBData;
import com.valreren.enumBioBEvents;
import com.valreren.fingerImg;
import com.integratedbiometrics.NbisUtilities.WsqUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class ScannerCaptureVMw extends Activity implements BioBSdk {

	private TextView m_txtInstructions;
	private TextView m_txtFinger1;
	private ImageView m_imgFinger1;
	private TextView m_txtFinger2;
	private ImageView m_imgFinger2;
	private Button m_btnOK;
	private CheckBox m_chkAutoSend;

	LinearLayout layout;

	/**
	 * Tracks whether Open has been called on m_oObexServer, so that CloseScanner calls Close only
	 * on an opened server.
	 */
	boolean m_bServerOpen = false;

	/**
	 * Created while the activity is constructed, so it posts to the main thread; eventCallBack
	 * uses it for every view update.
	 */
	final Handler handler = new Handler();

	private fingerPos fPos = new fingerPos();

	private AppPreferences m_oAppPreferences;

	private String m_sFP1FileName = "";
	private String m_sFP2FileName = "";
	private int m_iFinger1 = 0;
	private int m_iFinger2 = 0;
	private Boolean m_bCaptured = false;
	private String m_sLastError = "";

	private BioB m_oObexServer;
	/**
	 * Filled by the SDK through the callback registration in startStopObex; eventCallBack reads
	 * each entry and then empties the vector.
	 */
	private Vector<byte[]> m_vFir;
	private Vector<fingerImg> m_oFImgs;
	/**
	 * Registered with the SDK alongside m_vFir; its TransactionID names the reply file in
	 * sendVMwImageFileCaptured.
	 */
	private MobileExtBioBData m_oExtBioBData;
	private String m_sData;

	private fingerImg m_oFImg1;
	private fingerImg m_oFImg2;

	/**
	 * Decodes both stored images to bitmaps and labels them with the position names; enabling OK
	 * here means OK is usable only after a two-print capture.
	 */
	final Runnable updateUI = new Runnable() {
		public void run() {
			fingerImg fImg = m_oFImg1;
			m_txtFinger1.setText(fPos.fPos[fImg.getPos()]);
			byte[] fImgTemp = fImg.getFimg();
			BitmapFactory.Options opt = new BitmapFactory.Options();
			Bitmap fBmp = BitmapFactory.decodeByteArray(fImgTemp, 0,
					fImgTemp.length, opt);
			m_imgFinger1.setImageBitmap(fBmp);

			fImg = m_oFImg2;
			m_txtFinger2.setText(fPos.fPos[fImg.getPos()]);
			fImgTemp = fImg.getFimg();
			BitmapFactory.Options opt1 = new BitmapFactory.Options();
			fBmp = BitmapFactory.decodeByteArray(fImgTemp, 0,
					fImgTemp.length, opt1);
			m_imgFinger2.setImageBitmap(fBmp);
			m_btnOK.setEnabled(true);
		}
	};
	/**
	 * Reads m_sData when it runs, not when it is posted, so it shows whatever text was assigned
	 * last before it runs.
	 */
	final Runnable updateTextUI = new Runnable() {
		public void run() {
			m_txtInstructions.setText(m_sData);
		}
	};
	/**
	 * The auto-send path counts as a confirmed capture, so the WSQ files are written before the
	 * result is returned.
	 */
	final Runnable callDoFinish = new Runnable() {
		public void run() {
			m_bCaptured = true;
			if (doFinish() != 0) {
				MessageBox("MobileID", m_sLastError);
			}
		}
	};

	final Runnable sendVMwResponse = new Runnable() {
		public void run() {
			sendVMwImageFileCaptured();
		}
	};

	final Runnable clearUI = new Runnable() {
		public void run() {
			m_imgFinger1.setImageResource(android.R.color.transparent);
			m_txtFinger1.setText("");
			m_imgFinger2.setImageResource(android.R.color.transparent);
			m_txtFinger2.setText("");
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scanner_capture_vmw);

		getActionBar().setDisplayHomeAsUpEnabled(true);

		Intent oIntent = getIntent();
		m_sFP1FileName = oIntent.getStringExtra("FP1FileName");
		m_sFP2FileName = oIntent.getStringExtra("FP2FileName");
		// A missing or non-numeric extra makes Integer.valueOf throw here. These values go back to
		// the caller unchanged if the user cancels.
		m_iFinger1 = Integer.valueOf(oIntent.getStringExtra("Finger1")).intValue();
		m_iFinger2 = Integer.valueOf(oIntent.getStringExtra("Finger2")).intValue();

		m_txtInstructions = (TextView) findViewById(R.id.txtInstructions);
		m_btnOK = (Button) findViewById(R.id.btnOK);
		m_txtFinger1 = (TextView) findViewById(R.id.txtFinger1);
		m_imgFinger1 = (ImageView) findViewById(R.id.imgFinger1);
		m_txtFinger2 = (TextView) findViewById(R.id.txtFinger2);
		m_imgFinger2 = (ImageView) findViewById(R.id.imgFinger2);
		m_chkAutoSend = (CheckBox) findViewById(R.id.chkAutoSend);

		m_oAppPreferences = new AppPreferences(getApplicationContext());
		m_chkAutoSend.setChecked(m_oAppPreferences.getAutoSendPrints());

		// m_bServerOpen is still false at this point, so this call takes the open branch.
		startStopObex();

		m_imgFinger1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Check to see if an image has been captured
				if (m_bCaptured) {
					fingerImg fImg = m_oFImg1;
					byte[] fImgTemp = fImg.getFimg();
					Intent oIntent = new Intent(ScannerCaptureVMw.this, DisplayImageActivity.class);
					oIntent.putExtra("Name", fPos.fPos[fImg.getPos()]);
					oIntent.putExtra("Image", fImgTemp);
					startActivity(oIntent);
				}
			}
		});
		m_imgFinger2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Check to see if an image has been captured
				if (m_bCaptured) {
					fingerImg fImg = m_oFImg2;
					byte[] fImgTemp = fImg.getFimg();
					Intent oIntent = new Intent(ScannerCaptureVMw.this, DisplayImageActivity.class);
					oIntent.putExtra("Name", fPos.fPos[fImg.getPos()]);
					oIntent.putExtra("Image", fImgTemp);
					startActivity(oIntent);
				}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			btnCancel_Click();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Clearing the flag makes doFinish skip the WSQ step, so the result reports "false" and the
	 * finger numbers received in the intent.
	 */
	public void btnCancel_Click() {
		m_bCaptured = false;
		if (doFinish() != 0) {
			MessageBox("MobileID", m_sLastError);
		}
	}
	public void btnOK_Click(View view) {
		m_bCaptured = true;
		if (doFinish() != 0) {
			MessageBox("MobileID", m_sLastError);
		}
	}

	/**
	 * Can be called more than once, for example from doFinish and again from onDestroy. After the
	 * first call the field is null and only the flag is reset. It always returns 0.
	 */
	private int CloseScanner() {
		if (m_oObexServer != null) {
			if (m_bServerOpen) m_oObexServer.Close();
		}

		m_oObexServer = null;
		m_bServerOpen = false;
		return 0;
	}

	/**
	 * Returns 0 on success. Any exception, such as an image field that is still null, is caught,
	 * stored in m_sLastError and reported as 1 for the caller to show.
	 */
	private int doFinish() {
		int iRet;

		try {
			iRet = CloseScanner();
			if (iRet != 0) return iRet;
		
			if (m_bCaptured) {
				m_txtInstructions.setText("Creating WSQ's ...");

				// The reported finger numbers come from the device images, replacing the values
				// passed in the intent.
				m_iFinger1 = m_oFImg1.getPos();
				m_iFinger2 = m_oFImg2.getPos();

				String sFileName1 = m_sFP1FileName;
				String sFileName2 = m_sFP2FileName;
				// Old files are deleted first, so a stale print is never left at either path.
				File oFile = new File(sFileName1);
				if (oFile.exists()) oFile.delete();
				oFile = new File(sFileName2);
				if (oFile.exists()) oFile.delete();

				fingerImg fImg = m_oFImg1;
				byte[] fImgTemp = fImg.getFimg();
				BitmapFactory.Options opt = new BitmapFactory.Options();
				Bitmap fBmp = BitmapFactory.decodeByteArray(
								fImgTemp, 0, fImgTemp.length, opt);
				byte[] oWSQ;
				// Each image is decoded to a Bitmap and compressed with WsqUtilities at a bit rate
				// of 2.0 before it is written.
				oWSQ = WsqUtilities.compress(fBmp, 2.0f);
				this.writeFile(oWSQ, sFileName1);

				fImg = m_oFImg2;
				fImgTemp = fImg.getFimg();
				BitmapFactory.Options opt1 = new BitmapFactory.Options();
				fBmp = BitmapFactory.decodeByteArray(
								fImgTemp, 0, fImgTemp.length, opt1);
				oWSQ = WsqUtilities.compress(fBmp, 2.0f);
				this.writeFile(oWSQ, sFileName2);
			}
			
			m_oAppPreferences.putAutoSendPrints(m_chkAutoSend.isChecked());
			
			Intent oIntent = new Intent();
			// The caller gets the flag as the string "true" or "false", and the finger numbers as
			// decimal strings.
			oIntent.putExtra("Captured", m_bCaptured.toString());
			oIntent.putExtra("Finger1", String.valueOf(m_iFinger1));
			oIntent.putExtra("Finger2", String.valueOf(m_iFinger2));
			setResult(RESULT_OK, oIntent);
			finish();
		} catch (Exception e) {
			m_sLastError = "Error (doFinish): " + e.getMessage();
			return 1;
		}

		return 0;
	}
	
	@Override
	protected void onDestroy() {
		CloseScanner();
		super.onDestroy();
	}

	/**
	 * Toggles the server. The open branch creates fresh buffers, opens the server and registers
	 * the same m_vFir and m_oExtBioBData for all three events.
	 */
	private boolean startStopObex() {
		if (!m_bServerOpen) {
			m_oObexServer = new BioB(this);
			m_vFir = new Vector<byte[]>(); 
			m_oFImgs = new Vector<fingerImg>();
			m_oExtBioBData = new MobileExtBioBData();
			m_oObexServer.Open();
			m_oObexServer.RegisterDeviceCallback(enumBioBEvents.BIOB_DATA_AVAILABLE, m_vFir, m_oExtBioBData);
			m_oObexServer.RegisterDeviceCallback(enumBioBEvents.BIOB_ACQUISITION_START, m_vFir, m_oExtBioBData);
			m_oObexServer.RegisterDeviceCallback(enumBioBEvents.BIOB_ACQUISITION_COMPLETE, m_vFir, m_oExtBioBData);
			m_bServerOpen = true; 
			m_sData = "Capture and send two fingerprints on the VMw ...";
			handler.post(updateTextUI);

		} else {
			CloseScanner();
			m_sData = "Server closed. Start server to resume.";
			handler.post(updateTextUI);
		}            
		invalidateOptionsMenu();
		return true;
	}
	
	@Override
	public void eventCallBack(int BioBEvent) {
		try {
			// Each FIR is converted separately. m_oFImgs is cleared first so that its count
			// reflects only that FIR, and exactly two images are required.
			if (BioBEvent == enumBioBEvents.BIOB_DATA_AVAILABLE) { //FIR ready to convert event
				byte[] b;
				for (int i = 0; i < m_vFir.size(); i++) {
					b = m_vFir.elementAt(i);
					m_oFImgs.removeAllElements();
					m_oObexServer.getImages(b, m_oFImgs);

					if (m_oFImgs.size() == 2){
						m_oFImg1 = m_oFImgs.elementAt(0);
						m_oFImg2 = m_oFImgs.elementAt(1);
						// The handler runs posted runnables in order, so the images and text
						// appear before the reply is sent and before auto-send finishes the
						// activity.
						handler.post(updateUI);
						m_sData = "Fingerprints captured. You may recapture as necessary. Click OK to submit.";
						handler.post(updateTextUI);
						handler.post(sendVMwResponse);

						if (m_chkAutoSend.isChecked()) handler.post (callDoFinish);
					} else {
						m_sData = "Incorrect number of fingerprints captured ("  + String.valueOf(m_oFImgs.size())  + "). Capture only two prints.";
						handler.post(updateTextUI);
					}
				}
				m_vFir.removeAllElements();
			} else if (BioBEvent == enumBioBEvents.BIOB_ACQUISITION_START) { //transfer started event
				handler.post(clearUI);
				m_sData = "Fingerprint transfer started..."; 
				handler.post(updateTextUI);
			} else if (BioBEvent == enumBioBEvents.BIOB_ACQUISITION_COMPLETE) { //transfer completed event
				m_sData = "Fingerprint transfer completed..."; 
				handler.post(updateTextUI);
			}
		} catch (Exception e) {
			// Clearing the buffer keeps a FIR that failed from being processed again on the next
			// data event.
			m_vFir.removeAllElements();
			m_sData = e.toString();
			handler.post(updateTextUI);
		}
	}

	/**
	 * Reads a bundled JPEG into a 3004-byte buffer and hands it to the SDK as output data under a
	 * name that carries the transaction ID.
	 */
	private void sendVMwImageFileCaptured() {
		try {
			int buffersize=3004;
			String filename="vmwcaptured.jpg";
			byte [] b = null;

			// Output name becomes "vmwcaptured~<transaction id>.jpg"
			StringBuffer tmpStrBuff = new StringBuffer(filename);
			int addpo = filename.indexOf(".jpg");
			tmpStrBuff.insert(addpo, "~");

			// For example, addpo is 11. Inserting "~" gives "vmwcaptured~.jpg", and a
			// TransactionID of 42 inserted at 12 gives "vmwcaptured~42.jpg". An ID of 0 or less
			// uses "1".
			if (m_oExtBioBData.TransactionID>0) {
				tmpStrBuff.insert((addpo+1),m_oExtBioBData.TransactionID);
			} else {
				tmpStrBuff.insert((addpo+1),"1");
			}

			b = new byte[buffersize];
			try (InputStream is = getClass().getResourceAsStream("/res/drawable-mdpi/" + filename)) {
				is.read(b);
			}
			//set output data bytes to send from mobile to VMw
			m_oObexServer.SetOutputData(b, tmpStrBuff.toString());

		} catch (Exception e) {
			// This runs on the main thread via sendVMwResponse, so it can write the error straight
			// to the view.
			m_txtInstructions.setText(e.toString());
		}
	}

	/**
	 * Creates or overwrites the file, and try-with-resources closes the stream even when write
	 * throws.
	 */
	public void writeFile(byte[] data,String fileName) throws IOException {
		try (FileOutputStream out = new FileOutputStream(fileName)) {
			out.write(data);
		}
	}

	private void MessageBox(String sTitle, String sMessage)
	{
		AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
		dlgAlert.setMessage(sMessage);
		dlgAlert.setTitle(sTitle);
		// A null listener means OK only dismisses the dialog, and because it is cancelable, back
		// also closes it.
		dlgAlert.setPositiveButton("OK", null);
		dlgAlert.setCancelable(true);
		dlgAlert.create().show();
	}
}
