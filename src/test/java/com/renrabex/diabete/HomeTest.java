/*
 * Drives the home tab of MainActivity: its two countdown chronos, the alarm service they schedule,
 * contact call buttons, quick add, the latest-measure summary, widget visibility and the premium
 * hint. Settings are written through PermanentStorageService before open, or before
 * leaveHomeAndComeBack, which rebuilds the home tab so it reads them again. Helpers click a view
 * and then idle the main looper, so fragment and view changes are in place before any assertion.
 * Chrono buttons show the time left as H:MM:SS and cycle their right-hand icon from start to stop
 * to reset and back to start.
 */
package com.renrabex.diabete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renrabex.diabete.act.ContactAddActivity;
import com.renrabex.diabete.act.InAppActivity;
import com.renrabex.diabete.act.MeasureAddActivity;
import com.renrabex.diabete.dal.DiabeteDAL;
import com.renrabex.diabete.models.Chrono;
import com.renrabex.diabete.models.Contact;
import com.renrabex.diabete.models.Measure;
import com.renrabex.diabete.service.ChronoAlarmService;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.concurrent.locks.LockSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class HomeTest
{
	/**
	 * Milliseconds in a day, used to back-date measures and hint times.
	 */
	private static final long DAY = 86400000L;
	/**
	 * Set only by open, so tearDown switches tabs only when a test actually opened MainActivity.
	 */
	private ActivityController<MainActivity> ctrl;
	private PermanentStorageService store;

	@Before
	public void setUp()
	{
		Constants.setInAppNoAdsPurchased(false);
		Constants.setInAppPremiumPurchased(false);
		// Writes the keys the home tab reads in these tests, such as _Chrono2, _MeasureUnit,
		// _Widget1 and _HintDisplay.
		store = new PermanentStorageService(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown()
	{
		if (ctrl != null) tab(R.id.btnTabMeasures); // stops the home tab's one-second timer
		Constants.setInAppNoAdsPurchased(false);
		Constants.setInAppPremiumPurchased(false);
	}

	private MainActivity open()
	{
		ctrl = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return ctrl.get();
	}

	private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	private void tab(int id)
	{
		ctrl.get().findViewById(id).performClick();
		idle();
	}

	private void leaveHomeAndComeBack()
	{
		// Switching away and back replaces the home tab, so it reloads contacts, chronos and saved
		// settings.
		tab(R.id.btnTabMeasures);
		tab(R.id.btnTabHome);
	}

	private Button button(int id) { return (Button) ctrl.get().findViewById(id); }

	/**
	 * Index 2 of getCompoundDrawables is the right-hand drawable; its resource id shows which icon
	 * the button displays.
	 */
	private static int icon(Button b) { return shadowOf(b.getCompoundDrawables()[2]).getCreatedFromResId(); }

	private static int seconds(Button b)
	{
		String[] t = b.getText().toString().split(":");
		// Hours, minutes and seconds are summed into seconds: "1:00:00" gives 3600 and "4:00:00"
		// gives 14400.
		return Integer.parseInt(t[0]) * 3600 + Integer.parseInt(t[1]) * 60 + Integer.parseInt(t[2]);
	}

	private Intent nextStarted() { return shadowOf(ctrl.get()).getNextStartedActivity(); }

	private static void contact(String name, String phone)
	{
		Contact c = new Contact(0);
		c.setName(name);
		c.setPhone(phone);
		DiabeteDAL.createContact(c);
	}

	@Test
	public void chrono1StartsCountsDownKeepsRunningAcrossTabsThenStopsAndResets() throws Exception
	{
		open();
		Button b = button(R.id.btnChrono1Start);
		assertEquals("1:00:00", b.getText().toString());
		assertEquals(R.drawable.icon_start, icon(b));
		b.performClick();
		assertEquals(R.drawable.icon_stop, icon(b));
		int before = seconds(b);
		Thread.sleep(1100); // the chrono counts real time
		idle();
		// After about a second of real time, the display must have dropped below the first
		// reading.
		assertTrue(seconds(b) < before);
		leaveHomeAndComeBack();
		b = button(R.id.btnChrono1Start);
		assertEquals(R.drawable.icon_stop, icon(b));
		// Back from another tab the chrono is still running; only seconds have passed, so the time
		// lies between 3590 and the first reading.
		assertTrue(seconds(b) >= 3590 && seconds(b) < before);
		b.performClick();
		// Stop leaves the reset icon, and one more click restores the full hour and the start
		// icon.
		assertEquals(R.drawable.icon_reset, icon(b));
		b.performClick();
		assertEquals("1:00:00", b.getText().toString());
		assertEquals(R.drawable.icon_start, icon(b));
	}

	@Test
	public void chrono2HasItsOwnDurationsAndARunningOneComesBackWithItsRemainingTime() throws Exception
	{
		// With _Chrono2 set to 1, the second chrono shows four hours; the alarm test below shows
		// three hours without this setting.
		store.SaveIntValue("_Chrono2", 1);
		open();
		Button b = button(R.id.btnChrono2Start);
		assertEquals("4:00:00", b.getText().toString());
		b.performClick();
		assertEquals(R.drawable.icon_stop, icon(b));
		// Right after start it shows just under 14400 seconds, so it counts down from the
		// four-hour length.
		assertTrue(seconds(b) > 14390 && seconds(b) < 14400);
		b.performClick();
		assertEquals(R.drawable.icon_reset, icon(b));
		b.performClick();
		assertEquals("4:00:00", b.getText().toString());

		// away from home, a running chrono 2 saved as started ten minutes ago
		tab(R.id.btnTabMeasures);
		Chrono c = new Chrono(2);
		c.setDurationInSeconds(Constants.CHRONO_TIME_4HOUR);
		c.setState(Chrono.CHRONO_STATE_START);
		// The start time is set through reflection to ten minutes ago, and the chrono is saved
		// while home is not shown, so the rebuilt tab must read it back.
		Field start = Chrono.class.getDeclaredField("startTime");
		start.setAccessible(true);
		start.set(c, new Date(System.currentTimeMillis() - 600000L));
		store.SaveChrono(c);
		tab(R.id.btnTabHome);
		b = button(R.id.btnChrono2Start);
		assertEquals(R.drawable.icon_stop, icon(b));
		// 14400 - 600 = 13800 seconds left, allowing two seconds of drift.
		assertEquals(14400 - 600, seconds(b), 2.0);
	}

	@Test
	public void endOfAStartedChronoRingsItsAlarmWhichVibratesAndPostsItsOwnNotification()
	{
		MainActivity main = open();
		button(R.id.btnChrono2Start).performClick();
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(main.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
		// Without the _Chrono2 setting the second chrono runs three hours, so the alarm fires
		// 10800000 ms from now, within two seconds.
		assertEquals(System.currentTimeMillis() + Constants.CHRONO_TIME_3HOUR * 1000L, alarm.getTriggerAtMs(), 2000.0);

		// ShadowMediaPlayer needs media info registered for a data source before it can be
		// prepared, so the default alarm sound is registered here.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(main, Settings.System.DEFAULT_ALARM_ALERT_URI),
				new ShadowMediaPlayer.MediaInfo());
		// The alarm's saved intent is given to the service directly, doing what AlarmManager would
		// do when the alarm fires.
		Robolectric.buildService(ChronoAlarmService.class, shadowOf(alarm.operation).getSavedIntent()).create().startCommand(0, 1);
		assertTrue(shadowOf(main.getSystemService(Vibrator.class)).isVibrating());
		// The notification id matches the chrono id: 2 here, 1 in the next test.
		Notification n = shadowOf(main.getSystemService(NotificationManager.class)).getNotification(2);
		assertEquals(main.getString(R.string.notif2_title), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void withAnAlarmSoundThatCannotBeOpenedTheAlarmStillVibratesAndNotifies()
	{
		MainActivity main = open();
		// Opening the alarm sound now throws IOException; the service must still vibrate and post
		// its notification.
		ShadowMediaPlayer.addException(DataSource.toDataSource(main, Settings.System.DEFAULT_ALARM_ALERT_URI), new IOException());
		Intent intent = new Intent(main, ChronoAlarmService.class).putExtra(Chrono.CHRONO_ID_KEY, 1);
		Robolectric.buildService(ChronoAlarmService.class, intent).create().startCommand(0, 1);
		assertTrue(shadowOf(main.getSystemService(Vibrator.class)).isVibrating());
		assertTrue(shadowOf(main.getSystemService(NotificationManager.class)).getNotification(1) != null);
	}

	@Test
	public void leavingHomeBeforeTheStoreAnswersIsSafe()
	{
		open();
		ctrl.get().findViewById(R.id.btnTabHome).performClick();
		tab(R.id.btnTabMeasures); // the new home tab is left before the store answers it
		// Parking 300 ms lets the pending load answer, and idling delivers it after the tab was
		// replaced; the test passes when this throws nothing.
		LockSupport.parkNanos(300000000L);
		idle();
	}

	@Test
	public void twoContactsWithAPhoneGetCallButtonsThatDialTheirNumbers()
	{
		contact("Alice", "0102030405");
		contact("Bob", "0607080910");
		open();
		assertEquals("Alice", button(R.id.btnCallContact1).getText().toString());
		assertEquals("Bob", button(R.id.btnCallContact2).getText().toString());
		// With two contacts that have phones, both call buttons are used and the add-contact
		// button is hidden.
		assertEquals(View.GONE, button(R.id.btnAddContact).getVisibility());
		button(R.id.btnCallContact2).performClick();
		Intent dial = nextStarted();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The dial intent carries the second contact's number as a tel: URI and does not place the
		// call itself.
		assertEquals("tel:0607080910", dial.getDataString());
	}

	@Test
	public void withNoContactAddContactOpensTheFormAndAContactWithoutPhoneGetsNoButton()
	{
		open();
		button(R.id.btnAddContact).performClick();
		assertEquals(ContactAddActivity.class.getName(), nextStarted().getComponent().getClassName());
		// A contact without a phone gets no call button, so after the home tab reloads the add
		// button is still visible.
		contact("Carl", "");
		leaveHomeAndComeBack();
		assertEquals(View.GONE, button(R.id.btnCallContact1).getVisibility());
		assertEquals(View.VISIBLE, button(R.id.btnAddContact).getVisibility());
	}

	@Test
	public void quickAddOpensTheMeasureForm()
	{
		open();
		button(R.id.btnQuickAdd).performClick();
		assertEquals(MeasureAddActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void summaryShowsTheLatestGlycemiaInTheChosenUnitAndTheLatestAcetoneAndHba1c()
	{
		Measure old = new Measure();
		old.setDate(new Date(System.currentTimeMillis() - DAY));
		old.setValue(0.9);
		old.setAceton(0.4);
		old.setGlycated(6.1);
		DiabeteDAL.createMeasure(old);
		Measure last = new Measure();
		last.setDate(new Date());
		last.setValue(1.26);
		DiabeteDAL.createMeasure(last);
		store.SaveIntValue("_MeasureUnit", Constants.UNIT2);
		MainActivity main = open();
		String data = ((TextView) main.findViewById(R.id.tvData)).getText().toString();
		// The newest measure, 1.26 g/l, is shown in mg/dl as 126.0; acetone 0.4 and HbA1c 6.1 come
		// from the older measure because the newest sets neither.
		assertTrue(data, data.startsWith(main.getString(R.string.glycemia) + " : 126.0 mg/dl"));
		assertTrue(data, data.contains(main.getString(R.string.measure_aceton_title) + " : 0.4 mmol/L"));
		assertTrue(data, data.contains(main.getString(R.string.measure_glycated_title) + " : 6.1%"));
		assertEquals(View.VISIBLE, main.findViewById(R.id.widgetData).getVisibility());
	}

	@Test
	public void withOnlyAnHba1cMeasureTheSummaryShowsNoGlycemiaLine()
	{
		Measure m = new Measure();
		m.setDate(new Date());
		m.setGlycated(6.5);
		DiabeteDAL.createMeasure(m);
		MainActivity main = open();
		// The whole summary is the HbA1c line with its newline, so a measure with no glucose value
		// adds no glycemia line.
		assertEquals(main.getString(R.string.measure_glycated_title) + " : 6.5%\n",
				((TextView) main.findViewById(R.id.tvData)).getText().toString());
	}

	@Test
	public void withNoMeasureTheSummaryIsHiddenAndAWidgetSwitchedOffIsHidden()
	{
		// _Widget1 at 0 hides only the first chrono widget; the summary widget is hidden because
		// no measure exists.
		store.SaveIntValue("_Widget1", 0);
		MainActivity main = open();
		assertEquals(View.GONE, main.findViewById(R.id.widgetData).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.widgetChrono1).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.widgetChrono2).getVisibility());
	}

	@Test
	public void premiumHintShowsOnlyThreeDaysAfterTheLastOneAndOpensThePremiumPurchase()
	{
		// Two days since the last hint is too soon to show another; three days and one minute
		// shows the first teasing hint.
		store.SaveLongValue("_HintDisplay", System.currentTimeMillis() - 2 * DAY);
		MainActivity main = open();
		assertNull(ShadowDialog.getLatestDialog());
		store.SaveLongValue("_HintDisplay", System.currentTimeMillis() - 3 * DAY - 60000L);
		leaveHomeAndComeBack();
		Dialog hint = ShadowDialog.getLatestDialog();
		String[] hints = main.getResources().getStringArray(R.array.teasing_hints);
		assertEquals(hints[0], ((TextView) hint.findViewById(R.id.content_text)).getText().toString());
		// Confirming the hint opens InAppActivity with the premium product id as its extra.
		hint.findViewById(R.id.confirm_button).performClick();
		Intent buy = nextStarted();
		assertEquals(InAppActivity.class.getName(), buy.getComponent().getClassName());
		assertEquals("com.renrabex.diabete.premium", buy.getStringExtra("_INAPP_ID"));
	}
}
