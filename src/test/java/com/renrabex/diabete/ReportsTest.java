/*
 * Exercises the reports tab: week and detailed tables, charts, premium trends, statistics and
 * HbA1c estimate, spreadsheet and CSV export with mailing, import help, and the viewer's
 * save-and-send. Tests seed measures directly through DiabeteDAL, build the main screen with
 * reports(), then open() a group and child of the tab's expandable list. Each test then reads the
 * html extra of the started viewer intent, a toast, a dialog, or a file written to the TEMP
 * folder. setUp runs async tasks inline, points external storage at Constants.SDCARD with write
 * permission, empties TEMP, and stores the unit that the tests read as mg/dl.
 */
package com.renrabex.diabete;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.renrabex.diabete.act.ContactAddActivity;
import com.renrabex.diabete.act.ExtraActivity;
import com.renrabex.diabete.act.ExtraDetailActivity;
import com.renrabex.diabete.dal.DiabeteDAL;
import com.renrabex.diabete.models.Contact;
import com.renrabex.diabete.models.Measure;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jxl.Sheet;
import jxl.Workbook;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest
{
	/**
	 * H is one hour and DAY one day, both in milliseconds.
	 */
	static final long H = 3600000L, DAY = 24 * H;
	File temp;
	ExtraActivity frag;
	Date monday;
	long lastMonth;

	@Before
	public void setUp()
	{
		Constants.setInAppPremiumPurchased(false);
		Constants.setInAppNoAdsPurchased(false);
		// Running the task executor's work directly on the calling thread means exports and page
		// builds are complete when a tap returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowEnvironment.setExternalStorageDirectory(Paths.get(Constants.SDCARD));
		// The folder where the exports and the saved viewer page are written.
		temp = new File(Constants.SDCARD, "TEMP");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		File[] old = temp.listFiles();
		// Leftover files are deleted so that each export leaves exactly one matching file;
		// listFiles gives null while the folder does not exist.
		for (int i = 0; old != null && i < old.length; i++) old[i].delete();
		// With this unit every stored value appears multiplied by 100, so 2.0 is shown as 200 and
		// 0.5 as 50.
		new PermanentStorageService(RuntimeEnvironment.getApplication()).SaveIntValue("_MeasureUnit", Constants.UNIT2);
		monday = DiabeteDAL.calculateStartDate(4);
		// Noon on the tenth day of the frame given by calculateStartDate(1).
		lastMonth = DiabeteDAL.calculateStartDate(1).getTime() + 9 * DAY + 12 * H;
	}

	@After
	public void tearDown()
	{
		Constants.setInAppPremiumPurchased(false);
		Constants.setInAppNoAdsPurchased(false);
	}

	private Measure measure(long time, int slot, double value, String notes)
	{
		Measure m = new Measure();
		m.setDate(new Date(time));
		m.setSlot(slot);
		m.setValue(value);
		m.setNotes(notes);
		m.setHeart("");
		return m;
	}

	/** this week: Monday 8h before breakfast 2.0 g/l (high, with insulin), 10h after breakfast 0.5 (low); last month: the 10th. */
	private void seed()
	{
		Measure m = measure(monday.getTime() + 8 * H, Constants.MORNING_BEFORE, 2.0, "pizza");
		// The two doses appear in the detailed table as 4.0 and 2.0.
		m.setInsulin(4);
		m.setInsulin2(2);
		DiabeteDAL.createMeasure(m);
		DiabeteDAL.createMeasure(measure(monday.getTime() + 10 * H, Constants.MORNING_AFTER, 0.5, ""));
		DiabeteDAL.createMeasure(measure(lastMonth, Constants.LUNCH_BEFORE, 1.2, "old"));
	}

	/** the home screen asks the store (unpaid) first; premium is then set by the test's own call */
	private void reports(boolean premium)
	{
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		// Premium is set only after the main screen has started and idled, so the tab is built
		// with the value the test chooses.
		Constants.setInAppPremiumPurchased(premium);
		main.findViewById(R.id.btnTabReports).performClick();
		idle();
		frag = (ExtraActivity) main.getSupportFragmentManager().findFragmentById(R.id.tabcontent);
		// Clears whatever the launch started, so open() returns only the intent the tapped child
		// produces.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** expands the group, taps the child, returns the activity it started (null if none) */
	private Intent open(int group, int child)
	{
		ExpandableListView lv = frag.getView().findViewById(R.id.extra_list);
		lv.expandGroup(group);
		// Converts the packed group and child into a flat list position, which depends on which
		// groups are expanded, and passes no view and id 0.
		lv.performItemClick(null, lv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
		idle();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private String html(int group, int child)
	{
		Intent i = open(group, child);
		assertEquals(ExtraDetailActivity.class.getName(), i.getComponent().getClassName());
		return i.getStringExtra("html");
	}

	private static boolean click(View v, String text)
	{
		// Depth-first search that clicks the first TextView whose text matches and returns the
		// result of that click.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v.performClick();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (click(((ViewGroup) v).getChildAt(i), text)) return true;
		return false;
	}

	private void pickInLatestDialog(String text)
	{
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		// The searched text is the failure message, so a missing entry is named in the report.
		assertTrue(text, click(d.getWindow().getDecorView(), text));
		idle();
	}

	private File exported(String ext)
	{
		// Only files starting with MEAS_ and ending in the given extension count; exactly one is
		// expected, which depends on setUp emptying the folder.
		File[] f = temp.listFiles((dir, name) -> name.startsWith("MEAS_") && name.endsWith(ext));
		assertEquals(1, f.length);
		return f[0];
	}

	private void addContact(String name, String email)
	{
		Contact c = new Contact(0);
		c.setName(name);
		c.setEmail(email);
		c.setPhone("");
		DiabeteDAL.createContact(c);
	}

	private String str(int id)
	{
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void weekTableShowsValuesInDayRowAndSlotColumnRedAboveBlueBelow()
	{
		seed();
		reports(false);
		// The day label uses the dd-MM-yy pattern. The expected cells are the slot with no value
		// ("-"), then 200 marked red as too high and 50 marked blue as too low.
		String day = new SimpleDateFormat("dd-MM-yy", Locale.FRENCH).format(monday);
		String cell = "<td><div align=\"center\">";
		assertTrue(html(0, 0).contains(day + "</text></svg></td>\n" + cell + "-</div></td>\n"
				+ cell + "<red>200</red></div></td>\n" + cell + "<blue>50</blue></div></td>\n"));
	}

	@Test
	public void detailedTableShowsInsulinColumnsAndNotes()
	{
		seed();
		reports(false);
		String html = html(1, 0);
		// The insulin cells span two table rows each.
		assertTrue(html.contains("<td rowspan=2 class=\"tdInsulin\">4.0</td>"));
		assertTrue(html.contains("<td rowspan=2 class=\"tdInsulin2\">2.0</td>"));
		assertTrue(html.contains("<p>pizza</p>"));
		assertTrue(html.contains("200 mg/dl"));
	}

	@Test
	public void chartPageHoldsEachSlotsPoints()
	{
		seed();
		// Twelve hours before this week's Monday falls on the previous week, so that point must
		// show in the chart of group 2, child 1 and not in child 0.
		long sunday = monday.getTime() - 12 * H; // the last day of last week
		DiabeteDAL.createMeasure(measure(sunday, Constants.LUNCH_BEFORE, 1.2, ""));
		reports(false);
		assertTrue(html(2, 1).contains("[" + sunday + ","));
		String html = html(2, 0);
		// Chart points are written as [time in milliseconds, value in mg/dl].
		assertTrue(html.contains("[" + (monday.getTime() + 8 * H) + ",200.0]"));
		assertTrue(html.contains("[" + (monday.getTime() + 10 * H) + ",50.0]"));
		assertFalse(html.contains("COM_RENRABEX"));
		assertTrue(html(2, 3).contains("[" + lastMonth + ","));
	}

	@Test
	public void emptyFrameSaysNoMeasureWithItsCount()
	{
		seed();
		reports(false);
		// Group 0, child 1 has no measures, so nothing is started and a toast reports the count 0.
		assertNull(open(0, 1));
		assertEquals(str(R.string.no_measure) + " 0", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void premiumTrendsOpenInViewer()
	{
		seed();
		reports(true);
		String trend = html(3, 1);
		assertTrue(trend.contains("[" + (monday.getTime() + 8 * H) + ",200.0]"));
		assertFalse(trend.contains("COM_RENRABEX"));
		assertTrue(html(3, 2).contains(",125.0]"));
	}

	@Test
	public void premiumStatisticsGiveMinAvgMaxPerSlotTodayIncluded()
	{
		long today = DiabeteDAL.calculateStartDate(5).getTime();
		// 2.4 today and 1.2 yesterday, both after dinner, give min 120, average (120 + 240) / 2 =
		// 180 and max 240.
		DiabeteDAL.createMeasure(measure(today + 12 * H, Constants.DINNER_AFTER, 2.4, ""));
		DiabeteDAL.createMeasure(measure(today - DAY + 12 * H, Constants.DINNER_AFTER, 1.2, ""));
		reports(true);
		String html = html(4, 0);
		assertTrue(html.startsWith("<h3>" + str(R.string.analysis_last2days)));
		assertTrue(html.contains("<td>After dinner</td><td><div align=\"center\">120</div></td><td><div align=\"center\">180</div></td><td><div align=\"center\">240</div></td>"));
	}

	@Test
	public void premiumHba1cEstimateFromLast30Days()
	{
		long today = DiabeteDAL.calculateStartDate(5).getTime();
		List<Measure> list = new ArrayList<>();
		// Thirty days times four slots gives 120 readings of 1.6, that is 160 mg/dl, from which
		// the page estimates 6.7%.
		for (int d = 1; d <= 30; d++)
			for (int slot = 0; slot < 4; slot++)
				list.add(measure(today - d * DAY + (8 + 2 * slot) * H, slot, 1.6, ""));
		DiabeteDAL.addMeasureList(list);
		reports(true);
		assertTrue(html(4, 1).contains("<b>6.7%</b>"));
		for (Measure m : list) m.setValue(3.5); // above the table's last entry
		// The list is cleared and the same readings are stored again with the new value; the
		// estimate is rebuilt each time the child is opened.
		DiabeteDAL.clearMeasures();
		DiabeteDAL.addMeasureList(list);
		assertTrue(html(4, 1).contains("<b>11.0%</b>"));
	}

	@Test
	public void xlsExportWritesWorkbookAndMailsItToPickedContact() throws Exception
	{
		seed();
		addContact("Alice", "alice@example.com");
		reports(true);
		// The export child starts nothing itself; it writes the workbook and shows a contact
		// picker.
		assertNull(open(5, 0));
		File xls = exported(".XLS");
		Sheet sheet = Workbook.getWorkbook(xls).getSheet(0);
		// Four rows for the three seeded measures, with the stored unit in the column title.
		assertEquals(4, sheet.getRows());
		assertEquals("Glycemia [mg/dl]", sheet.getCell(1, 0).getContents());
		assertEquals("Before breakfast", sheet.getCell(2, 2).getContents());

		// Picking a contact starts a chooser wrapping a send intent that carries that contact's
		// address and the exported file as its stream.
		pickInLatestDialog("Alice");
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("alice@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals(xls.getName(), ((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
	}

	@Test
	public void csvExportIsReadBackByImportAndSheetOffersNewContact()
	{
		seed();
		reports(true);
		List<Measure> before = DiabeteDAL.getMeasures();
		assertNull(open(5, 1));
		File csv = exported(".CSV");

		// The no-choice entry of the picker opens ContactAddActivity.
		pickInLatestDialog(str(R.string.extra_contact_nochoice));
		assertEquals(ContactAddActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

		// After clearing, the import returns the number of measures it read back. Each one must
		// return in the same order with the same id, date, value, slot, notes and both doses.
		DiabeteDAL.clearMeasures();
		assertEquals(before.size(), DiabeteDAL.importCSVMeasurements(csv.getPath()));
		List<Measure> after = DiabeteDAL.getMeasures();
		assertEquals(before.size(), after.size());
		for (int i = 0; i < before.size(); i++)
		{
			Measure b = before.get(i), a = after.get(i);
			assertEquals(b.get_id(), a.get_id());
			assertEquals(b.getDate(), a.getDate());
			assertEquals(b.getValue(), a.getValue(), 0);
			assertEquals(b.getSlot(), a.getSlot());
			assertEquals(b.getNotes(), a.getNotes());
			assertEquals(b.getInsulin(), a.getInsulin(), 0);
			assertEquals(b.getInsulin2(), a.getInsulin2(), 0);
		}
	}

	@Test
	public void importEntryShowsItsExplanation()
	{
		reports(true);
		// The import child shows an alert explaining the process instead of starting an activity.
		assertNull(open(5, 2));
		assertEquals(str(R.string.alertMsgImportProcess),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void viewerOfTableSavesPageAndMailsIt()
	{
		seed();
		addContact("Bob", "bob@example.com");
		reports(false);
		// The viewer is built from the intent that the week table child starts.
		ExtraDetailActivity viewer = Robolectric.buildActivity(ExtraDetailActivity.class, open(0, 0)).setup().get();
		View send = viewer.findViewById(R.id.llSendMeasures);
		assertEquals(View.VISIBLE, send.getVisibility());
		((ViewGroup) send).getChildAt(0).performClick();
		File page = new File(temp, "glycemie_" + new SimpleDateFormat("yyyyMMdd", Locale.FRENCH).format(new Date()) + ".html");
		assertTrue(page.exists());

		pickInLatestDialog("Bob");
		// The chooser is started from the viewer itself, and its stream is the file URI of the
		// saved page.
		Intent chooser = shadowOf(viewer).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("bob@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals(Uri.fromFile(page), mail.getParcelableExtra(Intent.EXTRA_STREAM));
	}
}
