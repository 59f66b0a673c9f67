/*
 * Provides the app's SQLite data access for two tables, contact and measure, as static methods.
 * Each database method builds a fresh DatabaseHelper, opens a connection, runs a query or change,
 * and closes it before returning. Measure reads and writes go through measureFields,
 * cursorToMeasure and getContentValuesFromMeasure, which all pick their column set from the shared
 * static dbVersion. migrateDB adds columns and then sets that version, so it has to run before
 * measures are read or written. Chart, trend and statistics helpers build raw SQL with day bounds
 * from sdf and return [timestamp,value] strings or single numbers. Date-range filters, test-data
 * generation, CSV and XLS export and CSV import are built on these same calls.
 */
package com.renrabex.diabete.dal;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import au.com.bytecode.opencsv.CSVReader;

import com.renrabex.diabete.Constants;
import com.renrabex.diabete.MainActivity;
import com.renrabex.diabete.PermanentStorageService;
import com.renrabex.diabete.models.Contact;
import com.renrabex.diabete.models.Measure;
import com.renrabex.lib.DGUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

public class DiabeteDAL {
	private static String LOG_TAG = "DiabeteDAL";
	/**
	 * Formats only the calendar day, in the same "yyyy-MM-dd" prefix as the stored "yyyy-MM-dd
	 * HH:mm:ss" text. The range queries append a time to it, or wrap it in SQLite date(), to get
	 * bounds that compare correctly as strings.
	 */
	static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.FRENCH);
	
	static String kTableNameContact = "contact";
	static String kTableNameMeasure = "measure";
	
	/**
	 * Schema level that the measure column lists follow. It starts at 10, which means only the
	 * five base columns are read and written, and only migrateDB changes it. Thresholds 11, 15 and
	 * 17 select progressively wider column sets in measureFields, cursorToMeasure,
	 * getContentValuesFromMeasure and generateRandomMeasure.
	 */
	public static int dbVersion = 10;
	
	/**
	 * The order of these names does not matter, because cursorToContact looks up every column by
	 * name.
	 */
	static String[] contactFields = {
		"email",
		"notes",
		"_id",
		"name",
		"title",
		"phone",
	};	

	private static boolean verbose = false;	
	public class DiabeteDALException extends Exception {
		//Class constructor 
		DiabeteDALException(String contents) { 
		    super(contents);
		}
	}
	
	public static void createDatabase(){
		// DatabaseHelper is a non-static inner class, so every call site needs a throwaway outer
		// instance to construct it. That pattern repeats in every method below that opens the
		// database.
		DatabaseHelper databaseHelper = new DiabeteDAL().new DatabaseHelper(MainActivity.getContext());
		try {
			databaseHelper.createDataBase();
		} catch (IOException ioException) {
			Log.i(LOG_TAG,"create DB exception " + ioException.getMessage());
		}
	}	
	
	//========================================================================================================================
	//======================================= MIGRATE STUCTURE =============================================================  

	public static boolean isColumnExists(String column,String tableName){
		// Checks for a column by selecting it and treating any exception as "absent". Each call
		// opens and closes its own writable connection.
		SQLiteDatabase database;
		DatabaseHelper dbHelper = new DiabeteDAL().new DatabaseHelper(MainActivity.getContext());
		database = dbHelper.getWritableDatabase();
		boolean res=true;
		try{
			// The cursor is closed at once, because only whether SQLite accepts the column name
			// matters. A missing column makes rawQuery throw, and the catch below turns that into
			// false.
			database.rawQuery("SELECT "+column+" from "+tableName, null).close();
		}catch(Exception e){
			//Exception means that column does not exist
			Log.i(LOG_TAG,"Exception : column "+column+" does not exist in table "+tableName);
			res=false;
		}
		database.close();
		return res;
	}
	
	/**
	 * Adds heart and an integer insulin column. Running it a second time would make the ALTER fail
	 * on the duplicate column, so migrateDB first checks isDBMigrated(11).
	 */
	public static void migrateStructureDatabase_v11(){
		SQLiteDatabase database;
		DatabaseHelper dbHelper = new DiabeteDAL().new DatabaseHelper(MainActivity.getContext());
		database = dbHelper.getWritableDatabase();
		database.execSQL("ALTER TABLE measure ADD COLUMN heart TEXT");
		database.execSQL("ALTER TABLE measure ADD COLUMN insulin INTEGER");
		database.close();
		Log.i(LOG_TAG,"Migration : 2 new columns have been added to measure table");
	}
	
	/**
	 * Adds the two decimal insulin columns and copies every existing insulin value into insulin1.
	 * The copy reads the insulin column, so the v11 migration must already have been applied.
	 */
	public static void migrateStructureDatabase_v15(){
		SQLiteDatabase database;
		DatabaseHelper dbHelper = new DiabeteDAL().new DatabaseHelper(MainActivity.getContext());
		database = dbHelper.getWritableDatabase();
		database.execSQL("ALTER TABLE measure ADD COLUMN insulin1 DOUBLE");
		database.execSQL("ALTER TABLE measure ADD COLUMN insulin2 DOUBLE");
		// After this copy, code at dbVersion 15 or above reads and writes insulin1 only. The old
		// insulin column keeps its values, and later writes leave it untouched.
		database.execSQL("UPDATE measure SET insulin1 = insulin");
		database.close();
		Log.i(LOG_TAG,"Migration : 1 new column has been added to measure table (and one other altered)");
	}
	/**
	 * Adds the aceton and glycated columns that the dbVersion 17 column sets expect.
	 */
	public static void migrateStructureDatabase_v17(){
		SQLiteDatabase database;
		DatabaseHelper dbHelper = new DiabeteDAL().new DatabaseHelper(MainActivity.getContext());
		database = dbHelper.getWritableDatabase();
		database.execSQL("ALTER TABLE measure ADD COLUMN aceton DOUBLE");
		database.execSQL("ALTER TABLE measure ADD COLUMN glycated DOUBLE");
		database.close();
		Log.i(LOG_TAG,"Migration : 2 new columns has been added to measure table");
	}
	
	/**
	 * Applies one schema step only if its columns are missing. Targets other than 11, 15 and 17
	 * run nothing. Example: migrateDB(15) on a table that already has insulin and heart finds
	 * insulin1 missing, runs the v15 step, and then sets dbVersion to 15.
	 */
	public static void migrateDB(int VersionDB_target){
		if (isDBMigrated(VersionDB_target)==false){
			Log.i(LOG_TAG,"DB not yet migrated to " + VersionDB_target);
			if (VersionDB_target==11){ migrateStructureDatabase_v11(); }
			if (VersionDB_target==15){ migrateStructureDatabase_v15(); }
			if (VersionDB_target==17){ migrateStructureDatabase_v17(); }
		}
		else {
			Log.i(LOG_TAG,"Migration " + VersionDB_target + " is not necessary because DB has already been migrated");
		}
		// dbVersion is set whether or not a migration ran, even for an unrecognised target, and
		// the last call made decides it. Callers therefore need to go in ascending order, ending
		// on the highest target.
		dbVersion= VersionDB_target;
	}
	
	/**
	 * A target counts as migrated only when both of its columns exist. For example, 17 needs both
	 * aceton and glycated, and each check opens its own connection.
	 */
	public static boolean isDBMigrated(int dbTargetVersion){
		boolean result=false;//unknown target versions are reported as not migrated
		
		if (dbTargetVersion==11){
			result = isColumnExists("insulin",kTableNameMeasure) && isColumnExists("heart",kTableNameMeasure);
		}
		
		if (dbTargetVersion==15){
			result = isColumnExists("insulin1",kTableNameMeasure) && isColumnExists("insulin2",kTableNameMeasure);
		}
		
		if (dbTargetVersion==17){
			result = isColumnExists("aceton",kTableNameMeasure) && isColumnExists("glycated",kTableNameMeasure);
		}
		return result;
	}
	
	//========================================================================================================================
	//======================================= CONTACT =======================================================================  
	private static Contact cursorToContact(Cursor cursor) {
		// Reads every field by column name, so the cursor must have been queried with
		// contactFields or a superset of them.
		Contact contact = new Contact(cursor.getInt(cursor.getColumnIndex("_id")));
		contact.setEmail(cursor.getString(cursor.getColumnIndex("email")));
		contact.setNotes(cursor.getString(cursor.getColumnIndex("notes")));
		contact.setName(cursor.getString(cursor.getColumnIndex("name")));
		contact.setTitle(cursor.getString(cursor.getColumnIndex("title")));
		contact.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
		return contact;
	}

	/**
	 * Returns every contact sorted by name. The list is empty, not null, when the table has no
	 * rows, because the loop ends at once when the first move lands after the last row.
	 */
	public static List<Contact> getContacts() {
		List<Contact> contactList = new ArrayList<Contact>();
		Cursor cursor = null;
		DatabaseHelper databaseHelper = new DiabeteDAL().new DatabaseHelper(MainActivity.getContext());
		SQLiteDatabase database = databaseHelper.getReadableDatabase();
		
		// The "name" argument is the ORDER BY clause.
		cursor = database.query(kTableNameContact, contactFields, null, null, null, null, "name", null);
		if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Contact contact = cursorToContact(cursor);
				contactList.add(contact);
				cursor.moveToNext();
			}
			// make sure to close the cursor
			cursor.close();
		}
		database.close();
		return contactList;
	}
	
	/**
	 * Looks up a single row by primary key and reads it right after moving to the first result.
	 */
	public static Contact getContact(int contactId) {
		Contact contact = null;
		Cursor cursor = null;
		DatabaseHelper databaseHelper = new DiabeteDAL().new DatabaseHelper(MainActivity.getContext());
		SQLiteDatabase database = databaseHelper.getReadableDatabase();

		String whereClause = "_id = " + contactId;
		cursor = database.query(kTableNameContact, contactFields, whereClause, null, null, null, null, null); 
		if (cursor != null) {
			cursor.moveToFirst();
			contact = cursorToContact(cursor);
			cursor.close();
		}
		database.close();
		return contact;
	}

	/**
	 * Returns the contact at a zero-based index in _id order, or null when position is negative or
	 * not below the row count. Example: with three rows, position 2 yields the third row and
	 * position 3 yields null.
	 */
	public static Contact getContactAtPosition(int position) {
	    Contact contact = null;
	    Cursor cursor = null;
	    DatabaseHelper databaseHelper = new DiabeteDAL().new DatabaseHelper(MainActivity.getContext());
	    SQLiteDatabase database = databaseHelper.getReadableDatabase();

	    // The order here is _id, not the name order used by getContacts, so a position means
	    // something different in each.
	    cursor = database.query(kTableNameContact, contactFields, null, null, null, null, "_id", null); 
	    if (cursor != null) {
	        cursor.moveToFirst();
	        int i = 0;
	        // walk the rows until the requested position is reached
	        while (!cursor.isAfterLast()) {
	            Contact con = cursorToContact(cursor);
	            if ( i == position) {
	                contact = con;
	                break;
	            }
	            cursor.moveToNext();
	            i++;
	        }
	        cursor.close();
	    }
	    database.close();
	    if (contact == null){
	    	Log.i(LOG_TAG,"NO Contact at position " + position);
	    }
	    return contact;
	}

	// return id of inserted element
	public static int createContact(Contact contact) {
		// The content values carry no _id, so SQLite assigns a new one. insert yields -1 on
		// failure, and that survives the cast to int.
		SQLiteDatabase database;
		DatabaseHelper databaseHelper = new DiabeteDAL().new DatabaseHelper(MainActivity.getContext());
		database = databaseHelper.getWritableDatabase();
		ContentValues cv;
		cv = getContentValuesFromContact(contact);
		// The long row id is narrowed to int for the caller.
		long new_id = database.insert(kTableNameContact, null, cv);
		database.close();
		return((int)new_id);
	}

	/**
	 * Overwrites all five text fields of the row whose _id matches the contact. The result is true
	 * when at least one row changed.
	 */
	public static boolean updateContact(Contact contact) {
		SQLiteDatabase database;
		DatabaseHelper databaseHelper = new DiabeteDAL().new DatabaseHelper(MainActivity.getContext());
		database = databaseHelper.getWritableDatabase();
		ContentValues cv;
		cv = getContentValuesFromContact(contact);
		String where = "_id = " + contact.get_id();
		boolean result = (database.update(kTableNameContact, cv, where, null) > 0);
		database.close();
		return(result);
	}

	/**
	 * Deletes every contact row. A null where clause matches all rows.
	 */
	public static void clearContact() {
		SQLiteDatabase database;
		DatabaseHelper databaseHelper = new DiabeteDAL().new DatabaseHelper(MainActivity.getContext());
		database = databaseHelper.getWritableDatabase();
		database.delete(kTableNameContact, null, null);
		database.close();
	}

	/**
	 * Returns true only when a row with this _id existed and was removed.
	 */
	public static boolean deleteContact(Contact contact) {
		SQLiteDatabase database;
		DatabaseHelper databaseHelper = new DiabeteDAL().new DatabaseHelper(MainActivity.getContext());
		database = databaseHelper.getWritableDatabase();
		String where = "_id = " + contact.get_id();
		boolean result = (database.delete(kTableNameContact, where, null) > 0);
		database.close();
		return(result);
	}

	private static ContentValues getContentValuesFromContact(Contact contact){
		ContentValues cv;
		// _id is left out, so the same values work both for inserts, where SQLite assigns the key,
		// and for updates, where the where clause carries it.
		cv = new ContentValues();
		cv.put("email", contact.getEmail());
		cv.put("notes", contact.getNotes());
		cv.put("name", contact.getName());
		cv.put("title", contact.getTitle());
		cv.put("phone", contact.getPhone());
		return(cv);
	}


	//========================================================================================================================
	//======================================= MEASURE ========================================================================  
	private static Measure cursorToMeasure(Cursor cursor) {
		// The cursor has to hold exactly the columns measureFields returned for the current
		// dbVersion, because each branch below reads only columns that exist from that level on.
		Measure measure = new Measure(cursor.getInt(cursor.getColumnIndex("_id")));
		measure.setNotes(cursor.getString(cursor.getColumnIndex("notes")));
		measure.setValue(cursor.getDouble(cursor.getColumnIndex("value")));
		String strdate=cursor.getString(cursor.getColumnIndex("date"));
		measure.setDate(DiabeteDAL.ToDate(strdate));
		measure.setSlot(cursor.getInt(cursor.getColumnIndex("slot")));
		
		// These thresholds must match measureFields and getContentValuesFromMeasure exactly.
		// Otherwise a column would be looked up in a cursor that does not contain it.
		if(dbVersion>=17){
			measure.setInsulin(cursor.getDouble(cursor.getColumnIndex("insulin1")));
			measure.setInsulin2(cursor.getDouble(cursor.getColumnIndex("insulin2")));
			measure.setHeart(cursor.getString(cursor.getColumnIndex("heart")));
			
			measure.setAceton(cursor.getDouble(cursor.getColumnIndex("aceton")));
			measure.setGlycated(cursor.getDouble(cursor.getColumnIndex("glycated")));
		}else if (dbVersion>=15){
			measure.setInsulin(cursor.getDouble(cursor.getColumnIndex("insulin1")));
			measure.setInsulin2(cursor.getDouble(cursor.getColumnIndex("insulin2")));
			measure.setHeart(cursor.getString(cursor.getColumnIndex("heart")));
		}else if (dbVersion>=11){
			// Below 15 the single insulin column is read as an integer. From 15 on, insulin1 is
			// read as a double into the same setInsulin field.
			measure.setInsulin(cursor.getInt(cursor.getColumnIndex("insulin")));
			measure.setHeart(cursor.getString(cursor.getColumnIndex("heart")));
		}

		return measure;
	}
	
	/**
	 * Oldest first.
	 */
	public static List<Measure> getMeasures() {
		return(getMeasures("date"));
	}
	
	/**
	 * Newest first.
	 */
	public static List<Measure> getMeasuresDateDesc() {
		return(getMeasures("date desc"));
	}
	
	/**
	 * order is passed as the raw ORDER BY text, for example "date" or "date desc". Because dates
	 * are stored as sortable text, ordering by it is chronological.
	 */
	public static List<Measure> getMeasures(String order) {
		List<Measure> measureList = new ArrayList<Measure>();
		Cursor cursor = null;
		DatabaseHelper databaseHelper = new DiabeteDAL().new DatabaseHelper(MainActivity.getContext());
		SQLiteDatabase database = databaseHelper.getReadableDatabase();
		
		
		cursor = database.query(kTableNameMeasure, measureFields(), null, null, null, null, order);
		if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Measure measure = cursorToMeasure(cursor);
				measureList.add(measure);
				cursor.moveToNext();
			}
			// make sure to close the cursor
			cursor.close();
		}
		database.close();
		return measureList;
	}
	
	/**
	 * Walks measures from newest to oldest and returns the first glycated value above zero, or 0
	 * when no row has one. Each row is fully converted through cursorToMeasure even when only
	 * glycated is needed.
	 */
	public static double getLatestGlycated() {
		Cursor cursor = null;
		DatabaseHelper databaseHelper = new DiabeteDAL().new DatabaseHelper(MainActivity.getContext());
		SQLiteDatabase database = databaseHelper.getReadableDatabase();
		cursor = database.query(kTableNameMeasure, measureFields(), null, null, null, null, "date desc");
		double glycated=0;
		if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Measure measure = cursorToMeasure(cursor);
				if (measure.getGlycated()>0){
				  Log.i(LOG_TAG,"found value for glycated ="+measure.getGlycated()+" "+measure.getReadableDate());
				  glycated = measure.getGlycated();
				  break; //Break at first occurence of value
				}
				cursor.moveToNext();
			}
			// make sure to close the cursor
			cursor.close();
		}
		database.close();
		return glycated;
	}
	
	/**
	 * Builds the column list for the current dbVersion. The five base columns are always present,
	 * and each threshold adds the columns that its migration created.
	 */
	public static String[] measureFields(){
		String[] measureFields = {
				"notes",
				"value",
				"date",
				"_id",
				"slot",
		};

		if(DiabeteDAL.dbVersion>=17){
			measureFields = new String[]{
				"notes",
				"value",
				"date",
				"_id",
				"slot",
				"insulin1",
				"insulin2",
				"heart",
				"aceton",
				"glycated",

				};
		}else if(DiabeteDAL.dbVersion>=15){
			measureFields = new String[]{
				"notes",
				"value",
				"date",
				"_id",
				"slot",
				"insulin1",
				"insulin2",
				"heart",
				};
		}else if(DiabeteDAL.dbVersion>=11){
			measureFields = new String[]{
				"notes",
				"value",
				"date",
				"_id",
				"slot",
				"insulin",
				"heart",
			};
		}
		return(measureFields);
	}
	

	/**
	 * Returns measures from the start of d1's day to the end of d2's day, oldest first. Times
	 * inside d1 and d2 are ignored, because only their day part is formatted.
	 */
	public static List<Measure> getMeasureForDate(Date d1,Date d2) {
		List<Measure> measureList = new ArrayList<Measure>();
		Cursor cursor = null;
		DatabaseHelper databaseHelper = new DiabeteDAL().new DatabaseHelper(MainActivity.getContext());
		SQLiteDatabase database = databaseHelper.getReadableDatabase();
		
		
		// Both bounds are bound parameters compared as text. "day 00:00:00" up to "day 23:59:59"
		// covers a whole day, and both ends are inclusive.
		String startDate = sdf.format(d1) + " 00:00:00";
		String endDate = sdf.format(d2) + " 23:59:59";
		
		cursor = database.query(kTableNameMeasure, measureFields(), "date >= ? AND date <= ?", new String[]{startDate,endDate}, null, null, "date" , null);
		if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Measure measure = cursorToMeasure(cursor);
				measureList.add(measure);
				cursor.moveToNext();
			}
			// make sure to close the cursor
			cursor.close();
		}
		database.close();
		return measureList;
	}
	
	/**
	 * Fetches one measure by primary key, using the same dbVersion-dependent column list as the
	 * other readers.
	 */
	public static Measure getMeasure(int measureId) {
		Measure measure = null;
		Cursor cursor = null;
		DatabaseHelper databaseHelper = new DiabeteDAL().new DatabaseHelper(MainActivity.getContext());
		SQLiteDatabase database = databaseHelper.getReadableDatabase();

		String whereClause = "_id = " + measureId;
		cursor = database.query(kTableNameMeasure, measureFields(), whereClause, null, null, null, null, null); 
		if (cursor != null) {
			cursor.moveToFirst();
			measure = cursorToMeasure(cursor);
			cursor.close();
		}
		database.close();
		return measure;
	}

	
	/**
	 * Finds the measure in the given slot on d1's calendar day. If several match, the first row
	 * the cursor returns wins, and null comes back when none match.
	 */
	public static Measure getMeasureForDateAndSlot(Date d1, int slot) {
		Measure measure = null;
		Cursor cursor = null;
		DatabaseHelper databaseHelper = new DiabeteDAL().new DatabaseHelper(MainActivity.getContext());
		SQLiteDatabase database = databaseHelper.getReadableDatabase();
		String startDate = sdf.format(d1) + " 00:00:00";
		String endDate   = sdf.format(d1) + " 23:59:59";
		try{
		cursor = database.query(kTableNameMeasure, measureFields(), 
				
										"slot=? AND "
				                       +"date >= ? AND "
									   +"date <= ?"
									   
									   , new String[]{Integer.toString(slot),startDate,endDate} 

						, null, null, null, null);
			if (cursor != null) {
				// moveToFirst is false for an empty result, which is what leaves measure null.
				if (cursor.moveToFirst()){
					measure = cursorToMeasure(cursor);
				}
			}
		}finally{
			if (cursor != null) 	cursor.close();
		}
		database.close();
		return measure;
	}
	
	
	// return number of elements "created"
	public static int addMeasureList(List<Measure> measureList) {
		SQLiteDatabase database;
		DatabaseHelper databaseHelper = new DiabeteDAL().new DatabaseHelper(MainActivity.getContext());
		database = databaseHelper.getWritableDatabase();
		// All inserts share one transaction, so either every row commits or, after an exception,
		// none do.
		database.beginTransaction();
		int count=0;
        try {
            for (final Measure measure : measureList) {
        		ContentValues cv;
        		cv = getContentValuesFromMeasure(measure);
        		long new_id = database.insert(kTableNameMeasure, null, cv);
        		// count grows for every attempted insert, including ones that returned -1. After
        		// an exception it holds the number processed before the failure, even though the
        		// rollback discards them.
        		count ++;
        		if (new_id == -1){
        			Log.i(LOG_TAG,"Error: Cannot insert addMeasureList");
        		}
            }
            // Without this call, endTransaction in the finally block rolls everything back.
            database.setTransactionSuccessful();
        } catch (final Exception exc) { 
			Log.i(LOG_TAG,"Exception addMeasureList");
        } finally {
        	database.endTransaction();
        }
        database.close();
		return(count);
	}
	
	// return id of inserted element
	public static int createMeasure(Measure measure) {
		// Same as createContact. SQLite picks the _id, and the int result is -1 when the insert
		// failed.
		SQLiteDatabase database;
		DatabaseHelper databaseHelper = new DiabeteDAL().new DatabaseHelper(MainActivity.getContext());
		database = databaseHelper.getWritableDatabase();
		ContentValues cv;
		cv = getContentValuesFromMeasure(measure);
		long new_id = database.insert(kTableNameMeasure, null, cv);
		database.close();
		return((int)new_id);
	}

	/**
	 * Inserts the measure under its own _id when no row has that key, and updates the existing row
	 * otherwise. This lets imported rows keep their original ids.
	 */
	public static boolean upsertMeasure(Measure measure) {
		boolean result = false;
    	 SQLiteDatabase database;
 		DatabaseHelper databaseHelper = new DiabeteDAL().new DatabaseHelper(MainActivity.getContext());
 		database = databaseHelper.getWritableDatabase();
 		Cursor cursor = database.query(kTableNameMeasure, // Which table to select from
 									   new String[] {"_id"}, // The columns to return
 									   "_id = ?", // The columns for the WHERE clause
 									   new String[] {Long.toString(measure.get_id())}, // The values for the WHERE clause
 									   null, // don't group the rows
 									   null, // don't filter by row groups
 									   null); 
   		long rowid=-1;
   		ContentValues cv;
		cv = getContentValuesFromMeasure(measure);
 		
 		// When inserting, the _id is added explicitly, so the new row takes the measure's id
 		// instead of an auto-assigned one.
 		if (cursor.getCount() == 0){
 			cv.put("_id", measure.get_id());
 			rowid = database.insert(kTableNameMeasure, null, cv);
 		}else{
 			String where = " _id = ?";
 			// update returns the number of rows changed rather than a row id. Even 0 passes the >=
 			// 0 test below, so only a failed insert (-1) makes the result false.
 			rowid =database.update(kTableNameMeasure, cv, where, new String[] { Long.toString(measure.get_id()) });
 		}
 		cursor.close();
 		database.close();
 		result = (rowid >=0);   // a negative rowid means the insert failed
 		return result;
	}
	
	/**
	 * Rewrites the row with the measure's _id using the current dbVersion column set. Returns true
	 * when at least one row changed.
	 */
	public static boolean updateMeasure(Measure measure) {
		SQLiteDatabase database;
		DatabaseHelper databaseHelper = new DiabeteDAL().new DatabaseHelper(MainActivity.getContext());
		database = databaseHelper.getWritableDatabase();
		ContentValues cv;
		cv = getContentValuesFromMeasure(measure);
		String where = "_id = " + measure.get_id();
		boolean result = (database.update(kTableNameMeasure, cv, where, null) > 0);
		database.close();
		return(result);
	}

	/**
	 * Deletes every measure row.
	 */
	public static void clearMeasures() {
		SQLiteDatabase database;
		DatabaseHelper databaseHelper = new DiabeteDAL().new DatabaseHelper(MainActivity.getContext());
		database = databaseHelper.getWritableDatabase();
		database.delete(kTableNameMeasure, null, null);
		database.close();
	}
	// suppression des mesures qui ont été créées il y a plus de X jours
	public static void clearMeasuresOlderThan(int daysToKeep) {
		// daysToKeep 0 empties the table completely instead of going through the date comparison.
		if (daysToKeep == 0) {
			clearMeasures();
		}else {
			SQLiteDatabase database;
			DatabaseHelper databaseHelper = new DiabeteDAL().new DatabaseHelper(MainActivity.getContext());
			database = databaseHelper.getWritableDatabase();
			// date('now','-N day') yields a bare day string. A stored "yyyy-MM-dd HH:mm:ss" on
			// that same day is longer with the same prefix, so it compares greater and survives.
			// Example: with 30, rows on the cutoff day are kept, and rows from the day before it
			// or earlier are deleted.
			String sql = "DELETE FROM measure WHERE date <= date('now','-"+daysToKeep+" day')";
			database.execSQL(sql);
			database.close();
		}
	}

	/**
	 * Removes the row with the measure's _id and reports whether one existed.
	 */
	public static boolean deleteMeasure(Measure measure) {
		SQLiteDatabase database;
		DatabaseHelper databaseHelper = new DiabeteDAL().new DatabaseHelper(MainActivity.getContext());
		database = databaseHelper.getWritableDatabase();
		String where = "_id = " + measure.get_id();
		boolean result = (database.delete(kTableNameMeasure, where, null) > 0);
		database.close();
		return(result);
	}

	/**
	 * Produces the values that createMeasure, updateMeasure, upsertMeasure and addMeasureList
	 * write. The date is stored as "yyyy-MM-dd HH:mm:ss" text so that string comparison and
	 * ordering follow time.
	 */
	private static ContentValues getContentValuesFromMeasure(Measure measure){
		ContentValues cv;
		cv = new ContentValues();
		cv.put("notes", measure.getNotes());
		cv.put("value", measure.getValue());
		cv.put("date", DiabeteDAL.DateToString( measure.getDate()));
		cv.put("slot", measure.getSlot());
		// The branches mirror measureFields. At 15 and above, insulin goes to insulin1, and the
		// legacy insulin column is not written.
		if(DiabeteDAL.dbVersion>=17){
			cv.put("insulin1", measure.getInsulin());
			cv.put("insulin2", measure.getInsulin2());
			cv.put("heart", measure.getHeart());
			cv.put("aceton", measure.getAceton());
			cv.put("glycated", measure.getGlycated());
        }else if(DiabeteDAL.dbVersion>=15){
			cv.put("insulin1", measure.getInsulin());
			cv.put("insulin2", measure.getInsulin2());
			cv.put("heart", measure.getHeart());
		}else if (DiabeteDAL.dbVersion>=11){
			cv.put("insulin", measure.getInsulin());
			cv.put("heart", measure.getHeart());
		}
		return(cv);
	}

	
	/**
	 * Parses stored date text in the default time zone. On a mismatch it logs the failure and
	 * returns null.
	 */
	public static Date ToDate (String sqlDatetime) {
        DateFormat sqliteFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        try {
           date = sqliteFormat.parse(sqlDatetime);
        } catch (ParseException ex) {
           Log.e("Warn","Parsing ISO8601 datetime failed", ex);
        }

        return date;
     }
	 
	 
     // the same time one calendar day later
     private static Date nextDay(Date d){
         // Adds one calendar day through Calendar, so the time of day is kept as it was.
         Calendar c = Calendar.getInstance();
         c.setTime(d);
         c.add(Calendar.DATE, 1);
         return c.getTime();
     }

     /**
      * Inverse of ToDate. It uses the same pattern and the default time zone, so a stored value
      * round-trips to the same Date.
      */
     public static String DateToString (Date d){
         String outputDateStr = "";        

         SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

     
        outputDateStr = df2.format(d);
         return outputDateStr;
     }
     
     
     
    /**
     * Builds a chart series for one slot between d1's day and d2's day, oldest first. Each row
     * becomes "[epochMillis,value]", converted to UNIT2 or UNIT3 when requested. Zero values are
     * emitted unconverted.
     */
    public static String getMeasureChartForSlot(int slot,Date d1,Date d2, int unit ){
    	DatabaseHelper databaseHelper = new DiabeteDAL().new DatabaseHelper(MainActivity.getContext());
		SQLiteDatabase database = databaseHelper.getReadableDatabase();

		String sql="SELECT date,value FROM measure";
		sql = sql + " WHERE slot = "+slot;

		
		// Dates are stored as "yyyy-MM-dd HH:mm:ss" text, and date() yields the bare "yyyy-MM-dd".
		// A stored value on d2's own day is longer than that string with the same prefix, so it
		// sorts after it. d2 is therefore moved one day ahead, to cover its whole day.
		d2 = nextDay(d2);
		sql  = sql + " AND date >= date('"+sdf.format(d1)+"')";
		sql  = sql + " AND date <= date('"+sdf.format(d2)+"')";

		sql  = sql + " ORDER BY date ASC";

    	Cursor cursor = null;
    	String values="";
    	cursor = database.rawQuery(sql, null);  
    	if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				
				String strdate=  cursor.getString(cursor.getColumnIndex("date"));
				float value  = cursor.getFloat(cursor.getColumnIndex("value"));
				
				Date data = ToDate(strdate);
				long timestamp = data.getTime() ;
				// Conversion applies only to positive values, so a 0 (no glycemia reading) stays 0
				// in every unit.
				if (value>0){
					if (unit == Constants.UNIT2){value = (float) Measure.convertToAnotherUnit(value, 2 ); };
					if (unit == Constants.UNIT3){ 
						value = (float) Measure.convertToAnotherUnit(value, 3 ); 
						}
				}
				// Example: two rows give "[t1,5.0],\n[t2,6.0],\n" before trimming.
				values = values + "["+timestamp+","+value+"],\n";
				cursor.moveToNext();
			}
			
		}
		// make sure to close the cursor
		cursor.close();
		database.close();
		
		//cut last , (keep EOL)
		if (values.length()>2){
			// Removing the last two characters drops the final ",\n". The example above ends as
			// "[t1,5.0],\n[t2,6.0]". An empty result stays "".
			values = values.substring(0, values.length()-2);
		}
		
		if (verbose) Log.i("VAR",values);
		return(values);
    }
    
    
    //slot =-99 accept every slot
    public static float getMeasureCalculationForSlot(int slot,Date d1,Date d2, String calculationType ){
    	
    	Cursor cursor = null;
    	float value=0;
    	// Only MIN, AVG and MAX reach the SQL, because calculationType is concatenated straight
    	// into it. Anything else logs an error and returns 0.
    	if (calculationType.equals("MIN") || calculationType.equals("AVG")  || calculationType.equals("MAX")  ){
    		
    		DatabaseHelper databaseHelper = new DiabeteDAL().new DatabaseHelper(MainActivity.getContext());
    		SQLiteDatabase database = databaseHelper.getReadableDatabase();
    		String sql="SELECT "+calculationType+"(value) FROM measure ";
    		if (slot ==-99){
    			// "WHERE 1" is always true, which lets the AND clauses below be appended the same
    			// way whether or not a slot is filtered.
    			sql = sql + " WHERE 1";
    		}else{
    			sql = sql + " WHERE slot = "+slot;
    		}
    		
    		// Same day-bound shift as in getMeasureChartForSlot: the upper bound becomes the bare
    		// day after d2, so every time on d2's own day is included.
    		d2 = nextDay(d2);
    		
    		sql  = sql + " AND date >= date('"+sdf.format(d1)+"')";
    		sql  = sql + " AND date <= date('"+sdf.format(d2)+"')";
    		
    		sql  = sql + " AND value>0 ";

    		sql  = sql + " ORDER BY date ASC";

    		cursor = database.rawQuery(sql, null);  
    		cursor.moveToFirst();
    		// The aggregate query returns exactly one row, so reading column 0 after moveToFirst
    		// gives the MIN, AVG or MAX of positive values in range.
    		value = cursor.getFloat(0);
    		// make sure to close the cursor
    		cursor.close();
    		database.close();
    	}else{
    		Log.i(LOG_TAG,"ERROR getMeasureCalculationForSlot "+calculationType+" NOT SUPPORTED");
    	}
    	
    	
    	return(value);
    }
    
    /**
     * Like getMeasureChartForSlot, but across all slots and skipping zero values in SQL. The
     * output is the same "[epochMillis,value]" series, oldest first.
     */
    public static String getMeasureTrend(Date d1,Date d2, int unit ){
    	DatabaseHelper databaseHelper = new DiabeteDAL().new DatabaseHelper(MainActivity.getContext());
		SQLiteDatabase database = databaseHelper.getReadableDatabase();

		String sql="SELECT date,value FROM measure";
		
		d2 = nextDay(d2);
		
		sql  = sql + " WHERE date >= date('"+sdf.format(d1)+"') AND date <= date('"+sdf.format(d2)+"')";
		sql  = sql + " AND value>0 ";
		sql  = sql + " ORDER BY date ASC";

    	Cursor cursor = null;
    	String values="";		
    	cursor = database.rawQuery(sql, null);  
    	if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				
				String strdate=  cursor.getString(cursor.getColumnIndex("date"));
				float value  = cursor.getFloat(cursor.getColumnIndex("value"));
				
				Date data = ToDate(strdate);
				long timestamp = data.getTime() ;
				//conversion
				if (value>0){
					if (unit == Constants.UNIT2){value = (float) Measure.convertToAnotherUnit(value, 2 ); };
					if (unit == Constants.UNIT3){ 
						value = (float) Measure.convertToAnotherUnit(value, 3 ); 
						}
				}
				
				values = values + "["+timestamp+","+value+"],\n";
				cursor.moveToNext();
			}
			
		}
		// make sure to close the cursor
		cursor.close();
		database.close();
		
		//cut last , (keep EOL)
		if (values.length()>2){
			values = values.substring(0, values.length()-2);
		}
		
		if (verbose) Log.i("VAR",values);
		return(values);
    }
    
    
    
    /**
     * Produces one point per calendar day holding that day's average of positive values. The same
     * unit conversion and output format apply as in getMeasureTrend.
     */
    public static String getMeasureTrendAverage(Date d1,Date d2, int unit ){
    	DatabaseHelper databaseHelper = new DiabeteDAL().new DatabaseHelper(MainActivity.getContext());
		SQLiteDatabase database = databaseHelper.getReadableDatabase();

		String sql="SELECT date, AVG(value) AS valueAvg FROM measure";
		
		d2 = nextDay(d2);
		
		sql  = sql + " WHERE date >= date('"+sdf.format(d1)+"') AND date <= date('"+sdf.format(d2)+"')";
		sql  = sql + " AND value>0 ";
		// Grouping by DATE(date) collapses each day's rows into one. The bare date column of a
		// group comes from one of that day's rows, so its timestamp falls within that day.
		sql  = sql + " GROUP BY DATE(date)";
		sql  = sql + " ORDER BY date ASC";

    	Cursor cursor = null;
    	String values="";		
    	cursor = database.rawQuery(sql, null);  
    	if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				
				// This is a full "yyyy-MM-dd HH:mm:ss" value from the group, so ToDate can parse
				// it.
				String strdate=  cursor.getString(cursor.getColumnIndex("date"));
				
				float value  = cursor.getFloat(cursor.getColumnIndex("valueAvg"));
				
				Log.i(LOG_TAG,"date:"+strdate+" val:"+value);
				Date data = ToDate(strdate);
				long timestamp = data.getTime() ;
				
				//conversion
				if (value>0){
					if (unit == Constants.UNIT2){value = (float) Measure.convertToAnotherUnit(value, 2 ); };
					if (unit == Constants.UNIT3){ 
						value = (float) Measure.convertToAnotherUnit(value, 3 ); 
						}
				}
				
				values = values + "["+timestamp+","+value+"],\n";
				cursor.moveToNext();
			}
			
		}
		// make sure to close the cursor
		cursor.close();
		database.close();
		
		//cut last , (keep EOL)
		if (values.length()>2){
			values = values.substring(0, values.length()-2);
		}
		
		if (verbose) Log.i("VAR",values);
		return(values);
    }
    
    
    // average of the paired measures (slot 0 with 1, slot 2 with 3, slot 4 with 5),
    // -1 when there are not more pairs than days in the period
    public static float getMeasureEstimateHBA1C(Date d1,Date d2){
    	// nbJour counts whole days between the two instants, measured in epoch milliseconds
    	// divided down to days. Example: d1 at midnight and d2 thirty days later at midnight give
    	// 30.
    	float avgGlycemic=-1;
    	//calcul du Nombre de jours
    	long nbJourMesureMin=d1.getTime() / 1000 / 60 / 60 / 24;
    	long nbJourMesureMax=d2.getTime() / 1000 / 60 / 60 / 24;
    	// The query below works on a day-shifted d2, but this count keeps the range's own span.
    	long nbJour=nbJourMesureMax-nbJourMesureMin;

    	DatabaseHelper databaseHelper = new DiabeteDAL().new DatabaseHelper(MainActivity.getContext());
		SQLiteDatabase database = databaseHelper.getReadableDatabase();

		// nbJour above stays counted from the frame's own dates
		d2 = nextDay(d2);
		String sql="SELECT date,slot,value FROM measure";
		sql  = sql + " WHERE date >= date('"+sdf.format(d1)+"') AND date <= date('"+sdf.format(d2)+"')";
		sql  = sql + " AND value>0 ";
		sql  = sql + " ORDER BY date ASC";
		
    	Cursor cursor = null;
    	cursor = database.rawQuery(sql, null);  
    	float nb1=0,nb2=0,nb3=0;
    	float tS=0;
    	
		float tmatin=-1; //-1 means no pending value for the pair
    	float tmidi=-1,tsoir=-1;
    	
    	if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()){								
				float value  	 = cursor.getFloat(cursor.getColumnIndex("value"));
				int slot  		 = cursor.getInt(cursor.getColumnIndex("slot"));
				
				if (value>0){
					// A "before" value waits until the matching "after" slot arrives. A later
					// "before" overwrites it, and an "after" with nothing pending is ignored. This
					// pairing depends on the ascending date order.
					if (slot==Constants.MORNING_BEFORE) { tmatin=value; }
					if ((slot==Constants.MORNING_AFTER) && (tmatin!=-1)) {
						nb1++;
						tS+=tmatin+value;
						tmatin=-1;
					}
					if (slot==Constants.LUNCH_BEFORE) { tmidi=value; }
					if ((slot==Constants.LUNCH_AFTER) && (tmidi!=-1)) {
						nb2++;
						tS+=tmidi+value;
						tmidi=-1;
					}
					if (slot==Constants.DINNER_BEFORE) { tsoir=value; }
					if ((slot==Constants.DINNER_AFTER) && (tsoir!=-1)) {
						nb3++;
						tS+=tsoir+value;
						tsoir=-1;
					}
				}
				
				cursor.moveToNext();
			}
			
		}
		// make sure to close the cursor
		cursor.close();
		database.close();
    	
    	
		// Example: 12 pairs summing to tS = 150 over an nbJour of 10 gives 150 / 24 = 6.25. With
		// 10 or fewer pairs the result stays -1.
		float sommeMesureParJour=nb1+nb2+nb3;
		if (sommeMesureParJour>nbJour){
			avgGlycemic=tS/(sommeMesureParJour*2);
		}else{
			Log.i(LOG_TAG,"Pas assez de mesure pour avoir une estimation");
		}
		
    	
    	return(avgGlycemic);
    }
    
    /**
     * Looks a string resource up by name in the app's package. If the name is unknown, the lookup
     * returns 0, and the name itself is returned as the label.
     */
    private static String getStringResourceByName(String aString) {
        Context ctx=MainActivity.getContext();
        Resources r = ctx.getResources();
        int resId = r.getIdentifier(aString, "string", "com.renrabex.diabete");
        if (resId == 0) return aString;
        return r.getString(resId);
    }
    
    
    /**
     * Replaces all measures with generated test data. It covers the previous month through the end
     * of the current month, with eight slots a day, and fills the optional fields that the current
     * dbVersion supports.
     */
    public static void generateRandomMeasure(){
    	Log.i(LOG_TAG,"generateRandomMeasure dbVersion:"+dbVersion);
    	// Existing measures are deleted before the new list is built, so the table holds only
    	// generated rows afterwards.
    	clearMeasures();
    	
    	
    	List<Measure> measureList = new ArrayList<Measure>();

		// Filter 1 starts at the first day of the previous month, and end filter 2 is the last
		// minute of the current month.
		Date startDate=DiabeteDAL.calculateStartDate(1);
		Date endDate=DiabeteDAL.calculateEndDate(2);
		
		while (startDate.before(endDate)){
			// Slots -1 through 6 are placed at fixed offsets from the day's start: 7, 8, 10, 12,
			// 14, 19, 21 and 23 hours.
			for (int slot=-1;slot<7;slot++){
			 
				Measure measure = new Measure();
	    		Date d1 = new Date();
	    		// The value is uniform in [0.5, 3.0). Anything below 0.80 is zeroed, which happens
	    		// for about 12 percent of rows, since 0.3 / 2.5 = 0.12. That produces rows without
	    		// a glycemia value.
	    		float value = (float)(Math.random()*2.5)+0.5f;
	    		if (value<0.80) value=0;
        		measure.setSlot(slot);
        		measure.setValue(value);
        		if (slot==-1) d1.setTime(startDate.getTime() + (1000 * 60 * 60 * 7));
        		if (slot== 0) d1.setTime(startDate.getTime() + (1000 * 60 * 60 * 8));
        		if (slot== 1) d1.setTime(startDate.getTime() + (1000 * 60 * 60 * 10));
        		if (slot== 2) d1.setTime(startDate.getTime() + (1000 * 60 * 60 * 12));
        		if (slot== 3) d1.setTime(startDate.getTime() + (1000 * 60 * 60 * 14));
        		if (slot== 4) d1.setTime(startDate.getTime() + (1000 * 60 * 60 * 19));
        		if (slot== 5) d1.setTime(startDate.getTime() + (1000 * 60 * 60 * 21));
        		if (slot== 6) d1.setTime(startDate.getTime() + (1000 * 60 * 60 * 23));
        		
        		measure.setDate(d1);
        		
        		measure.setNotes("");
        		if (value<1) measure.setNotes("glycemie basse");
        		if (value>3) measure.setNotes("glycemie haute");
        		
        		// The range is -10 to 9 before clamping. The eleven values from -10 to 0 all
        		// become 0, so about 55 percent of rows have no insulin, and those get heart
        		// "120/80".
        		int insulin = (int)(Math.random()*20 )-10;
        		if (insulin<0) insulin=0;
        		if (dbVersion>=11) measure.setInsulin(insulin);
    			if (dbVersion>=11) measure.setHeart( (insulin==0) ? "120/80" : "");
    			
        		if (dbVersion>=15) measure.setInsulin2(insulin+1);
        		
        		if (dbVersion>=17){
	        		//Acetone
	        		if (value>2.8){
	        			measure.setAceton(value + 1);
	        		}
	        		//Glyc
	        		if (value<1){
	        			measure.setGlycated(value*2);
	        		}
        		}
        		Log.i(LOG_TAG,"generateRandomMeasure: insulin="+insulin);
        		
        		measureList.add(measure);
			}
			
			
			//incremente d'un jour
			startDate.setTime(startDate.getTime()+86400000) ;
		}
    	
    	// The whole batch is written in one transaction by addMeasureList.
    	addMeasureList(measureList);
    }

    /**
     * Deletes each measure independently with probability 1/10, since int(random*10) is 0 for one
     * tenth of the range. Each deletion opens its own connection.
     */
    public static void removeRandomMeasure(){
    	List<Measure> measureList = DiabeteDAL.getMeasures();
    	for (Measure measure : measureList) {
    			if ((int)(Math.random()*10 )==0)  DiabeteDAL.deleteMeasure(measure);
		}
    }
    
    /**
     * Maps a filter code to the range start. Codes without a case, including 2, get the first day
     * of the current month at 00:00, which matches calculateEndDate(2).
     */
    public static Date calculateStartDate(int intervalFilter){
  		//first day of the current month by default
  		Calendar todayCalendar = Calendar.getInstance();
  		// The default and the base for case 1: day 1 of the current month at 00:00.
  		Calendar calendar=new GregorianCalendar(todayCalendar.get(Calendar.YEAR), todayCalendar.get(Calendar.MONTH), 1,0,0);
  		
  		
  		Date actualDate	= new Date();
  		switch(intervalFilter){
  		case 1:  //previous month
  			calendar.add(Calendar.MONTH, -1);
  			break;
  		//-----------------------------
  		case 3:  //last week
  			Calendar lastWeekCalendar = new GregorianCalendar(todayCalendar.get(Calendar.YEAR), todayCalendar.get(Calendar.MONTH), todayCalendar.get(Calendar.DAY_OF_MONTH),00,00);
  			lastWeekCalendar.add(Calendar.DAY_OF_YEAR, -7);
    		// Goes back seven days from today's midnight, then back to that week's Monday.
    		calendar=firstDayOfWeek(lastWeekCalendar);
    		break;
  		case 4:  //this week
  			calendar=firstDayOfWeek(new GregorianCalendar(todayCalendar.get(Calendar.YEAR), todayCalendar.get(Calendar.MONTH), todayCalendar.get(Calendar.DAY_OF_MONTH),00,00));
    		break;
  		//-----------------------------
  		case 5:  //today
  			calendar= new GregorianCalendar(todayCalendar.get(Calendar.YEAR), todayCalendar.get(Calendar.MONTH), todayCalendar.get(Calendar.DAY_OF_MONTH),00,00);// Date a 00:00	
    		break;
  		case 6:  //all measures
  			calendar=new GregorianCalendar(1900, 0, 1,0,0);
  			break;
  		//-----------------------------
  		case 7:  //2 derniers jours
  			// Codes 7 to 10 start from the current instant. Example: code 8 gives now minus 7 days
  			// plus 1 minute.
  			calendar.setTime(actualDate);
  			calendar.add(Calendar.DATE, -2);
    		calendar.add(Calendar.MINUTE, 1);
    		break;
  		case 8:  //7 Derniers jours
  			calendar.setTime(actualDate);
  			calendar.add(Calendar.DATE, -7);
    		calendar.add(Calendar.MINUTE, 1);  
    		break;
  		case 9:  //30 Derniers jours
  			calendar.setTime(actualDate);
  			calendar.add(Calendar.DATE, -30);
    		calendar.add(Calendar.MINUTE, 1);  
    		break;
  		case 10: //90 Derniers jours
  			calendar.setTime(actualDate);
  			calendar.add(Calendar.DATE, -90);
    		calendar.add(Calendar.MINUTE, 1);
    		break;

    		
  		default:
    		break;
  		}
  		
  		return calendar.getTime();
  	}
    
    /**
     * Maps a filter code to the range end, usually the last minute of the chosen period. Unknown
     * codes return the first day of the current month at 00:00.
     */
    public static Date calculateEndDate(int intervalFilter){
  		//first day of the current month by default
  		Calendar todayCalendar = Calendar.getInstance();
  		Calendar calendar=new GregorianCalendar(todayCalendar.get(Calendar.YEAR), todayCalendar.get(Calendar.MONTH), 1,0,0);
  		
  		
  		Date actualDate	= new Date();
  		switch(intervalFilter){
  		case 1:  //end of the previous month
  			// One minute before the first of the current month is 23:59 on the last day of the
  			// previous month.
  			calendar.add(Calendar.MINUTE, -1);
  			break;
  		case 2:  //end of the current month
  			calendar.add(Calendar.MONTH, 1);
    		calendar.add(Calendar.MINUTE, -1);  
    		break;
  		//-----------------------------
  		case 3:
  		case 4:  //one week after the start date
  			// Monday 00:00 from calculateStartDate, plus 7 days minus 1 minute, lands on Sunday
  			// 23:59 of the same week.
  			calendar.setTime( DiabeteDAL.calculateStartDate(intervalFilter));
  			calendar.add(Calendar.DATE, 7);
  	  		calendar.add(Calendar.MINUTE, -1);
  	  		break;
  		//-----------------------------
  		case 5:
  		case 7:
  		case 8:
  		case 9:
  		case 10: //today at 23:59
  			calendar = new GregorianCalendar(todayCalendar.get(Calendar.YEAR), todayCalendar.get(Calendar.MONTH), todayCalendar.get(Calendar.DAY_OF_MONTH),23,59);
    		break;
  		case 6:  //all measures
  			calendar = new GregorianCalendar(2100, 11, 31,23,59);
  			break;

    		
  		default:
    		break;
  		}
  		return calendar.getTime();
  	}
    
 
    /**
     * Works on a clone, so the caller's calendar is not changed. It steps the day of year back one
     * day at a time until it reaches a Monday, which takes at most six steps, and keeps the time
     * of day.
     */
    public static Calendar firstDayOfWeek(Calendar calendar){
		Calendar  premierJour  = (Calendar)calendar.clone();
		int i=premierJour.get(Calendar.DAY_OF_YEAR);
		while(premierJour.get(Calendar.DAY_OF_WEEK)!=Calendar.MONDAY){
			i--;
			premierJour.set(Calendar.DAY_OF_YEAR, i);
		}
		return premierJour;
    }
    
    /**
     * The mirror of firstDayOfWeek: steps forward on a clone until the day is a Saturday.
     */
    public static Calendar lastDayOfWeek(Calendar calendar){
    	Calendar  dernierJour  = (Calendar)calendar.clone();
    	int j=dernierJour.get(Calendar.DAY_OF_YEAR);
    	while(dernierJour.get(Calendar.DAY_OF_WEEK)!=Calendar.SATURDAY){
			j++;
			dernierJour.set(Calendar.DAY_OF_YEAR, j);
		}
		return dernierJour;
    }
    
    /**
     * Counts measures with a value above 0 in the filter's range, using the same bounds as the
     * chart queries.
     */
    public static int measureCount(int intervalFilter){
		SQLiteDatabase database;
		DatabaseHelper databaseHelper = new DiabeteDAL().new DatabaseHelper(MainActivity.getContext());
		database = databaseHelper.getReadableDatabase();
        Date d1;
        Date d2;
        d1 = DiabeteDAL.calculateStartDate(intervalFilter);
        d2 = DiabeteDAL.calculateEndDate(intervalFilter);
        
        // Example: for filter 5 the end is today 23:59, and shifting it gives tomorrow. date() of
        // that bound excludes all of tomorrow's rows, so the count covers exactly today.
        d2 = nextDay(d2);
		
		String selectClause = " date >= date('"+sdf.format(d1)+"') AND date <= date('"+sdf.format(d2)+"')";
		selectClause = selectClause + " AND value > 0";
		String measureCountSQL ="select count(*) from measure where " + selectClause;
		
        Cursor cursor = database.rawQuery(measureCountSQL, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        database.close();
  		return count;
    }

    
    /**
     * Writes all measures to a file under Constants.SDCARD's TEMP folder and returns its path, or
     * "" when there are no measures or nothing was written. typeexport 1 produces CSV and 2
     * produces an XLS workbook.
     */
    public static  String exportMeasurements2LocalFiles(String filename,Context context,int typeexport){
    	PermanentStorageService storage = new PermanentStorageService(context);
    	int measureUnit = storage.GetIntValue("_MeasureUnit");
    	String baseName="MEAS_"+filename;

    	List<Measure> measureList= DiabeteDAL.getMeasuresDateDesc();
    	if (measureList.size()==0) return("");
    	SimpleDateFormat xlsdf = new SimpleDateFormat("dd/MM/yyyy - HH:mm:ss",Locale.FRENCH);

    	// measureList only serves the emptiness check above. Rows are written from records, which
    	// is in ascending date order.
    	List<Measure> records = DiabeteDAL.getMeasures();
    	
    	if (typeexport==1){
    		//SDCARD
    		String filenameCSV=Constants.SDCARD+"//TEMP//"+baseName+".CSV";
	    	String content="";
	    	//CSV
			String headerCSV ="";
			headerCSV = headerCSV + "_id,";
			headerCSV = headerCSV + "date,";
			headerCSV = headerCSV + "value,";
			headerCSV = headerCSV + "slot,";
			headerCSV = headerCSV + "insulin,";
			headerCSV = headerCSV + "insulin2,";
			headerCSV = headerCSV + "heart,";
			headerCSV = headerCSV + "notes,";
			headerCSV = headerCSV + "aceton,";
			headerCSV = headerCSV + "glycated,";
			headerCSV = headerCSV + "android"+"";
			headerCSV = headerCSV + "\n";
			content = content + headerCSV;
	    	
			for (Measure measure : records) {
				content = content + measure.get_id()  + ",";
				// The date is written as epoch milliseconds, and importCSVMeasurements reads these
				// files back through Measure.fromCsvLine.
				content = content + measure.getDate().getTime() + ",";
				content = content + measure.getValue() + ",";
				content = content + measure.getSlot()+ ",";
				content = content + measure.getInsulin()+ ",";
				content = content + measure.getInsulin2()+ ",";
				content = content + "\""+measure.getHeart()+"\"" + ",";
				// Quotes inside notes are doubled and the field is wrapped in quotes, so commas
				// and quotes in notes survive CSV parsing.
				content = content + "\""+String.valueOf(measure.getNotes()).replace("\"", "\"\"")+"\"" + ",";
				content = content + measure.getAceton() + ",";
				content = content + measure.getGlycated() + ",";
			    content=content+"\n";
	        }
			
			// The header alone is 73 characters, so this check passes once at least one row
			// follows it. Otherwise control falls through to the final return of "".
			if (content.length()>77){
				DGUtil.createFileAbsolutePathWithContent(filenameCSV, content);
				return(filenameCSV); //#return
			}
			Log.i(LOG_TAG,"Exportation impossible: Pas assez de mesures");
    	}
    	
    	
    	if (typeexport==2){
    		String filenameXLS=baseName+".XLS";
	     	 File exportDir = new File(Constants.SDCARD, "/TEMP/");
	         exportDir.mkdirs();
	         File file = new File(exportDir, filenameXLS);
	         Log.i(LOG_TAG,"XLS file :"+file.toString());
	         WritableWorkbook workbook;
	         WorkbookSettings ws;
	         ws = new WorkbookSettings();
	         ws.setLocale(new Locale("en", "EN"));
	         try {	             
	        	 workbook = Workbook.createWorkbook(file, ws);
	        	 String title = DiabeteDAL.getStringResourceByName("measure_title");
	             workbook.createSheet(title, 0);
	             
	             WritableSheet excelSheet = workbook.getSheet(0);
	             //Format data into file - the cells style contains the formatting information
	             WritableFont cellFont = new WritableFont(WritableFont.ARIAL, 14);
	             cellFont.setBoldStyle(WritableFont.BOLD);
	             WritableCellFormat cellFormat = new WritableCellFormat(cellFont); 
	             
	             //Add column head_value
	             String entete = getStringResourceByName("measure_unit"+(measureUnit+1));
	             String head_value = getStringResourceByName("measure_value_title")+" ["+entete+"]";
	             
	             Label label = new Label(0, 0, getStringResourceByName("measure_date_title"),cellFormat);
	             excelSheet.addCell(label);
	             label = new Label(1, 0, head_value,cellFormat);
	             excelSheet.addCell(label);
	             label = new Label(2, 0, getStringResourceByName("measure_slot_title"),cellFormat);
	             excelSheet.addCell(label);
	             label = new Label(3, 0, getStringResourceByName("measure_insulin_title"),cellFormat);
	             excelSheet.addCell(label);
	             label = new Label(4, 0, getStringResourceByName("measure_insulin2_title"),cellFormat);
	             excelSheet.addCell(label);
	             label = new Label(5, 0, getStringResourceByName("measure_heart_title"),cellFormat);
	             excelSheet.addCell(label);
	             label = new Label(6, 0, getStringResourceByName("measure_notes_title"),cellFormat);
	             excelSheet.addCell(label);
	             label = new Label(7, 0, getStringResourceByName("measure_aceton_title"),cellFormat);
	             excelSheet.addCell(label);
	             label = new Label(8, 0, getStringResourceByName("measure_glycated_title"),cellFormat);
	             excelSheet.addCell(label);
	             int i=1;
	             for (Measure measure : records) {
	            	//Enter data
	            	String strdate = xlsdf.format(measure.getDate());
	            	label = new Label(0, i, strdate);
		            excelSheet.addCell(label);
					
	        		int valueColumnCol=1;
					double dval = measure.getValue();
		        	// A zero value is written as an empty text cell. Other values are converted to
		        	// the stored unit and written as numeric cells, so spreadsheets can calculate
		        	// with them.
		        	if (dval==0){
		        		//no glycemia value: empty cell
		        		excelSheet.addCell(new Label(valueColumnCol, i, ""));
		        	}else{
		        		if (measureUnit==Constants.UNIT2){dval = (float) Measure.convertToAnotherUnit(dval, 2 ); }
		        		else if (measureUnit==Constants.UNIT3){dval = (float) Measure.convertToAnotherUnit(dval, 3 );}
		        		excelSheet.addCell(new jxl.write.Number(valueColumnCol, i, dval));
		        	}

		            String translatedSlot = measure.getLocalizedString(MainActivity.getContext(),"slot");
		            label = new Label(2, i, translatedSlot );
		            excelSheet.addCell(label);
		            
		            label = new Label(3, i, measure.getInsulin()+"" );
		            excelSheet.addCell(label);
		            label = new Label(4, i, measure.getInsulin2()+"" );
		            excelSheet.addCell(label);
		            label = new Label(5, i, measure.getHeart());
		            excelSheet.addCell(label);
		            label = new Label(6, i, measure.getNotes());
		            excelSheet.addCell(label);
		            label = new Label(7, i, measure.getAceton()+"");
		            excelSheet.addCell(label);
		            label = new Label(8, i, measure.getGlycated()+"");
		            excelSheet.addCell(label);
		            i++;
	             }
	             workbook.write();
	             workbook.close();
	             String conf = "Fichier enregistre "+file.toString();
	             Log.i(LOG_TAG,conf);
        		 return(file.toString()); //#return
	          
	         } catch (Exception e) { 
	        	 String err = "Exception Writing XLS file "+e.getMessage(); 
	        	 Log.i(LOG_TAG,err);
	        	 return(""); 
	        }
	         	
    	}
        
         return("");
   } 
    
    
    /**
     * Reads a UTF-8 CSV file, validates its header, and upserts each data row by its _id. It
     * returns the number of rows handed to upsertMeasure; an IOException is logged and stops the
     * import at that point.
     */
    public static int importCSVMeasurements(String filePath){
    	Log.i(LOG_TAG, "importCSVMeasurements "+filePath);
		int mesurescount=0;
		CSVReader reader = null;
    	int colMatching = 0;
		
		try {
		    InputStream is = new FileInputStream(filePath);
		    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is, "UTF-8"),1024*256);
		    reader = new CSVReader(bufferedReader,',','"');
			 String nextLine[];
	        // The first line must be the header. A 0 result rejects the whole file, and otherwise
	        // the value tells fromCsvLine how the columns map.
	        colMatching = Measure.checkCSVHeader(reader.readNext());
	        Log.i(LOG_TAG, "checkCSVHeader: "+colMatching);
			
			if (colMatching!=0) {
		    	while ((nextLine = reader.readNext()) != null) 
		    	{
		    		// Lines with fewer than seven fields are logged and skipped without affecting
		    		// the count.
		    		if (nextLine.length>=7){
			    		Measure m = Measure.fromCsvLine(nextLine,colMatching);
			    		// Each row opens and closes its own connection through upsertMeasure, and
			    		// re-importing the same file updates those rows instead of duplicating
			    		// them.
			    		upsertMeasure(m);
						mesurescount++;
		    		}else{
		    			Log.e("MEASURES.CSV", nextLine.length+" cols in CSV - Line Error (not 8 or 9 our 11 columns): "+nextLine);
		    		}
		    	}
			} else {
				Log.e("MEASURES.CSV", "WRONG HEADER CSV");
			}
	   
	    	reader.close();
	    	bufferedReader.close();
	    	is.close();
		} 
		catch (IOException e) 
		{
			Log.e("importing",e.getMessage());
		}
		return mesurescount;
    }
    
    
    /**
     * Same import as the file-path version, but the stream comes from the content resolver, so
     * document and content URIs work too.
     */
    public static int importCSVMeasurements(Uri filePath){
    	Log.i(LOG_TAG, "importCSVMeasurements "+filePath.getPath());
		int mesurescount=0;
		CSVReader reader = null;
    	int colMatching = 0;
    	
		try {
			InputStream is = MainActivity.getContext().getContentResolver().openInputStream(filePath);
		    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is, "UTF-8"),1024*256);
		    reader = new CSVReader(bufferedReader,',','"');
			 String nextLine[];
	        colMatching = Measure.checkCSVHeader(reader.readNext());
	        Log.i(LOG_TAG, "checkCSVHeader: "+colMatching);
			
			if (colMatching!=0) {
		    	while ((nextLine = reader.readNext()) != null) 
		    	{
		    		if (nextLine.length>=7){
			    		Measure m = Measure.fromCsvLine(nextLine,colMatching);
			    		upsertMeasure(m);
						mesurescount++;
		    		}else{
		    			Log.e("MEASURES.CSV", nextLine.length+" cols in CSV - Line Error (not 8 or 9 our 11 columns): "+nextLine);
		    		}
		    	}
			} else {
				Log.e("MEASURES.CSV", "WRONG HEADER CSV");
			}
	   
	    	reader.close();
	    	bufferedReader.close();
	    	is.close();
		} 
		catch (IOException e) 
		{
			Log.e("importing",e.getMessage());
		}
		return mesurescount;
    }
    
    
    
    
    /**
     * Walks from newest to oldest and stops at the first measure with a positive value. If none
     * qualifies, the oldest measure is returned, because the last row visited stays assigned; null
     * comes back only for an empty table.
     */
    public static  Measure getLastMeasureWithGlycemia(){
    	Cursor cursor = null;
		DatabaseHelper databaseHelper = new DiabeteDAL().new DatabaseHelper(MainActivity.getContext());
		SQLiteDatabase database = databaseHelper.getReadableDatabase();
		cursor = database.query(kTableNameMeasure, measureFields(), null, null, null, null, "date desc");
		Measure measure=null;
		if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				measure = cursorToMeasure(cursor);
				if (measure.getValue()>0) {
				  break; //Break at first occurence of value
				}
				cursor.moveToNext();
			}
			// make sure to close the cursor
			cursor.close();
		}
		database.close();
    	return measure;
    }
    
    /**
     * Same walk as getLastMeasureWithGlycemia, testing aceton. With no positive aceton, the oldest
     * measure comes back.
     */
    public static  Measure getLastMeasureWithAceton(){
    	Cursor cursor = null;
		DatabaseHelper databaseHelper = new DiabeteDAL().new DatabaseHelper(MainActivity.getContext());
		SQLiteDatabase database = databaseHelper.getReadableDatabase();
		cursor = database.query(kTableNameMeasure, measureFields(), null, null, null, null, "date desc");
		Measure measure=null;
		if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				measure = cursorToMeasure(cursor);
				if (measure.getAceton()>0) {
				  break; //Break at first occurence of value
				}
				cursor.moveToNext();
			}
			// make sure to close the cursor
			cursor.close();
		}
		database.close();
    	return measure;
    }
    
    /**
     * Same walk again, testing glycated. Unlike getLatestGlycated, it returns the whole measure
     * rather than the value.
     */
    public static  Measure getLastMeasureWithGlycated(){
    	Cursor cursor = null;
		DatabaseHelper databaseHelper = new DiabeteDAL().new DatabaseHelper(MainActivity.getContext());
		SQLiteDatabase database = databaseHelper.getReadableDatabase();
		cursor = database.query(kTableNameMeasure, measureFields(), null, null, null, null, "date desc");
		Measure measure=null;
		if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				measure = cursorToMeasure(cursor);
				if (measure.getGlycated()>0) {
				  break; //Break at first occurence of value
				}
				cursor.moveToNext();
			}
			// make sure to close the cursor
			cursor.close();
		}
		database.close();
    	return measure;
    }
    
	//========================================================================================================================
	//======================================= DatabaseHelper =======================================================================  
   public static String DB_NAME = "diabete.sqlite";
	
	/**
	 * Opens the single database file named by DB_NAME. Its schema comes from a bundled copy made
	 * by createDataBase, and columns are added later by the migrate methods.
	 */
	public class DatabaseHelper extends SQLiteOpenHelper {
		
		private SQLiteDatabase myDataBase; 
		
		private final Context mCtx;
		
		//use to create DB (copy it)
		String DBFullPath;
		private String LOG_TAG = "DatabaseHelper";

		public DatabaseHelper(Context context) {
			// Helper version 1 never changes, so SQLiteOpenHelper never calls onUpgrade. Schema
			// changes go through migrateDB and the dbVersion field instead.
			super(context, DB_NAME, null, 1);
			mCtx=context; 
			DBFullPath = context.getDatabasePath(DB_NAME).getPath();
		}
		
		/**
		 * Left empty because the tables come from the copied database file rather than from SQL
		 * run here.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
		
		@Override
		public  void onOpen(SQLiteDatabase db) {
			 // Running with write-ahead logging off keeps the data in the single database file,
			 // without separate -wal and -shm side files.
			 super.onOpen(db);
			 // Then disable WAL.
			 db.disableWriteAheadLogging();
		 }
		
		
		/**
		 * Copies the bundled database to the database path if it does not exist yet.
		 * */
		public void createDataBase() throws IOException{		 
			// The copy happens only when no file exists at DBFullPath. An existing database is
			// left as it is.
			boolean dbExist = DGUtil.checkDataBaseExist(DBFullPath);
			if(dbExist){
				Log.i(LOG_TAG,"do nothing - database is already existing");
			}else{ 
				Log.i(LOG_TAG,"copy database since it's not existing");
				// Opening and closing once makes the helper create the database file and its
				// folder at DBFullPath, which the copy then overwrites.
				this.getReadableDatabase().close();
				try {
					DGUtil.copyDatabase(mCtx,DBFullPath, DB_NAME);
					Log.i(LOG_TAG,"Copy database done");
				} catch (IOException e) {
					Log.i(LOG_TAG,"Exception copy databse "+e.getLocalizedMessage());
				}
			}
		}	
		
		/**
		 * Closes myDataBase when it is set, then lets SQLiteOpenHelper close its own connection.
		 */
		@Override
		public synchronized void close() {
			if(myDataBase != null)
				myDataBase.close();

			super.close();
		}
		
	}

}
