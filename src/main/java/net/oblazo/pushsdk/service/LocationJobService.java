/*
 * Runs as a scheduled job. When Utils.checkIfLaunchLocation allows it for the app context, the job
 * logs a banner and creates a LocationManager. It then marks itself finished straight away and
 * asks for no reschedule.
 */
package net.oblazo.pushsdk.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;

import net.oblazo.pushsdk.managers.LocationManager;
import net.oblazo.pushsdk.utils.Utils;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class LocationJobService extends JobService {

    private static final String logTag = "locationJobService";
    Context context;

    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    public boolean onStartJob(JobParameters params) {
        context = getApplicationContext();

        if (Utils.checkIfLaunchLocation(context)) {
            Log.d(logTag, " ");
            Log.d(logTag, "Waking up Location Job Service....");
            Log.d(logTag, " ");
            Log.d(logTag, "*************************************************** LOCATION JOB SERVICE ***********************************************");
            Log.d(logTag, "Starting locationJobService...");
            Log.d(logTag, "----------------- Launching locationJobService-------------------------");

            // This service does not keep the new instance.
            new LocationManager(context);
        }
        // The location manager goes on by itself, so the job ends here, whether or not one was
        // started.
        jobFinished(params, false);
        return true;
    }

    /**
     * Returning true asks the scheduler to reschedule the job if it is stopped before it finishes.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }
}
