/*
 * Fills the form from the settings and, when editing, from the stored measure. On OK it reads
 * every field back into a new Measure, which the DAL then creates or updates. The settings decide
 * the glycemia unit, which optional rows are shown and which slots the spinner offers. The slots
 * list maps each spinner position to its slot value. A save or delete that succeeds finishes with
 * RESULT_OK and the starting intent; cancel finishes without setting a result.
 */
package com.renrabex.diabete.act;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.renrabex.diabete.PermanentStorageService;
import com.renrabex.diabete.R;
import com.renrabex.diabete.dal.DiabeteDAL;
import com.renrabex.diabete.models.Measure;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Creates a measure dated now, or edits one when started with a "measureid" extra. Deleting is
 * only possible in edit mode. The glycemia is typed in the unit of the settings and stored in g/l.
 */
public class MeasureAddActivity extends Activity implements View.OnClickListener {
	private static String LOG_TAG = "MeasureAddActivity";
	// stored unit index 0 g/l, 1 mg/dl, 2 mmol/l; Measure's conversion codes are that index + 1
	private static final String[] VALUE_FORMATS = { "%.2f", "%.0f", "%.1f" };
	private static final int[] UNIT_LABELS = { R.string.measure_unit1, R.string.measure_unit2, R.string.measure_unit3 };
	/**
	 * Null when creating a measure. In edit mode it is the measure read at start, whose id the
	 * save reuses.
	 */
	private Measure originalMeasure;
	/**
	 * Index into VALUE_FORMATS and UNIT_LABELS; a missing setting reads as 0.
	 */
	private int unit;
	/**
	 * Spinner position i holds slot slots.get(i). onCreate fills the list in ascending slot order.
	 */
	private List<Integer> slots = new ArrayList<Integer>();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.measureadd);
		findViewById(R.id.buttonCancel).setOnClickListener(this);
		findViewById(R.id.buttonOK).setOnClickListener(this);
		findViewById(R.id.btnRemove).setOnClickListener(this);
		((TimePicker)findViewById(R.id.tpMeasureTime)).setIs24HourView(true);
		originalMeasure = null;
		// A missing extra gives -1, which means create.
		int id = getIntent().getIntExtra("measureid", -1);
		if (id >= 0){
			originalMeasure = DiabeteDAL.getMeasure(id);
		}

		PermanentStorageService storage = new PermanentStorageService(this);
		unit = storage.GetIntValue("_MeasureUnit");
		((TextView)findViewById(R.id.tvUnit)).setText(UNIT_LABELS[unit]);
		((TextView)findViewById(R.id.tvInsulin1)).setText(storage.getInsulinName1());
		((TextView)findViewById(R.id.tvInsulin2)).setText(storage.getInsulinName2());
		// Each optional row is shown when its setting is above 0. An unset setting counts as 1, so
		// the row is shown.
		showIf(R.id.llInsulin1, storage.GetIntValue("_MeasureInsulin", 1));
		showIf(R.id.llInsulin2, storage.GetIntValue("_MeasureInsulin2", 1));
		showIf(R.id.llHeart, storage.GetIntValue("_MeasureHeart", 1));
		showIf(R.id.llAceton, storage.GetIntValue("_ShowAceton", 1));
		showIf(R.id.llGlycated, storage.GetIntValue("_ShowGlycated", 1));

		// Only the slots switched on in settings are offered (key _MeasureSlot_1 is slot -1), plus
		// the slot of the edited measure so that an edit never moves it silently.
		String[] labels = getResources().getStringArray(R.array.measureslot);
		List<String> slotLabels = new ArrayList<String>();
		// Example: for a new measure with only _MeasureSlot0 and _MeasureSlot2 set to 0, slots is
		// -1, 1, 3, 4, 5, 6, 7, and the labels come from measureslot[0], [2] and [4] to [8].
		for (int s = -1; s <= 7; s++){
			if (storage.GetIntValue("_MeasureSlot" + (s < 0 ? "_1" : s), 1) > 0
					|| (originalMeasure != null && originalMeasure.getSlot() == s)){
				slots.add(s);
				slotLabels.add(labels[s + 1]);
			}
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, slotLabels);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		((Spinner)findViewById(R.id.spSlot)).setAdapter(adapter);

		// Prefilling runs after the spinner has its adapter, so the slot selection can be set.
		if (originalMeasure != null){
			prefillFields(originalMeasure);
		}
		else{
			prefillDate(new Date());
		}
		findViewById(R.id.btnRemove).setVisibility(
				originalMeasure==null?android.view.View.GONE:android.view.View.VISIBLE);
	}

	private void showIf(int viewId, int setting){
		findViewById(viewId).setVisibility(setting > 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View src) {
		switch(src.getId()){
			case R.id.buttonOK:
				// A negative id from the DAL, or a failed update, keeps the screen open with what
				// was typed.
				if (saveMeasure() >= 0){
					closeWithResultOk();
				}
				break;
			case R.id.buttonCancel:
				finish();
				break;
			case R.id.btnRemove:
				confirmBeforeRemoval();
				break;
			default:
				break;
		}
	}

	private void closeWithResultOk(){
		// Inside an activity group the result belongs to the parent; otherwise it belongs to this
		// activity.
		if (getParent() == null) {
			setResult(Activity.RESULT_OK, getIntent());
		} else {
			getParent().setResult(Activity.RESULT_OK, getIntent());
		}
		finish();
	}

	private int saveMeasure(){
		Measure m;
		if (originalMeasure != null){
			Log.i(LOG_TAG,"Modification objet");
			// Editing reuses the original id so the update targets the same row. A new measure
			// starts from id 0 and takes the id that createMeasure returns.
			m = new Measure(originalMeasure.get_id());
		}
		else{
			Log.i(LOG_TAG,"Creation nouvel objet");
			m = new Measure(0);
		}
		DatePicker dp = (DatePicker)findViewById(R.id.dpMeasureDate);
		TimePicker tp = (TimePicker)findViewById(R.id.tpMeasureTime);
		Calendar c = Calendar.getInstance();
		// Seconds are set to 0. The milliseconds stay those of the moment the Calendar was made.
		c.set(dp.getYear(), dp.getMonth(), dp.getDayOfMonth(), tp.getCurrentHour(), tp.getCurrentMinute(), 0);
		m.setDate(c.getTime());
		// The spinner position maps back through slots, not through the label array.
		m.setSlot(slots.get(((Spinner)findViewById(R.id.spSlot)).getSelectedItemPosition()));
		// an empty glycemia is saved as 0, which the list shows without a value
		m.setValue(Measure.convertFromAnotherUnit(readDouble(R.id.edValue), unit + 1));
		m.setInsulin(readDouble(R.id.edInsulin1));
		m.setInsulin2(readDouble(R.id.edInsulin2));
		m.setHeart(readText(R.id.edHeart));
		m.setAceton(readDouble(R.id.edAceton));
		m.setGlycated(readDouble(R.id.edGlycated));
		m.setNotes(readText(R.id.edNotes));

		if (originalMeasure == null){
			return DiabeteDAL.createMeasure(m);
		}
		else{
			if (DiabeteDAL.updateMeasure(m))
				return m.get_id();
			else
				return -1;
		}
	}

	private String readText(int editId){
		return ((EditText)findViewById(editId)).getText().toString();
	}

	private double readDouble(int editId){
		try {
			// Only a point is accepted as the decimal mark: "5,5" or an empty field both give 0
			// instead of an error.
			return Double.parseDouble(readText(editId));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private void prefillDate(Date d){
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		((DatePicker)findViewById(R.id.dpMeasureDate)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		TimePicker tp = (TimePicker)findViewById(R.id.tpMeasureTime);
		tp.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
		tp.setCurrentMinute(c.get(Calendar.MINUTE));
	}

	/**
	 * Zero numbers are left empty, so saving without changes stores 0 again. The edited measure's
	 * slot is always in slots, so indexOf finds a valid position.
	 */
	private void prefillFields(Measure m){
		prefillDate(m.getDate());
		((Spinner)findViewById(R.id.spSlot)).setSelection(slots.indexOf(m.getSlot()));
		// Locale.ENGLISH: the decimal fields accept only a point
		if (m.getValue() > 0)
			prefill(R.id.edValue, String.format(Locale.ENGLISH, VALUE_FORMATS[unit], Measure.convertToAnotherUnit(m.getValue(), unit + 1)));
		// Numbers are printed with String.valueOf, so an insulin of 4 shows as "4.0".
		if (m.getInsulin() > 0) prefill(R.id.edInsulin1, String.valueOf(m.getInsulin()));
		if (m.getInsulin2() > 0) prefill(R.id.edInsulin2, String.valueOf(m.getInsulin2()));
		prefill(R.id.edHeart, m.getHeart());
		if (m.getAceton() > 0) prefill(R.id.edAceton, String.valueOf(m.getAceton()));
		if (m.getGlycated() > 0) prefill(R.id.edGlycated, String.valueOf(m.getGlycated()));
		prefill(R.id.edNotes, m.getNotes());
	}

	private void prefill(int editId, String text){
		((EditText)findViewById(editId)).setText(text);
	}

	// menu edit entity buttons, popup menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The delete menu appears only when an existing measure is being edited.
		if (originalMeasure != null)
		{
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.deleteentitymenu, menu);
		}
		return true;
	}

	private void confirmBeforeRemoval(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The dialog cannot be cancelled, so only Yes or No closes it. On Yes the screen closes
		// only if the delete succeeds; otherwise it stays in edit mode.
		builder.setMessage(getString(R.string.measures_confirm_delete))
			.setCancelable(false)
			.setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
					dialog.cancel();
					if (DiabeteDAL.deleteMeasure(originalMeasure))
					{
						closeWithResultOk();
					}
				}
			})
			.setNegativeButton(getString(R.string.button_no), new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
					dialog.cancel();
				}
			});
		builder.create().show();
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		switch(item.getItemId()) {
			case R.id.menuItemDelete:
				confirmBeforeRemoval();
				return true;
		}
		// Any other item goes to the default handling.
		return super.onOptionsItemSelected(item);
	}

}
