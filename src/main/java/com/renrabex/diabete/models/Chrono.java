/*
 * Models one countdown whose end time is its start time plus a duration in seconds, and mirrors it
 * with a system alarm that starts ChronoAlarmService at that end. start stamps the start time and
 * schedules the alarm; stop and reset cancel it and clear the start time; decrement moves a chrono
 * whose time has run out back to the reset state. The duration must be set before start, because
 * the alarm time is computed then. The alarm's PendingIntent is keyed by the chrono id, so the id
 * must stay the same between scheduling and cancelling.
 */
package com.renrabex.diabete.models;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.renrabex.diabete.Constants;
import com.renrabex.diabete.DiabeteApp;
import com.renrabex.diabete.service.ChronoAlarmService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Chrono
{
	private final String LOG_TAG = this.getClass().getSimpleName();

	/**
	 * State codes held in state; the constructor puts a new chrono in RESET.
	 */
	public static int CHRONO_STATE_RESET = 3;
	public static int CHRONO_STATE_START = 1;
	public static int CHRONO_STATE_STOP = 2;

	/**
	 * Intent extra key that carries the chrono id to ChronoAlarmService.
	 */
	public static String CHRONO_ID_KEY = "_CHRONO_ID_KEY";

	/**
	 * Shared formatter, used here only for log output.
	 */
	@SuppressLint("SimpleDateFormat")
	static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.FRENCH);

	private Date startTime = null;
	private int durationInSeconds;
	private int state;
	private int id;

	public Date getStartTime()
	{
		return startTime;
	}

	/**
	 * Derived on each call from startTime plus durationInSeconds, e.g. start 10:00:00 with 7200 s
	 * gives 12:00:00; null while no start time is set, which holds after construction, stop and
	 * reset.
	 */
	public Date getEndTime()
	{
		if (startTime != null)
		{
			Calendar cal = Calendar.getInstance();
			cal.setTime(startTime);
			cal.add(Calendar.SECOND, durationInSeconds);
			return cal.getTime();
		}
		return null;
	}

	public int getDurationInSeconds() { return durationInSeconds; }
	/**
	 * Running: milliseconds to the end divided by 1000, so at 11:30:00 with end 12:00:00 it is
	 * 1800, and it turns negative once the end has passed; reset: the full duration; stopped or
	 * any other state: 0.
	 */
	public long getRemainingDurationInSeconds()
	{
		Date endDate = getEndTime();
		if (state == CHRONO_STATE_START && endDate != null)
		{
			return (endDate.getTime()-new Date().getTime())/1000;
		}
		else if (this.state == CHRONO_STATE_RESET)
		{
			return durationInSeconds;
		}
		else
		{
			return 0;
		}
	}

	public void setDurationInSeconds(int durationInSeconds) {
		this.durationInSeconds = durationInSeconds;
	}

	public int getState() { return state; }
	public void setState(int state) {
		this.state = state;
	}
	public boolean isState(int state)
	{
		return (this.state == state);
	}

	/**
	 * startTime must be set before setChronoAlarm, because the alarm time comes from getEndTime,
	 * which is null without a start time.
	 */
	public void start()
	{
		Log.i(LOG_TAG, "Start chrono");
		startTime = new Date();
		state = CHRONO_STATE_START;
		setChronoAlarm();
	}

	/**
	 * After stop the remaining time reads 0, whereas after reset it reads the full duration.
	 */
	public void stop()
	{
		Log.i(LOG_TAG, "Stop chrono");
		state = CHRONO_STATE_STOP;
		cancelChronoAlarm();
		startTime = null;
	}

	public void reset()
	{
		Log.i(LOG_TAG, "Reset chrono duration=" + Constants.CHRONO_TIME_2HOUR);
		state = CHRONO_STATE_RESET;
		cancelChronoAlarm();
		startTime = null;
	}

	/**
	 * Also turns a stopped chrono into a reset one, since its remaining time is 0; a reset chrono
	 * with a positive duration is left as it is.
	 */
	public void decrement()
	{
		if (getRemainingDurationInSeconds() <= 0)
		{
			setState(CHRONO_STATE_RESET);
			startTime = null;
		}
	}

	public Chrono(int id)
	{
		this.id = id;
		state = CHRONO_STATE_RESET;
		Log.i(LOG_TAG, "Creation chrono" + id + " at time " + sdf.format(new Date()));
		display();
	}

	public int getId() { return id; }

	public void setId(int id) { this.id = id; }

	public void display()
	{
		Log.i(LOG_TAG, "CHRONO : " + "absolute time : " + (this.getStartTime()!=null ?
				this.getStartTime() : "0") + " - " + "in seconds :" + this.getDurationInSeconds() + " - state " + getState());
	}

	/**
	 * True only while running with an end time still in the future; unlike
	 * getRemainingDurationInSeconds it treats the reset state as false.
	 */
	public boolean isStillRelevant()
	{
		return (state == CHRONO_STATE_START && getEndTime()!=null && getEndTime().getTime()>new Date().getTime());
	}

	private void setChronoAlarm()
	{
		Log.w("setChronoAlarm", "Setting alarm!");
		Date endDate = getEndTime();
		Log.w("setChronoAlarm", "Setting alarm! - " + (endDate != null ? sdf.format(endDate) : "(null)"));
		if (endDate != null)
		{
			Context context = DiabeteApp.getContext();
			Intent alarmIntent = new Intent(context, ChronoAlarmService.class);
			alarmIntent.putExtra(CHRONO_ID_KEY, id);
			// FLAG_CANCEL_CURRENT drops any earlier PendingIntent with the same request code (the
			// id) and intent, so restarting replaces the previous alarm instead of adding a second
			// one.
			PendingIntent pending = PendingIntent.getService(context, id, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			if (pending != null)
			{
				AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(endDate);
				Log.w("setChronoAlarm", "Setting alarm! - " + sdf.format(endDate));
				// RTC_WAKEUP takes wall-clock milliseconds and wakes the device when it fires.
				alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pending);
			}
		}
	}

	private void cancelChronoAlarm()
	{
		Log.w("cancelChronoAlarm", "Cancelling alarm!");
		Context context = DiabeteApp.getContext();
		Intent alarmIntent = new Intent(context, ChronoAlarmService.class);
		alarmIntent.putExtra(CHRONO_ID_KEY, id);
		// FLAG_NO_CREATE returns only an existing PendingIntent matching this id and service
		// intent, or null, so cancelling never creates one; extras are not part of that match.
		PendingIntent pending = PendingIntent.getService(context, id, alarmIntent, PendingIntent.FLAG_NO_CREATE);
		Log.w("cancelChronoAlarm", "Cancelling alarm! pending found : " + (pending != null ? "true" : "false"));
		if (pending != null)
		{
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pending);
		}
	}
}
