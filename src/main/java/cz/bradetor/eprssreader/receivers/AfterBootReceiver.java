/*
 * Restores alarms after the device finishes booting, since alarms registered with AlarmManager are
 * lost on reboot. The half-hourly sync alarm to SyncReceiver is registered again only when the
 * "synchronizace" preference is true. The daily alarm to RemoveOldReceiver is scheduled on every
 * boot.
 */
package cz.bradetor.eprssreader.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

/**
 * Třída broadcast receiveru, který se aktivuje po startu systému
 */

public class AfterBootReceiver extends BroadcastReceiver {

    public SharedPreferences preferences;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED"))
        {
            Log.d("Android","Akce po bootu telefonu - EP RSS reader");

            preferences = context.getSharedPreferences("RSS_setings",Context.MODE_PRIVATE);
            if(preferences.getBoolean("synchronizace", false)) {
                // Uses the same explicit intent and request code 0 as the settings switch, so
                // turning sync off later cancels this very alarm.
                Intent serviceIntent = new Intent(context, SyncReceiver.class);
                PendingIntent pState = PendingIntent.getBroadcast(context, 0, serviceIntent, 0);
                AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // The first sync is due half an hour after the current elapsed time, and later
                // ones follow about every 30 minutes.
                alarm.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime()+AlarmManager.INTERVAL_HALF_HOUR,
                        AlarmManager.INTERVAL_HALF_HOUR,
                        pState);
            }

            // The target class differs, so this PendingIntent is separate from the sync one even
            // though both use request code 0.
            Intent serviceIntent = new Intent(context, RemoveOldReceiver.class);
            PendingIntent pState = PendingIntent.getBroadcast(context, 0, serviceIntent, 0);
            AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarm.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime()+AlarmManager.INTERVAL_DAY,
                    AlarmManager.INTERVAL_DAY,
                    pState);
        }

    }




}
