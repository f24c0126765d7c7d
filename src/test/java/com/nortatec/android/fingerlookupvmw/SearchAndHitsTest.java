/*
 * Tests the search flow from a capture to the hit display. It covers the result the search screen
 * returns, no-hit and connection errors, and the registration check the search makes first. It
 * also covers the hit screen's name, photo, data rows, paging between hits and error view.
 * Searches use sample prints from the copied data: person 3 gives one hit, person 1 gives two, and
 * WALLY's print paired with person 3's gives none.
 */
package com.nortatec.android.fingerlookupvmw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class SearchAndHitsTest extends AppHarness {
	/**
	 * Collects, in screen order, the text of only the TextView children of the data area, skipping
	 * the photo and any other views.
	 */
	private static List<String> texts(DisplayHitActivity oHit) {
		List<String> oTexts = new ArrayList<String>();
		LinearLayout oData = oHit.findViewById(R.id.llDataControl);
		for (int i = 0; i < oData.getChildCount(); i++) {
			if (oData.getChildAt(i) instanceof TextView) {
				oTexts.add(((TextView) oData.getChildAt(i)).getText().toString());
			}
		}
		return oTexts;
	}

	@Test
	public void searchReturnsTheHitToTheMainScreen() throws Exception {
		MainActivity oMain = loggedInMain();
		SearchingActivity oSearch = captureAndSearch(oMain, print("people/3/2.png"), print("people/3/3.png"));
		// Error is the string "false" and NumberOfHits is an int, but MainActivity passes the
		// count on to DisplayHitActivity as a string.
		Intent oResult = shadowOf(oSearch).getResultIntent();
		assertEquals("false", oResult.getStringExtra("Error"));
		assertEquals(1, oResult.getIntExtra("NumberOfHits", 0));
		// After a hit, MainActivity starts DisplayHitActivity with the same ReferenceId and
		// enables Previous Hit.
		Intent oDisplay = shadowOf(oMain).getNextStartedActivityForResult().intent;
		assertEquals(DisplayHitActivity.class.getName(), oDisplay.getComponent().getClassName());
		assertEquals(oResult.getStringExtra("ReferenceId"), oDisplay.getStringExtra("ReferenceId"));
		assertEquals("1", oDisplay.getStringExtra("NumberOfHits"));
		assertTrue(oMain.findViewById(R.id.btnPreviousHit).isEnabled());
	}

	@Test
	public void noHitAndSearchErrors() throws Exception {
		MainActivity oMain = loggedInMain();
		// WALLY's print with person 3's gives no match, so a NO HIT dialog appears and no hit
		// screen is started.
		captureAndSearch(oMain, print("users/WALLY/2.png"), print("people/3/3.png"));
		assertEquals("NO HIT", dialogMessage());
		assertNull(shadowOf(oMain).getNextStartedActivityForResult());

		// With the server stopped the search cannot connect, and the dialog carries the exception
		// text.
		m_oServer.stop();
		captureAndSearch(oMain, print("people/3/2.png"), print("people/3/3.png"));
		assertEquals("Search Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertTrue(dialogMessage(), dialogMessage().startsWith("Search Error: Error: java.net.ConnectException"));
	}

	@Test
	public void searchChecksTheRegistrationFirst() {
		AppPreferences oPreferences = new AppPreferences(m_oContext);
		// Stores the id the server treats as pending, so the search's registration check fails.
		oPreferences.putDeviceId("pendingdevice01");
		Intent oIntent = new Intent(m_oContext, SearchingActivity.class).putExtra("URL", m_oServer.getURL()).putExtra("Username", "WALLY")
				.putExtra("FP1FileName", "fp1.wsq").putExtra("FP2FileName", "fp2.wsq").putExtra("Finger1", "2").putExtra("Finger2", "3");
		SearchingActivity oSearch = Robolectric.buildActivity(SearchingActivity.class, oIntent).setup().get();
		Intent oResult = shadowOf(oSearch).getResultIntent();
		assertEquals("true", oResult.getStringExtra("Error"));
		assertTrue(oResult.getStringExtra("LastError").startsWith("Device Registration is pending."));
		// The failed check leaves the registration-checked flag false.
		assertFalse(oPreferences.getRegistrationChecked());
	}

	/** The hit screen of a search on the prints of a person in the sample data. */
	private DisplayHitActivity hitScreen(int iPerson) throws Exception {
		MainActivity oMain = loggedInMain();
		captureAndSearch(oMain, print("people/" + iPerson + "/2.png"), print("people/" + iPerson + "/3.png"));
		return child(oMain, DisplayHitActivity.class);
	}

	@Test
	public void displayHitShowsNamePhotoAndData() throws Exception {
		DisplayHitActivity oHit = hitScreen(3);
		assertEquals("Mary Example", text(oHit, R.id.txt_name));
		// With a single hit the Next button is hidden rather than disabled.
		assertEquals(View.GONE, oHit.findViewById(R.id.next_btn).getVisibility());
		// Each label and its value are separate TextViews, in label, value order.
		assertEquals(List.of("Date of Birth", "1975-06-07", "Eyes", "Brown"), texts(oHit));
		// The person's photo is the first child of the data area.
		ImageView oPhoto = (ImageView) ((LinearLayout) oHit.findViewById(R.id.llDataControl)).getChildAt(0);
		oPhoto.performClick();
		Intent oFull = shadowOf(oHit).getNextStartedActivity();
		assertEquals(DisplayImageActivity.class.getName(), oFull.getComponent().getClassName());
		assertEquals("Mary Example", oFull.getStringExtra("Name"));
		// Building the image screen with that intent checks that it starts without failing.
		Robolectric.buildActivity(DisplayImageActivity.class, oFull).setup();

		// Refresh reloads the same hit once idle() has run.
		shadowOf(oHit).clickMenuItem(R.id.action_refresh);
		idle();
		assertEquals("Mary Example", text(oHit, R.id.txt_name));
	}

	@Test
	public void movingBetweenHitsAndAMultiLineValue() throws Exception {
		DisplayHitActivity oHit = hitScreen(1);
		// Person 1's prints match two records; Previous is disabled on the first of them.
		assertEquals("Hit 1 of 2", text(oHit, R.id.txt_hitcount));
		assertEquals("John Sample", text(oHit, R.id.txt_name));
		assertFalse(oHit.findViewById(R.id.prev_btn).isEnabled());

		// The multi-line value is a row that opens the text screen.
		LinearLayout oData = oHit.findViewById(R.id.llDataControl);
		View oRow = oData.getChildAt(oData.getChildCount() - 2);
		oRow.performClick();
		Intent oText = shadowOf(oHit).getNextStartedActivity();
		assertEquals(TextBlobActivity.class.getName(), oText.getComponent().getClassName());
		assertEquals("Record", oText.getStringExtra("Title"));
		// The whole multi-line value, line break included, is passed as TextBlob, and the field's
		// label becomes the title.
		assertEquals("Arrested 2019-03-04 for shoplifting.\nReleased on bail 2019-03-05.", oText.getStringExtra("TextBlob"));

		// Next loads hit 2; on the last hit Next is disabled, not hidden.
		oHit.findViewById(R.id.next_btn).performClick();
		idle();
		assertEquals("Hit 2 of 2", text(oHit, R.id.txt_hitcount));
		assertEquals("Jonathan Sample", text(oHit, R.id.txt_name));
		assertTrue(texts(oHit).contains("Johnny S"));
		assertFalse(oHit.findViewById(R.id.next_btn).isEnabled());
		oHit.findViewById(R.id.prev_btn).performClick();
		idle();
		assertEquals("John Sample", text(oHit, R.id.txt_name));
	}

	@Test
	public void unknownSearchShowsTheErrorView() {
		// A ReferenceId the server does not know shows "Error" as the name and the server's
		// message as the only data text.
		Intent oIntent = new Intent(m_oContext, DisplayHitActivity.class).putExtra("URL", m_oServer.getURL())
				.putExtra("ReferenceId", "REF999").putExtra("NumberOfHits", "1");
		DisplayHitActivity oHit = Robolectric.buildActivity(DisplayHitActivity.class, oIntent).setup().get();
		assertEquals("Error", text(oHit, R.id.txt_name));
		assertEquals(List.of("Server Search Results Error: Unknown ReferenceId REF999"), texts(oHit));
	}

	@Test
	public void previousHitReopensTheLastSearchAlsoAfterARestart() throws Exception {
		MainActivity oMain = loggedInMain();
		SearchingActivity oSearch = captureAndSearch(oMain, print("people/3/2.png"), print("people/3/3.png"));
		String sReferenceId = shadowOf(oSearch).getResultIntent().getStringExtra("ReferenceId");
		// Consumes the hit display request; otherwise the next captureAndSearch would find it
		// instead of the capture screen.
		shadowOf(oMain).getNextStartedActivityForResult();
		captureAndSearch(oMain, print("users/WALLY/2.png"), print("people/3/3.png"));
		assertEquals("NO HIT", dialogMessage());

		// The second run is a new MainActivity after a fresh login, so the last hit's ReferenceId
		// must survive both the restart and the no-hit search made after it.
		for (MainActivity oRun : new MainActivity[] { oMain, loggedInMain() }) {
			assertTrue(oRun.findViewById(R.id.btnPreviousHit).isEnabled());
			oRun.findViewById(R.id.btnPreviousHit).performClick();
			DisplayHitActivity oHit = child(oRun, DisplayHitActivity.class);
			assertEquals(sReferenceId, oHit.getIntent().getStringExtra("ReferenceId"));
			assertEquals("Mary Example", text(oHit, R.id.txt_name));
		}
	}
}
