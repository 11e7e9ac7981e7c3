package net.oblazo.pushsdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.PersistableBundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtilLight;

import com.squareup.picasso.Picasso;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.oblazo.pushsdk.service.OblazoJobService;
import net.oblazo.pushsdk.utils.PreferenceUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import pushapi.PushApiServer;

/**
 * What the host does in the tests: Play services, the job scheduler running jobs, and the push
 * API stand-in of stubs/server.
 */
public final class TestSupport {

    public static final String APP_TOKEN = "demo-app-token";
    public static final String SENDER_ID = "sender-1";

    private TestSupport() {
    }

    /** Play services' own app is not on this host: this says it is there and up to date. */
    @Implements(value = GoogleApiAvailability.class, isInAndroidSdk = false)
    public static class ShadowPlayServicesAvailable {
        @Implementation
        public int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    /** The same, for the static check that the location manager makes. */
    @Implements(value = GooglePlayServicesUtilLight.class, isInAndroidSdk = false)
    public static class ShadowPlayServicesUtilAvailable {
        @Implementation
        public static int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static PushApiServer startServer() throws IOException {
        return PushApiServer.start(0, "stubs/server/push-api.properties");
    }

    public static String url(PushApiServer server) {
        return "http://127.0.0.1:" + server.getPort();
    }

    /** Serves files on 127.0.0.1, as an image host would; paths map to their bytes. */
    public static HttpServer serveFiles(Map<String, byte[]> files) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static byte[] file(String path) throws IOException {
        return Files.readAllBytes(Paths.get(path));
    }

    /** Picasso is started by its content provider, which the host here does not start. */
    public static void startPicasso() {
        try {
            Picasso.setSingletonInstance(new Picasso.Builder(app()).build());
        } catch (IllegalStateException alreadyStarted) {
            // one instance per sandbox
        }
    }

    /** Runs the work on another thread, as the host does for services that load images. */
    public static void onWorkerThread(Runnable work) throws InterruptedException {
        Throwable[] failure = new Throwable[1];
        Thread thread = new Thread(() -> {
            try {
                work.run();
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        thread.start();
        thread.join();
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }

    /** Runs the main looper and waits for the SDK's background work until the condition holds. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static JobParameters jobParameters(int id) {
        return new JobParameters(null, null, id, new PersistableBundle(), new Bundle(), null, 0,
                false, false, false, null, null, null);
    }

    public static JobInfo pendingJob(int id) {
        return ((JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(id);
    }

    /** Runs OblazoJobService once, as the job scheduler would. */
    public static OblazoJobService runOblazoJob() {
        OblazoJobService service = Robolectric.buildService(OblazoJobService.class).create().get();
        service.onStartJob(jobParameters(Oblazo.OBLAZO_JOB_SERVICE));
        return service;
    }

    /** Starts the SDK against the server and runs its job until the device is registered. */
    public static Oblazo register(PushApiServer server) {
        return register(server, new Oblazo(app(), SENDER_ID, APP_TOKEN, "", "false"));
    }

    public static Oblazo register(PushApiServer server, Oblazo oblazo) {
        oblazo.setServiceURL(url(server));
        oblazo.initialize();
        runOblazoJob();
        await(() -> PreferenceUtils.getTimeToAlarm(app()) != 0);
        runOblazoJob();
        await(() -> PreferenceUtils.getPushID(app()) != null);
        runOblazoJob();
        await(() -> PreferenceUtils.getDeviceRegistered(app()));
        return oblazo;
    }
}
