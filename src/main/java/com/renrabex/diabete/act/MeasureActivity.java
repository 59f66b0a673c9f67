/*
 * Shows the stored glucose measures as a list, coloring each row's blood icon against before-meal
 * and after-meal limits read from PermanentStorageService. It hides a row's value, notes or
 * insulin parts when they are empty or turned off. Tapping a row, the add menu item or the
 * floating button opens MeasureAddActivity for result under MEASURE_ADD_REQUEST, and a RESULT_OK
 * reply rebuilds the list from DiabeteDAL. onResume writes the unit and limit fields, and the row
 * adapter reads them each time it draws a row, not when the adapter is built.
 */
package com.renrabex.diabete.act;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.renrabex.diabete.MainActivity;
import com.renrabex.diabete.PermanentStorageService;
import com.renrabex.diabete.R;
import com.renrabex.diabete.dal.DiabeteDAL;
import com.renrabex.diabete.models.Measure;
import com.melnykov.fab.FloatingActionButton;

import java.util.List;
import java.util.Locale;

public class MeasureActivity extends ListFragment {

	/**
	 * Used by both row clicks and addMesure, so onActivityResult can tell replies from the
	 * add/edit screen apart from any others.
	 */
	static final int MEASURE_ADD_REQUEST = 1;  // The request code

    /**
     * Application context, set in onCreate and passed to Measure.getValueWithUnit when each row's
     * value is formatted.
     */
    Context mCtx;
    private final String LOG_TAG = getClass().getSimpleName();
	/**
	 * Read in onResume with GetIntValue and no explicit default, then passed unchanged to
	 * getValueWithUnit.
	 */
	int unit;
	/**
	 * Glycemia bounds compared with Measure.getValue in getView. When nothing is stored, the
	 * before-meal pair defaults to 0.7 and 1.5 and the after-meal pair to 0.9 and 1.7.
	 */
	float limitBeforeMin;
	float limitBeforeMax;
	float limitAfterMin;
	float limitAfterMax;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCtx = getActivity().getApplicationContext();
        
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // invoked, so the add menu item would not appear.
        setHasOptionsMenu(true);
    }
    
	@Override
	public void onResume() {
		super.onResume();
		// The list is rebuilt before the settings below are loaded. This order works because the
		// adapter reads the unit and limit fields when it draws rows, not when refillList creates
		// it.
		refillList();

        // unit and glycemia limits, from shared storage
        PermanentStorageService permStorage = new PermanentStorageService(getActivity());
        unit = permStorage.GetIntValue("_MeasureUnit");
        limitBeforeMin = permStorage.GetFloatValue("_GlycMinBefore", 0.7f);
        limitBeforeMax = permStorage.GetFloatValue("_GlycMaxBefore", 1.5f);
        limitAfterMin = permStorage.GetFloatValue("_GlycMinAfter", 0.9f);
        limitAfterMax = permStorage.GetFloatValue("_GlycMaxAfter", 1.7f);

	}

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
        // The list is rebuilt only when the add/edit screen returns RESULT_OK, so a cancelled edit
        // leaves the current list as it is.
        if (requestCode == MEASURE_ADD_REQUEST) {
            if (resultCode == android.app.Activity.RESULT_OK) {
            	refillList();
            }
        }
        
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void refillList() {
		// create new data here
		List<Measure> measures = DiabeteDAL.getMeasuresDateDesc();

		// Each refill builds a new adapter over a fresh list from DiabeteDAL and replaces the
		// previous one. getView is overridden to bind measurerow views with findViewById.
		ListAdapter measureAdapter = new ArrayAdapter<Measure>(getActivity(), R.layout.measurerow, measures) {
		    @Override
		    public View getView(int position, View rowView, ViewGroup parent) {
		      // A row is inflated only when the ListView offers none to recycle. Every visibility
		      // below is set explicitly because a recycled row keeps the state of the measure it
		      // showed before.
		      if (rowView == null)
		          rowView = View.inflate(getContext(),
		              R.layout.measurerow, null);

		      Measure measure = getItem(position);

		      TextView header = ((TextView) rowView
		          .findViewById(R.id.tvMeasureDate));
              header.setText(measure.getReadableDate());

              TextView subheader = ((TextView) rowView
		          .findViewById(R.id.tvMeasureSlot));
		        subheader.setText(measure.getLocalizedString(MainActivity.getContext(), "slot"));

		        TextView tvMeasureValue = ((TextView) rowView
		            .findViewById(R.id.tvMeasureValue));
		        tvMeasureValue.setText(measure.getValueWithUnit(mCtx, unit));

		        ImageView ivMeasureBloodIcon = ((ImageView) rowView
		                .findViewById(R.id.ivMeasureBloodIcon));
		            
                double measureValue = measure.getValue();
		        // Before-meal and after-meal measures each use their own bounds. With the default
		        // before-meal limits, 0.6 is below 0.7 and gets icon_blood_blue, 1.6 is above 1.5
		        // and gets icon_blood, and 1.0 gets icon_blood_green.
		        if (measure.isBeforeMeal()) {
		            if (measureValue < limitBeforeMin)
		            	ivMeasureBloodIcon.setImageResource(R.drawable.icon_blood_blue);
		            else if (measureValue > limitBeforeMax)
		            	ivMeasureBloodIcon.setImageResource(R.drawable.icon_blood);
		            else
		            	ivMeasureBloodIcon.setImageResource(R.drawable.icon_blood_green);
		        } else if (measure.isAfterMeal()) {
		            if (measureValue < limitAfterMin)
		            	ivMeasureBloodIcon.setImageResource(R.drawable.icon_blood_blue);
		            else if (measureValue > limitAfterMax)
		            	ivMeasureBloodIcon.setImageResource(R.drawable.icon_blood);
		            else
		            	ivMeasureBloodIcon.setImageResource(R.drawable.icon_blood_green);
		        } else {
		        	// A measure in neither slot turns blue only below both minimums and uses
		        	// icon_blood only above both maximums. With the defaults, 1.6 exceeds 1.5 but
		        	// not 1.7, so it stays green.
		        	if (measureValue < limitBeforeMin && measureValue < limitAfterMin)
		            	ivMeasureBloodIcon.setImageResource(R.drawable.icon_blood_blue);
		            else if (measureValue > limitBeforeMax && measureValue > limitAfterMax)
		            	ivMeasureBloodIcon.setImageResource(R.drawable.icon_blood);
		            else
		            	ivMeasureBloodIcon.setImageResource(R.drawable.icon_blood_green);
		        }
		        
		        // A zero value hides both the icon and the value text. INVISIBLE keeps their
		        // space, so the row layout does not shift.
		        if (measureValue == 0.0) {
		        	ivMeasureBloodIcon.setVisibility(View.INVISIBLE);
		        	tvMeasureValue.setVisibility(View.INVISIBLE);
		        } else {
		        	// recycled rows may have been hidden for a zero value
		        	ivMeasureBloodIcon.setVisibility(View.VISIBLE);
		        	tvMeasureValue.setVisibility(View.VISIBLE);
		        }
		        
		        ImageView ivMeasureNotes = ((ImageView) rowView
		                .findViewById(R.id.ivMeasureNotes));
		        // The notes icon is shown only when the notes string is non-null and non-empty.
		        ivMeasureNotes.setVisibility(((measure.getNotes() == null) ||  !(measure.getNotes().length() > 0)) ? View.INVISIBLE : View.VISIBLE);

		        ImageView ivMeasureInsulin = ((ImageView) rowView
		                .findViewById(R.id.imgInsulin));
		        // These visibilities are only provisional. The insulin settings below override
		        // them, and the final branch hides both views when neither insulin amount is
		        // positive.
		        ivMeasureInsulin.setVisibility((measure.getInsulin() > 0.0) ? View.VISIBLE : View.INVISIBLE);
		        TextView tvMeasureInsulin = ((TextView) rowView
		                .findViewById(R.id.tvMeasureInsulin));
		        tvMeasureInsulin.setVisibility((measure.getInsulin() > 0.0) ? View.VISIBLE : View.INVISIBLE);

		        // 1.0 locale FR => "1,0"
		        String tvMeasureInsulinValue1 = String.format(Locale.ENGLISH, "%.1f", measure.getInsulin());
		        String tvMeasureInsulinValue2 = String.format(Locale.ENGLISH, "%.1f", measure.getInsulin2());

		        // use shared storage
		        PermanentStorageService permStorage = new PermanentStorageService(getActivity());
		        // Both flags default to 1, so the insulin views stay enabled until a setting
		        // stores 0. The flags are read from storage for every row drawn.
		        final int isInsulinEnabled1 = permStorage.GetIntValue("_MeasureInsulin", 1);
		        final int isInsulinEnabled2 = permStorage.GetIntValue("_MeasureInsulin2", 1);
		        
		        // The insulin views show if either setting is on, but the branch below still hides
		        // them when the measure has no insulin.
		        Boolean insulinEnabled = isInsulinEnabled1 > 0 || isInsulinEnabled2 > 0;
		        ivMeasureInsulin.setVisibility(insulinEnabled ? View.VISIBLE : View.GONE);
		        tvMeasureInsulin.setVisibility(insulinEnabled ? View.VISIBLE : View.GONE);
		        
		        // The text combines whichever amounts are positive: 2.0 and 4.5 give "2.0 / 4.5",
		        // 2.0 and 0 give "2.0", and 0 and 4.5 give "4.5". With neither positive, both
		        // views become GONE and free their space.
		        if(measure.getInsulin() > 0.0 && measure.getInsulin2() > 0.0)
		        {
		        	tvMeasureInsulin.setText(tvMeasureInsulinValue1 + " / " + tvMeasureInsulinValue2);
		        }
		        else if(measure.getInsulin() > 0.0)
		        {
		        	tvMeasureInsulin.setText(tvMeasureInsulinValue1);
		        }
		        else if(measure.getInsulin2() > 0.0)
		        {
		        	tvMeasureInsulin.setText(tvMeasureInsulinValue2);
		        }
		        else
		        {
		        	ivMeasureInsulin.setVisibility(View.GONE);
		        	tvMeasureInsulin.setVisibility(View.GONE);
		        }

		        return rowView;
		    }

		  };

		// associate adapter
		setListAdapter(measureAdapter);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Intent myIntent = new Intent(getActivity(), MeasureAddActivity.class);
		// retrieve measure and put its id in the intent to display details
		Measure measure = ((Measure) getListAdapter().getItem(position));
		// When getItem yields null, the screen opens without a "measureid" extra, just as it does
		// from addMesure.
		if (measure != null) {
			myIntent.putExtra("measureid", measure.get_id());
		}
    	startActivityForResult(myIntent, MEASURE_ADD_REQUEST);
		super.onListItemClick(l, v, position, id);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	        // The inflated menu must contain menuItemAdd, the only item onOptionsItemSelected
	        // handles itself; any other item goes to super.
	        inflater.inflate(R.menu.addentitymenu, menu);
	}

	public void addMesure() {
		Intent myIntent = new Intent(getActivity(), MeasureAddActivity.class);
		startActivityForResult(myIntent, MEASURE_ADD_REQUEST);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case R.id.menuItemAdd:
	        	addMesure();
	        	return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	  public View onCreateView(LayoutInflater inflater, ViewGroup container,
	      Bundle savedInstanceState) {
	   
	   inflater.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	   // The layout must contain a ListView with id android.R.id.list, which ListFragment looks up
	   // for its list, and the fab view that the code casts to FloatingActionButton.
	   View myFragmentView = inflater.inflate(R.layout.measurelist, null);
	   
	   FloatingActionButton fab = (FloatingActionButton) myFragmentView.findViewById(R.id.fab);
	   ListView listView = (ListView) myFragmentView.findViewById(android.R.id.list);
	   // Links the button to the list's scrolling through the fab library. Its click follows the
	   // same addMesure path as the menu item.
	   fab.attachToListView(listView);
	   fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				addMesure();
			}
		});

	   return myFragmentView;
	 }

}
