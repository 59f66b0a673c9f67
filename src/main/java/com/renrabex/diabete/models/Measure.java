/*
 * Holds one reading stored in g/l, with its time, slot, notes, two insulin values and heart,
 * aceton and glycated fields, and supplies the conversions and text formats used to show it. The
 * conversion methods map g/l to mg/dl (times 100) or mmol/l (divided by 0.18) and back, and the
 * display helpers format the converted number with a unit string from resources. CSV import runs
 * checkCSVHeader on the header to get a platform code, then fromCsvLine on each row with that
 * code. Static helpers also give the first and last second of a day.
 */
package com.renrabex.diabete.models;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.renrabex.diabete.Constants;
import com.renrabex.diabete.R;
import com.renrabex.lib.DGUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Measure
{
	/**
	 * -1 after the no-arg constructor; fromCsvLine sets it from the first column.
	 */
	int _id;
	/**
	 * Must be non-null before getReadableDate, display or getLocalizedString with key "date",
	 * since each formats it.
	 */
	Date date;
	/**
	 * Kept in g/l; every conversion and display helper here treats it as such.
	 */
	double value;
	/**
	 * getLocalizedString reads the measureslot array at slot + 1, and isBeforeMeal and isAfterMeal
	 * compare it with the Constants slot codes.
	 */
	int slot;
	String notes;
	double insulin;
	double insulin2;
	String heart;
	double aceton;
	double glycated;

	// Getters and Setters
	public int get_id()
	{
		return _id;
	}

	public void set_id(int _id)
	{
		this._id = _id;
	}

	public Date getDate()
	{
		return date;
	}

	public void setDate(Date date)
	{
		this.date = date;
	}

	public double getValue()
	{
		return value;
	}

	public void setValue(double value)
	{
		this.value = value;
	}

	public int getSlot()
	{
		return slot;
	}

	public void setSlot(int slot)
	{
		this.slot = slot;
	}

	public String getNotes()
	{
		return notes;
	}

	public void setNotes(String notes)
	{
		this.notes = notes;
	}

	public double getInsulin()
	{
		return insulin;
	}

	public void setInsulin(double insulin)
	{
		this.insulin = insulin;
	}

	public double getInsulin2()
	{
		return insulin2;
	}

	public void setInsulin2(double insulin2)
	{
		this.insulin2 = insulin2;
	}

	public String getHeart() { return heart; }

	public void setHeart(String heart) {
		this.heart = heart;
	}

	public double getAceton() { return aceton; }

	public void setAceton(double aceton) {
		this.aceton = aceton;
	}

	public double getGlycated() {
		return glycated;
	}

	public void setGlycated(double glycated) {
		this.glycated = glycated;
	}

	// Constructors
	public Measure(int id)
	{
		this._id = id;
	}

	public Measure()
	{
		this._id = -1;
	}

	//
	// Methods (into class)
	//
	public String getLocalizedString(Context context, String key)
	{
		// Only "slot" and "date" produce text: "date" returns the date as dd/MM/yyyy HH:mm, "slot"
		// returns the measureslot entry at slot + 1 (slot 0 reads entry 1), and any other key
		// returns an empty string.
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.FRENCH);
		Resources res = context.getResources();
		String slotText = "";
		String valueText = "";

		if (key == "slot")
		{
			String[] itemArray = res.getStringArray(R.array.measureslot);
			slotText = itemArray[slot + 1];
		}

		if (key == "date")
		{
			valueText = sdf.format(date);
			return (valueText);
		}

		return (slotText);
	}

	/**
	 * Uses the device default locale, unlike the French locale used elsewhere here, so day and
	 * month names follow the device language.
	 */
	public String getReadableDate()
	{
		SimpleDateFormat sdf = new SimpleDateFormat("EE dd MMM yyyy HH:mm");
		return(sdf.format(date));
	}

	/**
	 * The value is logged in g/l with two decimals and the date through getReadableDate, so date
	 * must be set.
	 */
	public void display()
	{
		Log.i("Measure",
				"_id:" + this._id + " date:" + this.getReadableDate() + " value [g/l]:"
						+ String.format("%.2f", value) + " slot:" + slot + " notes:" + notes
						+ " insulin:" + insulin + " insulin2:" + insulin2 + " heart:" + heart
						+ " aceton:" + aceton + " glycated:" + glycated);
	}

	/**
	 * Unit 2 multiplies the stored g/l value by 100 and unit 3 divides it by 0.18, e.g. 1.26 g/l
	 * gives 126 mg/dl or 7.0 mmol/l; any other code returns the value unchanged.
	 */
	public double convertToAnotherUnit(int selectedUnit)
	{
		double valueInVeryFirstUnit = this.getValue(); // value should be in g/l
		if (selectedUnit == 2) // mg/dl
		{
			return (valueInVeryFirstUnit * 100.0); // now in mg/dl
		}
		else if (selectedUnit == 3) // mmol/l
		{
			return (valueInVeryFirstUnit / 0.18);  // now in mmol/l
		}
		else // g/l
		{
			return (valueInVeryFirstUnit);
		}
	}

	/**
	 * Decimals depend on the unit: none for mg/dl, one for mmol/l, two for g/l, so 1.26 g/l prints
	 * 126, 7.0 or 1.26 followed by the resource unit. String.format uses the default locale, so
	 * the decimal separator may be a comma.
	 */
	public String getValueWithUnit(Context context, int selectedUnit)
	{
		Resources res = context.getResources();
		String valueWithUnit = getValue()+"";

		if (selectedUnit == Constants.UNIT2) // mg/dl
		{
			String unit = res.getString(R.string.measure_unit2);
			valueWithUnit = String.format("%.0f ", convertToAnotherUnit(2)) + unit;
		}
		else if (selectedUnit == Constants.UNIT3) // mmol/l
		{
			String unit = res.getString(R.string.measure_unit3);
			valueWithUnit = String.format("%.1f ", convertToAnotherUnit(3)) + unit;
		}
		else // g/l
		{
			String unit = res.getString(R.string.measure_unit1);
			valueWithUnit = String.format("%.2f ", getValue()) + unit;
		}
		return (valueWithUnit);
	}

	//
	// static methods
	//
	public static String getValueStr(int selectedUnit, double valueInVeryFirstUnit)
	{
		// Same rounding as getValueWithUnit but for any g/l value and without the unit text, e.g.
		// 0.9 gives 90, 5.0 or 0.90.
		if (selectedUnit == Constants.UNIT2) // mg/dl
		{
			return String.format("%.0f", convertToAnotherUnit(valueInVeryFirstUnit, 2));
		}
		else if (selectedUnit == Constants.UNIT3) // mmol/l
		{
			return String.format("%.1f", convertToAnotherUnit(valueInVeryFirstUnit, 3));
		}
		else // g/l
		{
			return String.format("%.2f", valueInVeryFirstUnit);
		}
	}

	/**
	 * Static form of the instance conversion, with the same codes and factors.
	 */
	public static double convertToAnotherUnit(double valueInVeryFirstUnit, int selectedUnit)
	{
		if (selectedUnit == 2) // mg/dl
		{
			return (valueInVeryFirstUnit * 100.0); // now in mg/dl
		}
		else if (selectedUnit == 3) // mmol/l
		{
			return (valueInVeryFirstUnit / 0.18);  // now in mmol/l
		}
		else // g/l
		{
			return (valueInVeryFirstUnit);
		}
	}

	/**
	 * Inverse of convertToAnotherUnit: 126 mg/dl divided by 100 and 7.0 mmol/l times 0.18 both
	 * give 1.26 g/l; unrecognised codes are treated as g/l already.
	 */
	public static double convertFromAnotherUnit(double valueInSecondaryUnit, int secondaryUnit)
	{
		if (secondaryUnit == 2) // mg/dl
		{
			return (valueInSecondaryUnit / 100.0); // now in g/l
		}
		else if (secondaryUnit == 3) // mmol/l
		{
			return (valueInSecondaryUnit * 0.18);  // now in g/l
		}
		else // already in g/l
		{
			return (valueInSecondaryUnit);
		}
	}

	/**
	 * Static form of getValueWithUnit for a raw g/l value, with the same decimals per unit.
	 */
	public static String getValueWithUnit(Context context, int selectedUnit, double valueInVeryFirstUnit)
	{
		Resources res = context.getResources();
		String valueWithUnit = valueInVeryFirstUnit+"";

		if (selectedUnit == Constants.UNIT2) // mg/dl
		{
			String unit = res.getString(R.string.measure_unit2);
			valueWithUnit = String.format("%.0f ", convertToAnotherUnit(valueInVeryFirstUnit, 2)) + unit;
		}
		else if (selectedUnit == Constants.UNIT3) // mmol/l
		{
			String unit = res.getString(R.string.measure_unit3);
			valueWithUnit = String.format("%.1f ", convertToAnotherUnit(valueInVeryFirstUnit, 3)) + unit;
		}
		else // g/l
		{
			String unit = res.getString(R.string.measure_unit1);
			valueWithUnit = String.format("%.2f ", valueInVeryFirstUnit) + unit;
		}
		return (valueWithUnit);
	}

	/**
	 * Coarser rounding: no decimals for mg/dl and mmol/l, one for g/l, so 1.26 g/l gives 126, 7 or
	 * 1.3 plus the unit.
	 */
	public static String getValueRoundedWithUnit(Context context, int selectedUnit, double valueInVeryFirstUnit)
	{
		Resources res = context.getResources();
		String valueWithUnit = valueInVeryFirstUnit+"";

		if (selectedUnit == Constants.UNIT2) // mg/dl
		{
			String unit = res.getString(R.string.measure_unit2);
			valueWithUnit = String.format("%.0f ", convertToAnotherUnit(valueInVeryFirstUnit, 2)) + unit;
		}
		else if (selectedUnit == Constants.UNIT3) // mmol/l
		{
			String unit = res.getString(R.string.measure_unit3);
			valueWithUnit = String.format("%.0f ", convertToAnotherUnit(valueInVeryFirstUnit, 3)) + unit;
		}
		else // g/l
		{
			String unit = res.getString(R.string.measure_unit1);
			valueWithUnit = String.format("%.1f ", valueInVeryFirstUnit) + unit;
		}
		return (valueWithUnit);
	}

	/**
	 * One decimal for mg/dl and mmol/l and two for g/l, e.g. 126.0, 7.0 or 1.26 with the unit,
	 * then the measure's readable date in parentheses, so that date must not be null.
	 */
	public static String getValueRoundedWithUnitAndDate(Context context, int selectedUnit, Measure measure)
	{
		Resources res = context.getResources();
		double valueInVeryFirstUnit = measure.getValue();
		String valueWithUnit = valueInVeryFirstUnit+"";

		if (selectedUnit == Constants.UNIT2) // mg/dl
		{
			String unit = res.getString(R.string.measure_unit2);
			valueWithUnit = String.format("%.1f ", convertToAnotherUnit(valueInVeryFirstUnit, 2)) + unit;
		}
		else if (selectedUnit == Constants.UNIT3) // mmol/l
		{
			String unit = res.getString(R.string.measure_unit3);
			valueWithUnit = String.format("%.1f ", convertToAnotherUnit(valueInVeryFirstUnit, 3)) + unit;
		}
		else // g/l
		{
			String unit = res.getString(R.string.measure_unit1);
			valueWithUnit = String.format("%.2f ", valueInVeryFirstUnit) + unit;
		}
		valueWithUnit += " (" + measure.getReadableDate() + ")";
		return (valueWithUnit);
	}

	/**
	 * Columns 0 to 4 are id, epoch milliseconds, g/l value, slot and insulin in every layout; the
	 * row length selects the rest: 8 adds heart and notes, 9 puts insulin2 before them, 11 also
	 * adds aceton and glycated, and any other length keeps only the first five. The last column of
	 * each layout is not read. A non-numeric field throws NumberFormatException, and fewer than
	 * five columns throws ArrayIndexOutOfBoundsException.
	 */
	public static Measure fromCsvLine(String values[], int paltformId)
	{
		Measure measure = new Measure();
		measure.set_id(Integer.parseInt(values[0]));
		measure.setDate(new Date(Long.parseLong(values[1])));
		measure.setValue(Double.parseDouble(values[2]));
		// paltformId is the code from checkCSVHeader: 2 stores the raw slot minus one (raw 3
		// becomes 2), 1 and 3 keep it, and any other value leaves the slot at 0.
		int rawSlot = Integer.parseInt(values[3]);
		if (paltformId == 1) { measure.setSlot(rawSlot); }
		if (paltformId == 2) { measure.setSlot(rawSlot-1); }
		if (paltformId == 3) { measure.setSlot(rawSlot); }
		measure.setInsulin(Double.parseDouble(values[4]));
		if (values.length == 8)
		{
			measure.setHeart(values[5]);
			measure.setNotes(DGUtil.getStringOrEmpty(values[6]));
		}
		else if (values.length == 9)
		{
			measure.setInsulin2(Double.parseDouble(values[5]));
			measure.setHeart(values[6]);
			measure.setNotes(DGUtil.getStringOrEmpty(values[7]));
		}
		else if (values.length == 11)
		{
			measure.setInsulin2(Double.parseDouble(values[5]));
			measure.setHeart(values[6]);
			measure.setNotes(DGUtil.getStringOrEmpty(values[7]));
			measure.setAceton(Double.parseDouble(values[8]));
			measure.setGlycated(Double.parseDouble(values[9]));
		}
		return(measure);
	}

	//
	// static methods
	//
	public static int checkCSVHeader(String[] headerArray)
	{
		// Check header with 8 values
		if (headerArray.length == 8)
		{
			// Returns 1, 2 or 3 only when every column name matches the layout for this length and
			// the last column is android, iphone or wp; a misnamed column, an unknown platform
			// name or a length other than 8, 9 or 11 ends at the final return of 0. This code is
			// the platform argument fromCsvLine expects.
			if (!headerArray[0].equals("_id")) { return 0; }
			if (!headerArray[1].equals("date")) { return 0; }
			if (!headerArray[2].equals("value")) { return 0; }
			if (!headerArray[3].equals("slot")) { return 0; }
			if (!headerArray[4].equals("insulin")) { return 0; }
			if (!headerArray[5].equals("heart")) { return 0; }
			if (!headerArray[6].equals("notes")) { return 0; }
			if (headerArray[7].equals("android")) { return 1; }
			if (headerArray[7].equals("iphone")) { return 2; }
			if (headerArray[7].equals("wp")) { return 3; }
		}

		// Check header with 9 values
		if (headerArray.length == 9)
		{
			if (!headerArray[0].equals("_id")) { return 0; }
			if (!headerArray[1].equals("date")) { return 0; }
			if (!headerArray[2].equals("value")) { return 0; }
			if (!headerArray[3].equals("slot")) { return 0; }
			if (!headerArray[4].equals("insulin")) { return 0; }
			if (!headerArray[5].equals("insulin2")) { return 0; }
			if (!headerArray[6].equals("heart")) { return 0; }
			if (!headerArray[7].equals("notes")) { return 0; }
			if (headerArray[8].equals("android")) { return 1; }
			if (headerArray[8].equals("iphone")) { return 2; }
			if (headerArray[8].equals("wp")) { return 3; }
		}

		// Check header with 11 values
		if (headerArray.length == 11)
		{
			if (!headerArray[0].equals("_id")) { return 0; }
			if (!headerArray[1].equals("date")) { return 0; }
			if (!headerArray[2].equals("value")) { return 0; }
			if (!headerArray[3].equals("slot")) { return 0; }
			if (!headerArray[4].equals("insulin")) { return 0; }
			if (!headerArray[5].equals("insulin2")) { return 0; }
			if (!headerArray[6].equals("heart")) { return 0; }
			if (!headerArray[7].equals("notes")) { return 0; }
			if (!headerArray[8].equals("aceton")) { return 0; }
			if (!headerArray[9].equals("glycated")) { return 0; }
			if (headerArray[10].equals("android")) { return 1; }
			if (headerArray[10].equals("iphone")) { return 2; }
			if (headerArray[10].equals("wp")) { return 3; }
		}

		return(0);
	}

	// static methods
	@SuppressLint("SimpleDateFormat")
	public static Date getFirstHourOfTheDay(Date dt)
	{
		// Builds midnight by formatting only the date part and parsing it back with 00:00:00
		// appended, in the default time zone; e.g. 14:35 on a given day becomes 00:00:00 of that
		// day. If parsing fails, the input date is returned unchanged.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.FRENCH);
		String oD = dateFormat.format(dt);
		oD += " 00:00:00";
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.FRENCH);

		Date createdDate = dt;
		try
		{
			createdDate = dateFormat.parse(oD);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return(createdDate);
	}

	@SuppressLint("SimpleDateFormat")
	public static Date getLastHourOfTheDay(Date dt)
	{
		// Same round trip ending at 23:59:59 with zero milliseconds, so a time from 23:59:59.001
		// onward on that day lies after the result.
		String oD = new SimpleDateFormat("yyyy-MM-dd", Locale.FRENCH).format(dt);
		oD += " 23:59:59";
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.FRENCH);

		Date createdDate = dt;
		try
		{
			createdDate = dateFormat.parse(oD);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return(createdDate);
	}

	//
	// Methods
	//
	public boolean isBeforeMeal()
	{
		// True only for the three before-meal slot codes; a slot equal to none of these nor the
		// three after-meal codes is false here and in isAfterMeal.
		if (getSlot() == Constants.MORNING_BEFORE || getSlot() == Constants.LUNCH_BEFORE || getSlot() == Constants.DINNER_BEFORE) { return true; }
		else { return false; }
	}

	public boolean isAfterMeal()
	{
		if (getSlot() == Constants.MORNING_AFTER || getSlot() == Constants.LUNCH_AFTER || getSlot() == Constants.DINNER_AFTER) { return true; }
		else { return false; }
	}
}
