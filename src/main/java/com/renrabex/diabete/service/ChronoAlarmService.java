package com.renrabex.diabete.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.renrabex.diabete.MainActivity;
import com.renrabex.diabete.PermanentStorageService;
import com.renrabex.diabete.R;
import com.renrabex.diabete.models.Chrono;

public class ChronoAlarmService extends Service {
	
	@Override
	public void onCreate() {
	
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {		
		super.onDestroy();
	}	

	@Override
	public IBinder onBind(Intent intent) {
		
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("AlarmService", "Alarm Starting to ring");
		if(intent!=null) {
			int chronoId = intent.getIntExtra(Chrono.CHRONO_ID_KEY, -1);
			playAlarm();
			// A missing extra reads as -1, so the alarm still rings but no notification is shown.
			if(chronoId>0)
				showNotification(chronoId);
		}
		
		// START_STICKY lets the system restart this service with a null intent, which is why
		// onStartCommand checks for null before reading extras. Once this alarm has been given,
		// the service stops, so it is not kept running or restarted.
		stopSelf(startId);
		return START_STICKY;
	}
	
	
	private void playAlarm() {
		
		Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
		if(alert==null)
			alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		MediaPlayer mMediaPlayer = MediaPlayer.create(getBaseContext(), alert);		
		// create gives null when no sound can be opened; the alarm then only vibrates.
		if (mMediaPlayer != null) {
			mMediaPlayer.setVolume(100, 100);
			mMediaPlayer.start();
			// Releases the player once playback ends.
			mMediaPlayer.setOnCompletionListener(new OnCompletionListener(){

				@Override
				public void onCompletion(MediaPlayer player) {
					player.release();
				}
				
			});
		}
		
		// vibrate
		Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
		// Vibrate for 400 milliseconds
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		    // Amplitude 10 sits near the low end of the 1 to 255 range.
		    v.vibrate(VibrationEffect.createOneShot(400, 10));
		} else {
		    v.vibrate(400);
		}		
				
		
	}
	
	
	private void showNotification(int chronoId ) {
		
		String title = "";
		String message = "";
		int messageKey = R.string.notif1_text;
		int titleKey = R.string.notif1_title;
		String notificationTag = "";
          
		// Ids other than 1 or 2 keep the chrono 1 texts and an empty tag.
		if (chronoId == 1) {
			notificationTag = "chrono1_end";
		} else if (chronoId == 2) {
			titleKey = R.string.notif2_title;
			messageKey = R.string.notif2_text;
			notificationTag = "chrono2_end";
		}

		title = this.getBaseContext().getResources()
				.getString(titleKey);
		message = this.getBaseContext().getResources()
				.getString(messageKey);

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
				this)//
				.setSmallIcon(R.drawable.ic_launcher)//
				.setContentTitle(title)//								
				.setVibrate(new long[] { 0, 200, 500, 200 })
				.setAutoCancel(true)
				.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND)
				.setContentText(message);
		
		// Falls back from alarm to notification to ringtone when no default is set.
		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);        
		if(alarmSound==null){
			alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		    if(alarmSound == null){
		        alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		    }
		}
	    PermanentStorageService store = new PermanentStorageService(this);
	    int noisy = store.GetIntValue("_NoisyAlarmt", 1);
	    // The extra ringtone plays unless switched off: unset counts as on, as the settings show it.
	    if (noisy > 0) {
	      Ringtone r = RingtoneManager.getRingtone(this.getBaseContext().getApplicationContext(), alarmSound);
	      if (r != null) r.play();
	    }
      
	    Intent notificationIntent = new Intent(this, MainActivity.class);
	    notificationIntent.putExtra("notif", notificationTag);
	    
	    // We construct a backstack for our activity so that when we launch it
	    // (from the notification) back navigation follows its parent stack
	    TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
	    stackBuilder.addParentStack(MainActivity.class);
	    stackBuilder.addNextIntent(notificationIntent);

	    // Ask our builder object for a pending intent
	    PendingIntent pendingIntent = stackBuilder.getPendingIntent(chronoId, PendingIntent.FLAG_UPDATE_CURRENT);
	    notificationBuilder.setContentIntent(pendingIntent);
				
		
		NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
			
		// The chrono id doubles as notification id, so a new alarm replaces the same chrono's
		// notification and leaves the other's.
		notificationManager.notify(chronoId, notificationBuilder.build());		
		
	}
	
	
	@Override
	public boolean onUnbind(Intent intent) {
	
		return super.onUnbind(intent);
	}
	
}
