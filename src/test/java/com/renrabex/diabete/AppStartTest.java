/*
 * Starts MainActivity under Robolectric to check the first launch and CSV import through an
 * intent. The first test lets the main looper run so startup work finishes and checks three
 * database migrations. It then walks every bottom tab through the tab helper, which clicks a
 * button and reads back whichever fragment sits in the tab container. The import test writes a CSV
 * to a temporary file and opens MainActivity with an ACTION_VIEW intent on it. It then reads the
 * outcome from the latest toast, the measures list and DiabeteDAL.
 */
package com.renrabex.diabete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.renrabex.diabete.act.ExtraActivity;
import com.renrabex.diabete.act.HomeActivity;
import com.renrabex.diabete.act.MeasureActivity;
import com.renrabex.diabete.act.OptionsListActivity;
import com.renrabex.diabete.dal.DiabeteDAL;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest
{
	private static Fragment tab(MainActivity main, int button)
	{
		// The click only queues the fragment transaction; idling the main looper commits it, so
		// the fragment found in R.id.tabcontent is the one the button selected.
		main.findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return main.getSupportFragmentManager().findFragmentById(R.id.tabcontent);
	}

	@Test
	public void startMigratesTheDatabaseAndEachTabShowsItsScreen()
	{
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(DiabeteDAL.isDBMigrated(11) && DiabeteDAL.isDBMigrated(15) && DiabeteDAL.isDBMigrated(17));
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.tabcontent) instanceof HomeActivity);
		assertTrue(tab(main, R.id.btnTabMeasures) instanceof MeasureActivity);
		assertTrue(tab(main, R.id.btnTabReports) instanceof ExtraActivity);
		assertTrue(tab(main, R.id.btnTabOptions) instanceof OptionsListActivity);
		assertTrue(tab(main, R.id.btnTabHome) instanceof HomeActivity);
		// Tearing the activity down at the end stops whatever the tabs left running before the
		// next test.
		controller.pause().stop().destroy();
	}

	private MainActivity openWithApp(String csv) throws Exception
	{
		File file = File.createTempFile("measures", ".csv");
		Files.write(file.toPath(), csv.getBytes("UTF-8"));
		// A file URI with the text/csv type is the same kind of intent another app sends when it
		// hands a file to this one.
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "text/csv");
		return Robolectric.buildActivity(MainActivity.class, view).setup().get();
	}

	@Test
	public void csvFileOpenedWithTheAppIsImported() throws Exception
	{
		MainActivity main = openWithApp("_id,date,value,slot,insulin,insulin2,heart,notes,aceton,glycated,android\n"
				+ "1,1765872000000,1.26,0,4.0,0.0,\"\",\"lunch\",0.0,0.0,\n"
				+ "2,1765958400000,0.65,-1,0.0,2.0,\"120/80\",\"\",0.0,6.5,\n");
		// Each data row becomes one measure, so two rows give "2 measures imported"; the second
		// row, with a -1 slot, heart text and a 6.5 HbA1c, is accepted too.
		assertEquals("2 measures imported", ShadowToast.getTextOfLatestToast());
		ListView list = ((MeasureActivity) tab(main, R.id.btnTabMeasures)).getListView();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(6.5, DiabeteDAL.getMeasures().get(1).getGlycated(), 0.001);

		// A semicolon-separated file with an unknown header imports nothing and leaves the two
		// measures already stored in place.
		openWithApp("id;date;value\n1;2;3\n");
		assertEquals("0 measures imported", ShadowToast.getTextOfLatestToast());
		assertEquals(2, DiabeteDAL.getMeasures().size());
	}
}
