/*
 * Turns the configuration reply into the delay before the next refresh and stores it with
 * PreferenceUtils.setTimeToAlarm. It then restarts the runner it was given. Success and failure
 * share the restart step and differ only in how the interval is chosen.
 */
package net.oblazo.pushsdk.api.callbacks;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.IOException;

import net.oblazo.pushsdk.Oblazo;
import net.oblazo.pushsdk.api.response.RemoteConfigurationResponse;
import net.oblazo.pushsdk.service.OblazoJobService;
import net.oblazo.pushsdk.service.OblazoService;
import net.oblazo.pushsdk.utils.PreferenceUtils;
import net.oblazo.pushsdk.utils.Utils;

import org.json.JSONException;

/**
 * Handles the configuration response. It stores when the next refresh is due and restarts the
 * background work, through OblazoService before Android O and through the job scheduler from O
 * on.
 */
public class ConfigurationCallback extends BaseCallback {
    Context context;
    OblazoService service = null;
    OblazoJobService jobService = null;
    /**
     * The two constants are 60,000 and 1,200,000 ms. They are long, so multiplying by a minute
     * count is done in long arithmetic.
     */
    static final long ONE_MINUTE_MILLIS = (60L * 1000L);
    static final long TWENTY_MINUTES_MILLIS = (20L * ONE_MINUTE_MILLIS);
    /**
     * Every onFailure and onResponse call overwrites this before storing it, so no value carries
     * over between calls.
     */
    long intervalMs = 0;

    /**
     * With only a context, neither runner is set, so the interval is still stored but nothing is
     * restarted.
     */
    public ConfigurationCallback(Context _context) {
        this.context = _context;
    }

    public ConfigurationCallback(Context _context, OblazoJobService _jobService) {
        this(_context);
        this.jobService = _jobService;
    }

    public ConfigurationCallback(Context _context, OblazoService _service) {
        this(_context);
        this.service = _service;
    }

    @Override
    public void onFailure(IOException e) {
        //Set the time to run again
        intervalMs = TWENTY_MINUTES_MILLIS;
        PreferenceUtils.setTimeToAlarm(context, intervalMs);

        // Only the runner that matches the SDK level is used: a jobService passed before O, or a
        // service passed from O on, is ignored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (service != null) {
                service.startService();
            }
        } else {
            if (jobService != null) {
                Utils.scheduleJob(context, OblazoJobService.class, Oblazo.OBLAZO_JOB_SERVICE, 0L);
            }
        }
    }

    @Override
    public void onResponse(int code, String body) {

        // Any other status code takes the failure path: the next attempt in 20 minutes.
        if (code != 200) {
            // Example: a 500 reply goes to onFailure and stores 1,200,000 ms.
            onFailure(new IOException("HTTP " + code));
        } else {
            //Update timestamp
            PreferenceUtils.updateTimestampConfiguration(context);

            //Set the time to run again
            intervalMs = TWENTY_MINUTES_MILLIS;

            try {
                RemoteConfigurationResponse response = new RemoteConfigurationResponse(body);

                String updateFrequency = response.getUpdateFrequency();
                // Example: "15" gives 15 × 60,000 = 900,000 ms. A null, empty, zero or negative
                // value keeps the 20-minute default.
                if (updateFrequency != null && !updateFrequency.equals("") && Integer.valueOf(updateFrequency) > 0) {
                    intervalMs = Integer.valueOf(updateFrequency) * ONE_MINUTE_MILLIS;
                }
            } catch (JSONException e) {
                // The configuration timestamp was already updated, so an unparsable 200 body still
                // counts as a refresh: it stores the 20-minute default and restarts the runner.
                e.printStackTrace();
            }

            PreferenceUtils.setTimeToAlarm(context, intervalMs);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                Log.d(LOG_TAG, "CONFIGURATION: TIME TO UPDATE DATA IN OBLAZO SERVICE: " + intervalMs + " ms");
                if (service != null) {
                    service.startService();
                }
            } else {
                Log.d(LOG_TAG, "CONFIGURATION: TIME TO UPDATE DATA IN OBLAZO JOB SERVICE: " + intervalMs + " ms");
                if (jobService != null) {
                    Utils.scheduleJob(context, OblazoJobService.class, Oblazo.OBLAZO_JOB_SERVICE, 0L);
                }
            }
        }
    }

}
