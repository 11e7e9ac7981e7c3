/*
 * Tests the SDK's animated GIF notifications against a local push API server and a local file
 * server. A registered device receives a push that carries an image URL and a GIF URL. The tests
 * then watch the custom layout's image change colour as GifJobService or GifService steps through
 * the frames. Other tests call NotificationBuilder's frame stepping directly, check GifDecoder's
 * frame count, loop count, delays and wrap-around, and place GifDecoderView, GifMovieView and
 * NotificationImageView in an activity. Each test gets fresh servers from setUp, and gifPush must
 * run before anything is built because it starts Picasso and registers the device.
 */
package net.oblazo.pushsdk.service;

import static net.oblazo.pushsdk.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.oblazo.pushsdk.R;
import net.oblazo.pushsdk.model.PushModel;
import net.oblazo.pushsdk.notification.NotificationBuilder;
import net.oblazo.pushsdk.notification.OblazoNotification;
import net.oblazo.pushsdk.utils.GifDecoder;
import net.oblazo.pushsdk.views.GifDecoderView;
import net.oblazo.pushsdk.views.GifMovieView;
import net.oblazo.pushsdk.views.NotificationImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import pushapi.PushApiServer;

/**
 * Every test here runs with Play services reported as available; viewsInAnActivity also swaps in
 * ShadowMovie for the platform Movie class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlayServicesAvailable.class)
public class GifTest {

    /**
     * The fixture decodes to three 4 x 4 frames, red, green and blue, with delays of 100, 200 and
     * 30 ms, as decoderReadsFramesLoopAndDelays asserts; most colour checks below rest on these
     * values.
     */
    private static final String GIF = "src/test/resources/gif/frames.gif";

    /** The colour the notification's custom layout shows in its image. */
    private static int shownColour(Notification notification) {
        FrameLayout parent = new FrameLayout(app());
        // The RemoteViews are inflated into a throwaway parent so that the real ImageView, with id
        // R.id.image, can be inspected.
        View view = notification.bigContentView.apply(app(), parent);
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) view.findViewById(R.id.image)).getDrawable()).getBitmap();
        // Only the top-left pixel is read, so each frame is known by one colour; a transparent
        // pixel gives 0, which the polling loop ignores.
        return bitmap.getPixel(0, 0);
    }

    private PushApiServer server;
    private HttpServer files;
    /**
     * Notifications posted by the SDK are read back through this manager's shadow, keyed by push
     * id.
     */
    private final NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void setUp() throws Exception {
        // The push API server and the file server are both started on a free port, so their URLs
        // must be read back from the running servers and not hard-coded.
        server = startServer();
        // The file server serves only these two paths; any other path gets a 404 with no body.
        files = serveFiles(Map.of("/image.png", file("src/main/res/drawable/oblazo_ic_share.png"), "/frames.gif", file(GIF)));
    }

    @After
    public void tearDown() {
        // Both servers are stopped after each test so that none keeps a thread or a port into the
        // next test.
        files.stop(0);
        server.stop();
    }

    /** A registered device, and the payload of a push with an image and the test GIF. */
    private String gifPush(int id) {
        // Picasso has to be started before the push is handled, because the image URL is loaded
        // through it.
        startPicasso();
        register(server);
        String base = "http://127.0.0.1:" + files.getAddress().getPort();
        // The id doubles as the notification id; for example, gifPush(30) gives a push titled
        // "Title 30" that is looked up as notification 30.
        return PushTest.push(id, ",\"image\":\"" + base + "/image.png\",\"gif_url\":\"" + base + "/frames.gif\"");
    }

    @Test
    public void gifPushIsAnimatedByItsJob() throws Exception {
        String payload = gifPush(30);
        OblazoMessagingService messaging = Robolectric.buildService(OblazoMessagingService.class).create().get();
        // The service runs on a worker thread, as the host would run it; after the join,
        // notification 30 must already use the custom layout and a job with id 4 must be pending.
        onWorkerThread(() -> messaging.onMessageReceived(new com.google.firebase.messaging.RemoteMessage(Map.of("u", payload))));
        assertEquals(R.layout.custom_notification, shadowOf(manager).getNotification(30).bigContentView.getLayoutId());
        assertNotNull(pendingJob(4));

        // The work is handed to GifJobService directly, carrying the same id and payload that the
        // push produced.
        Intent work = new Intent().putExtra(GifJobService.ID, 30).putExtra(GifJobService.PUSH, new PushModel(payload));
        GifJobService job = Robolectric.buildService(GifJobService.class).create().get();
        List<Integer> colours = new ArrayList<>();
        // onHandleWork keeps running while it animates, so it gets its own thread and this thread
        // polls the notification.
        Thread animation = new Thread(() -> job.onHandleWork(work));
        animation.start();
        long end = System.currentTimeMillis() + 10000;
        // The loop collects each new nonzero colour in the order it first appears, stopping at
        // green or after 10 s. Polling every 5 ms against a 100 ms red frame makes red appear
        // first, and blue is never reached, so the list must be exactly red, green.
        while (!colours.contains(Color.GREEN) && System.currentTimeMillis() < end) {
            int colour = shownColour(shadowOf(manager).getNotification(30));
            if (colour != 0 && !colours.contains(colour)) {
                colours.add(colour);
            }
            Thread.sleep(5);
        }
        assertEquals(List.of(Color.RED, Color.GREEN), colours);
        // dismissing the notification ends the work, and the app's other notifications stay
        manager.notify(99, new Notification.Builder(app(), "net.oblazo.pushsdk.DEFAULT").build());
        manager.cancel(30);
        animation.join(5000);
        assertFalse(animation.isAlive());
        assertNotNull(shadowOf(manager).getNotification(99));
    }

    @Test
    public void notificationStepsThroughTheFramesWithTheirDelays() throws Exception {
        PushModel push = new PushModel(gifPush(32));
        // The one-slot array carries the built notification out of the worker thread's lambda.
        OblazoNotification[] built = new OblazoNotification[1];
        onWorkerThread(() -> built[0] = new NotificationBuilder(app(), push).build());
        OblazoNotification notification = built[0];
        assertTrue(notification.isGif());
        // Each updateImage call moves to the next frame and returns how long to show it, and the
        // fourth call wraps back to red. The file's 30 ms blue frame comes back as 50 ms.
        int[] colours = {Color.RED, Color.GREEN, Color.BLUE, Color.RED};
        // 100, 200 and 30 ms in the file; nothing is shown for less than 50 ms
        int[] delays = {100, 200, 50, 100};
        for (int i = 0; i < 4; i++) {
            assertEquals(delays[i], notification.updateImage());
            assertEquals(colours[i], shownColour(notification.createNotification()));
        }

        // without an image there is no picture to animate, and the frames go on all the same
        PushModel noImage = new PushModel(PushTest.push(33, ",\"gif_url\":\"http://127.0.0.1:"
                + files.getAddress().getPort() + "/frames.gif\""));
        // The push has no image field, yet it still counts as a GIF and its first step returns the
        // first frame's 100 ms.
        onWorkerThread(() -> built[0] = new NotificationBuilder(app(), noImage).build());
        assertTrue(built[0].isGif());
        assertEquals(100, built[0].updateImage());
    }

    @Test
    public void gifServiceAnimatesBelowAndroid8() throws Exception {
        // GifService does the same work as the job, started as a service.
        String payload = gifPush(31);
        // Notification 31 is posted first, as the push itself would post it, before the service
        // starts animating.
        onWorkerThread(() -> new net.oblazo.pushsdk.managers.NotificationManager(app()).showNotification(new PushModel(payload)));
        Intent intent = new Intent().putExtra(GifService.ID, 31).putExtra(GifService.PUSH, new PushModel(payload));
        GifService service = Robolectric.buildService(GifService.class, intent).create().get();
        // onStartCommand is called by hand with start id 1, since building the service does not
        // start it. The test waits until green is shown and then cancels 31 so that the service's
        // work can end.
        service.onStartCommand(intent, 0, 1);
        await(() -> shownColour(shadowOf(manager).getNotification(31)) == Color.GREEN);
        manager.cancel(31);
    }

    @Test
    public void decoderReadsFramesLoopAndDelays() throws Exception {
        GifDecoder decoder = new GifDecoder();
        // frames.gif reports a loop count of 0, while single.gif below reports -1.
        decoder.read(new FileInputStream(GIF), 0);
        assertEquals(3, decoder.getFrameCount());
        assertEquals(0, decoder.getLoopCount());
        int[] colours = {Color.RED, Color.GREEN, Color.BLUE};
        int[] delays = {100, 200, 30};
        for (int i = 0; i < 3; i++) {
            // framePointer is set directly to choose which frame getNextFrame returns. Each frame
            // is 4 x 4, so pixel (3, 3) is its last corner.
            decoder.framePointer = i;
            Bitmap frame = decoder.getNextFrame();
            assertEquals(4, frame.getWidth());
            assertEquals(4, frame.getHeight());
            assertEquals(colours[i], frame.getPixel(3, 3));
            assertEquals(delays[i], decoder.getDelay(i));
        }
        // a pointer past the last frame goes back to the first
        decoder.framePointer = 3;
        assertEquals(Color.RED, decoder.getNextFrame().getPixel(0, 0));
        assertEquals(0, decoder.framePointer);
    }

    @Test
    public void decoderEdgeCases() throws Exception {
        GifDecoder notAGif = new GifDecoder();
        // Input that is not a GIF yields zero frames, a null next frame, and a delay of -1 for
        // index 0.
        notAGif.read(new ByteArrayInputStream("PNG? no".getBytes()), 0);
        assertEquals(0, notAGif.getFrameCount());
        assertNull(notAGif.getNextFrame());
        assertEquals(-1, notAGif.getDelay(0));

        GifDecoder single = new GifDecoder();
        // The single-frame fixture is a blue frame with a 50 ms delay and a loop count of -1.
        single.read(new FileInputStream("src/test/resources/gif/single.gif"), 0);
        assertEquals(1, single.getFrameCount());
        assertEquals(-1, single.getLoopCount());
        assertEquals(Color.BLUE, single.getNextFrame().getPixel(1, 1));
        assertEquals(50, single.getDelay(0));
    }

    /** The host has no native Movie decoder: this one plays the GIF through GifDecoder's delays. */
    @Implements(Movie.class)
    public static class ShadowMovie {
        /**
         * times records each setTime argument and clock records the uptime of each call; both are
         * static, so the test reads them without reaching the shadow instance.
         */
        static final List<Integer> times = new ArrayList<>();
        static final List<Long> clock = new ArrayList<>();
        /**
         * lastDuration holds the summed length of the movie decoded most recently, so each
         * assertion on it refers to the view built just before it.
         */
        static int lastDuration;
        int duration;

        @Implementation
        protected static Movie decodeStream(InputStream stream) {
            GifDecoder decoder = new GifDecoder();
            decoder.read(stream, 0);
            // Data with no frames gives no movie, as the platform's decodeStream gives for
            // unreadable data; the "no gif" view below depends on this.
            if (decoder.getFrameCount() == 0) {
                return null;
            }
            Movie movie = Shadow.newInstanceOf(Movie.class);
            ShadowMovie shadow = Shadow.extract(movie);
            for (int i = 0; i < decoder.getFrameCount(); i++) {
                // The length is the sum of all frame delays; for frames.gif this is 100 + 200 + 30
                // = 330 ms.
                shadow.duration += decoder.getDelay(i);
            }
            lastDuration = shadow.duration;
            return movie;
        }

        @Implementation
        protected int duration() {
            return duration;
        }

        @Implementation
        protected boolean setTime(int relativeMilliseconds) {
            times.add(relativeMilliseconds);
            clock.add(android.os.SystemClock.uptimeMillis());
            return true;
        }

        /**
         * Drawing does nothing here; only the times passed to setTime are checked.
         */
        @Implementation
        protected void draw(Canvas canvas, float x, float y) {
        }
    }

    @Test
    @Config(shadows = ShadowMovie.class)
    public void viewsInAnActivity() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GifDecoderView gifView = new GifDecoderView(activity, new FileInputStream(GIF));
        GifMovieView movieView = new GifMovieView(activity, new FileInputStream(GIF));
        NotificationImageView imageView = new NotificationImageView(activity);
        FrameLayout root = new FrameLayout(activity);
        root.addView(gifView);
        root.addView(movieView);
        root.addView(imageView, new FrameLayout.LayoutParams(40, 20));
        activity.setContentView(root);
        // Idling the main looper lets the activity lay out its content and attach the three views.
        shadowOf(Looper.getMainLooper()).idle();

        // Because rendering can go on while the drawable is read, it is stopped first, and any of
        // the three frame colours is accepted.
        await(() -> gifView.getDrawable() != null);
        gifView.stopRendering();
        int first = ((BitmapDrawable) gifView.getDrawable()).getBitmap().getPixel(0, 0);
        assertTrue(first == Color.RED || first == Color.GREEN || first == Color.BLUE);

        // Only the two draws below should be recorded, so earlier setTime calls are cleared first.
        ShadowMovie.times.clear();
        movieView.draw(new Canvas(Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888)));
        // Idling the looper for 400 ms moves the uptime clock forward, so the second draw lands
        // 400 ms or more after the first.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        movieView.draw(new Canvas(Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888)));
        // 400 ms or more after the first draw the movie, shorter than that, is in a later pass
        long elapsed = ShadowMovie.clock.get(1) - ShadowMovie.clock.get(0);
        assertTrue(elapsed > ShadowMovie.lastDuration);
        // The first draw sets time 0 and the second sets elapsed modulo the length; for example,
        // 400 ms elapsed on a 330 ms movie gives setTime(70).
        assertEquals(List.of(0, (int) (elapsed % ShadowMovie.lastDuration)), ShadowMovie.times);

        // a GIF of one frame without a delay has no length; data that is no GIF gives no movie
        byte[] single = file("src/test/resources/gif/single.gif");
        // The copy is 8 bytes shorter: bytes from 0 up to 0x19 are kept, bytes 0x19 to 0x20 are
        // dropped, and the rest moves down by 8.
        byte[] noDelay = new byte[single.length - 8];
        System.arraycopy(single, 0, noDelay, 0, 0x19);
        System.arraycopy(single, 0x21, noDelay, 0x19, single.length - 0x21);
        GifMovieView still = new GifMovieView(activity, new ByteArrayInputStream(noDelay));
        // The movie is decoded in the constructor, so lastDuration already holds its length, 0,
        // before any draw.
        assertEquals(0, ShadowMovie.lastDuration);
        // Drawing a zero-length movie, and drawing a view that has no movie, must both finish
        // without an exception.
        still.draw(new Canvas(Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888)));
        new GifMovieView(activity, new ByteArrayInputStream("no gif".getBytes()))
                .draw(new Canvas(Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888)));

        // a new bitmap of any size is fitted to the view's 40 x 20 area, whatever was shown before
        imageView.setImageResource(R.drawable.oblazo_ic_share);
        // The 100 x 100 bitmap is scaled down and the 10 x 10 one is scaled up, and both must come
        // out at exactly the 40 x 20 the layout gave the view.
        Bitmap big = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        for (Bitmap bitmap : new Bitmap[]{big, Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)}) {
            imageView.setImageBitmap(bitmap);
            Bitmap shown = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
            assertEquals(40, shown.getWidth());
            assertEquals(20, shown.getHeight());
        }
        // before its layout the view shows the bitmap as it is
        NotificationImageView unlaid = new NotificationImageView(activity);
        // This view was never added to a layout, so it has no size, and the same bitmap instance
        // is shown unscaled.
        unlaid.setImageBitmap(big);
        assertSame(big, ((BitmapDrawable) unlaid.getDrawable()).getBitmap());
    }
}
