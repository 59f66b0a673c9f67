/*
 * Drives the measures tab of the main screen under Robolectric the way a user would. Each test
 * builds MainActivity and opens the tab. It then starts the add or edit form from the floating
 * button, the menu or a row tap, fills or changes the form, and hands the form's result back to
 * the main screen before reading the rebuilt rows. form() and close() must bracket every use of
 * the form, because the list only reloads once receiveResult reaches the main screen. setUp fixes
 * the purchase state and the stored unit, and loads the slot labels that the spinner and the rows
 * are matched against.
 */
package com.renrabex.diabete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.renrabex.diabete.act.MeasureAddActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MeasureTest
{
	/**
	 * Set by openMeasuresTab; every other helper reads it, so each test must open the tab first.
	 */
	private MainActivity main;
	private PermanentStorageService storage;
	/**
	 * The label at index slot + 1 belongs to slot number slot. The form's spinner and the rows'
	 * slot text are compared against these strings.
	 */
	private List<String> slotLabels;

	@Before
	public void setUp()
	{
		// The purchase flags are reset before and after each test, so every test starts and ends
		// unpaid.
		Constants.setInAppNoAdsPurchased(false);
		Constants.setInAppPremiumPurchased(false);
		storage = new PermanentStorageService(RuntimeEnvironment.getApplication());
		storage.SaveIntValue("_MeasureUnit", 1); // mg/dl
		slotLabels = Arrays.asList(RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.measureslot));
	}

	@After
	public void tearDown()
	{
		Constants.setInAppNoAdsPurchased(false);
		Constants.setInAppPremiumPurchased(false);
	}

	private void openMeasuresTab()
	{
		// setup() runs the activity through create, start and resume. Idling the main looper after
		// the tab tap lets the tab's fragment and list load before any row is read.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btnTabMeasures).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ListView list() { return main.findViewById(android.R.id.list); }

	/**
	 * Asks the adapter for a fresh view with nothing to recycle, so the row always reflects the
	 * adapter's current data.
	 */
	private View row(int position) { return list().getAdapter().getView(position, null, list()); }

	private String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

	private int drop(View row)
	{
		// Returns the resource id the drop image was created from, so the colour is checked by
		// comparing drawable ids.
		return shadowOf(((ImageView) row.findViewById(R.id.ivMeasureBloodIcon)).getDrawable()).getCreatedFromResId();
	}

	/** The form the list just started (floating button, menu or row tap). */
	private MeasureAddActivity form()
	{
		// The list starts the form for a result. Replaying that intent into a newly built
		// MeasureAddActivity gives the form the same extras, such as which measure to edit.
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(MeasureAddActivity.class, intent).setup().get();
	}

	/** Hands what the form set back to the list, as Android does when it closes. */
	private void close(MeasureAddActivity f)
	{
		// Idling first lets the form's click handlers run to the point where it finishes.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(f.isFinishing());
		// Delivers the request intent, result code and result data to the main screen as Android
		// would. The following idle lets the list reload from them.
		shadowOf(main).receiveResult(f.getIntent(), shadowOf(f).getResultCode(), shadowOf(f).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void fill(MeasureAddActivity f, int hour, int slot, String value, String insulin)
	{
		((TimePicker) f.findViewById(R.id.tpMeasureTime)).setCurrentHour(hour);
		Spinner spinner = f.findViewById(R.id.spSlot);
		Adapter a = spinner.getAdapter();
		// The spinner holds only the slots that are switched on, so a position is not a slot
		// number; the matching label is searched for instead.
		for (int i = 0; i < a.getCount(); i++)
			if (a.getItem(i).equals(slotLabels.get(slot + 1))) spinner.setSelection(i);
		((EditText) f.findViewById(R.id.edValue)).setText(value);
		((EditText) f.findViewById(R.id.edInsulin1)).setText(insulin);
	}

	private void addThroughFab(int hour, int slot, String value, String insulin)
	{
		main.findViewById(R.id.fab).performClick();
		MeasureAddActivity f = form();
		fill(f, hour, slot, value, insulin);
		f.findViewById(R.id.buttonOK).performClick();
		close(f);
	}

	@Test
	public void addEditAndRemoveMeasuresInMgDl()
	{
		openMeasuresTab();
		// The 126 reading at 8h is added before the 65 reading at 7h, yet row 0 shows 126: the
		// list puts the later time first.
		addThroughFab(8, Constants.MORNING_BEFORE, "126", "");
		addThroughFab(7, Constants.WAKEUP, "65", "");

		assertEquals(2, list().getAdapter().getCount());
		assertEquals("126 mg/dl", text(row(0), R.id.tvMeasureValue));
		assertEquals(slotLabels.get(1), text(row(0), R.id.tvMeasureSlot));
		// 126 mg/dl before breakfast shows the green drop and 65 the blue one; after the edit, 180
		// shows the plain icon_blood drop.
		assertEquals(R.drawable.icon_blood_green, drop(row(0)));
		assertEquals("65 mg/dl", text(row(1), R.id.tvMeasureValue));
		assertEquals(R.drawable.icon_blood_blue, drop(row(1)));

		// tap the 65 row: the form shows it in mg/dl, the change is shown once saved
		list().performItemClick(row(1), 1, list().getAdapter().getItemId(1));
		MeasureAddActivity edit = form();
		EditText value = edit.findViewById(R.id.edValue);
		assertEquals("65", value.getText().toString());
		value.setText("180");
		edit.findViewById(R.id.buttonOK).performClick();
		close(edit);
		assertEquals("180 mg/dl", text(row(1), R.id.tvMeasureValue));
		assertEquals(R.drawable.icon_blood, drop(row(1)));

		// remove the 126 row after confirming
		list().performItemClick(row(0), 0, list().getAdapter().getItemId(0));
		MeasureAddActivity remove = form();
		// Remove first asks for confirmation; only the positive button lets the form finish with
		// the deletion.
		remove.findViewById(R.id.btnRemove).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		close(remove);
		assertEquals(1, list().getAdapter().getCount());
		assertEquals("180 mg/dl", text(row(0), R.id.tvMeasureValue));
	}

	@Test
	public void insulinOnlyMeasureShowsTheDoseWithoutValue()
	{
		openMeasuresTab();
		// Value left empty with an insulin dose of 4.
		addThroughFab(9, Constants.LUNCH_BEFORE, "", "4");

		View r = row(0);
		assertEquals(View.INVISIBLE, r.findViewById(R.id.tvMeasureValue).getVisibility());
		assertEquals(View.INVISIBLE, r.findViewById(R.id.ivMeasureBloodIcon).getVisibility());
		assertEquals(View.VISIBLE, r.findViewById(R.id.tvMeasureInsulin).getVisibility());
		// The dose is shown with one decimal, so the input "4" reads "4.0".
		assertEquals("4.0", text(r, R.id.tvMeasureInsulin));
	}

	@Test
	public void slotChoiceHoldsOnlyTheSlotsSwitchedOnAndCancelKeepsTheList()
	{
		// Switching off slot keys -1 and 3 hides labels 0 and 4 because of the one-place offset,
		// leaving seven entries in the spinner.
		storage.SaveIntValue("_MeasureSlot_1", 0);
		storage.SaveIntValue("_MeasureSlot3", 0);
		openMeasuresTab();
		shadowOf(main).clickMenuItem(R.id.menuItemAdd);
		MeasureAddActivity f = form();

		Adapter a = ((Spinner) f.findViewById(R.id.spSlot)).getAdapter();
		assertEquals(7, a.getCount());
		for (int i = 0; i < a.getCount(); i++)
		{
			assertFalse(a.getItem(i).equals(slotLabels.get(0)));
			assertFalse(a.getItem(i).equals(slotLabels.get(4)));
		}
		// Remove is hidden when the form is adding a new measure.
		assertEquals(View.GONE, f.findViewById(R.id.btnRemove).getVisibility());

		((EditText) f.findViewById(R.id.edValue)).setText("100");
		f.findViewById(R.id.buttonCancel).performClick();
		// Cancel finishes the form without result data, and close() still delivers that empty
		// result, so the list stays empty even though a value was typed.
		assertNull(shadowOf(f).getResultIntent());
		close(f);
		assertEquals(0, list().getAdapter().getCount());
	}
}
