/*
 * Checks DiabeteDAL's static data layer against Robolectric's database. It covers sample data
 * generation, CSV import from a file path, the date frames used for reports, date-range queries
 * and glucose unit conversion. From the assertions, frame 1 is last month, 2 this month, 3 last
 * week and 4 this week. Each frame starts at midnight, and the ends checked here fall one minute
 * before the next frame starts.
 */
package com.renrabex.diabete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import com.renrabex.diabete.dal.DiabeteDAL;
import com.renrabex.diabete.models.Measure;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DiabeteDALTest
{
	@Test
	public void sampleDataCoversLastAndThisMonthAndRemovalDropsSome()
	{
		DiabeteDAL.generateRandomMeasure();
		List<Measure> all = DiabeteDAL.getMeasures();
		Date start = DiabeteDAL.calculateStartDate(1);
		// Milliseconds from the start of last month to the end of this month, divided by the
		// 86400000 ms in a day and rounded so a daylight-saving hour or the final minute does not
		// cut off a day; two 30-day months give 60.
		long days = Math.round((DiabeteDAL.calculateEndDate(2).getTime() - start.getTime()) / 86400000.0);
		// Eight sample measures per day, so 60 days give 480; the first measure has slot -1 and
		// the last has slot 6.
		assertEquals(8 * days, all.size());
		assertTrue(!all.get(0).getDate().before(start));
		assertEquals(-1, all.get(0).getSlot());
		assertEquals(6, all.get(all.size() - 1).getSlot());
		DiabeteDAL.removeRandomMeasure();
		// Removal must drop at least one sample measure, but the test does not fix how many.
		assertTrue(DiabeteDAL.getMeasures().size() < all.size());
	}

	private static int importFile(String csv) throws Exception
	{
		File file = File.createTempFile("import", ".csv");
		Files.write(file.toPath(), csv.getBytes("UTF-8"));
		return DiabeteDAL.importCSVMeasurements(file.getPath());
	}

	@Test
	public void csvImportFromAPathChecksTheHeaderAndShiftsOneBasedSlots() throws Exception
	{
		// The header's last column decides acceptance: a file ending in palm imports 0, while the
		// same layout ending in iphone imports its full row and skips the two-field row.
		assertEquals(0, importFile("_id,date,value,slot,insulin,heart,notes,palm\n1,1765872000000,1.1,1,0,\"\",\"\"\n"));
		assertEquals(1, importFile("_id,date,value,slot,insulin,heart,notes,iphone\n1,1765872000000,1.1,1,2.5,\"\",\"x\"\nshort,row\n"));
		Measure m = DiabeteDAL.getMeasures().get(0);
		// The iPhone file's slot 1 is stored as 0, shifted from one-based, while its insulin of
		// 2.5 is kept.
		assertEquals(0, m.getSlot());
		assertEquals(2.5, m.getInsulin(), 0.001);
		assertEquals(1, importFile("_id,date,value,slot,insulin,insulin2,heart,notes,android\n1,1765872000000,1.3,1,1,3,\"\",\"\",\n"));
		// Only one measure is stored after the Android import, and it carries that row's insulin2
		// of 3.
		assertEquals(1, DiabeteDAL.getMeasures().size());
		assertEquals(3.0, DiabeteDAL.getMeasures().get(0).getInsulin2(), 0.001);
	}

	@Test
	public void framesRunFromMondayToSundayAndOverWholeMonths()
	{
		Calendar week = Calendar.getInstance();
		week.setTime(DiabeteDAL.calculateStartDate(4));
		assertEquals(Calendar.MONDAY, week.get(Calendar.DAY_OF_WEEK));
		assertEquals(0, week.get(Calendar.HOUR_OF_DAY));
		assertTrue(!week.getTime().after(new Date()) && week.getTime().getTime() > System.currentTimeMillis() - 7 * 86400000L);
		// The week frame ends 7 days minus one minute after Monday midnight: 604800000 - 60000 =
		// 604740000 ms.
		assertEquals(7 * 86400000L - 60000, DiabeteDAL.calculateEndDate(4).getTime() - week.getTimeInMillis());
		// The previous week starts seven days earlier, with one hour of tolerance for a
		// daylight-saving change.
		assertEquals(7 * 86400000L, week.getTimeInMillis() - DiabeteDAL.calculateStartDate(3).getTime(), 3600000);

		Calendar now = Calendar.getInstance();
		Calendar first = new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH), 1);
		assertEquals(first.getTime(), DiabeteDAL.calculateStartDate(2));
		// Last month's frame ends one minute before the first of this month.
		assertEquals(first.getTimeInMillis() - 60000, DiabeteDAL.calculateEndDate(1).getTime());
		first.add(Calendar.MONTH, -1);
		assertEquals(first.getTime(), DiabeteDAL.calculateStartDate(1));
	}

	@Test
	public void measuresOfAFrameIncludeBothEndDays()
	{
		Calendar day = new GregorianCalendar(2026, 0, 10, 0, 0, 0);
		for (int hour : new int[] {0, 23})
		{
			Measure m = new Measure();
			day.set(Calendar.HOUR_OF_DAY, hour);
			m.setDate(day.getTime());
			m.setNotes("");
			DiabeteDAL.createMeasure(m);
		}
		// Measures at 00:00 and 23:00 of the same day must both be found when that day is given as
		// both start and end, so the range covers the whole end day; the next day finds none.
		assertEquals(2, DiabeteDAL.getMeasureForDate(day.getTime(), day.getTime()).size());
		day.add(Calendar.DATE, 1);
		assertEquals(0, DiabeteDAL.getMeasureForDate(day.getTime(), day.getTime()).size());
	}

	@Test
	public void unitsConvertFromGramsPerLitre()
	{
		Context ctx = RuntimeEnvironment.getApplication();
		// The same 1.26 g/l reading is 126 in mg/dl and 7.0 in mmol/l, and converting those back
		// with unit codes 2 and 3 returns 1.26.
		assertEquals("1.26 g/l", Measure.getValueWithUnit(ctx, Constants.UNIT1, 1.26));
		assertEquals("126 mg/dl", Measure.getValueWithUnit(ctx, Constants.UNIT2, 1.26));
		assertEquals("7.0 mmol/l", Measure.getValueWithUnit(ctx, Constants.UNIT3, 1.26));
		assertEquals(1.26, Measure.convertFromAnotherUnit(7.0, 3), 0.001);
		assertEquals(1.26, Measure.convertFromAnotherUnit(126, 2), 0.001);
	}
}
