/*
 * Wraps the private preferences file "diabete_settings" with typed getters and setters, each
 * writing synchronously with commit. Chronos are turned into JSON by a Gson that stores dates as
 * millisecond counts, and each chrono sits under a key built from its id. The insulin name getters
 * fall back to the app's default titles when nothing has been saved.
 */
package com.renrabex.diabete;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.renrabex.diabete.models.Chrono;

import java.util.Date;

/**
 * Settings and saved chronos, kept in the app's shared preferences. A chrono is stored whole
 * (state, start time in milliseconds, duration) so that a running one comes back as it was.
 */
public class PermanentStorageService
{
	private static final String PREFS_NAME = "diabete_settings";
	/**
	 * A Date is written as its millisecond count and read back from it, so a saved chrono's start
	 * time returns as the same exact number.
	 */
	private static final Gson gson = new GsonBuilder()
			.registerTypeAdapter(Date.class, (JsonSerializer<Date>) (date, type, ctx) -> new JsonPrimitive(date.getTime()))
			.registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, type, ctx) -> new Date(json.getAsLong()))
			.create();

	private final Context mCtx;
	private final SharedPreferences prefs;

	public PermanentStorageService(Context context)
	{
		mCtx = context;
		// The same named file backs every instance, so two instances see the same values.
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * A missing key reads as 0. For _MeasureUnit, 0 also means unit 0, g/l.
	 */
	public int GetIntValue(String key) { return prefs.getInt(key, 0); }

	public int GetIntValue(String key, int defaultValue) { return prefs.getInt(key, defaultValue); }

	public float GetFloatValue(String key, float defaultValue) { return prefs.getFloat(key, defaultValue); }

	public long GetLongValue(String key) { return prefs.getLong(key, 0); }

	public String GetStringValue(String key) { return prefs.getString(key, ""); }

	/**
	 * commit writes before returning; its success flag is ignored.
	 */
	public void SaveIntValue(String key, int value) { prefs.edit().putInt(key, value).commit(); }

	public void SaveFloatValue(String key, float value) { prefs.edit().putFloat(key, value).commit(); }

	public void SaveLongValue(String key, long value) { prefs.edit().putLong(key, value).commit(); }

	public void SaveStringValue(String key, String value) { prefs.edit().putString(key, value).commit(); }

	public Chrono GetChrono(int id)
	{
		// There is one key per chrono: id 2, for example, is stored under _ChronoState2. A null
		// result means no chrono was saved for that id.
		String json = prefs.getString("_ChronoState" + id, null);
		return (json == null) ? null : gson.fromJson(json, Chrono.class);
	}

	public void SaveChrono(Chrono chrono) { SaveStringValue("_ChronoState" + chrono.getId(), gson.toJson(chrono)); }

	public void DeleteChrono(int id) { prefs.edit().remove("_ChronoState" + id).commit(); }

	public String getInsulinName1()
	{
		String name = GetStringValue("_InsulinName1");
		// An empty saved name, or no saved name, falls back to the default insulin title.
		return name.length() > 0 ? name : mCtx.getString(R.string.measure_insulin_title);
	}

	public String getInsulinName2()
	{
		String name = GetStringValue("_InsulinName2");
		return name.length() > 0 ? name : mCtx.getString(R.string.measure_insulin2_title);
	}
}
