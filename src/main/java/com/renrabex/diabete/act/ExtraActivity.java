/*
 * Builds a reports screen: an expandable menu of report types that, on a child tap, turns into
 * HTML pages (day tables, bar charts, trends, min/avg/max statistics, an HbA1c estimate) or
 * exported measurement files. onCreateView reads the per-slot visibility flags once and fills the
 * menu, and onResume reloads the display unit; every builder reads both. A tap maps the group and
 * child position to a time-frame code and a report type, checks that enough measures exist, then
 * runs an AsyncTask. The task writes the shared html or exportedFile field in the background.
 * Non-empty HTML opens ExtraDetailActivity, while an export ends with a contact action sheet that
 * emails the file through a FileProvider URI. A separate thread prepares an ad banner, and a
 * main-thread Handler swaps it into the layout.
 */
package com.renrabex.diabete.act;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.baoyz.actionsheet.ActionSheet;
import com.renrabex.IsaMobileAds.IsaMobileAds;
import com.renrabex.diabete.Constants;
import com.renrabex.diabete.PermanentStorageService;
import com.renrabex.diabete.R;
import com.renrabex.diabete.dal.DiabeteDAL;
import com.renrabex.diabete.models.Contact;
import com.renrabex.diabete.models.Measure;
import com.renrabex.lib.DGUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Fragment that listens to its own list's child clicks and to the contact ActionSheet it opens, so
 * both callbacks land in this class.
 */
public class ExtraActivity extends Fragment implements ExpandableListView.OnChildClickListener, ActionSheet.ActionSheetListener {
	private final String LOG_TAG = this.getClass().getSimpleName();
	ProgressDialog myProgressDialog = null;
	/**
	 * Result of the last report build; reset to "" on every click, filled by the background task,
	 * and only a non-empty value opens the detail screen.
	 */
	String html;
	ExpandableListView mListView = null;
	/**
	 * Display unit, compared with Constants.UNIT1/2/3 by every formatter; loaded in onResume and
	 * reloaded in constructTableBodyACGwithInsulin1and2, so it is 0 until the first resume.
	 */
	int unit;
	/**
	 * One flag per measure slot, -1 (slotEnabled_1) through 7; filled once in onCreateView from
	 * preferences, so a settings change shows only after the view is recreated. isTimeSlotEnabled
	 * maps a slot number to its flag.
	 */
	boolean slotEnabled2, slotEnabled3, slotEnabled4, slotEnabled5, slotEnabled6, slotEnabled7, slotEnabled0, slotEnabled1, slotEnabled_1;
	/**
	 * Prefix for export file names, formatted from the current time when an export runs; the
	 * pattern includes seconds, so two exports within the same second get the same prefix.
	 */
	final SimpleDateFormat timestamp = new SimpleDateFormat("yyyyMMddhhmmss", Locale.FRENCH);
	/**
	 * Path returned by the last export, kept so the contact picker shown after the task can attach
	 * it; stays "" until an export has run.
	 */
	String exportedFile = "";
	/**
	 * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
	 */
	private static final int PERMISSION_REQUEST_CODE = 100;
	/**
	 * Context saved in onAttach; used for ads, toasts, export and the FileProvider URI, so it must
	 * be set before onCreate runs.
	 */
	Context mCtx;
	Resources res;
	IsaMobileAds ima;
	/**
	 * Layout that hosts the ad banner; set in onCreateView, and updateRunnable only logs while it
	 * is still null.
	 */
	LinearLayout mainviewLayout;
	/**
	 * Banner view currently shown, remembered so that it can be removed before a newer banner is
	 * inserted.
	 */
	ImageView currentBtn;
	// ==IsaMobileAd=========================================begin

	private final Handler myHandler = new Handler();
	/**
	 * Replaces the banner: removes the old one, then inserts the current IsaMobileAds.isaBannerBtn
	 * at the top; posted after each new banner is generated.
	 */
	final Runnable updateRunnable = new Runnable() {
		@Override
		public void run() {
			if (mainviewLayout != null) {
				// #1
				if (currentBtn != null) {
					// The old view must leave first, since adding a view that already has a parent
					// throws IllegalStateException, and the same static banner view may come back.
					mainviewLayout.removeView(currentBtn);
					Log.i(LOG_TAG, "Remove BANNER to view");
				}
				// #2
				if (IsaMobileAds.isaBannerBtn != null) {
					currentBtn = IsaMobileAds.isaBannerBtn;
					// Height is 60 sp converted to pixels, so the banner grows with the user's
					// font-scale setting while the width fills the parent.
					int bannerHeight = (int) DGUtil.spToPixel(mCtx, 60.0F);
					currentBtn.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bannerHeight));
					currentBtn.setAdjustViewBounds(true);
					currentBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);

					// Index 0 places the banner above the list inside mainviewLayout.
					mainviewLayout.addView(currentBtn, 0);
					Log.i(LOG_TAG, "Add BANNER to view");
				}
			} else {
				Log.i(LOG_TAG, "mainview NULL");
			}

		}

	};

	@Override
	/** Called when a fragment is first attached to its context. */
	public void onAttach(Context context) {
		super.onAttach(context);
		// Stored before onCreate, which passes mCtx into the ad helper.
		mCtx = context;
		if (context instanceof Activity) {
			Activity a = (Activity) context;
		}
	}

	// ==IsaMobileAd=========================================end
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Creates the ad helper early so that onCreateView's loading thread and onResume can both
		// use it.
		super.onCreate(savedInstanceState);
		// ==IsaMobileAd=========================================begin
		ima = new IsaMobileAds(getActivity(), mCtx, "com.renrabex.diabete");
		// ==IsaMobileAd=========================================end

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LayoutInflater layoutInflater = (LayoutInflater) inflater.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent; the fragment manager attaches the returned root.
		View rootView = inflater.inflate(R.layout.extralist, null);

		mListView = (ExpandableListView) rootView.findViewById(R.id.extra_list);
		mListView.setOnChildClickListener(this);
		res = getActivity().getResources();
		PermanentStorageService p = new PermanentStorageService(getActivity().getApplicationContext());
		// Default 1 makes a slot with no saved preference count as enabled; the key suffix "_1"
		// stands for slot -1.
		slotEnabled_1 = p.GetIntValue("_MeasureSlot_1", 1) > 0;
		slotEnabled0 = p.GetIntValue("_MeasureSlot0", 1) > 0;
		slotEnabled1 = p.GetIntValue("_MeasureSlot1", 1) > 0;
		slotEnabled2 = p.GetIntValue("_MeasureSlot2", 1) > 0;
		slotEnabled3 = p.GetIntValue("_MeasureSlot3", 1) > 0;
		slotEnabled4 = p.GetIntValue("_MeasureSlot4", 1) > 0;
		slotEnabled5 = p.GetIntValue("_MeasureSlot5", 1) > 0;
		slotEnabled6 = p.GetIntValue("_MeasureSlot6", 1) > 0;
		slotEnabled7 = p.GetIntValue("_MeasureSlot7", 1) > 0;
		// Must run after mListView is assigned above, because refillList sets the adapter on it
		// and skips when it is null.
		refillList();
		Button btnBuy = (Button) rootView.findViewById(R.id.btnUpgradePremium);
		btnBuy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialogTeaser();
			}
		});
		// Hides the upgrade button once the premium purchase is recorded.
		btnBuy.setVisibility(Constants.isInAppPremiumPurchased() ? View.GONE : View.VISIBLE);
		// ==IsaMobileAd=========================================begin
		mainviewLayout = (LinearLayout) rootView.findViewById(R.id.mainview);
		// The banner loads only when neither the no-ads nor the premium purchase is recorded.
		if (!Constants.isInAppNoAdsPurchased() && !Constants.isInAppPremiumPurchased()) {
			runThreadIsaMobileAdBanner();
		}
		// ==IsaMobileAd=========================================end
		return rootView;

	}

	// ==IsaMobileAd=========================================begin
	public void runThreadIsaMobileAdBanner() {
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				if (ima != null) {
					ima.connect();
					ima.generateIsaMobileAdBannerBtn();
					// Views may only be changed from their owning thread, so the swap is posted
					// instead of done here.
					myHandler.post(updateRunnable);
				}
			}
		});
		th.start();
	}

	// ==IsaMobileAd=========================================end

	private static Map<String, String> nameEntry(String name) {
		Map<String, String> entry = new HashMap<>();
		entry.put("name", name);
		return entry;
	}

	/**
	 * Fills the menu: three groups (table, detailed table, chart) always, plus trend, analysis and
	 * export when premium is purchased. Group and child positions are what onChildClick decodes,
	 * so reordering entries here changes which report each row opens.
	 */
	private void refillList() {
		final LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final List<Map<String, String>> groupData = new ArrayList<>();
		groupData.add(nameEntry(getString(R.string.extra_list_item1)));
		groupData.add(nameEntry(getString(R.string.extra_list_item7)));
		groupData.add(nameEntry(getString(R.string.extra_list_item2)));

		List<List<Map<String, String>>> childData = new ArrayList<>();
		List<Map<String, String>> tableChildren = new ArrayList<>();
		// childData must be appended in the same order as groupData, since the adapter pairs them
		// by index.
		childData.add(tableChildren);
		List<Map<String, String>> tableDetailChildren = new ArrayList<>();
		childData.add(tableDetailChildren);
		List<Map<String, String>> chartChildren = new ArrayList<>();
		childData.add(chartChildren);

		tableChildren.add(nameEntry(getString(R.string.extra_list_item1_detail2)));
		tableChildren.add(nameEntry(getString(R.string.extra_list_item1_detail1)));
		tableChildren.add(nameEntry(getString(R.string.extra_list_item1_detail4)));
		tableChildren.add(nameEntry(getString(R.string.extra_list_item1_detail3)));
		tableChildren.add(nameEntry(getString(R.string.extra_list_item1_detail5)));

		tableDetailChildren.add(nameEntry(getString(R.string.extra_list_item7_detail2)));
		tableDetailChildren.add(nameEntry(getString(R.string.extra_list_item7_detail1)));
		tableDetailChildren.add(nameEntry(getString(R.string.extra_list_item7_detail4)));
		tableDetailChildren.add(nameEntry(getString(R.string.extra_list_item7_detail3)));
		tableDetailChildren.add(nameEntry(getString(R.string.extra_list_item7_detail5)));

		chartChildren.add(nameEntry(getString(R.string.extra_list_item2_detail2)));
		chartChildren.add(nameEntry(getString(R.string.extra_list_item2_detail1)));
		chartChildren.add(nameEntry(getString(R.string.extra_list_item2_detail4)));
		chartChildren.add(nameEntry(getString(R.string.extra_list_item2_detail3)));
		chartChildren.add(nameEntry(getString(R.string.extra_list_item2_detail5)));

		// Premium groups take positions 3, 4 and 5, which onChildClick reads as codes 40-42, 50-51
		// and 60-62.
		if (Constants.isInAppPremiumPurchased()) {
			Log.i(LOG_TAG, "PREMIUM");
			groupData.add(nameEntry(getString(R.string.extra_list_item3)));
			groupData.add(nameEntry(getString(R.string.extra_list_item4)));
			groupData.add(nameEntry(getString(R.string.extra_list_item5)));

			List<Map<String, String>> trendChildren = new ArrayList<>();
			childData.add(trendChildren);
			List<Map<String, String>> analysisChildren = new ArrayList<>();
			childData.add(analysisChildren);
			List<Map<String, String>> exportChildren = new ArrayList<>();
			childData.add(exportChildren);

			trendChildren.add(nameEntry(getString(R.string.extra_list_item3_detail1)));
			trendChildren.add(nameEntry(getString(R.string.extra_list_item3_detail2)));
			trendChildren.add(nameEntry(getString(R.string.extra_list_item3_detail3)));

			analysisChildren.add(nameEntry(getString(R.string.extra_list_item4_detail1)));
			analysisChildren.add(nameEntry(getString(R.string.extra_list_item4_detail2)));

			exportChildren.add(nameEntry(getString(R.string.extra_list_item5_detail1)));
			exportChildren.add(nameEntry(getString(R.string.extra_list_item5_detail2)));
			exportChildren.add(nameEntry(getString(R.string.extra_list_item5_detail3)));
		}

		ExpandableListView listView = mListView;
		if (listView != null) {
			// Child layout id 0 and empty from/to arrays are harmless because newChildView
			// supplies the layout and getChildView sets the text itself.
			listView.setAdapter(new SimpleExpandableListAdapter(getActivity(), groupData,
					android.R.layout.simple_expandable_list_item_1, new String[]{"name"}, new int[]{android.R.id.text1},
					childData, 0, null, new int[0]) {
				@Override
				public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
					// The base call binds nothing for children (the to-array is empty); the row
					// text is copied from the child map into tvName below.
					View childView = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
					((TextView) childView.findViewById(R.id.tvName))
							.setText((String) ((Map<?, ?>) getChild(groupPosition, childPosition)).get("name"));
					return childView;
				}

				@Override
				public View newChildView(boolean isLastChild, ViewGroup parent) {
					// Custom row layouts are inflated here so that the tvName and imgPicto views
					// exist for the get*View overrides.
					return layoutInflater.inflate(R.layout.extralist_childitem, null, false);
				}

				@Override
				public View newGroupView(boolean isExpanded, ViewGroup parent) {
					return layoutInflater.inflate(R.layout.extralist_groupitem, null, false);
				}

				@Override
				public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
					View groupView = super.getGroupView(groupPosition, isExpanded, convertView, parent);
					((TextView) groupView.findViewById(R.id.tvName)).setText(groupData.get(groupPosition).get("name"));
					ImageView picto = (ImageView) groupView.findViewById(R.id.imgPicto);
					// Icons follow the group positions: 0 and 1 tables, 2 bar chart, 3 graph, 4
					// heart, 5 export; any other position keeps the layout's default image.
					if (groupPosition == 0) {
						picto.setImageResource(R.drawable.icon_table);
					}
					if (groupPosition == 1) {
						picto.setImageResource(R.drawable.icon_table);
					}
					if (groupPosition == 2) {
						picto.setImageResource(R.drawable.icon_barchart);
					}
					if (groupPosition == 3) {
						picto.setImageResource(R.drawable.icon_graph);
					}
					if (groupPosition == 4) {
						picto.setImageResource(R.drawable.icon_heart);
					}
					if (groupPosition == 5) {
						picto.setImageResource(R.drawable.icon_export);
					}
					return groupView;
				}
			});
		}
	}

	@Override
	public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
		int frame = 2;
		int type = 0;
		boolean actionPost = false;
		boolean processMeasures = false;
		html = "";
		// Code is (group + 1) * 10 + child: group 2, child 3 gives 33, a chart with frame 1; group
		// 0, child 4 gives 14, a table with frame 6.
		switch ((groupPosition + 1) * 10 + childPosition) {
		case 10:
			frame = 4;
			type = Constants.MEASURE_TABLE;
			break;

		// Analysis entries (group 4) use frame 6 only for the count check; the statistics and
		// HbA1c builders pick their own frames.
		case 50:
			frame = 6;
			type = Constants.MEASURE_ANALYSIS_STATS;
			break;
		case 51:
			frame = 6;
			type = Constants.MEASURE_ANALYSIS_HBA1C;
			break;

		case 11:
			frame = 3;
			type = Constants.MEASURE_TABLE;
			break;

		case 12:
			frame = 2;
			type = Constants.MEASURE_TABLE;
			break;
		case 13:
			frame = 1;
			type = Constants.MEASURE_TABLE;
			break;
		case 14:
			frame = 6;
			type = Constants.MEASURE_TABLE;
			break;

		case 20:
			frame = 4;
			type = Constants.MEASURE_TABLE_DETAIL;
			break;
		case 21:
			frame = 3;
			type = Constants.MEASURE_TABLE_DETAIL;
			break;
		case 22:
			frame = 2;
			type = Constants.MEASURE_TABLE_DETAIL;
			break;
		case 23:
			frame = 1;
			type = Constants.MEASURE_TABLE_DETAIL;
			break;
		case 24:
			frame = 6;
			type = Constants.MEASURE_TABLE_DETAIL;
			break;

		case 30:
			frame = 4;
			type = Constants.MEASURE_CHART;
			break;
		case 31:
			frame = 3;
			type = Constants.MEASURE_CHART;
			break;
		case 32:
			frame = 2;
			type = Constants.MEASURE_CHART;
			break;
		case 33:
			frame = 1;
			type = Constants.MEASURE_CHART;
			break;
		case 34:
			frame = 6;
			type = Constants.MEASURE_CHART;
			break;

		case 40:
			frame = 5;
			type = Constants.MEASURE_TREND;
			break;
		case 41:
			frame = 4;
			type = Constants.MEASURE_TREND;
			break;
		case 42:
			frame = 4;
			type = Constants.MEASURE_TREND_AVG;
			break;


		// Both export entries (group 5) use frame 6 for the count check; the export mode is chosen
		// in the background task.
		case 60:
			frame = 6;
			type = Constants.MEASURE_EXPORTALL;
			break;
		case 61:
			frame = 6;
			type = Constants.MEASURE_EXPORT_CSV;
			break;
		// Import only shows an informational dialog; actionPost true skips the count check, so
		// processMeasures stays false and no task runs.
		case 62:
			displayImportDialog();
			actionPost = true; // here start an action, it will consume the
								// click
			break;
		default:
			// Unknown codes reset frame to 0; the background task skips frame-based reports when
			// the frame is not positive.
			frame = 0;
			break;
		}
		if (!actionPost) {
			// check availability of measures for selected frame
			int cnt = DiabeteDAL.measureCount(frame);
			// The HbA1c estimate needs more than 20 measures in the frame, every other type at
			// least one; with 15 measures an HbA1c tap shows the "no measure" toast followed by
			// 15.
			processMeasures = (type == Constants.MEASURE_ANALYSIS_HBA1C)?cnt > 20:cnt > 0;
			if (!processMeasures) {
				DGUtil.toastBottom(getActivity(), getString(R.string.no_measure) + " " + cnt);
			}
		}
		if (processMeasures) {
			// Copied into finals so that the anonymous AsyncTask can capture them.
			final int fframe = frame;
			final int ftype = type;
			new AsyncTask<Void, Void, Void>() {
				private ProgressDialog pd;

				@Override
				protected void onPreExecute() {
					pd = new ProgressDialog(getActivity());
					pd.setMessage(getString(R.string.please_wait));
					// Non-cancelable, so the user cannot interact while the report builds; it is
					// dismissed in onPostExecute.
					pd.setCancelable(false);
					pd.setIndeterminate(true);

					pd.show();
				}

				@Override
				protected Void doInBackground(Void... params) {
					try {
						// Frame-based reports load the list for the frame's date range; an empty
						// list leaves html "" and nothing opens.
						if (fframe > 0) {
							Date dateStart = DiabeteDAL.calculateStartDate(fframe);
							Date dateEnd = DiabeteDAL.calculateEndDate(fframe);
							List<Measure> mList = DiabeteDAL.getMeasureForDate(dateStart, dateEnd);
							if (mList.size() > 0) {
								if (ftype == Constants.MEASURE_CHART) {
									html = createChart(dateStart, dateEnd);
								}
								if (ftype == Constants.MEASURE_TABLE) {
									html = createTable(fframe);
								}
								if (ftype == Constants.MEASURE_TABLE_DETAIL) {
									html = createTableACG(fframe);
								}
								if (ftype == Constants.MEASURE_TREND) {
									html = createTrend(dateStart, dateEnd);
								}
								if (ftype == Constants.MEASURE_TREND_AVG) {
									html = createTrendAverage(dateStart, dateEnd);
								}
							}// if measure>0
						}// if frame>0

						// Export mode 2 for "export all" and 1 for CSV are passed through to
						// DiabeteDAL; the returned path is kept for the email step.
						if (ftype == Constants.MEASURE_EXPORTALL) {
							String now = timestamp.format(new Date());
							exportedFile = DiabeteDAL.exportMeasurements2LocalFiles(now, mCtx, 2);

						}

						if (ftype == Constants.MEASURE_EXPORT_CSV) {
							String now = timestamp.format(new Date());
							exportedFile = DiabeteDAL.exportMeasurements2LocalFiles(now, mCtx, 1);

						}
						if (ftype == Constants.MEASURE_IMPORT_CSV) {
							DGUtil.toastBottom(mCtx, "IMPORT");
						}
						if (ftype == Constants.MEASURE_ANALYSIS_STATS) {
							html = createAnalysisStats();
						}
						if (ftype == Constants.MEASURE_ANALYSIS_HBA1C) {
							html = createAnalysisHba1c();
						}
						// Exports leave html empty, so only the HTML reports reach
						// ExtraDetailActivity, together with their type and the ad link.
						if (!html.equals("")) {
							Intent i = new Intent(getActivity(), ExtraDetailActivity.class);
							i.putExtra("html", html);
							i.putExtra("type", ftype);
							// ==IsaMobileAd=========================================begin
							i.putExtra("renrabex_add", IsaMobileAds.getHtmlLinkBanner());
							// ==IsaMobileAd=========================================end
							startActivity(i);
						}
					} catch (Exception e) {
						// Any failure is only printed; onPostExecute still runs, so the dialog is
						// always dismissed and export types still open the contact sheet.
						e.printStackTrace();
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void v) {
					// Runs on the main thread after the background work; export types then offer a
					// contact to email the file to.
					pd.dismiss();
					if (ftype == Constants.MEASURE_EXPORTALL || ftype == Constants.MEASURE_EXPORT_CSV) {
						showEmailDialogSheet();
					}
				}
			}.execute((Void[]) null);

			return true;
		}
		return true;
	}

	/**
	 * Based on 2003 guidelines
	 */
	private String createAnalysisHba1c() {
		// Estimates HbA1c from an average glycemia over frame code 9. The value 3 means no
		// estimate: it stays 3 when the average is not positive, and getHBA1CfromGlyc also returns
		// exactly 3.0 below the first table entry, so both cases show the "can't perform" text.
		StringBuilder sb = new StringBuilder();
		float estimHBA1C = 3;
		float glyc9days = DiabeteDAL.getMeasureEstimateHBA1C(DiabeteDAL.calculateStartDate(9), DiabeteDAL.calculateEndDate(9));
		double glycLast = DiabeteDAL.getLatestGlycated();
		if (glyc9days > 0) {
			estimHBA1C = getHBA1CfromGlyc(glyc9days);
		}
		if (estimHBA1C > 3) {
			sb.append("<h3>" + getString(R.string.analysis_hba1c_line1) + "</h3>");
			sb.append("<p>" + getString(R.string.analysis_hba1c_line4) + "</p>");
			sb.append("\n</br>");

			sb.append(getString(R.string.analysis_hba1c_line2, "<b>" + estimHBA1C + "%</b>") + "\n</br>");
			sb.append("\n</br>");
			if (glycLast > 0) {
				// The latest stored glycated value is added when positive, formatted with two
				// decimals in the default locale.
				sb.append(getString(R.string.analysis_hba1c_line3bis, "<b>" + String.format("%.2f ", glycLast) + "%</b>") + "\n</br>");
				sb.append("\n</br>");
			}
			sb.append("<small>" + getString(R.string.analysis_hba1c_line3, "<i>American Diabetes Association. Standards of medical care for patients with diabetes. Diabetes Care, volume 26, Supplement 1, January 2003</i>") + "</small>");
			sb.append("\n</br>");
		}

		else {
			sb.append(getString(R.string.analysis_cant_perform_hba1c));
		}
		return sb.toString();
	}

	private float getHBA1CfromGlyc(float gC) {
		// The two arrays are parallel and hold 20 entries each; the loop below is hard-coded to
		// 20, so both arrays must keep that length.
		double[] arrHbA1c = {6, 6.2, 6.4, 6.6, 6.8, 7, 7.2, 7.4, 7.6, 7.8, 8, 8.2, 8.4, 8.6, 9.0, 9.4, 9.8, 10.2, 10.6,11};
		double lowerVal = 0, upperVal = arrHbA1c[arrHbA1c.length - 1];
		double[] arrGlyc = {1.35, 1.42, 1.49, 1.56, 1.63, 1.70, 1.77, 1.84, 1.91, 1.98, 2.05, 2.12, 2.19, 2.26, 2.40, 2.54, 2.68, 2.82, 2.96, 3.10};
		// Finds the last table entry below gC and the first entry above it, then averages their
		// HbA1c values. For gC = 1.60 the entries are 1.56 and 1.63, giving (6.6 + 6.8) / 2 = 6.7.
		// A value equal to an entry skips that entry: 1.70 gives (6.8 + 7.2) / 2 = 7.0. Below 1.35
		// the lower value stays 0, so the result is exactly 3.0. Above 3.10 the upper value stays
		// the last entry, so the result is 11.0.
		for (int i = 0; i < 20; i++) {
			if (arrGlyc[i] < gC) {
				lowerVal = arrHbA1c[i];
			}
		if (arrGlyc[i]>gC){
		upperVal = arrHbA1c[i];
		break;}}
		// getting rough average of lower and upper values.
		return  (float)((lowerVal + upperVal) / 2.0);
	}

	/**
	 * Builds four min/avg/max tables under their headings, passing frame codes 7, 8, 9 and 10 for
	 * the 2-, 7-, 30- and 90-day labels.
	 */
	private String createAnalysisStats() {
		String html2this, html7this,html30this, html90this, html2lbl, html7lbl, html30lbl, html90lbl;
		html2lbl = "<h3>" + getString(R.string.analysis_last2days) + "</h3>\n";
		html2this = createMinMaxTable(7);
		html7lbl = "<h3>" + getString(R.string.analysis_last7days) + "</h3>\n";
		html7this = createMinMaxTable(8);
		html30lbl = "<h3>" + getString(R.string.analysis_last30days) + "</h3>\n";
		html30this = createMinMaxTable(9);
		html90lbl = "<h3>" + getString(R.string.analysis_last90days) + "</h3>\n";
		html90this = createMinMaxTable(10);

		return html2lbl + html2this + "\n</br>" + html7lbl + html7this + "\n</br>" + html30lbl + html30this + "\n</br>" + html90lbl + html90this;
	}

	/**
	 * One row per enabled slot with three DAL queries (MIN, AVG, MAX) per row. The loop index i
	 * selects the label in R.array.measureslot and slot i - 1 the data, so i = 0 is slot -1; the
	 * table covers slots -1 through 6.
	 */
	private String createMinMaxTable(int frame) {
		StringBuilder s = new StringBuilder();
		// START TABLE
		Date dateStart = DiabeteDAL.calculateStartDate(frame);
		Date dateEnd = DiabeteDAL.calculateEndDate(frame);
		s.append("<table " + " border=\"1\" bordercolor=\"#FF0000\" style=\"background-color:#FFFFFF\" width=\"100%\" cellpadding=\"1\" cellspacing=\"0\"" + " >");
		s.append("<tr>"); // ROW
		s.append("<th>" + getString(R.string.measure_slot_title) + "</th>");
		s.append("<th>" + getString(R.string.analysis_min)+ "</th>");
		s.append("<th>" + getString(R.string.analysis_avg)  + "</th>");
		s.append("<th>" + getString(R.string.analysis_max)  + "</th>");
		s.append("</tr>"); // ENDROW
		for (int i = 0; i < 8; i++) {
			int sl = i - 1;
			if (isTimeSlotEnabled(sl)) {
				s.append("<tr>");// ROW
				s.append("<td>" + (res.getStringArray(R.array.measureslot))[i] + "</td>");

				s.append("<td><div align=\"center\">" + Measure.getValueStr(unit,(DiabeteDAL.getMeasureCalculationForSlot(sl, dateStart, dateEnd,"MIN"))) + "</div></td>");// COLUMN
				s.append("<td><div align=\"center\">" + Measure.getValueStr(unit,(DiabeteDAL.getMeasureCalculationForSlot(sl, dateStart, dateEnd,"AVG"))) + "</div></td>");// COLUMN
				s.append("<td><div align=\"center\">" + Measure.getValueStr(unit,(DiabeteDAL.getMeasureCalculationForSlot(sl, dateStart, dateEnd,"MAX"))) + "</div></td>");// COLUMN

				s.append("</tr>");// ENDROW
			}
		}

		// END TABLE
		s.append("</table>");//
		return s.toString();

	}

	/**
	 * Fills the trend template from raw resources; replaceAll treats each placeholder as a regex
	 * and each replacement as a pattern where $ and \ are special, so substituted text must not
	 * contain them.
	 */
	private String createTrend(Date dateStart, Date dateEnd) {
		String sorg, sdes;
		sdes = DGUtil.readRawTextFile(this.getActivity(), R.raw.flot_template_trend);
		sorg = res.getString(R.string.extra_list_item3);
		sdes = sdes.replaceAll("COM_RENRABEX_FLOT_TREND", sorg);
		// Calculate data CSV
		String dataSlotAll = "";
		dataSlotAll = DiabeteDAL.getMeasureTrend(dateStart, dateEnd, unit);
		sdes = sdes.replaceAll("COM_RENRABEX_FLOT_DATA_TREND", dataSlotAll);
		// Start and end go in as epoch milliseconds to bound the time axis.
		sdes = sdes.replaceAll("COM_RENRABEX_FLOT_D1", dateStart.getTime() + "");
		sdes = sdes.replaceAll("COM_RENRABEX_FLOT_D2", dateEnd.getTime() + "");

		// The MAX for slot argument -99 over the range sets the top of the y axis through
		// replaceMinMaxInsideHTML.
		double graphMax = DiabeteDAL.getMeasureCalculationForSlot(-99, dateStart, dateEnd, "MAX");
		sdes = replaceMinMaxInsideHTML(sdes, graphMax);
		return sdes;
	}

	/**
	 * Same template and substitutions as createTrend, but the series data comes from the DAL's
	 * average trend.
	 */
	private String createTrendAverage(Date dateStart, Date dateEnd) {
		String sorg, sdes;
		sdes = DGUtil.readRawTextFile(this.getActivity(), R.raw.flot_template_trend);
		sorg = res.getString(R.string.extra_list_item3);
		sdes = sdes.replaceAll("COM_RENRABEX_FLOT_TREND", sorg);
		// Calculate data CSV
		String dataSlotAll = "";
		dataSlotAll = DiabeteDAL.getMeasureTrendAverage(dateStart, dateEnd, unit);
		sdes = sdes.replaceAll("COM_RENRABEX_FLOT_DATA_TREND", dataSlotAll);
		sdes = sdes.replaceAll("COM_RENRABEX_FLOT_D1", dateStart.getTime() + "");
		sdes = sdes.replaceAll("COM_RENRABEX_FLOT_D2", dateEnd.getTime() + "");
		double graphMax = DiabeteDAL.getMeasureCalculationForSlot(-99, dateStart, dateEnd, "MAX");
		sdes = replaceMinMaxInsideHTML(sdes, graphMax);
		return sdes;
	}

	/**
	 * Fills the chart template: labels measureslot[0..8] for slots -1..7, a display:none style
	 * that hides each disabled slot's series, and data fetched only for enabled slots. Disabled
	 * slots get an empty data string.
	 */
	private String createChart(Date dateStart, Date dateEnd) {
		String sorg, sdes;
		sorg = DGUtil.readRawTextFile(this.getActivity(), R.raw.flot_template_chart);
		sorg = sorg.replaceAll("COM_RENRABEX_FLOT_SLOT_D_1", (res.getStringArray(R.array.measureslot))[0]);
		sorg = sorg.replaceAll("COM_RENRABEX_FLOT_SLOT_D0", (res.getStringArray(R.array.measureslot))[1]);
		sorg = sorg.replaceAll("COM_RENRABEX_FLOT_SLOT_D1", (res.getStringArray(R.array.measureslot))[2]);
		sorg = sorg.replaceAll("COM_RENRABEX_FLOT_SLOT_D2", (res.getStringArray(R.array.measureslot))[3]);
		sorg = sorg.replaceAll("COM_RENRABEX_FLOT_SLOT_D3", (res.getStringArray(R.array.measureslot))[4]);
		sorg = sorg.replaceAll("COM_RENRABEX_FLOT_SLOT_D4", (res.getStringArray(R.array.measureslot))[5]);
		sorg = sorg.replaceAll("COM_RENRABEX_FLOT_SLOT_D5", (res.getStringArray(R.array.measureslot))[6]);
		sorg = sorg.replaceAll("COM_RENRABEX_FLOT_SLOT_D6", (res.getStringArray(R.array.measureslot))[7]);
		sorg = sorg.replaceAll("COM_RENRABEX_FLOT_SLOT_D7", (res.getStringArray(R.array.measureslot))[8]);
		sorg = sorg.replaceAll("COM_RENRABEX_STYLE_SLOT_D_1", slotEnabled_1 ? "" : "display:none");
		sorg = sorg.replaceAll("COM_RENRABEX_STYLE_SLOT_D0", slotEnabled0 ? "" : "display:none");
		sorg = sorg.replaceAll("COM_RENRABEX_STYLE_SLOT_D1", slotEnabled1 ? "" : "display:none");
		sorg = sorg.replaceAll("COM_RENRABEX_STYLE_SLOT_D2", slotEnabled2 ? "" : "display:none");
		sorg = sorg.replaceAll("COM_RENRABEX_STYLE_SLOT_D3", slotEnabled3 ? "" : "display:none");
		sorg = sorg.replaceAll("COM_RENRABEX_STYLE_SLOT_D4", slotEnabled4 ? "" : "display:none");
		sorg = sorg.replaceAll("COM_RENRABEX_STYLE_SLOT_D5", slotEnabled5 ? "" : "display:none");
		sorg = sorg.replaceAll("COM_RENRABEX_STYLE_SLOT_D6", slotEnabled6 ? "" : "display:none");
		sorg = sorg.replaceAll("COM_RENRABEX_STYLE_SLOT_D7", slotEnabled7 ? "" : "display:none");

		// Calculate data CSV
		String dataSlotM1 = "";
		String dataSlot0 = "";
		String dataSlot1 = "";
		String dataSlot2 = "";
		String dataSlot3 = "";
		String dataSlot4 = "";
		String dataSlot5 = "";
		String dataSlot6 = "";
		String dataSlot7 = "";

		if (slotEnabled_1) {
			dataSlotM1 = DiabeteDAL.getMeasureChartForSlot(-1, dateStart, dateEnd, unit);
		}
		if (slotEnabled0) {
			dataSlot0 = DiabeteDAL.getMeasureChartForSlot(0, dateStart, dateEnd, unit);
		}
		if (slotEnabled1) {
			dataSlot1 = DiabeteDAL.getMeasureChartForSlot(1, dateStart, dateEnd, unit);
		}
		if (slotEnabled2) {
			dataSlot2 = DiabeteDAL.getMeasureChartForSlot(2, dateStart, dateEnd, unit);
		}
		if (slotEnabled3) {
			dataSlot3 = DiabeteDAL.getMeasureChartForSlot(3, dateStart, dateEnd, unit);
		}
		if (slotEnabled4) {
			dataSlot4 = DiabeteDAL.getMeasureChartForSlot(4, dateStart, dateEnd, unit);
		}
		if (slotEnabled5) {
			dataSlot5 = DiabeteDAL.getMeasureChartForSlot(5, dateStart, dateEnd, unit);
		}
		if (slotEnabled6) {
			dataSlot6 = DiabeteDAL.getMeasureChartForSlot(6, dateStart, dateEnd, unit);
		}
		if (slotEnabled7) {
			dataSlot7 = DiabeteDAL.getMeasureChartForSlot(7, dateStart, dateEnd, unit);
		}
		// Data placeholders are substituted after the label and style ones; none of the
		// placeholder names contains another, so the order does not change the result.
		sorg = sorg.replaceAll("COM_RENRABEX_FLOT_DATA_D_1", dataSlotM1);
		sorg = sorg.replaceAll("COM_RENRABEX_FLOT_DATA_D0", dataSlot0);
		sorg = sorg.replaceAll("COM_RENRABEX_FLOT_DATA_D1", dataSlot1);
		sorg = sorg.replaceAll("COM_RENRABEX_FLOT_DATA_D2", dataSlot2);
		sorg = sorg.replaceAll("COM_RENRABEX_FLOT_DATA_D3", dataSlot3);
		sorg = sorg.replaceAll("COM_RENRABEX_FLOT_DATA_D4", dataSlot4);
		sorg = sorg.replaceAll("COM_RENRABEX_FLOT_DATA_D5", dataSlot5);
		sorg = sorg.replaceAll("COM_RENRABEX_FLOT_DATA_D6", dataSlot6);
		sorg = sorg.replaceAll("COM_RENRABEX_FLOT_DATA_D7", dataSlot7);
		String dateStartStr = dateStart.getTime() + "";
		String dateEndStr = dateEnd.getTime() + "";
		// limits for values
		sdes = sorg.replaceAll("COM_RENRABEX_FLOT_LIMIT_TIME1", dateStartStr);
		sdes = sdes.replaceAll("COM_RENRABEX_FLOT_LIMIT_TIME2", dateEndStr);
		double graphMax = DiabeteDAL.getMeasureCalculationForSlot(-99, dateStart, dateEnd, "MAX");
		sdes = replaceMinMaxInsideHTML(sdes, graphMax);
		// Only the chart carries threshold lines; trend pages skip this step.
		sdes = replaceThresoldsInsideHTML(sdes);
		return sdes;
	}

	/**
	 * Rounds the y-axis maximum: 0.1 is added, then the value is rounded up to one decimal, so
	 * 1.83 gives 1.93, then 20 / 10 = 2.0. No data (0) gives 0.1, which falls below 0.5 and
	 * becomes 5.0. The maximum is converted for units 2 and 3, and each unit gets a fixed minimum.
	 */
	private String replaceMinMaxInsideHTML(String s, double totalMax) {
		String sdes = s;
		// beautify up
		totalMax = totalMax + 0.1;
		double graphMax = Math.ceil(totalMax * 10) / 10;
		if (graphMax < 0.5 || graphMax > 5.0) {
			graphMax = 5.0;
		}
		// For a unit value other than the three constants, these defaults of 5.0 and 0 are written
		// unchanged.
		String strGraphMax = "5.0";
		String strGraphMin = "0";
		if (unit == Constants.UNIT1) {
			// Locale.ENGLISH keeps a decimal point in the number written into the page's script,
			// whatever the device locale.
			strGraphMax = String.format(Locale.ENGLISH, "%.1f", graphMax);
			strGraphMin = "0.5";
		} else if (unit == Constants.UNIT2) {
			graphMax = Measure.convertToAnotherUnit(graphMax, 2);
			strGraphMax = String.format(Locale.ENGLISH, "%.0f", graphMax);
			strGraphMin = "50";
		} else if (unit == Constants.UNIT3) {
			graphMax = Measure.convertToAnotherUnit(graphMax, 3);
			strGraphMax = String.format(Locale.ENGLISH, "%.0f", graphMax);
			strGraphMin = "2";
		}
		sdes = sdes.replaceAll("COM_RENRABEX_FLOT_DATA_MIN", strGraphMin);
		sdes = sdes.replaceAll("COM_RENRABEX_FLOT_DATA_MAX", strGraphMax);
		return sdes;
	}

	/**
	 * Reads the before/after-meal limits (defaults 0.7, 1.5, 0.9, 1.7 in the base unit), converts
	 * them for units 2 and 3, and writes them into the chart; float concatenation always uses a
	 * decimal point.
	 */
	private String replaceThresoldsInsideHTML(String s) {
		String sorg;
		PermanentStorageService ps = new PermanentStorageService(this.getActivity().getApplicationContext());
		float limitMinBef, limitMaxBef, limitMinAft, limitMaxAft;
		limitMinBef = ps.GetFloatValue("_GlycMinBefore", 0.7f);
		limitMaxBef = ps.GetFloatValue("_GlycMaxBefore", 1.5f);
		limitMinAft = ps.GetFloatValue("_GlycMinAfter", 0.9f);
		limitMaxAft = ps.GetFloatValue("_GlycMaxAfter", 1.7f);
		// limits for values
		if (unit == Constants.UNIT2) {
			limitMinBef = (float) Measure.convertToAnotherUnit(limitMinBef, 2);
			limitMaxBef = (float) Measure.convertToAnotherUnit(limitMaxBef, 2);
			limitMinAft = (float) Measure.convertToAnotherUnit(limitMinAft, 2);
			limitMaxAft = (float) Measure.convertToAnotherUnit(limitMaxAft, 2);
		} else if (unit == Constants.UNIT3) {
			limitMinBef = (float) Measure.convertToAnotherUnit(limitMinBef, 3);
			limitMaxBef = (float) Measure.convertToAnotherUnit(limitMaxBef, 3);
			limitMinAft = (float) Measure.convertToAnotherUnit(limitMinAft, 3);
			limitMaxAft = (float) Measure.convertToAnotherUnit(limitMaxAft, 3);
		}

		sorg = s.replaceAll("COM_RENRABEX_FLOT_LIMIT_MIN_BEFORE", "" + limitMinBef);
		sorg = sorg.replaceAll("COM_RENRABEX_FLOT_LIMIT_MAX_BEFORE", "" + limitMaxBef);
		sorg = sorg.replaceAll("COM_RENRABEX_FLOT_LIMIT_MIN_AFTER", "" + limitMinAft);
		sorg = sorg.replaceAll("COM_RENRABEX_FLOT_LIMIT_MAX_AFTER", "" + limitMaxAft);
		return sorg;
	}

	/**
	 * Lists, for the frame's measures in enabled slots, the date and extras of each entry that has
	 * notes, insulin or heart data; the display preferences default to shown.
	 */
	private String consolidateNotes(int frame) {
		PermanentStorageService ps = new PermanentStorageService(this.getActivity().getApplicationContext());
		final int insulin0 = ps.GetIntValue("_MeasureInsulin", 1);
		final int heart0 = ps.GetIntValue("_MeasureHeart", 1);
		final int aceton = ps.GetIntValue("_ShowAceton", 1);
		final int glycated = ps.GetIntValue("_ShowGlycated", 1);

		boolean notes, insulin, heart, aceto, glyc;
		StringBuilder sb = new StringBuilder();

		Date dateStart = DiabeteDAL.calculateStartDate(frame);
		Date dateEnd = DiabeteDAL.calculateEndDate(frame);
		sb.append("</br>\n<b>" + res.getString(R.string.measure_notes_title) + " :</b></br>\n");
		List<Measure> mList = DiabeteDAL.getMeasureForDate(dateStart, dateEnd);
		int iListSize;
		int imeasureSlot = 0;
		if ((iListSize = mList.size()) > 0) {
			for (Measure m : mList) {
				imeasureSlot = m.getSlot();
				// Notes count only when non-null and non-empty.
				notes = (m.getNotes() != null && !m.getNotes().equals(""));
				insulin = (m.getInsulin() > 0) && (insulin0 > 0);
				heart = (m.getHeart() != null && !m.getHeart().equals("")) && (heart0 > 0);
				aceto = (m.getAceton() > 0) && (aceton > 0);
				glyc = (m.getGlycated() > 0) && (glycated > 0);
				// Aceton and glycated values are printed only inside an entry already selected by
				// notes, insulin or heart; alone they add nothing.
				if ((notes || insulin || heart) && isTimeSlotEnabled(imeasureSlot)) {
					sb.append("<i>" + m.getReadableDate() + "</i></br>\n");
					if (notes) {
						sb.append("" + m.getNotes() + "</br>\n");
					}
					if (insulin) {
						// Whenever insulin 1 is positive, both insulin names and values are
						// printed, including a zero second value.
						sb.append("" + ps.getInsulinName1() + " : " + m.getInsulin() + "</br>\n");
						sb.append("" + ps.getInsulinName2() + " : " + m.getInsulin2() + "</br>\n");
					}
					if (heart) {
						sb.append("" + res.getString(R.string.measure_heart_title) + " : " + m.getHeart() + "</br>\n");
					}
					if (aceto) {
						sb.append("" + res.getString(R.string.measure_aceton_title) + " : " + m.getAceton() + "</br>\n");
					}
					if (glyc) {
						sb.append("" + res.getString(R.string.measure_glycated_title) + " : " + m.getGlycated() + "</br>\n");
					}
					sb.append("</br>\n");
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Maps slot numbers -1..7 to their flags; any other slot, such as -99, counts as disabled.
	 */
	private boolean isTimeSlotEnabled(int slot) {
		if (slot == -1) {
			return slotEnabled_1;
		} else if (slot == 0) {
			return slotEnabled0;
		} else if (slot == 1) {
			return slotEnabled1;
		} else if (slot == 2) {
			return slotEnabled2;
		} else if (slot == 3) {
			return slotEnabled3;
		} else if (slot == 4) {
			return slotEnabled4;
		} else if (slot == 5) {
			return slotEnabled5;
		} else if (slot == 6) {
			return slotEnabled6;
		} else if (slot == 7) {
			return slotEnabled7;
		} else {
			return false;
		}

	}

	/**
	 * Full HTML page for the day table, followed by the notes section. The range runs from the
	 * first to the last measure, each cut to the start of its day. It reads element 0 at once, so
	 * callers must ensure the frame has measures, as onChildClick's task does.
	 */
	private String createTable(int frame) {
		StringBuilder sb = new StringBuilder();
		String sTable = null;
		sb.append("<html>\n<head>\n<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" /><style type=\"text/css\">\n" + Constants.CSS + "\n</style>\n</head>\n<body>\n");

		List<Measure> mList = DiabeteDAL.getMeasureForDate(DiabeteDAL.calculateStartDate(frame), DiabeteDAL.calculateEndDate(frame));
		Date dateStart = mList.get(0).getDate();
		Date dateEnd = mList.get(mList.size() - 1).getDate();
		Date dateOnlyStart = Measure.getFirstHourOfTheDay(dateStart);
		Date dateOnlyEnd = Measure.getFirstHourOfTheDay(dateEnd);
		int iListSize;
		if ((iListSize = mList.size()) > 0) {
			sTable = "<table width=\"100%\">\n";
			sTable += header8cells();
			sTable += constructTableBody2(dateOnlyStart, dateOnlyEnd, mList);
			sTable += "</table>\n";
			sb.append(sTable);
		} else { // table
			sb.append("<p align=center>" + getString(R.string.no_measure) + "</p>");
		}
		sb.append(consolidateNotes(frame));
		sb.append("</body>\n</html>\n");
		return sb.toString();
	}

	/**
	 * Detailed table page; when insulin 2 is turned off, extra CSS hides its columns instead of
	 * the builders leaving them out. The whole page is logged.
	 */
	private String createTableACG(int frame) {
		StringBuilder sb = new StringBuilder();
		PermanentStorageService ps = new PermanentStorageService(getActivity());
		final int insulin2 = ps.GetIntValue("_MeasureInsulin2", 1);
		String hideInsulin2 = insulin2 > 0 ? "" : Constants.CSS_TABLE_ACG_HIDE_INSULIN2;

		sb.append("<html>\n<head>\n<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" /><style type=\"text/css\">\n" + Constants.CSS_TABLE_ACG + "\n" + hideInsulin2 + "\n</style>\n</head>\n<body>\n");

		List<Measure> mList = DiabeteDAL.getMeasureForDate(DiabeteDAL.calculateStartDate(frame), DiabeteDAL.calculateEndDate(frame));
		Date dateStart = mList.get(0).getDate();
		Date dateEnd = mList.get(mList.size() - 1).getDate();
		Date dateOnlyStart = Measure.getFirstHourOfTheDay(dateStart);
		Date dateOnlyEnd = Measure.getFirstHourOfTheDay(dateEnd);
		int iListSize;
		if ((iListSize = mList.size()) > 0) {
			sb.append("<table>\n");
			sb.append(headerTableACGwithInsulin1and2());
			sb.append(constructTableBodyACGwithInsulin1and2(dateOnlyStart, dateOnlyEnd, mList));
			sb.append("</table>\n");
		} else {
			sb.append("<p align=center>" + getString(R.string.no_measure) + "</p>");
		}
		sb.append("</body>\n</html>\n");
		Log.i(LOG_TAG, sb.toString());
		return sb.toString();
	}

	/**
	 * One row per day; each row holds the last measure found per slot. arrayData is cleared per
	 * day, so a slot without a measure stays 0, and getStrVal prints 0 as "-".
	 */
	private String constructTableBody2(Date dateStart, Date dateEnd, List<Measure> mList) {
		Log.i(LOG_TAG, "constructTableBody2 START");
		int k = 0;
		StringBuilder sb = new StringBuilder();
		Date dmins = dateStart;
		Date dmaxs = dateEnd;
		long dmins8 = dmins.getTime();
		long lmaxs8 = dmaxs.getTime();

		double[] arrayData = new double[8];
		int arrayDataIndex = 0;
		// one row per day, taken at noon so that 24 h steps stay on their day across DST changes
		for (long j = dmins8 + 43200000L; j <= lmaxs8 + 46800000L; j += 86400000L, k++) {
			Date dcur = new Date(j);
			for (arrayDataIndex = 0; arrayDataIndex < 8; arrayDataIndex++) {
				arrayData[arrayDataIndex] = 0;
			}
			for (int slot = -1; slot < 7; slot++) {
				Measure mee = DiabeteDAL.getMeasureForDateAndSlot(dcur, slot);
				if (mee != null) {
					// Index slot + 1 turns slots -1..6 into array positions 0..7.
					arrayData[mee.getSlot() + 1] = mee.getValue();
				}
			}
			sb.append(row8Columns(dcur, arrayData));
		}
		Log.i(LOG_TAG, "constructTableBody2 END");
		Log.i(LOG_TAG, "total size=" + sb.toString().length());
		return sb.toString();
	}

	/**
	 * Emits one day row: a rotated SVG label with the weekday and date, then one cell per enabled
	 * slot -1..6 in the same order header8cells uses, so both headers line up.
	 */
	private String row8Columns(Date dcur, double[] arrayData) {
		// Weekday name uses the default locale while the date uses a fixed pattern.
		SimpleDateFormat dayweek = new SimpleDateFormat("EEEE");
		SimpleDateFormat dateWithoutYear = new SimpleDateFormat("dd-MM-yy", Locale.FRENCH);
		String s = "";
		String dayName = "<svg xmlns=\"http://www.w3.org/2000/svg\" height=\"70\" width=\"30\"><text transform=\"rotate(270, 12, 0) translate(-55,-2)\">" + dayweek.format(dcur) + "</text><text transform=\"rotate(270, 12, 0) translate(-55,12)\">" + dateWithoutYear.format(dcur) + "</text></svg>";

		s += "<tr>\n";
		s += "<td>" + dayName + "</td>\n";
		if (slotEnabled_1) {
			s += "<td><div align=\"center\">" + getStrVal(arrayData[0], -1) + "</div></td>\n";
		}
		if (slotEnabled0) {
			s += "<td><div align=\"center\">" + getStrVal(arrayData[1], 0) + "</div></td>\n";
		}
		if (slotEnabled1) {
			s += "<td><div align=\"center\">" + getStrVal(arrayData[2], 1) + "</div></td>\n";
		}
		if (slotEnabled2) {
			s += "<td><div align=\"center\">" + getStrVal(arrayData[3], 2) + "</div></td>\n";
		}
		if (slotEnabled3) {
			s += "<td><div align=\"center\">" + getStrVal(arrayData[4], 3) + "</div></td>\n";
		}
		if (slotEnabled4) {
			s += "<td><div align=\"center\">" + getStrVal(arrayData[5], 4) + "</div></td>\n";
		}
		if (slotEnabled5) {
			s += "<td><div align=\"center\">" + getStrVal(arrayData[6], 5) + "</div></td>\n";
		}
		if (slotEnabled6) {
			s += "<td><div align=\"center\">" + getStrVal(arrayData[7], 6) + "</div></td>\n";
		}
		s += "</tr>\n";
		return s;
	}

	/**
	 * Formats a value stored in the base unit and colours it against the slot's limits before
	 * conversion: with the default before-meal limits, 1.8 is red "1.80", 0.5 is blue and 1.0 is
	 * plain. Zero or negative values, and units other than the three constants, give "-".
	 */
	private String getStrVal(double val, int targetSlot) {
		double minNormalLimit = 0;
		double maxNormalLimit = 10.0;

		PermanentStorageService ps = new PermanentStorageService(this.getActivity().getApplicationContext());

		// Slots outside both lists keep the wide 0 to 10 range, so they are never coloured blue
		// and are red only above 10.
		if (targetSlot == Constants.WAKEUP || targetSlot == Constants.MORNING_BEFORE || targetSlot == Constants.LUNCH_BEFORE || targetSlot == Constants.DINNER_BEFORE) {
			minNormalLimit = ps.GetFloatValue("_GlycMinBefore", 0.7f);
			maxNormalLimit = ps.GetFloatValue("_GlycMaxBefore", 1.5f);
		} else if (targetSlot == Constants.MORNING_AFTER || targetSlot == Constants.LUNCH_AFTER || targetSlot == Constants.DINNER_AFTER) {
			minNormalLimit = ps.GetFloatValue("_GlycMinAfter", 0.9f);
			maxNormalLimit = ps.GetFloatValue("_GlycMaxAfter", 1.7f);
		}

		if (unit == Constants.UNIT1) {
			if (val > maxNormalLimit) {
				return "<red>" + String.format("%.2f", val) + "</red>";
			} else if (val < minNormalLimit && val > 0) {
				return "<blue>" + String.format("%.2f", val) + "</blue>";
			} else if (val > 0) {
				return String.format(Locale.getDefault(), "%.2f", val);
			}
		} else if (unit == Constants.UNIT2) {
			if (val > maxNormalLimit) {
				// Units 2 and 3 compare in the base unit but display the converted value, with 0
				// and 1 decimals respectively.
				return "<red>" + String.format("%.0f", Measure.convertToAnotherUnit(val, 2)) + "</red>";
			} else if (val < minNormalLimit && val > 0) {
				return "<blue>" + String.format("%.0f", Measure.convertToAnotherUnit(val, 2)) + "</blue>";
			} else if (val > 0) {
				return String.format(Locale.getDefault(), "%.0f", Measure.convertToAnotherUnit(val, 2));
			}
		} else if (unit == Constants.UNIT3) {
			if (val > maxNormalLimit) {
				return "<red>" + String.format("%.1f", Measure.convertToAnotherUnit(val, 3)) + "</red>";
			} else if (val < minNormalLimit && val > 0) {
				return "<blue>" + String.format("%.1f", Measure.convertToAnotherUnit(val, 3)) + "</blue>";
			} else if (val > 0) {
				return String.format(Locale.getDefault(), "%.1f", Measure.convertToAnotherUnit(val, 3));
			}
		}
		return "-";
	}

	/**
	 * Two header rows. Each meal heading spans 2, 1 or 0 columns depending on how many of its
	 * before/after slots are enabled. The second row labels those columns, so its cell set must
	 * match row8Columns.
	 */
	private String header8cells() {
		String s, before, after;
		before = res.getString(R.string.before);
		after = res.getString(R.string.after);

		s = "";
		s += "<tr>\n";
		s += "<th>" + res.getString(R.string.date) + "</th>\n";
		if (slotEnabled_1) {
			s += "<th>" + res.getString(R.string.wakeup) + "</th>\n";
		}
		if (slotEnabled0 && slotEnabled1) {
			s += "<th colspan=2>" + res.getString(R.string.breakfast) + "</th>\n";
		} else if (slotEnabled0 || slotEnabled1) {
			s += "<th colspan=1>" + res.getString(R.string.breakfast) + "</th>\n";
		}
		if (slotEnabled2 && slotEnabled3) {
			s += "<th colspan=2>" + res.getString(R.string.lunch) + "</th>\n";
		} else if (slotEnabled2 || slotEnabled3) {
			s += "<th colspan=1>" + res.getString(R.string.lunch) + "</th>\n";
		}
		if (slotEnabled4 && slotEnabled5) {
			s += "<th colspan=2>" + res.getString(R.string.dinner) + "</th>\n";
		} else if (slotEnabled4 || slotEnabled5) {
			s += "<th colspan=1>" + res.getString(R.string.dinner) + "</th>\n";
		}
		if (slotEnabled6) {
			s += "<th>" + res.getString(R.string.bedtime) + "</th>\n";
		}
		s += "</tr>\n";
		// row2:
		s += "<tr>\n";
		s += "<td>&nbsp;</td>\n";
		if (slotEnabled_1) {
			s += "<td>&nbsp;</td>\n";
		}
		if (slotEnabled0) {
			s += "<td><div align=\"center\">" + before + "</div></td>\n";
		}
		if (slotEnabled1) {
			s += "<td><div align=\"center\">" + after + "</div></td>\n";
		}
		if (slotEnabled2) {
			s += "<td><div align=\"center\">" + before + "</div></td>\n";
		}
		if (slotEnabled3) {
			s += "<td><div align=\"center\">" + after + "</div></td>\n";
		}
		if (slotEnabled4) {
			s += "<td><div align=\"center\">" + before + "</div></td>\n";
		}
		if (slotEnabled5) {
			s += "<td><div align=\"center\">" + after + "</div></td>\n";
		}
		if (slotEnabled6) {
			s += "<td>&nbsp;</td>\n";
		}
		s += "</tr>\n";
		return s;
	}

	/**
	 * Header of the detailed table. separatorWidth is the insulin-2 flag + 3; with the flag 1 the
	 * morning spans 5 columns (wakeup, before, insulin, insulin 2, after), noon and evening 4 and
	 * night 3; with 0 they span 4, 3, 3 and 2.
	 */
	private String headerTableACGwithInsulin1and2() {
		String s, sWakeup, sBefore, sAfter, sBedTime, sInsulin, sInsulin2, sMorning, sNoon, sEvening, sNight, sGlycemia, sGlycated, sComments, sAceton;
		PermanentStorageService ps = new PermanentStorageService(this.getActivity().getApplicationContext());
		sWakeup = " (" + res.getString(R.string.wakeup) + ")";
		sBefore = " (" + res.getString(R.string.before) + ")";
		sAfter = " (" + res.getString(R.string.after) + ")";
		sBedTime = " (" + res.getString(R.string.bedtime) + ")";
		sMorning = res.getString(R.string.morning);
		sNoon = res.getString(R.string.noon);
		sEvening = res.getString(R.string.evening);
		sNight = res.getString(R.string.night);
		sInsulin = ps.getInsulinName1();
		sInsulin2 = ps.getInsulinName2();
		sGlycemia = res.getString(R.string.glycemia);
		sComments = res.getString(R.string.comments);
		sAceton = res.getString(R.string.measure_aceton_title);
		sGlycated = res.getString(R.string.measure_glycated_title);
		final int insulin2 = ps.GetIntValue("_MeasureInsulin2", 1);
		final int aceton = ps.GetIntValue("_ShowAceton", 1);
		final int glycated = ps.GetIntValue("_ShowGlycated", 1);
		int separatorWidth = insulin2 + 3;
		s = "";
		s += "<tr>\n";
		s += "<td>&nbsp;</td>\n";
		s += "<td colspan=" + (separatorWidth + 1) + " class=\"td3\"><strong>" + sMorning.toUpperCase(Locale.getDefault()) + "</strong></td>\n";
		s += "<td colspan=" + separatorWidth + " class=\"td3\"><strong>" + sNoon.toUpperCase(Locale.getDefault()) + "</strong></td>\n";
		s += "<td colspan=" + separatorWidth + " class=\"td3\"><strong>" + sEvening.toUpperCase(Locale.getDefault()) + "</strong></td>\n";
		s += "<td colspan=" + (separatorWidth - 1) + " class=\"td3\"><strong>" + sNight.toUpperCase(Locale.getDefault()) + "</strong></td>\n";
		if (aceton > 0) {
			s += "<td class=\"tdAceton\"><strong>" + sAceton + "</strong></td>\n";
		}
		if (glycated > 0) {
			s += "<td class=\"tdGlycated\"><strong>" + sGlycated + "</strong></td>\n";
		}
		s += "<td class=\"td4\"><strong>" + sComments.toUpperCase(Locale.getDefault()) + "</strong></td>\n";
		s += "</tr>\n";

		s += "<tr>\n";

		s += "<td class=\"td4\">&nbsp;</td>\n";// FIRST CELL

		s += "<td>" + sGlycemia + sWakeup + "</td>\n";
		s += "<td>" + sGlycemia + sBefore + "</td>\n";
		// Insulin-2 cells are always emitted with class tdInsulin2; the CSS added in
		// createTableACG hides them when that column is turned off.
		s += "<td class=\"tdInsulin\">" + sInsulin + "</td>\n";
		s += "<td class=\"tdInsulin2\">" + sInsulin2 + "</td>\n";

		s += "<td>" + sGlycemia + sAfter + "</td>\n";

		s += "<td>" + sGlycemia + sBefore + "</td>\n";
		s += "<td class=\"tdInsulin\">" + sInsulin + "</td>\n";
		s += "<td class=\"tdInsulin2\">" + sInsulin2 + "</td>\n";

		s += "<td>" + sGlycemia + sAfter + "</td>\n";

		s += "<td>" + sGlycemia + sBefore + "</td>\n";
		s += "<td class=\"tdInsulin\">" + sInsulin + "</td>\n";
		s += "<td class=\"tdInsulin2\">" + sInsulin2 + "</td>\n";

		s += "<td>" + sGlycemia + sAfter + "</td>\n";
		s += "<td class=\"tdInsulin\">" + sInsulin + "</td>\n";
		s += "<td class=\"tdInsulin2\">" + sInsulin2 + "</td>\n";
		s += "<td>" + sGlycemia + sBedTime + "</td>\n";

		// HERE WE ADD RESERVE CELLS
		if (aceton > 0) {
			s += "<td>mmol/L</td>\n";
		}
		if (glycated > 0) {
			s += "<td>%</td>\n";
		}
		s += "<td>&nbsp;</td>\n";
		// END

		s += "</tr>\n";
		return s;
	}

	/**
	 * Two rows per day: values with insulin, aceton, glycated and notes first, then measurement
	 * times. Insulin and extra cells span both rows, so the second row holds only one time cell
	 * per value column. Unit is reloaded here because this runs in the background task.
	 */
	private String constructTableBodyACGwithInsulin1and2(Date dateStart, Date dateEnd, List<Measure> mList) {
		StringBuilder sb;

		sb = new StringBuilder();
		SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE");
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM", Locale.FRENCH);
		PermanentStorageService ps = new PermanentStorageService(getActivity());
		unit = ps.GetIntValue("_MeasureUnit");

		Date dmins = dateStart;
		Date dmaxs = dateEnd;
		long dmins8 = dmins.getTime();
		long lmaxs8 = dmaxs.getTime();

		final int insulin2 = ps.GetIntValue("_MeasureInsulin2", 1);
		final int aceton = ps.GetIntValue("_ShowAceton", 1);
		final int glycated = ps.GetIntValue("_ShowGlycated", 1);

		// for each day in period do (at noon, as in constructTableBody2)
		for (long j = dmins8 + 43200000L; j <= lmaxs8 + 46800000L; j += 86400000L) {
			String sAceton = "";
			String sGlycated = "";
			Date dcur = new Date(j);
			String sNotes = "";
			double dHBA = 0;
			double dAceton = 0;
			// slots -1 (wakeup) to 6 (bedtime); the last non-zero aceton/glycated of the day wins
			Measure mSlotM1 = DiabeteDAL.getMeasureForDateAndSlot(dcur, -1);
			if (mSlotM1 != null) {
				dAceton = mSlotM1.getAceton() > 0 ? mSlotM1.getAceton() : 0;
				dHBA = mSlotM1.getGlycated() > 0 ? mSlotM1.getGlycated() : 0;
			}
			Measure mSlot0 = DiabeteDAL.getMeasureForDateAndSlot(dcur, 0);
			if (mSlot0 != null) {
				dAceton = mSlot0.getAceton() > 0 ? mSlot0.getAceton() : dAceton;
				dHBA = mSlot0.getGlycated() > 0 ? mSlot0.getGlycated() : dHBA;
			}
			Measure mSlot1 = DiabeteDAL.getMeasureForDateAndSlot(dcur, 1);
			if (mSlot1 != null) {
				dAceton = mSlot1.getAceton() > 0 ? mSlot1.getAceton() : dAceton;
				dHBA = mSlot1.getGlycated() > 0 ? mSlot1.getGlycated() : dHBA;
			}
			Measure mSlot2 = DiabeteDAL.getMeasureForDateAndSlot(dcur, 2);
			if (mSlot2 != null) {
				dAceton = mSlot2.getAceton() > 0 ? mSlot2.getAceton() : dAceton;
				dHBA = mSlot2.getGlycated() > 0 ? mSlot2.getGlycated() : dHBA;
			}
			Measure mSlot3 = DiabeteDAL.getMeasureForDateAndSlot(dcur, 3);
			if (mSlot3 != null) {
				dAceton = mSlot3.getAceton() > 0 ? mSlot3.getAceton() : dAceton;
				dHBA = mSlot3.getGlycated() > 0 ? mSlot3.getGlycated() : dHBA;
			}
			Measure mSlot4 = DiabeteDAL.getMeasureForDateAndSlot(dcur, 4);
			if (mSlot4 != null) {
				dAceton = mSlot4.getAceton() > 0 ? mSlot4.getAceton() : dAceton;
				dHBA = mSlot4.getGlycated() > 0 ? mSlot4.getGlycated() : dHBA;
			}
			Measure mSlot5 = DiabeteDAL.getMeasureForDateAndSlot(dcur, 5);
			if (mSlot5 != null) {
				dAceton = mSlot5.getAceton() > 0 ? mSlot5.getAceton() : dAceton;
				dHBA = mSlot5.getGlycated() > 0 ? mSlot5.getGlycated() : dHBA;
			}
			Measure mSlot6 = DiabeteDAL.getMeasureForDateAndSlot(dcur, 6);
			if (mSlot6 != null) {
				dAceton = mSlot6.getAceton() > 0 ? mSlot6.getAceton() : dAceton;
				dHBA = mSlot6.getGlycated() > 0 ? mSlot6.getGlycated() : dHBA;
			}

			// Example: aceton 0.5 at slot 0 and 0.3 at slot 4 shows "0.30", because later slots
			// overwrite earlier ones; zero leaves the cell empty.
			sGlycated = "";
			sAceton = "";
			if (dHBA > 0) {
				sGlycated = String.format("%.2f", dHBA);
			}
			if (dAceton > 0) {
				sAceton = String.format("%.2f", dAceton);
			}
			// Notes of each found slot are joined in slot order as paragraphs; getNotes must
			// return non-null for measures read here.
			if (mSlotM1 != null && mSlotM1.getNotes().length() > 0) {
				sNotes = "<p>" + mSlotM1.getNotes() + "</p>";
			}
			if (mSlot0 != null && mSlot0.getNotes().length() > 0) {
				sNotes += "<p>" + mSlot0.getNotes() + "</p>";
			}
			if (mSlot1 != null && mSlot1.getNotes().length() > 0) {
				sNotes += "<p>" + mSlot1.getNotes() + "</p>";
			}
			if (mSlot2 != null && mSlot2.getNotes().length() > 0) {
				sNotes += "<p>" + mSlot2.getNotes() + "</p>";
			}
			if (mSlot3 != null && mSlot3.getNotes().length() > 0) {
				sNotes += "<p>" + mSlot3.getNotes() + "</p>";
			}
			if (mSlot4 != null && mSlot4.getNotes().length() > 0) {
				sNotes += "<p>" + mSlot4.getNotes() + "</p>";
			}
			if (mSlot5 != null && mSlot5.getNotes().length() > 0) {
				sNotes += "<p>" + mSlot5.getNotes() + "</p>";
			}
			if (mSlot6 != null && mSlot6.getNotes().length() > 0) {
				sNotes += "<p>" + mSlot6.getNotes() + "</p>";
			}
			sb.append("<tr class=\"spacer\">\n");
			// Spacer row between days, spanning 18 columns.
			sb.append("<td colspan=18 class=\"spacer\"></td>");
			sb.append("</tr>\n");
			sb.append("<tr>\n");
			sb.append("<td width=\"10%\"><b>" + dayFormat.format(dcur).toUpperCase() + "</b></td>");

			sb.append(getDataCell(mSlotM1, "value"));

			sb.append(getDataCell(mSlot0, "value"));
			sb.append(getDataCell(mSlot0, "insulin", "rowspan=2 class=\"tdInsulin\""));
			if (insulin2 > 0) {
				sb.append(getDataCell(mSlot0, "insulin2", "rowspan=2 class=\"tdInsulin2\""));
			}
			sb.append(getDataCell(mSlot1, "value"));

			sb.append(getDataCell(mSlot2, "value"));
			sb.append(getDataCell(mSlot2, "insulin", "rowspan=2 class=\"tdInsulin\""));
			if (insulin2 > 0) {
				sb.append(getDataCell(mSlot2, "insulin2", "rowspan=2 class=\"tdInsulin2\""));
			}
			sb.append(getDataCell(mSlot3, "value"));

			sb.append(getDataCell(mSlot4, "value"));
			sb.append(getDataCell(mSlot4, "insulin", "rowspan=2 class=\"tdInsulin\""));
			if (insulin2 > 0) {
				sb.append(getDataCell(mSlot4, "insulin2", "rowspan=2 class=\"tdInsulin2\""));
			}
			sb.append(getDataCell(mSlot5, "value"));

			// For bedtime (slot 6) insulin cells come before the value, matching the night header
			// order of insulin, insulin 2 and bedtime glycemia.
			sb.append(getDataCell(mSlot6, "insulin", "rowspan=2 class=\"tdInsulin\""));
			if (insulin2 > 0) {
				sb.append(getDataCell(mSlot6, "insulin2", "rowspan=2 class=\"tdInsulin2\""));
			}
			sb.append(getDataCell(mSlot6, "value"));
			if (aceton > 0) {
				// Aceton and glycated use the day-level strings built above through the String
				// overload, not a slot's measure.
				sb.append(getDataCell(sAceton, "rowspan=2 class=\"tdAceton\""));
			}
			if (glycated > 0) {
				sb.append(getDataCell(sGlycated, "rowspan=2 class=\"tdGlycated\""));
			}
			sb.append("<td rowspan=2 class=\"td4\">" + sNotes + "</td>");
			sb.append("</tr>\n");

			sb.append("<tr>\n");
			sb.append("<td><b>" + dateFormat.format(dcur) + "</b></td>");

			// Time row: one cell per slot -1..6 in value-column order, formatted HH:mm.
			sb.append(getDataCell(mSlotM1, "time"));
			sb.append(getDataCell(mSlot0, "time"));
			sb.append(getDataCell(mSlot1, "time"));
			sb.append(getDataCell(mSlot2, "time"));
			sb.append(getDataCell(mSlot3, "time"));
			sb.append(getDataCell(mSlot4, "time"));
			sb.append(getDataCell(mSlot5, "time"));
			sb.append(getDataCell(mSlot6, "time"));
			sb.append("</tr>\n");

		}//main cycle FOR to list period
		return sb.toString();
	}

	/**
	 * Shorthand for a cell with no extra attributes.
	 */
	private String getDataCell(Measure m, String place) {
		return getDataCell(m, place, "");
	}

	/**
	 * Picks the field named by place; each later check keeps r unless its own place matches, so
	 * the result is that field or "". A null measure or a non-positive value gives an empty cell.
	 */
	private String getDataCell(Measure m, String place, String properties) {
		String r = "";
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
		r = "";
		if (m != null) {
			r = "";
			r = (place == "time" && m.getDate() != null ? timeFormat.format(m.getDate()) : r);
			r = ((place == "value" && m.getValue() > 0 ? m.getValueWithUnit(mCtx, unit) : r));
			r = ((place == "insulin" && m.getInsulin() > 0 ? "" + m.getInsulin() : r));
			r = ((place == "insulin2" && m.getInsulin2() > 0 ? "" + m.getInsulin2() : r));
			r = ((place == "aceton" && m.getAceton() > 0 ? "" + m.getAceton() : r));
			r = ((place == "glycated" && m.getGlycated() > 0 ? "" + m.getGlycated() : r));
		}

		return getDataCell(r, properties);
	}

	/**
	 * Adds the attributes to the opening td only when there are any, so plain cells stay a bare
	 * <td>.
	 */
	private String getDataCell(String measureValueEmpty, String properties) {
		if (properties.length() > 0) {
			return "<td " + properties + ">" + measureValueEmpty + "</td>\n";
		}
		return "<td>" + measureValueEmpty + "</td>\n";
	}

	@Override
	public void onResume() {
		// Reloads the unit on each resume so that a unit change in settings appears in the next
		// report. When ads apply, a new random ad is chosen and the banner rebuilt on this thread
		// before the swap is posted.
		super.onResume();
		PermanentStorageService ps= new PermanentStorageService(this.getActivity());
		unit = ps.GetIntValue("_MeasureUnit");
		if (!Constants.isInAppNoAdsPurchased() && !Constants.isInAppPremiumPurchased()) {
			// A new ad is picked here; the view swap happens in updateRunnable.
			ima.pickUpRandomAd(true);
			ima.generateIsaMobileAdBannerBtn();
			myHandler.post(updateRunnable);
		}

	}

	/**
	 * Offers the premium upgrade; OK opens InAppActivity for the premium product id with request
	 * code 1, while Cancel only closes the dialog.
	 */
	public void showDialogTeaser() {
		AlertDialog.Builder build = new AlertDialog.Builder(this.getActivity());
		View formLayout = this.getActivity().getLayoutInflater().inflate(R.layout.teaser_dialog, null, false);
		build.setView(formLayout);
		build.setTitle(this.getResources().getString(R.string.option_list_item7_title));
		build.setCancelable(true);
		build.setIcon(R.drawable.icon_star32);
		build.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent actInApp = new Intent(getActivity(), InAppActivity.class);
				actInApp.putExtra("_INAPP_ID", "com.renrabex.diabete.premium");
				startActivityForResult(actInApp, 1);
			}
		});
		build.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		build.create().show();
	}

	/**
	 * Shows contact names in DAL order, or a single no-contact entry; onOtherButtonClick reloads
	 * the contacts and uses the tapped index, so the list must not change while the sheet is open.
	 */
	public void showEmailDialogSheet() {
		final List<Contact> clist = DiabeteDAL.getContacts();
		final int size = clist.size();
		ActionSheet.Builder actionBuild = ActionSheet.createBuilder(mCtx, getFragmentManager());
		actionBuild.setCancelButtonTitle(getString(R.string.button_cancel));
		if (size > 0) {
			List<String> contactList = new ArrayList<>();
			for (Contact contact : clist) {
				contactList.add (contact.getName());
			}
			String[] itemArray = new String[contactList.size()];
			itemArray = contactList.toArray(itemArray);
			actionBuild.setOtherButtonTitles(itemArray);
		} else {
			actionBuild.setOtherButtonTitles(getString(R.string.extra_contact_nochoice));
		}
		actionBuild.setCancelableOnTouchOutside(true);
		actionBuild.setListener(this);
		actionBuild.show();
	}

	/**
	 * Dialog variant of the contact picker: one button per contact that emails the given file, an
	 * add-contact button when there are none, and a cancel button.
	 */
	public void showEmailDialog(final String exportedFile) {
		final List<Contact> clist = DiabeteDAL.getContacts();
		final int size = clist.size();
		// custom dialog
		Context context = getActivity();
		final Dialog dialog = new Dialog(context);
		dialog.setTitle(getString(R.string.extra_send_measures));
		final LinearLayout mainview1 = new LinearLayout(context);
		mainview1.setOrientation(LinearLayout.VERTICAL);
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		int wPix = dm.widthPixels;
		TextView tv = new TextView(context);
		if (size > 0) {
			tv.setText(getString(R.string.extra_contact_choice));
		} else {
			tv.setText(getString(R.string.extra_contact_nochoice));
		}
		tv.setTextColor(Color.WHITE);
		tv.setWidth(wPix);
		tv.setPadding(4, 0, 4, 10);
		mainview1.addView(tv);
		for (int i = 0; i < size; i++) {
			// Each button captures its own final contact, so a tap sends to the contact it shows.
			final Contact ci = clist.get(i);
			final Button btn = new Button(context);
			btn.getBackground().setColorFilter(0xFFBF3030, PorterDuff.Mode.MULTIPLY);
			btn.setTextColor(Color.WHITE);
			btn.setText(ci.getName());
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendAttachedFileEmail(ci.getEmail(), exportedFile);
					dialog.dismiss();
				}
			});
			mainview1.addView(btn);
		}
		if (size == 0) { // Button new contact
			final Button btn = new Button(context);
			btn.getBackground().setColorFilter(0xFFBF3030, PorterDuff.Mode.MULTIPLY);
			btn.setTextColor(Color.WHITE);
			btn.setText(this.getResources().getString(R.string.newcontact));
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startContactAddActivity();
					dialog.dismiss();
				}
			});
			mainview1.addView(btn);
		}

		final Button btnCancel = new Button(mCtx);
		btnCancel.setText(getString(R.string.button_cancel));
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		mainview1.addView(btnCancel);
		dialog.setContentView(mainview1);
		dialog.show();
	}

	private void startContactAddActivity() {
		Intent actContactAdd = new Intent(getActivity(), ContactAddActivity.class);
		startActivityForResult(actContactAdd, 1);
	}

	/**
	 * Emails the file only when a network is available. The file is shared as a content URI from
	 * the app's FileProvider authority, with the read grant letting the chosen mail app open it.
	 * getUriForFile throws IllegalArgumentException for a path outside the provider's configured
	 * roots.
	 */
	private void sendAttachedFileEmail(String sendTo, String attachedFileName) {
		if (DGUtil.isInternetAvailable(mCtx)) {
			final Intent email = new Intent(Intent.ACTION_SEND);
			email.setData(Uri.parse("mailto:"));
			email.setType("message/rfc822");
			File f = new File(attachedFileName);
			Log.i(LOG_TAG, "Email attachment File :" + attachedFileName);
			Log.i(LOG_TAG, "Email attachment File exists ?" + f.exists());
			email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			email.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			email.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(mCtx, "com.renrabex.diabete.fileprovider", f));
			email.putExtra(Intent.EXTRA_EMAIL, new String[]{sendTo});
			email.putExtra(Intent.EXTRA_SUBJECT, "Android " + DGUtil.getAppFullName(mCtx));

			startActivity(Intent.createChooser(email, getString(R.string.send_email_with)));
		} else {
			DGUtil.toastBottom(mCtx, getString(R.string.offline_Message));

		}
	}

	/**
	 * Shows the import explanation only; OK just closes it, and no import runs.
	 */
	private void displayImportDialog() {
		new AlertDialog.Builder(this.getActivity()).setIcon(android.R.drawable.ic_dialog_alert).setTitle(this.getString(R.string.extra_list_item5)).setMessage(this.getString(R.string.alertMsgImportProcess)).setPositiveButton(this.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).show();
	}

	@Override
	public void onOtherButtonClick(ActionSheet actionSheet, int index) {
		Log.i(LOG_TAG, "onDismiss: click item index = " + index );
		final List<Contact> clist = DiabeteDAL.getContacts();
		final int size = clist.size();
		if (size > 0) {
			final Contact ci = clist.get(index);
			if (ci != null && checkFilePermission()) {
				//we have file, we have contact, we have permission
				Toast.makeText(mCtx, "send to"+ci.getEmail(), Toast.LENGTH_SHORT).show();
				sendAttachedFileEmail(ci.getEmail(), exportedFile);
			}
		}
		if (size == 0) { // Button new contact
			startContactAddActivity();
		}
	}

	@Override
	public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
		Log.i(LOG_TAG, "onDismiss: isCancel = " + isCancel);
	}

	/**
	 * Returns true only when external storage is mounted and either the API level is below 23 or
	 * write permission is granted. A missing permission triggers a request and returns false.
	 */
	public boolean checkFilePermission() {
			String state = Environment.getExternalStorageState();
			Log.i(LOG_TAG, "2019 checkFilePermission");
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				Log.i(LOG_TAG, "2019 checkFilePermission-if media");
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					Log.i(LOG_TAG, "2019 checkFilePermission-if sdk 23");
					if (checkPermission()) {
						Log.i(LOG_TAG, "2019 checkFilePermission-if check permission OK");
						return true;
					} else {
						Log.i(LOG_TAG, "2019 checkFilePermission-if check permission NOT OK");
						requestPermission(); // Code for permission
						return false;
					}
				} else {
					return true;
				}
			}
			return false;
		}

	private boolean checkPermission() {
		return ContextCompat.checkSelfPermission(mCtx, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * When the platform says a rationale should be shown, a toast explains instead of requesting;
	 * otherwise the system permission dialog is requested.
	 */
	private void requestPermission() {
		if (ActivityCompat.shouldShowRequestPermissionRationale(
				this.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			String permission_dialog_fallback = mCtx.getString(R.string.permission_dialog_fallback);
			Toast.makeText(mCtx, permission_dialog_fallback, Toast.LENGTH_LONG).show();
		} else {
			ActivityCompat.requestPermissions(this.getActivity(),
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					PERMISSION_REQUEST_CODE);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Log.i(LOG_TAG, "2019 Permission Granted, Now you can use local drive .");
				} else {
					Log.i(LOG_TAG, "2019 Permission Denied, You cannot use local drive .");
				}
				break;
		}
	}

}// END extra ACTIVITY
