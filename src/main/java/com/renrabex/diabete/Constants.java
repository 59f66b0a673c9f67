/*
 * Gathers the app-wide fixed values and the purchase flags, all static and shared by every screen.
 * The purchase flags are the only mutable part: they are read and written through their accessors.
 * Units, slots and report types are plain int codes that settings, extras and the measure screen
 * pass around.
 */
package com.renrabex.diabete;

import android.os.Environment;

/**
 * Values shared by every screen: the glycemia units, the measure slots, the chrono durations, the
 * report types, the report styles and the in-app purchase state.
 */
public class Constants
{
	// stored unit index (_MeasureUnit): 0 g/l, 1 mg/dl, 2 mmol/l
	public static final int UNIT1 = 0;
	public static final int UNIT2 = 1;
	public static final int UNIT3 = 2;

	// measure slots (index in measureslot = slot + 1)
	public static final int WAKEUP = -1;
	/**
	 * The measure screen offers slots up to 7, so values 6 and 7 exist even though no name is
	 * given to them here.
	 */
	public static final int MORNING_BEFORE = 0;
	public static final int MORNING_AFTER = 1;
	public static final int LUNCH_BEFORE = 2;
	public static final int LUNCH_AFTER = 3;
	public static final int DINNER_BEFORE = 4;
	public static final int DINNER_AFTER = 5;

	// chrono durations, in seconds
	public static final int CHRONO_TIME_1HOUR = 3600;
	/**
	 * 90 minutes: 90 × 60 = 5400 seconds.
	 */
	public static final int CHRONO_TIME_1HOUR30 = 5400;
	public static final int CHRONO_TIME_2HOUR = 7200;
	public static final int CHRONO_TIME_3HOUR = 10800;
	public static final int CHRONO_TIME_4HOUR = 14400;

	// report types, read with getInt("type"): none is 0
	public static final int DISPLAY_HTML_ASSET = 1;
	/**
	 * Example: a report started with type 2 shows the measure table, and type 3 shows its detailed
	 * form.
	 */
	public static final int MEASURE_TABLE = 2;
	public static final int MEASURE_TABLE_DETAIL = 3;
	public static final int MEASURE_CHART = 4;
	public static final int MEASURE_TREND = 5;
	public static final int MEASURE_TREND_AVG = 6;
	public static final int MEASURE_EXPORTALL = 7;
	public static final int MEASURE_EXPORT_CSV = 8;
	public static final int MEASURE_IMPORT_CSV = 9;
	public static final int MEASURE_ANALYSIS_STATS = 10;
	public static final int MEASURE_ANALYSIS_HBA1C = 11;

	// styles of the report pages
	public static final String CSS = "body{font-family:sans-serif;font-size:12px}table{border-collapse:collapse}th,td{border:1px solid #ccc;padding:2px}red{color:#d00;font-weight:bold}blue{color:#00c;font-weight:bold}";
	/**
	 * Style of the measure table: the td3, tdInsulin, tdAceton and tdGlycated classes give their
	 * columns a background colour.
	 */
	public static final String CSS_TABLE_ACG = "body{font-family:sans-serif;font-size:11px}table{border-collapse:collapse}td{border:1px solid #ccc;padding:2px;text-align:center}.td3{background:#fde0dc}.td4{text-align:left}.tdInsulin,.tdInsulin2{background:#e3f0fb}.tdAceton{background:#fff4d6}.tdGlycated{background:#eef7e4}.spacer{height:6px;border:none}";
	/**
	 * A rule that hides every cell of class tdInsulin2 whenever it is part of the page's styles.
	 */
	public static final String CSS_TABLE_ACG_HIDE_INSULIN2 = ".tdInsulin2{display:none}";

	// external storage root; exports go to SDCARD/TEMP
	public static final String SDCARD = Environment.getExternalStorageDirectory().getAbsolutePath();

	// in-app purchases: false until the store says otherwise
	private static boolean inAppNoAdsPurchased = false;
	private static boolean inAppPremiumPurchased = false;

	public static boolean isInAppNoAdsPurchased() { return inAppNoAdsPurchased; }
	public static void setInAppNoAdsPurchased(boolean purchased) { inAppNoAdsPurchased = purchased; }
	public static boolean isInAppPremiumPurchased() { return inAppPremiumPurchased; }
	public static void setInAppPremiumPurchased(boolean purchased) { inAppPremiumPurchased = purchased; }

	// ad units (the ad service is a stand-in: nothing loads)
	public static String getAdmobIntersticialId() { return "ca-app-pub-3940256099942544/1033173712"; }
	public static String getAdmobBannerId() { return "ca-app-pub-3940256099942544/6300978111"; }
}
