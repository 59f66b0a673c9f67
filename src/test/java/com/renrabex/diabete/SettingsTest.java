/*
 * Drives the settings screen reached from the options tab and checks what it stores. Check boxes,
 * radio buttons, insulin names and meal limit bars must survive closing and reopening, and a
 * dragged limit must change a measure's drop colour on the measures tab. The last measure slot
 * cannot be switched off, data clean-up deletes only after confirmation, and the premium teaser
 * leads to the purchase flow. Helpers build the main screen on a tab, open settings through its
 * options row, drag limit bars with synthetic touch events and click dialog buttons found by their
 * labels.
 */
package com.renrabex.diabete;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.renrabex.diabete.act.InAppActivity;
import com.renrabex.diabete.act.SettingsActivity;
import com.renrabex.diabete.billing.helpers.PurchasePremiumActivity;
import com.renrabex.diabete.dal.DiabeteDAL;
import com.renrabex.diabete.models.Measure;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
	/**
	 * Runs both before and after every test, so each test starts and leaves the app unpaid.
	 */
	@Before @After
	public void resetPurchases()
	{
		Constants.setInAppNoAdsPurchased(false);
		Constants.setInAppPremiumPurchased(false);
	}

	private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	private static MainActivity mainOnTab(int tab)
	{
		// Builds the main screen, taps the given tab and idles until the tab is shown.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(tab).performClick();
		idle();
		return main;
	}

	/** Options tab, then the settings row, as a user reaches the screen. */
	private static ActivityController<SettingsActivity> openSettings()
	{
		MainActivity main = mainOnTab(R.id.btnTabOptions);
		ListView list = main.findViewById(android.R.id.list);
		// Row 2 of the options list is the settings row. The started intent is checked and
		// replayed, and the controller is returned so tests can drive the lifecycle.
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(SettingsActivity.class, intent).setup();
	}

	/** Drags a thumb with the finger from one place to another on the bar (fractions of its width). */
	private static void drag(ViewGroup holder, float from, float to)
	{
		// The holder's first child is the bar that receives the touches; y is its vertical middle.
		View bar = holder.getChildAt(0);
		long t = SystemClock.uptimeMillis();
		float w = bar.getWidth(), y = bar.getHeight() / 2f;
		// Down at the start fraction, a move halfway, and up at the end fraction over 100 ms; from
		// 0.16 to 0.33 the move lands at 0.245 of the width.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * from, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, w * (from + to) / 2, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, w * to, y, 0));
	}

	private static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

	private static void addMeasure(double value, int daysAgo)
	{
		Measure m = new Measure();
		m.setValue(value);
		m.setSlot(Constants.MORNING_BEFORE);
		m.setNotes("");
		// daysAgo whole days of 86400000 ms are counted back from the current time.
		m.setDate(new Date(System.currentTimeMillis() - daysAgo * 86400000L));
		DiabeteDAL.createMeasure(m);
	}

	private static boolean clickButton(View v, String label)
	{
		// Depth-first search that clicks the first Button whose label matches.
		if (v instanceof Button && ((Button) v).getText().toString().equals(label)) return v.performClick();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (clickButton(((ViewGroup) v).getChildAt(i), label)) return true;
		return false;
	}

	@Test
	public void everySettingComesBackAfterClosing()
	{
		ActivityController<SettingsActivity> c = openSettings();
		SettingsActivity a = c.get();
		int[] boxes = {R.id.checkBoxSlot3, R.id.checkBoxWidget2, R.id.checkBoxMeasureInsulin, R.id.checkBoxMeasureInsulin2,
				R.id.checkBoxMeasureHeart, R.id.checkNoisyAlarm, R.id.checkAceton, R.id.checkGlycated};
		// Each box is clicked once, flipping it from its initial state.
		for (int id : boxes) a.findViewById(id).performClick();
		int[] radios = {R.id.radioUnit1, R.id.radioChrono1Max3, R.id.radioChrono2Max1};
		for (int id : radios) a.findViewById(id).performClick();
		((EditText) a.findViewById(R.id.edInsulin1Name)).setText("Rapid");
		((EditText) a.findViewById(R.id.edInsulin2Name)).setText("Slow");
		drag(a.findViewById(R.id.seekbarViewAfterMeals), 0.16f, 0.33f);
		String[] labels = {text(a, R.id.tvLimitBeforeMin), text(a, R.id.tvLimitBeforeMax), text(a, R.id.tvLimitAfterMin), text(a, R.id.tvLimitAfterMax)};
		// The after-meal drag must have moved the lower after-meal label off 90 mg/dl.
		assertNotEquals("90 mg/dl", labels[2]);
		// Pausing, stopping and destroying gives the screen its chance to store everything before
		// a fresh one is opened.
		c.pause().stop().destroy();

		a = openSettings().get();
		// Every clicked box comes back unchecked, while slot 4, which was never clicked, stays
		// checked.
		for (int id : boxes) assertFalse(((CheckBox) a.findViewById(id)).isChecked());
		assertTrue(((CheckBox) a.findViewById(R.id.checkBoxSlot4)).isChecked());
		for (int id : radios) assertTrue(((RadioButton) a.findViewById(id)).isChecked());
		assertEquals("Rapid", text(a, R.id.edInsulin1Name));
		assertEquals("Slow", text(a, R.id.edInsulin2Name));
		// The four limit labels must read exactly as they did before closing.
		assertArrayEquals(labels, new String[] {text(a, R.id.tvLimitBeforeMin), text(a, R.id.tvLimitBeforeMax), text(a, R.id.tvLimitAfterMin), text(a, R.id.tvLimitAfterMax)});
	}

	@Test
	public void draggingUpperBeforeMealThumbChangesLimitAndMeasureColour()
	{
		ActivityController<SettingsActivity> c = openSettings();
		SettingsActivity a = c.get();
		// The mg/dl unit shows the upper before-meal limit as 150.
		a.findViewById(R.id.radioUnit1).performClick();
		assertEquals("150 mg/dl", text(a, R.id.tvLimitBeforeMax));
		// Dragging from 90/190 of the bar width to its right end raises the upper label to 250
		// while the lower one stays at 70.
		drag(a.findViewById(R.id.seekbarViewBeforeMeals), 90f / 190, 1f);
		assertEquals("250 mg/dl", text(a, R.id.tvLimitBeforeMax));
		assertEquals("70 mg/dl", text(a, R.id.tvLimitBeforeMin));
		a.findViewById(R.id.radioUnit0).performClick(); // the dragged limit stays when the unit changes
		c.pause().stop().destroy();
		// 250 mg/dl is stored as 2.5.
		assertEquals(2.5f, new PermanentStorageService(a).GetFloatValue("_GlycMaxBefore", 0), 0.001f);

		// A reading of 2.0 today, 200 mg/dl, is under the new 250 limit, so its row shows the
		// green drop.
		addMeasure(2.0, 0);
		MainActivity main = mainOnTab(R.id.btnTabMeasures);
		ListView list = main.findViewById(android.R.id.list);
		View row = list.getAdapter().getView(0, null, list);
		ImageView drop = row.findViewById(R.id.ivMeasureBloodIcon);
		assertEquals(R.drawable.icon_blood_green, shadowOf(drop.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void lastSlotCannotBeUnchecked()
	{
		SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		int[] slots = {R.id.checkBoxSlot_1, R.id.checkBoxSlot0, R.id.checkBoxSlot1, R.id.checkBoxSlot2, R.id.checkBoxSlot3,
				R.id.checkBoxSlot4, R.id.checkBoxSlot5, R.id.checkBoxSlot6, R.id.checkBoxSlot7};
		// Clicking all nine boxes in order unchecks each one until the click on slot 7, which is
		// refused with a toast.
		for (int id : slots) a.findViewById(id).performClick();
		assertTrue(((CheckBox) a.findViewById(R.id.checkBoxSlot7)).isChecked());
		assertFalse(((CheckBox) a.findViewById(R.id.checkBoxSlot6)).isChecked());
		assertEquals(a.getString(R.string.measure_need_one), ShadowToast.getTextOfLatestToast());
	}

	private static void cleanUp(SettingsActivity a, int choice, int answer)
	{
		// The clean-up button opens a chooser. The chosen entry opens a confirmation alert, and
		// idling after the answer lets the deletion run.
		a.findViewById(R.id.btnDataCleanUp).performClick();
		Dialog chooser = ShadowDialog.getLatestDialog();
		assertTrue(clickButton(chooser.getWindow().getDecorView(), a.getString(choice)));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(answer).performClick();
		idle();
	}

	@Test
	public void cleanUpRemovesOnlyWhatWasAskedAndConfirmed()
	{
		// One measure is 10 days old and one is 40 days old.
		addMeasure(1.1, 10);
		addMeasure(1.2, 40);
		SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Declining keeps both; confirming the 30-day choice removes only the 40-day-old measure,
		// leaving 1.1, and the delete-all choice removes the rest.
		cleanUp(a, R.string.data_del_30days, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(2, DiabeteDAL.getMeasures().size());
		cleanUp(a, R.string.data_del_30days, DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, DiabeteDAL.getMeasures().size());
		assertEquals(1.1, DiabeteDAL.getMeasures().get(0).getValue(), 1e-9);
		cleanUp(a, R.string.data_del_all, DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, DiabeteDAL.getMeasures().size());
	}

	@Test
	public void teaserOkOpensPremiumPurchase()
	{
		SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// The premium settings stay hidden while unpaid.
		assertEquals(View.GONE, a.findViewById(R.id.layoutPremium).getVisibility());
		a.findViewById(R.id.btnUpgradePremium).performClick();
		// OK on the teaser alert starts InAppActivity with the premium product id, and that
		// activity in turn starts PurchasePremiumActivity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(InAppActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("com.renrabex.diabete.premium", intent.getStringExtra("_INAPP_ID"));
		InAppActivity inApp = Robolectric.buildActivity(InAppActivity.class, intent).setup().get();
		assertEquals(PurchasePremiumActivity.class.getName(), shadowOf(inApp).getNextStartedActivity().getComponent().getClassName());
	}
}
