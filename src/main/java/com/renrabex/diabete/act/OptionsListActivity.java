/*
 * Builds the options screen as a list fragment. loadDynamicData fills nine OptionCell entries in a
 * fixed order and swaps the no-ads and premium cells for disabled versions once those purchases
 * are recorded. The entries are bound through a ViewHolder-based adapter. onListItemClick maps
 * each position to an action, so the order of the cells and the switch cases must stay in step.
 * onCreateView also picks the language code that selects the bundled info and about pages.
 */
package com.renrabex.diabete.act;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.flurry.android.FlurryAgent;
import com.renrabex.diabete.Constants;
import com.renrabex.diabete.OptionCell;
import com.renrabex.diabete.R;
import com.renrabex.lib.DGUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class OptionsListActivity extends ListFragment {
	/**
	 * Kept so onListItemClick can check the tapped cell's clickable state by position. It is
	 * rebuilt each time the view is created.
	 */
	List<OptionCell> myListOfOptions;
	Context mCtx;
	private final String LOG_TAG = getClass().getSimpleName();

	/**
	 * Static, so it is shared by all instances. onCreateView sets it before any click can use it
	 * to build asset file names.
	 */
	static String lang;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		inflater.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View myFragmentView = inflater.inflate(R.layout.listoptions, null);

		mCtx = getActivity().getApplicationContext();

		// Runs on every view creation, so purchase state is read again whenever the screen's view
		// is rebuilt.
		loadDynamicData();

		Locale currentLocale;
		currentLocale = Locale.getDefault();

		lang = currentLocale.getLanguage();

		// fall back to English for languages without local pages
		if (!lang.equals("en") && !lang.equals("es") && !lang.equals("fr")
				&& !lang.equals("de") && !lang.equals("it") && !lang.equals("pt") && !lang.equals("nl")) {
			lang = "en";
			Log.i(LOG_TAG, "force lang=" + lang);

		}

		return myFragmentView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}
	
	private void loadDynamicData() {
		myListOfOptions = new ArrayList<OptionCell>();
		OptionCell dataCell;

		dataCell = new OptionCell(0, R.drawable.option_user,
				getString(R.string.option_list_item1_title),
				getString(R.string.option_list_item1_subtitle),
				true); // Enabled
		myListOfOptions.add(dataCell);

		dataCell = new OptionCell(R.drawable.icon_notes,
				getString(R.string.option_list_item9_title),
				getString(R.string.option_list_item9_subtitle), true); // Enabled
		myListOfOptions.add(dataCell);
 
		dataCell = new OptionCell(R.drawable.option_settings,
				getString(R.string.option_list_item2_title),
				getString(R.string.option_list_item2_subtitle), true);
		myListOfOptions.add(dataCell);

		dataCell = new OptionCell(R.drawable.option_book,
				getString(R.string.option_list_item3_title),
				getString(R.string.option_list_item3_subtitle), true); // Enabled
		myListOfOptions.add(dataCell);

		// Once no-ads is purchased, the cell switches to a star icon, a different title and
		// clickable false, so taps on it are ignored and its arrow is hidden.
		if (!Constants.isInAppNoAdsPurchased())
			dataCell = new OptionCell(R.drawable.option_buy,
                    getString(R.string.option_list_item4_title),
                    getString(R.string.option_list_item4_subtitle), true); // Enabled
		else
			dataCell = new OptionCell(R.drawable.icon_star,
					getString(R.string.option_list_item4_title_noads),
					getString(R.string.option_list_item4_subtitle), false); // disabled

		myListOfOptions.add(dataCell);

		// premium
		if (!Constants.isInAppPremiumPurchased())
			dataCell = new OptionCell(R.drawable.option_buy,
					getString(R.string.option_list_item7_title),
					getString(R.string.option_list_item7_subtitle), true);
		else
			dataCell = new OptionCell(R.drawable.icon_star,
					getString(R.string.option_list_item7_title_premium),
					getString(R.string.option_list_item7_subtitle_premium),
					false); // disabled

		// The premium cell follows the same rule: after purchase it is disabled and shows the
		// premium titles instead of the buy offer.
		myListOfOptions.add(dataCell);
		
		dataCell = new OptionCell(1, R.drawable.option_facebookplus1,
				getString(R.string.option_list_item8_title),
				getString(R.string.option_list_item8_subtitle),
				true);
		myListOfOptions.add(dataCell);

		dataCell = new OptionCell(R.drawable.option_email,
				getString(R.string.option_list_item5_title),
				getString(R.string.option_list_item5_subtitle), true); // Enabled
		myListOfOptions.add(dataCell);

		dataCell = new OptionCell(R.drawable.option_help,
				getString(R.string.option_list_item6_title),
				DGUtil.getAppFullName(mCtx), true); // Enabled
		myListOfOptions.add(dataCell);

		// The adapter holds this same list, so the positions seen in onListItemClick match the
		// rows shown.
		myListAdapter OptionsArrayAdapter = new myListAdapter(myListOfOptions,
				getActivity());
		setListAdapter(OptionsArrayAdapter);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// retrieve active state (to manage greyed out)
		boolean isActive = myListOfOptions.get(position).isClickable();
		if (isActive) {
			Intent myIntent;
			Intent inApp;
			// Positions follow the order in loadDynamicData: 0 contact, 1 notes, 2 settings, 3
			// info page, 4 no-ads purchase, 5 premium purchase, 6 social page, 7 feedback email, 8
			// about page.
			switch (position) {
			case 0:
				Intent contactIntent = new Intent(getActivity(),
						ContactActivity.class);
				startActivity(contactIntent);
				break;

			case 1:
				Intent mIntentNotes = new Intent(getActivity(),
						NotesActivity.class);
				startActivity(mIntentNotes);
				break;

			case 2:
				myIntent = new Intent(getActivity(), SettingsActivity.class);
				startActivity(myIntent);
				break;

			case 3:
				String infoUrl = "file:///android_asset/page_info_" + lang
						+ ".html";
				displayHTML(infoUrl);
				break;

			case 4:
				FlurryAgent.logEvent("Click In-App NoAds");
				inApp = new Intent(getActivity(), InAppActivity.class);
				// InAppActivity receives the product id to buy in the "_INAPP_ID" extra. Both
				// purchase cases use request code 1.
				inApp.putExtra("_INAPP_ID", "com.renrabex.diabete.noads");
				startActivityForResult(inApp, 1);
				break;

			case 5:
				FlurryAgent.logEvent("Click In-App Premium");
				inApp = new Intent(getActivity(), InAppActivity.class);
				inApp.putExtra("_INAPP_ID", "com.renrabex.diabete.premium");
				startActivityForResult(inApp, 1);
				break;
			case 6:
				followFacebook();
				sendSuggestionEmail();
				break;

			case 7:
				sendSuggestionEmail();
				break;

			case 8:
				String aboutUrl = "file:///android_asset/page_about_" + lang
						+ ".html";
				displayHTML(aboutUrl);
				break;

			}
		} 
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Sends the asset URL in the "html" extra and DISPLAY_HTML_ASSET in the "type" extra to
	 * ExtraDetailActivity.
	 */
	private void displayHTML(final String aUrl) {
		Intent myIntent = new Intent(getActivity(), ExtraDetailActivity.class);
		myIntent.putExtra("html", aUrl);
		myIntent.putExtra("type", Constants.DISPLAY_HTML_ASSET);
		startActivity(myIntent);
	}

	private void sendSuggestionEmail() {
		// Without a connection, only a toast is shown and no mail app is opened.
		if (DGUtil.isInternetAvailable(mCtx)) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			// For premium users, " Premium" is appended to the subject after "Android " and the
			// app's full name.
			final String suffix = Constants.isInAppPremiumPurchased() ? " Premium"
					: "";
			intent.setType("plain/text");
			final String who[] = { "feedback@app.example" };
			intent.putExtra(Intent.EXTRA_EMAIL, who);
			intent.putExtra(Intent.EXTRA_SUBJECT, "Android "
					+ DGUtil.getAppFullName(mCtx) + suffix);
			intent.putExtra(Intent.EXTRA_TEXT,
					getString(R.string.suggestion_email_body));
			// The chooser lets the user pick which app sends the message.
			startActivity(Intent.createChooser(intent,
					getString(R.string.send_email_with)));
		} else
			DGUtil.toastBottom(mCtx,
					getString(R.string.offline_Message));
	}

	private void followFacebook() {
		// Logs the event before opening the page through ACTION_VIEW, which any app that handles
		// the link may take.
		FlurryAgent.logEvent("FollowFacebook");
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri
				.parse("http://www.facebook.com/pages/SampleApp/000000000000000")); // this is your FB page
		startActivity(intent);
	}

	private class myListAdapter extends BaseAdapter {

		/**
		 * Filled when the adapter is constructed, so the fragment must be attached for
		 * getResources to work. Index 0 is the options heading and index 1 the infos heading.
		 */
		String[] sectionTitle = { getResources().getString(R.string.options),
				getResources().getString(R.string.infos) };
		private LayoutInflater mInflater;
		private List<OptionCell> listOfOptions;

		public myListAdapter(List<OptionCell> listOfOptions, Context context) {
			this.listOfOptions = listOfOptions;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return listOfOptions.size();
		}

		@Override
		public Object getItem(int position) {
			return listOfOptions.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycle Existing View using Tag
			ViewHolder holder;
			// New rows look up their five child views once and store the holder as the tag.
			// Recycled rows reuse that holder instead of calling findViewById again.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.cell_option, null);
				holder = new ViewHolder();
				holder.section = (TextView) convertView
						.findViewById(R.id.dateseparator);
				holder.title = (TextView) convertView
						.findViewById(R.id.tvCellTitle);
				holder.subtitle = (TextView) convertView
						.findViewById(R.id.tvCellSubtitle);
				holder.picto = (ImageView) convertView
						.findViewById(R.id.ivCellPicto);
				holder.arrow = (ImageView) convertView
						.findViewById(R.id.ivCellArrow);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Bind the data efficiently with the holder.
			holder.title.setText(listOfOptions.get(position).getTitle());
			holder.subtitle
					.setText(listOfOptions.get(position).getSubtitle());
			holder.picto
					.setImageResource(listOfOptions.get(position).getPictoId());
			int section = listOfOptions.get(position).getSection();
			// A non-negative section shows a heading above the cell and must be 0 or 1 to index
			// sectionTitle. A negative section hides the heading with GONE.
			if (section >= 0) {
				holder.section.setText(sectionTitle[section]);
				holder.section.setVisibility(View.VISIBLE);
			} else {
				holder.section.setVisibility(View.GONE);
			}
			final boolean isClickable = listOfOptions.get(position).isClickable();
			// The arrow marks clickable cells. INVISIBLE keeps its space, so disabled rows stay
			// aligned with the others.
			if (isClickable) {
				holder.arrow.setVisibility(View.VISIBLE);
			} else {
				holder.arrow.setVisibility(View.INVISIBLE);
			}

			return convertView;
		}

		/**
		 * Per-row cache of child views, stored on the row view with setTag.
		 */
		class ViewHolder {
			TextView section;
			TextView title;
			TextView subtitle;
			ImageView picto;
			ImageView arrow;
		}

	}

}
