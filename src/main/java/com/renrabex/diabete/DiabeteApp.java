/*
 * Keeps the application context in a static field for code that runs outside activities. It also
 * prepares the database once per process, before any screen is created.
 */
package com.renrabex.diabete;

import android.app.Application;
import android.content.Context;

import com.renrabex.diabete.dal.DiabeteDAL;

/**
 * The application: its context for static use, and the splash flag. The database is created from
 * the bundled file and migrated before any screen reads a measure.
 */
public class DiabeteApp extends Application
{
	/**
	 * Null until onCreate runs, then set once per process.
	 */
	private static Context context;
	private static boolean displaySplash = false;

	@Override
	public void onCreate()
	{
		super.onCreate();
		context = getApplicationContext();
		DiabeteDAL.createDatabase();
		// The migrations run one after another in ascending order, each after the database exists.
		DiabeteDAL.migrateDB(11);
		DiabeteDAL.migrateDB(15);
		DiabeteDAL.migrateDB(17);
	}

	public static Context getContext() { return context; }

	public static void setDisplaySplash(boolean display) { displaySplash = display; }

	public static boolean getDisplaySplash() { return displaySplash; }
}
