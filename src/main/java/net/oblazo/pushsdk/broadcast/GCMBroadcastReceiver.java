/*
 * Filters incoming GCM broadcasts by sender and hands matching ones to a handler. Below Android O
 * it starts GCMIntentService directly under a partial wake lock; from O on it enqueues the intent
 * as a JobScheduler work item for GCMIntentJobService. Wake locks live in a static id-keyed map
 * guarded by its own monitor. startWakefulService stores the id in the intent, and
 * GCMIntentService later passes that intent to completeWakefulIntent to release it.
 */
package net.oblazo.pushsdk.broadcast;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.util.SparseArray;

import net.oblazo.pushsdk.GCMIntentService;
import net.oblazo.pushsdk.service.GCMIntentJobService;
import net.oblazo.pushsdk.utils.PreferenceUtils;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    /**
     * TAG for log messages.
     */
    private static final String logTag = "GCMBroadcastReceiver";

    /**
     * From extra.
     */
    private static final String extraFrom = "from";

    /**
     * WakeLock extra.
     */
    private static final String extraWakeLockId = "android.support.content.wakelockid";

    /**
     * Existing WakeLocks, also used as the lock for generating IDs.
     */
    private static final SparseArray<PowerManager.WakeLock> wakeLocks =
            new SparseArray<PowerManager.WakeLock>();

    /**
     * Next WakeLock ID.
     */
    private static int nextWakeLockId = 1;

    /**
     * A missing or different "from" extra, or a null stored sender ID, leaves the comparison
     * false, and the broadcast is ignored after the banner is logged.
     */
    @TargetApi(Build.VERSION_CODES.O)
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void onReceive(Context context, Intent intent) {
        Log.d(logTag, "----------------------------------------------------------");
        Log.d(logTag, "PUSH RECEIVED...");
        Log.d(logTag, "----------------------------------------------------------");
        String from = null;

        if (intent.hasExtra(extraFrom)) {
            from = intent.getStringExtra(extraFrom);
        }

        if (from != null && from.equals(PreferenceUtils.getSenderID(context))) {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                // setComponent redirects the received intent itself, with all its extras, to
                // GCMIntentService in this app's package.
                startWakefulService(context, intent.setComponent(new ComponentName(context.getPackageName(), GCMIntentService.class.getName())));
            } else {
                ComponentName component = new ComponentName(context, GCMIntentJobService.class);
                // Job ID 2 is also used by RegisterTask. If JobScheduler is unavailable, the
                // message is dropped.
                JobInfo.Builder builder = new JobInfo.Builder(2, component);
                builder.setMinimumLatency(0);

                JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                if (scheduler != null) {
                    JobWorkItem jobWorkItem = new JobWorkItem(intent);
                    scheduler.enqueue(builder.build(), jobWorkItem);
                }
            }
        }
    }

    /**
     * The whole method runs under the wakeLocks monitor, so id allocation and map insertion happen
     * together. Ids wrap from Integer.MAX_VALUE to 1, because the increment overflows to
     * Integer.MIN_VALUE. As a result 0 is never handed out and stays the no-lock value read by
     * completeWakefulIntent. If startService returns null, no lock is taken, though the id is
     * still spent.
     */
    public static void startWakefulService(Context context, Intent intent) {
        synchronized (wakeLocks) {
            // Generate an ID for this wake lock so it can be referenced via an Intent extra.
            int id = nextWakeLockId;
            nextWakeLockId++;
            if (nextWakeLockId <= 0) {
                nextWakeLockId = 1;
            }

            intent.putExtra(extraWakeLockId, id);
            ComponentName comp = context.startService(intent);
            if (comp != null) {
                PowerManager pm;
                PowerManager.WakeLock wl = null;

                pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

                try {
                    if (pm != null) {
                        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wake:" + comp.flattenToShortString());
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

                if (wl != null) {
                    // The lock is not reference-counted, so one release frees it. The 60000 ms
                    // timeout frees it anyway if it is never released.
                    wl.setReferenceCounted(false);
                    wl.acquire(60 * 1000);
                    wakeLocks.put(id, wl);
                }
            }
        }
    }

    /**
     * Releases and forgets the wake lock that startWakefulService took for this intent.
     */
    public static void completeWakefulIntent(Intent intent) {
        // An intent without the extra yields 0, which matches no stored lock, so the call does
        // nothing.
        int id = intent.getIntExtra(extraWakeLockId, 0);
        synchronized (wakeLocks) {
            PowerManager.WakeLock wl = wakeLocks.get(id);
            if (wl != null) {
                wl.release();
                wakeLocks.remove(id);
            }
        }
    }
}
