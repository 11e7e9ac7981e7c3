/*
 * Restarts the SDK's background work when a broadcast reaches this receiver. Below Android O it
 * starts OblazoService at once and sets a one-shot wake-up alarm that starts it again after a
 * stored delay. From O on it schedules OblazoJobService through Utils.scheduleJob with a zero
 * delay instead.
 */
package net.oblazo.pushsdk.broadcast;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import net.oblazo.pushsdk.Oblazo;
import net.oblazo.pushsdk.service.OblazoJobService;
import net.oblazo.pushsdk.service.OblazoService;
import net.oblazo.pushsdk.utils.PreferenceUtils;
import net.oblazo.pushsdk.utils.Utils;

/**
 * OblazoBroadcastReceiver needed to restart the service if device reboots.
 *
 */
public class OblazoBroadcastReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "oblazo BR";

    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.d(LOG_TAG, "Boot Received");

        // The delay is in milliseconds: 300000 makes the alarm fire five minutes after the
        // broadcast, and 0 makes it due at once.
        long timeToAlarm = PreferenceUtils.getTimeToAlarm(context);
        Log.d(LOG_TAG, "Time to Alarm: " + timeToAlarm + " ms");

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Intent intentService = new Intent(context, OblazoService.class);
            context.startService(intentService);

            PendingIntent pendingIntent = PendingIntent.getService(context, 0, new Intent(context, OblazoService.class), 0);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // getSystemService may return null; the alarm is then skipped, though the service was
            // already started above.
            if (alarmManager != null) {
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timeToAlarm, pendingIntent);
            }
        } else {
            Utils.scheduleJob(context, OblazoJobService.class, Oblazo.OBLAZO_JOB_SERVICE, 0L);
        }
    }
}
