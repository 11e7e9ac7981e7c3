/*
 * Registers for GCM off the main thread, then starts the push handler that fits the running
 * Android version.
 */
package net.oblazo.pushsdk.service;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import net.oblazo.pushsdk.GCMIntentService;

public class RegisterTask extends AsyncTask<Context, Void, Void> {

    Context context;

    @Override
    protected Void doInBackground(Context... param) {

        // Expects the context as the first execute argument and keeps it for onPostExecute.
        context = param[0];

        try {
            String pushId = new GCMHelper(context).GCMRegister();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                Log.d("RegisterService", "Device registered, Push ID: " + pushId);
            } else {
                Log.d("RegisterJobService", "Device registered, Push ID: " + pushId);
            }
        } catch (Exception e) {
            // Any failure, including missing Play Services, is only printed, so onPostExecute runs
            // whether or not registration succeeded.
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // The started intent carries no extras, and both handlers skip their processing when
        // extras are absent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            context.startService(new Intent(context, GCMIntentService.class));
        } else {
            ComponentName component = new ComponentName(context, GCMIntentJobService.class);
            // Uses the same job ID 2 as GCMBroadcastReceiver; nothing is enqueued if JobScheduler
            // is unavailable.
            JobInfo.Builder builder = new JobInfo.Builder(2, component);
            builder.setMinimumLatency(0);

            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (scheduler != null) {
                JobWorkItem jobWorkItem = new JobWorkItem(new Intent(context, GCMIntentService.class));
                scheduler.enqueue(builder.build(), jobWorkItem);
            }
        }

    }
}
