/*
 * Loads stored preferences into the settings controls when the screen is created and writes them
 * all back in onStop, using PermanentStorageService with the same keys in both directions.
 * Checkboxes are stored as 1 or 0, and radio groups as an index. The two range bars hold integers,
 * while the labels and storage use floats, so values pass through Measure conversions with
 * argument 2 on each read, drag and save. The field unit is shared: displaySettings and the unit
 * radio listener set it, and setSeekBarValue reads it to format the labels. A clean-up dialog
 * leads, through a yes/no confirmation, to DiabeteDAL.clearMeasuresOlderThan with 0, 90 or 30
 * days.
 */
package com.renrabex.diabete.act;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.renrabex.diabete.Constants;
import com.renrabex.diabete.PermanentStorageService;
import com.renrabex.diabete.R;
import com.renrabex.diabete.RangeSeekBar;
import com.renrabex.diabete.dal.DiabeteDAL;
import com.renrabex.diabete.models.Measure;
import com.renrabex.lib.DGUtil;

public class SettingsActivity extends Activity implements CheckBox.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener
{
	/**
	 * Tag for the log line written when the unit radio changes.
	 */
	private final String LOG_TAG = getClass().getSimpleName();	
	/**
	 * The nine measure-slot boxes; onCheckedChanged keeps at least one of them checked at all
	 * times.
	 */
	private CheckBox cbSlot_1, cbSlot0, cbSlot1, cbSlot2, cbSlot3, cbSlot4, cbSlot5, cbSlot6, cbSlot7;
	private CheckBox cbMeasureInsulin, cbMeasureHeart, cbMeasureInsulin2;
	private CheckBox cbNoisyAlarm;
	private CheckBox cbAceton;
	private CheckBox cbGlycated;
	private CheckBox cbWidget1;
	private CheckBox cbWidget2;
	private CheckBox cbWidget3;
	private CheckBox cbWidget4;
	private RadioGroup rgUnit;
	private EditText edInsulin1Name;
	private EditText edInsulin2Name;
	private Button btnUpgradePremium, btnDataCleanUp;
	private LinearLayout layoutPremium;
	private TextView tvGlycBeforeMin,tvGlycBeforeMax,tvGlycAfterMin,tvGlycAfterMax;
	/**
	 * Both bars run over the integers 60 to 250; their positions are converted to floats for
	 * labels and storage.
	 */
	private RangeSeekBar<Integer> seekBarBefore, seekBarAfter;	
	/**
	 * Current display unit constant, read by setSeekBarValue for label formatting; it must be set
	 * before the bars are relabelled.
	 */
	int unit;
	/**
	 * Application context, used to build the clean-up dialog's views and to show toasts.
	 */
	Context mCtx;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		mCtx = getApplicationContext();
		//=========== Controls ===============
		cbSlot_1		= (CheckBox) findViewById(R.id.checkBoxSlot_1);
		cbSlot0			= (CheckBox) findViewById(R.id.checkBoxSlot0);
		cbSlot1			= (CheckBox) findViewById(R.id.checkBoxSlot1);
		cbSlot2			= (CheckBox) findViewById(R.id.checkBoxSlot2);
		cbSlot3			= (CheckBox) findViewById(R.id.checkBoxSlot3);
		cbSlot4			= (CheckBox) findViewById(R.id.checkBoxSlot4);
		cbSlot5			= (CheckBox) findViewById(R.id.checkBoxSlot5);
		cbSlot6			= (CheckBox) findViewById(R.id.checkBoxSlot6);
		cbSlot7			= (CheckBox) findViewById(R.id.checkBoxSlot7);
		cbWidget1 		= (CheckBox) findViewById(R.id.checkBoxWidget1);
		cbWidget2 		= (CheckBox) findViewById(R.id.checkBoxWidget2);
		cbWidget3 		= (CheckBox) findViewById(R.id.checkBoxWidget3);
		cbWidget4 		= (CheckBox) findViewById(R.id.checkBoxWidget4);
		cbMeasureInsulin	= (CheckBox) findViewById(R.id.checkBoxMeasureInsulin);
		cbMeasureInsulin2	= (CheckBox) findViewById(R.id.checkBoxMeasureInsulin2);
		cbMeasureHeart		= (CheckBox) findViewById(R.id.checkBoxMeasureHeart);
		cbNoisyAlarm	= (CheckBox) findViewById(R.id.checkNoisyAlarm);
		cbAceton		= (CheckBox) findViewById(R.id.checkAceton);
		cbGlycated		= (CheckBox) findViewById(R.id.checkGlycated);		
				
		// Only the slot boxes get this listener, so the cast in onCheckedChanged always meets a
		// CheckBox.
		cbSlot_1.setOnCheckedChangeListener(this);
		cbSlot0.setOnCheckedChangeListener(this);
		cbSlot1.setOnCheckedChangeListener(this);
		cbSlot2.setOnCheckedChangeListener(this);
		cbSlot3.setOnCheckedChangeListener(this);
		cbSlot4.setOnCheckedChangeListener(this);
		cbSlot5.setOnCheckedChangeListener(this);
		cbSlot6.setOnCheckedChangeListener(this);
		cbSlot7.setOnCheckedChangeListener(this);
		rgUnit			= (RadioGroup) findViewById(R.id.rgUnit);
		// Registered before displaySettings, so the radio button it checks at startup can already
		// fire the unit listener and relabel the bars.
		rgUnit.setOnCheckedChangeListener(this);
				
		tvGlycBeforeMin=(TextView) findViewById(R.id.tvLimitBeforeMin);
		tvGlycBeforeMax=(TextView) findViewById(R.id.tvLimitBeforeMax);
		tvGlycAfterMin=(TextView) findViewById(R.id.tvLimitAfterMin);
		tvGlycAfterMax=(TextView) findViewById(R.id.tvLimitAfterMax);

		edInsulin1Name = (EditText) findViewById(R.id.edInsulin1Name);
		edInsulin2Name = (EditText) findViewById(R.id.edInsulin2Name);
		

		layoutPremium		= (LinearLayout) findViewById(R.id.layoutPremium);
		
		btnUpgradePremium = (Button) findViewById(R.id.btnUpgradePremium);
		btnUpgradePremium.setOnClickListener(new View.OnClickListener() {          
			@Override
			public void onClick(View v) {
				showDialogTeaser();
			}
		});
		
		btnDataCleanUp = (Button) findViewById(R.id.btnDataCleanUp);
		btnDataCleanUp.setOnClickListener(new View.OnClickListener() {          
			@Override
			public void onClick(View v) {
				showCleanUpDialog();
			}
		});
		
		// The premium section and the upgrade button are exclusive: one is shown and the other
		// gone.
		layoutPremium.setVisibility(Constants.isInAppPremiumPurchased() ? View.VISIBLE : View.GONE);
		btnUpgradePremium.setVisibility(Constants.isInAppPremiumPurchased() ? View.GONE : View.VISIBLE);
		//============ SeekBar Listener ===========		
		RangeSeekBar.OnRangeSeekBarChangeListener rangeListener = new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {			
			@Override
			public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
				// The dragged integers become floats here, and setSeekBarValue rounds them back to
				// integers, so a float error such as 1.3999999 still lands on 140 rather than 139.
				// The same listener object serves both bars, and setSeekBarValue tells them apart
				// by identity.
				float min=(float) Measure.convertFromAnotherUnit(minValue,2);
				float max=(float) Measure.convertFromAnotherUnit(maxValue,2);
				setSeekBarValue(bar,min,max);
			}
		};
		//============ First SeekBar for beforeMeals ========
		seekBarBefore = new RangeSeekBar<Integer>(60, 250, this);
		seekBarBefore.setOnRangeSeekBarChangeListener(rangeListener);
		ViewGroup seekbarViewBeforeMeals	= (ViewGroup) findViewById(R.id.seekbarViewBeforeMeals);
		seekbarViewBeforeMeals.addView(seekBarBefore);

		//======== Second SeekBar for afterMeals =============		
		seekBarAfter = new RangeSeekBar<Integer>(60, 250, this);
		seekBarAfter.setOnRangeSeekBarChangeListener(rangeListener);
		ViewGroup seekbarViewAfterMeals	= (ViewGroup) findViewById(R.id.seekbarViewAfterMeals);
		seekbarViewAfterMeals.addView(seekBarAfter);

		// Must stay after both bars are built and added, since it fills them from storage.
		displaySettings();
	}

	/**
	 * Builds the chooser in code: a full-width message, three red delete buttons for all data, 90
	 * days and 30 days, and a cancel button. Each delete button opens the confirmation and then
	 * dismisses the chooser, so only the confirmation remains on screen.
	 */
	private void showCleanUpDialog()	{
		final Dialog dialog = new Dialog(SettingsActivity.this);
		dialog.setTitle(getString(R.string.data_cleanup));
		LinearLayout lm = new LinearLayout(mCtx);
		lm.setOrientation(LinearLayout.VERTICAL);

		DisplayMetrics displaymetrics = new DisplayMetrics();
		((WindowManager) mCtx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displaymetrics);
		// Width in pixels of the whole display, given to the message so the dialog stretches to
		// the screen.
		int screenWidth = displaymetrics.widthPixels;
		
		TextView tv = new TextView(mCtx);
		tv.setText(getString(R.string.data_del));
		tv.setTextColor(Color.WHITE);
		tv.setWidth(screenWidth);
		tv.setPadding(4, 0, 4, 10);
		lm.addView(tv);
		
		Button btn = new Button(mCtx);
		btn.setTextColor(ContextCompat.getColor(mCtx, R.color.rouge1));
		btn.setText(getString(R.string.data_del_all));
		btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The delete-all button passes 0 as the day count.
				askForRemoval(0);
				dialog.dismiss();
			}
		});
		lm.addView(btn);

		// The same variable is reused for each new button; each listener has already been attached
		// to its own instance.
		btn = new Button(mCtx);
		btn.setTextColor(ContextCompat.getColor(mCtx, R.color.rouge1));
		btn.setText(getString(R.string.data_del_90days));
		btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				askForRemoval(90);
				dialog.dismiss();
			}
		});
		lm.addView(btn);

		btn = new Button(mCtx);
		btn.setTextColor(ContextCompat.getColor(mCtx, R.color.rouge1));
		btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		btn.setText(getString(R.string.data_del_30days));
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				askForRemoval(30);
				dialog.dismiss();
			}
		});
		lm.addView(btn);

		btn = new Button(mCtx);
		btn.setText(getString(R.string.button_cancel));
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		lm.addView(btn);
		dialog.setContentView(lm);
		dialog.show();
	}
	
	/**
	 * Nothing is deleted until Yes is pressed; nbDays is final so the anonymous listener can
	 * capture it.
	 */
	private void askForRemoval(final int nbDays){
    	new AlertDialog.Builder(SettingsActivity.this)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle(getString(R.string.alertTitleConfirm))
        .setMessage(getString(R.string.alertMsgAreYouSureToDelete))
        .setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
				// Runs on the UI thread, so the toast appears only after the deletion call
				// returns.
				DiabeteDAL.clearMeasuresOlderThan(nbDays);
				Toast.makeText(mCtx,getString(R.string.finished), Toast.LENGTH_LONG).show();

            }
        })
        .setNegativeButton(getString(R.string.button_no), new DialogInterface.OnClickListener() {

            // No does nothing here; the alert closes on its own when a button is pressed.
            @Override
            public void onClick(DialogInterface dialog, int which) {
                
            }

        })
        .show();
    }
	/**
	 * Labels show the float values in the current unit. The bar gets integers, rounded, so a
	 * stored 1.4f (1.3999999) stays 140. A bar that is neither field is ignored.
	 */
	private void  setSeekBarValue(RangeSeekBar<?> bar, float min,float max){
		// Computed once before the branch, so either bar gets the same rounded values.
		int minInt=(int) Math.round(Measure.convertToAnotherUnit(min,2));
		int maxInt=(int) Math.round(Measure.convertToAnotherUnit(max,2));
		if(bar==seekBarAfter) 	{
			// Formatting reads the field unit, so callers must set unit first for the labels to
			// show the new unit.
			tvGlycAfterMin.setText(Measure.getValueRoundedWithUnit(mCtx,unit,min));
			tvGlycAfterMax.setText(Measure.getValueRoundedWithUnit(mCtx,unit,max));
			seekBarAfter.setSelectedMinValue(minInt);
			seekBarAfter.setSelectedMaxValue(maxInt);
		}
		if(bar==seekBarBefore)	{
			tvGlycBeforeMin.setText(Measure.getValueRoundedWithUnit(mCtx,unit,min));
			tvGlycBeforeMax.setText(Measure.getValueRoundedWithUnit(mCtx,unit,max));
			seekBarBefore.setSelectedMinValue(minInt);
			seekBarBefore.setSelectedMaxValue(maxInt);
		}  
	}
		
	@Override
	protected void onStop(){
		// Saving in onStop writes every control back each time the screen leaves the foreground,
		// including on back navigation; there is no separate save button.
		updateSettings(); 
		super.onStop();
	}

	private void displaySettings()
	{
		// Each checkbox is read with a default of 1, so any key that was never stored shows as
		// checked.
		PermanentStorageService service=new PermanentStorageService(getApplicationContext());
		cbSlot_1.setChecked(service.GetIntValue("_MeasureSlot_1",1) > 0);
		cbSlot0.setChecked(service.GetIntValue("_MeasureSlot0",1) > 0);
		cbSlot1.setChecked(service.GetIntValue("_MeasureSlot1",1) > 0);
		cbSlot2.setChecked(service.GetIntValue("_MeasureSlot2",1) > 0);
		cbSlot3.setChecked(service.GetIntValue("_MeasureSlot3",1) > 0);
		cbSlot4.setChecked(service.GetIntValue("_MeasureSlot4",1) > 0);
		cbSlot5.setChecked(service.GetIntValue("_MeasureSlot5",1) > 0);
		cbSlot6.setChecked(service.GetIntValue("_MeasureSlot6",1) > 0);
		cbSlot7.setChecked(service.GetIntValue("_MeasureSlot7",1) > 0);
		cbWidget1.setChecked(service.GetIntValue("_Widget1",1) > 0);
		cbWidget2.setChecked(service.GetIntValue("_Widget2",1) > 0);
		cbWidget3.setChecked(service.GetIntValue("_Widget3",1) > 0);
		cbWidget4.setChecked(service.GetIntValue("_Widget4",1) > 0);
		cbMeasureInsulin.setChecked(service.GetIntValue("_MeasureInsulin",1) > 0);
		cbMeasureInsulin2.setChecked(service.GetIntValue("_MeasureInsulin2",1) > 0);
		cbMeasureHeart.setChecked(service.GetIntValue("_MeasureHeart",1) > 0);
		// The key spelling must match the one used in updateSettings, or the value would never be
		// read back.
		cbNoisyAlarm.setChecked(service.GetIntValue("_NoisyAlarmt",1) > 0);
		cbAceton.setChecked(service.GetIntValue("_ShowAceton",1) > 0);
		cbGlycated.setChecked(service.GetIntValue("_ShowGlycated", 1) > 0);

		RadioButton rb;
		// Stored index 0, 1 or 2 selects both the radio button and the unit constant; any other
		// value checks the first button.
		switch (service.GetIntValue("_MeasureUnit")){
		case 0: rb = (RadioButton) findViewById(R.id.radioUnit0);
				unit=Constants.UNIT1;
				break;
		case 1: rb = (RadioButton) findViewById(R.id.radioUnit1);
				unit=Constants.UNIT2;
				break;
		case 2: rb = (RadioButton) findViewById(R.id.radioUnit2);
				unit=Constants.UNIT3;
				break;
		default:
				rb = (RadioButton) findViewById(R.id.radioUnit0);
		}
		// Checking a different button fires the unit listener registered in onCreate, which
		// relabels the bars before updateSeekBar loads their stored values.
		rb.setChecked(true);
		
		// First timer has four choices, 0 to 3; an unknown index falls back to the first.
		switch (service.GetIntValue("_Chrono1")){
		case 0: rb = (RadioButton) findViewById(R.id.radioChrono1Max0);break;
		case 1: rb = (RadioButton) findViewById(R.id.radioChrono1Max1);	break;
		case 2: rb = (RadioButton) findViewById(R.id.radioChrono1Max2);	break;
		case 3: rb = (RadioButton) findViewById(R.id.radioChrono1Max3);	break;
		default:
				rb = (RadioButton) findViewById(R.id.radioChrono1Max0);
		}
		rb.setChecked(true);
		
		// Second timer has only three choices, 0 to 2.
		switch (service.GetIntValue("_Chrono2")){
		case 0: rb = (RadioButton) findViewById(R.id.radioChrono2Max0);break;
		case 1: rb = (RadioButton) findViewById(R.id.radioChrono2Max1);	break;	
		case 2: rb = (RadioButton) findViewById(R.id.radioChrono2Max2);	break;
		default:
				rb = (RadioButton) findViewById(R.id.radioChrono2Max0);
		}
		rb.setChecked(true);
		
		// Called after the unit is chosen, so the labels come out in the stored unit.
		updateSeekBar();
		String insulinName1=service.GetStringValue("_InsulinName1");
		String insulinName2=service.GetStringValue("_InsulinName2");
		edInsulin1Name.setText(insulinName1);
		edInsulin2Name.setText(insulinName2);
	}
	
	private void updateSeekBar() {
		PermanentStorageService service=new PermanentStorageService(getApplicationContext());
		// Defaults in the stored float scale: 0.7 to 1.5 before meals, then 0.9 to 1.7 after
		// meals.
		float min=service.GetFloatValue("_GlycMinBefore",(float) 0.7);
		float max=service.GetFloatValue("_GlycMaxBefore",(float) 1.5);
		setSeekBarValue(seekBarBefore,min,max);
		min=service.GetFloatValue("_GlycMinAfter",(float) 0.9);
		max=service.GetFloatValue("_GlycMaxAfter",(float) 1.7);
		setSeekBarValue(seekBarAfter,min,max);
	}


	private void updateSettings()
	{
		PermanentStorageService service=new PermanentStorageService(getApplicationContext());
		// Mirrors displaySettings key for key: checked saves 1, unchecked saves 0.
		service.SaveIntValue("_MeasureSlot_1", (cbSlot_1.isChecked() == true) ? 1 : 0);
		service.SaveIntValue("_MeasureSlot0", (cbSlot0.isChecked() == true) ? 1 : 0);
		service.SaveIntValue("_MeasureSlot1", (cbSlot1.isChecked() == true) ? 1 : 0);
		service.SaveIntValue("_MeasureSlot2", (cbSlot2.isChecked() == true) ? 1 : 0);
		service.SaveIntValue("_MeasureSlot3", (cbSlot3.isChecked() == true) ? 1 : 0);
		service.SaveIntValue("_MeasureSlot4", (cbSlot4.isChecked() == true) ? 1 : 0);
		service.SaveIntValue("_MeasureSlot5", (cbSlot5.isChecked() == true) ? 1 : 0);
		service.SaveIntValue("_MeasureSlot6", (cbSlot6.isChecked() == true) ? 1 : 0);
		service.SaveIntValue("_MeasureSlot7", (cbSlot7.isChecked() == true) ? 1 : 0);
		service.SaveIntValue("_Widget1", (cbWidget1.isChecked() == true) ? 1 : 0);
		service.SaveIntValue("_Widget2", (cbWidget2.isChecked() == true) ? 1 : 0);
		service.SaveIntValue("_Widget3", (cbWidget3.isChecked() == true) ? 1 : 0);
		service.SaveIntValue("_Widget4", (cbWidget4.isChecked() == true) ? 1 : 0);
		service.SaveIntValue("_MeasureInsulin2", (cbMeasureInsulin2.isChecked() == true) ? 1 : 0);
		service.SaveIntValue("_MeasureInsulin", (cbMeasureInsulin.isChecked() == true) ? 1 : 0);
		service.SaveIntValue("_MeasureHeart", (cbMeasureHeart.isChecked() == true) ? 1 : 0);
		service.SaveIntValue("_NoisyAlarmt", (cbNoisyAlarm.isChecked() == true) ? 1 : 0);
		service.SaveIntValue("_ShowAceton", (cbAceton.isChecked() == true) ? 1 : 0);
		service.SaveIntValue("_ShowGlycated", (cbGlycated.isChecked() == true) ? 1 : 0);
				
		// Starts at 0, so if no unit button is checked, index 0 is saved.
		int newValue=0;
		RadioGroup rg = (RadioGroup) findViewById(R.id.rgUnit);
		switch (rg.getCheckedRadioButtonId()){
		case R.id.radioUnit0: newValue=0; break;
		case R.id.radioUnit1: newValue=1; break;
		case R.id.radioUnit2: newValue=2; break;
		}		
		service.SaveIntValue("_MeasureUnit", newValue);
		
		rg = (RadioGroup) findViewById(R.id.rgChrono1);
		switch (rg.getCheckedRadioButtonId()){
		case R.id.radioChrono1Max0: newValue=0; break;
		case R.id.radioChrono1Max1: newValue=1; break;
		case R.id.radioChrono1Max2: newValue=2; break;
		case R.id.radioChrono1Max3: newValue=3; break;
		// An unmatched id saves 0, the same index displaySettings uses as its fallback.
		default: newValue=0; break;
		}	
		service.SaveIntValue("_Chrono1", newValue);
		rg = (RadioGroup) findViewById(R.id.rgChrono2);
		switch (rg.getCheckedRadioButtonId()){
		case R.id.radioChrono2Max0: newValue=0; break;
		case R.id.radioChrono2Max1: newValue=1; break;
		case R.id.radioChrono2Max2: newValue=2; break;
		default: newValue=0; break;
		}	
		service.SaveIntValue("_Chrono2", newValue);
		
		//enregistre min & max
		int newMin=seekBarBefore.getSelectedMinValue();
		int newMax=seekBarBefore.getSelectedMaxValue();
		// The saved float comes from the rounded bar position, not from the float that was loaded,
		// so a load-and-save cycle stores the converted integer.
		service.SaveFloatValue("_GlycMinBefore", (float) Measure.convertFromAnotherUnit(newMin,2));
		service.SaveFloatValue("_GlycMaxBefore", (float) Measure.convertFromAnotherUnit(newMax,2));
		
		newMin=seekBarAfter.getSelectedMinValue();
		newMax=seekBarAfter.getSelectedMaxValue();
		service.SaveFloatValue("_GlycMinAfter", (float) Measure.convertFromAnotherUnit(newMin,2));
		service.SaveFloatValue("_GlycMaxAfter", (float) Measure.convertFromAnotherUnit(newMax,2));
		
		// Names are stored exactly as typed, empty strings included.
		String newInsulin1Name = edInsulin1Name.getText().toString();
		String newInsulin2Name = edInsulin2Name.getText().toString();
		service.SaveStringValue("_InsulinName1",newInsulin1Name);
		service.SaveStringValue("_InsulinName2",newInsulin2Name);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
		// Unchecking a slot is checked after the change, so a count of 0 means the last checked
		// slot was just cleared. For example, with only cbSlot3 checked, unchecking it gives 0,
		// shows the toast and checks it again. That re-check fires this listener with isChecked
		// true, which does nothing, so there is no loop.
		CheckBox cb = (CheckBox) buttonView;
		if (cb == cbSlot_1 || cb == cbSlot0 || cb == cbSlot1 ||
				cb == cbSlot2 || cb == cbSlot3 || cb == cbSlot4 ||
				cb == cbSlot5 || cb == cbSlot6 || cb == cbSlot7) {
			if (!isChecked) {
				int nb = howManyCheckedSlot();
				if (nb < 1) {
					DGUtil.toastBottom(SettingsActivity.this, getResources().getString(R.string.measure_need_one));
					cb.setChecked(true);
				}
			}
		}
	}
	
	

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId){
		// Reads the group's checked id rather than checkedId; only rgUnit has this listener. An id
		// outside the three buttons leaves unit unchanged.
		switch (group.getCheckedRadioButtonId()){
		case R.id.radioUnit0: unit = Constants.UNIT1; break;
		case R.id.radioUnit1: unit = Constants.UNIT2; break;
		case R.id.radioUnit2: unit = Constants.UNIT3; break;
		}
		Log.i(LOG_TAG,"onCheckedChanged unit:"+ unit);
		// Relabels the bars in the new unit, keeping their current positions.
		setSeekBarValue(seekBarBefore, (float) Measure.convertFromAnotherUnit(seekBarBefore.getSelectedMinValue(),2), (float) Measure.convertFromAnotherUnit(seekBarBefore.getSelectedMaxValue(),2));
		// The after-meals bar is relabelled the same way as the before-meals bar, with its
		// positions kept.
		setSeekBarValue(seekBarAfter, (float) Measure.convertFromAnotherUnit(seekBarAfter.getSelectedMinValue(),2), (float) Measure.convertFromAnotherUnit(seekBarAfter.getSelectedMaxValue(),2));
	}

	/**
	 * Returns 0 to 9, the number of slot boxes currently checked.
	 */
	public int howManyCheckedSlot(){
		int nb=0;
		if (cbSlot_1.isChecked() == true) nb++;
		if (cbSlot0.isChecked() == true) nb++;
		if (cbSlot1.isChecked() == true) nb++;		
		if (cbSlot2.isChecked() == true) nb++;
		if (cbSlot3.isChecked() == true) nb++;
		if (cbSlot4.isChecked() == true) nb++;
		if (cbSlot5.isChecked() == true) nb++;
		if (cbSlot6.isChecked() == true) nb++;
		if (cbSlot7.isChecked() == true) nb++;
		return nb;
	}
	
	/**
	 * OK opens InAppActivity with the premium product id as the _INAPP_ID extra and request code
	 * 1. Cancel or the back key only closes the dialog.
	 */
	public void showDialogTeaser(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = getLayoutInflater();
		// Inflated with no parent and attachToRoot false, because the AlertDialog supplies the
		// container.
		View view=inflater.inflate(R.layout.teaser_dialog, null ,false);
		builder.setView(view);
		builder.setTitle(getResources().getString(R.string.option_list_item7_title));
		builder.setCancelable(true);
		builder.setIcon(R.drawable.icon_star32);
		
		builder.setPositiveButton(R.string.button_ok,
				    new DialogInterface.OnClickListener(){
				        public void onClick(DialogInterface dialog, int which){
							dialog.dismiss();
							// The dialog is dismissed before the purchase screen starts, so it is
							// not showing when this screen returns.
							Intent intent = new Intent(SettingsActivity.this, InAppActivity.class);
							intent.putExtra("_INAPP_ID", "com.renrabex.diabete.premium");
							startActivityForResult(intent, 1);
				        }
				    });
		builder.setNegativeButton(R.string.button_cancel,
			    new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			    		// Cancel
			        	dialog.dismiss();
			    		}
			    		});
		
		AlertDialog alert = builder.create(); 
		alert.show();
	}

}
