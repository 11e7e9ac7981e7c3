package net.oblazo.pushsdk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.os.SystemClock;
import android.view.View;

import java.io.InputStream;

public class GifMovieView extends View {

    private Movie movie;

    private long movieStartTime;

    public GifMovieView(Context context, InputStream stream) {
        super(context);
        movie = Movie.decodeStream(stream);

    }


    @Override
    protected void onDraw(Canvas canvas) {
        long now = 0;
        int duration = 0;

        canvas.drawColor(Color.TRANSPARENT);

        super.onDraw(canvas);
        // A stream that could not be decoded leaves nothing to play.
        if (movie == null) {
            return;
        }
        now = SystemClock.uptimeMillis();

        // Zero means playback has not started yet.
        if (movieStartTime == 0) {
            // first time
            movieStartTime = now;
        }

        duration = movie.duration();
        // The position wraps around the movie length. For example, 2500 ms elapsed in a 1000 ms
        // movie gives 500. A movie of no length, such as a single frame, stays at 0.
        int relativeTime = duration > 0 ? (int) ((now - movieStartTime) % duration) : 0;
        movie.setTime(relativeTime);

        movie.draw(canvas, 10, 10);
        // This requests another draw so the animation keeps advancing frame by frame.
        this.invalidate();

    }

}
