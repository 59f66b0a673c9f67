/*
 * Checks the options tab: its nine rows under two headers, the screen or intent each row starts,
 * how bought in-app rows change, which language the info page uses, and the offline case of the
 * suggestion mail. start() builds MainActivity and finds the list of the visible options fragment.
 * row() taps a position and returns the next started intent, so each test reads the intents in the
 * order its taps produced them. setUp forces English and the unpaid state, and tearDown restores
 * the previous default locale, because the page names depend on it.
 */
package com.renrabex.diabete;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.renrabex.diabete.act.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest {
	/**
	 * Captured when the test instance is built, which is before setUp changes the default locale.
	 */
	private final Locale initial = Locale.getDefault();
	private MainActivity main;
	private ListView list;

	@Before
	public void setUp() {
		Constants.setInAppNoAdsPurchased(false);
		Constants.setInAppPremiumPurchased(false);
		Locale.setDefault(Locale.ENGLISH);
	}

	@After
	public void tearDown() {
		Constants.setInAppNoAdsPurchased(false);
		Constants.setInAppPremiumPurchased(false);
		Locale.setDefault(initial);
	}

	/** Opens the options tab of a main screen and returns its list. */
	static ListView openOptions(MainActivity m) {
		m.findViewById(R.id.btnTabOptions).performClick();
		shadowOf(getMainLooper()).idle();
		while (shadowOf(m).getNextStartedActivity() != null);
		// Walks the fragments for the visible OptionsListActivity and returns its list; fails the
		// test if the tab never showed it.
		for (Fragment f : m.getSupportFragmentManager().getFragments())
			if (f instanceof OptionsListActivity && f.isVisible()) return ((OptionsListActivity) f).getListView();
		throw new AssertionError("no options list");
	}

	static void click(ListView l, int pos) {
		// Uses the position as the row id as well. Idling afterwards lets the click handler start
		// its activity or show its toast.
		l.performItemClick(l.getAdapter().getView(pos, null, l), pos, pos);
		shadowOf(getMainLooper()).idle();
	}

	private void start() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		list = openOptions(main);
	}

	private Intent row(int pos) {
		click(list, pos);
		// Null when the tap starts nothing.
		return shadowOf(main).getNextStartedActivity();
	}

	private View cell(int pos) {
		return list.getAdapter().getView(pos, null, list);
	}

	@Test
	public void nineRowsUnderOptionsAndInfos() {
		start();
		assertEquals(9, list.getAdapter().getCount());
		for (int p = 0; p < 9; p++) {
			TextView h = cell(p).findViewById(R.id.dateseparator);
			// Only the first row of each group shows its header, rows 0 and 6; every other row
			// hides the header entirely.
			assertEquals(p == 0 || p == 6 ? View.VISIBLE : View.GONE, h.getVisibility());
			if (p == 0) assertEquals(main.getString(R.string.options), h.getText().toString());
			if (p == 6) assertEquals(main.getString(R.string.infos), h.getText().toString());
		}
	}

	@Test
	public void eachRowOpensWhatItSays() {
		start();
		assertEquals(ContactActivity.class.getName(), row(0).getComponent().getClassName());
		assertEquals(NotesActivity.class.getName(), row(1).getComponent().getClassName());
		assertEquals(SettingsActivity.class.getName(), row(2).getComponent().getClassName());
		Intent i = row(3);
		assertEquals(ExtraDetailActivity.class.getName(), i.getComponent().getClassName());
		// The html extra names the bundled page for the current language.
		assertEquals("file:///android_asset/page_info_en.html", i.getStringExtra("html"));
		i = row(4);
		// Rows 4 and 5 both open InAppActivity and differ only in the product id they pass.
		assertEquals(InAppActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("com.renrabex.diabete.noads", i.getStringExtra("_INAPP_ID"));
		assertEquals("com.renrabex.diabete.premium", row(5).getStringExtra("_INAPP_ID"));
		Intent mail = row(6); // the last one started comes first: the mail after the Facebook page
		assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
		assertEquals(Intent.ACTION_SEND, ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		// The second read returns the view intent that row 6 started before the mail.
		assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
		assertEquals(Intent.ACTION_CHOOSER, row(7).getAction());
		// Row 8 opens the about page in the same viewer that row 3 uses.
		assertEquals("file:///android_asset/page_about_en.html", row(8).getStringExtra("html"));
	}

	@Test
	public void boughtRowsShowBoughtTitleWithoutArrowAndDoNothing() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// These flags are only read when the options list is built, which is why they are set
		// before openOptions.
		Constants.setInAppNoAdsPurchased(true); // after the start, whose store query answers unpaid
		Constants.setInAppPremiumPurchased(true);
		list = openOptions(main);
		assertEquals(main.getString(R.string.option_list_item4_title_noads),
				((TextView) cell(4).findViewById(R.id.tvCellTitle)).getText().toString());
		assertEquals(main.getString(R.string.option_list_item7_title_premium),
				((TextView) cell(5).findViewById(R.id.tvCellTitle)).getText().toString());
		for (int p = 4; p <= 5; p++) {
			// Once bought, a row hides its arrow and a tap starts nothing, so row() returns null;
			// row 3 still shows its arrow for contrast.
			assertNotEquals(View.VISIBLE, cell(p).findViewById(R.id.ivCellArrow).getVisibility());
			assertNull(row(p));
		}
		assertEquals(View.VISIBLE, cell(3).findViewById(R.id.ivCellArrow).getVisibility());
	}

	@Test
	public void infoPageFollowsLanguageElseEnglish() {
		Locale.setDefault(Locale.FRENCH);
		start();
		// A French default picks the French page.
		assertEquals("file:///android_asset/page_info_fr.html", row(3).getStringExtra("html"));
		// start() builds a new main screen so the new locale is read again; Japanese has no page
		// of its own and falls back to English.
		Locale.setDefault(Locale.JAPANESE);
		start();
		assertEquals("file:///android_asset/page_info_en.html", row(3).getStringExtra("html"));
	}

	@Test
	public void offlineSuggestionMailShowsOfflineMessage() {
		start();
		// With no active network, tapping row 7 starts nothing and shows the offline toast
		// instead.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertNull(row(7));
		assertEquals(main.getString(R.string.offline_Message), ShadowToast.getTextOfLatestToast());
	}
}
