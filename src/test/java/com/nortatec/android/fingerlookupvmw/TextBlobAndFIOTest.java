package com.nortatec.android.fingerlookupvmw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.nortatec.android.fio.FIO;
import com.nortatec.android.fio.FIOFileExistsObj;
import com.nortatec.android.fio.FIOFileReadObj;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TextBlobAndFIOTest extends AppHarness {
	private TextBlobActivity textScreen() {
		Intent oIntent = new Intent(m_oContext, TextBlobActivity.class).putExtra("Title", "Record").putExtra("TextBlob", "one\ntwo");
		return Robolectric.buildActivity(TextBlobActivity.class, oIntent).setup().get();
	}

	private static float size(TextBlobActivity oText) {
		return ((TextView) oText.findViewById(R.id.txtTextBlob)).getTextSize() / oText.getResources().getDisplayMetrics().density;
	}

	@Test
	public void fontSizeIsRemembered() {
		TextBlobActivity oText = textScreen();
		assertEquals("one\ntwo", text(oText, R.id.txtTextBlob));
		assertEquals(14f, size(oText), 0.01f);
		shadowOf(oText).clickMenuItem(R.id.action_font_larger);
		shadowOf(oText).clickMenuItem(R.id.action_font_larger);
		shadowOf(oText).clickMenuItem(R.id.action_font_smaller);
		assertEquals(15f, size(oText), 0.01f);
		assertEquals(15f, size(textScreen()), 0.01f);
	}

	@Test
	public void fontSizeStopsAtOne() {
		new AppPreferences(m_oContext).putTextBlobSize(2f);
		TextBlobActivity oText = textScreen();
		shadowOf(oText).clickMenuItem(R.id.action_font_smaller);
		shadowOf(oText).clickMenuItem(R.id.action_font_smaller);
		assertEquals(1f, size(oText), 0.01f);
		assertEquals(1f, new AppPreferences(m_oContext).getTextBlobSize(), 0.01f);
	}

	private FIO fio() {
		return new FIO(m_oServer.getURL().toUpperCase(Locale.US).replace("FPS/FPS.ASMX", "FIO/FIO.ASMX"));
	}

	@Test
	public void fileWriteExistsAndRead() {
		for (boolean bLocal : new boolean[] { false, true }) {
			String sName = "notes" + bLocal + ".txt";
			FIOFileReadObj oWrite = new FIOFileReadObj();
			oWrite.setFileName(sName);
			oWrite.setData(("hello " + bLocal).getBytes());
			assertEquals(0, fio().FileWrite(bLocal, oWrite));

			FIOFileExistsObj oExists = new FIOFileExistsObj();
			oExists.setFileName(sName);
			assertEquals(0, fio().FileExists(bLocal, oExists));
			assertTrue(oExists.getFound());

			FIOFileReadObj oRead = new FIOFileReadObj();
			oRead.setFileName(sName);
			assertEquals(0, fio().FileRead(bLocal, oRead));
			assertArrayEquals(("hello " + bLocal).getBytes(), oRead.getData());
		}
	}

	@Test
	public void fileErrors() {
		FIOFileExistsObj oExists = new FIOFileExistsObj();
		oExists.setFileName("missing.txt");
		assertEquals(0, fio().FileExists(true, oExists));
		assertFalse(oExists.getFound());

		FIO oFIO = fio();
		FIOFileReadObj oRead = new FIOFileReadObj();
		oRead.setFileName("missing.txt");
		assertEquals(1, oFIO.FileRead(true, oRead));
		assertTrue(oFIO.LastError(), oFIO.LastError().startsWith("Cannot access missing.txt"));

		// Init stops on a FIO error: here FIO's URL, made from a URL without FPS/FPS.ASMX, reaches FPS.
		new AppPreferences(m_oContext).putURL(m_oServer.getURL().replace("fps.asmx", "other.asmx"));
		startMain();
		assertTrue(dialogMessage(), dialogMessage().startsWith("Error reading settings file from server: \nError reading server settings file (x): Error: SOAP Fault"));
	}
}
