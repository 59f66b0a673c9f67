/*
 * Hosts the tab fragments in a single container and swaps them when a tab button is clicked. When
 * the app is launched with a view intent carrying a URI, it imports that CSV file. The home tab is
 * shown on a first start; on re-creation the fragment manager brings back whichever tab was
 * showing.
 */
package com.renrabex.diabete;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.renrabex.diabete.act.ExtraActivity;
import com.renrabex.diabete.act.HomeActivity;
import com.renrabex.diabete.act.MeasureActivity;
import com.renrabex.diabete.act.OptionsListActivity;
import com.renrabex.diabete.dal.DiabeteDAL;
import com.renrabex.lib.DGUtil;

/**
 * Main screen: one of the four tabs (home, measures, reports, options) picked by the row of tab
 * buttons. A CSV file opened with the app is imported into the measures.
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener
{
	/**
	 * Static access to the application context, for code that has no activity at hand.
	 */
	public static Context getContext() { return DiabeteApp.getContext(); }

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		findViewById(R.id.btnTabHome).setOnClickListener(this);
		findViewById(R.id.btnTabMeasures).setOnClickListener(this);
		findViewById(R.id.btnTabReports).setOnClickListener(this);
		findViewById(R.id.btnTabOptions).setOnClickListener(this);
		// On re-creation the fragment manager restores the tab that was shown, so home is added
		// only on a first start.
		if (savedInstanceState == null)
		{
			showTab(new HomeActivity());
		}
		Intent intent = getIntent();
		if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null)
		{
			// The import runs on the main thread before the screen appears, and the toast reports
			// the count the DAL returns.
			int count = DiabeteDAL.importCSVMeasurements(intent.getData());
			DGUtil.toastBottom(this, getString(R.string.import_done, count));
		}
	}

	@Override
	public void onClick(View v)
	{
		// Ids that belong to no tab do nothing.
		switch (v.getId())
		{
			case R.id.btnTabHome:
				showTab(new HomeActivity());
				break;
			case R.id.btnTabMeasures:
				showTab(new MeasureActivity());
				break;
			case R.id.btnTabReports:
				showTab(new ExtraActivity());
				break;
			case R.id.btnTabOptions:
				showTab(new OptionsListActivity());
				break;
		}
	}

	private void showTab(Fragment fragment)
	{
		// replace drops whatever fragment is in tabcontent, so each click builds a fresh tab and
		// carries no state over. commit takes effect asynchronously.
		getSupportFragmentManager().beginTransaction().replace(R.id.tabcontent, fragment).commit();
	}
}
