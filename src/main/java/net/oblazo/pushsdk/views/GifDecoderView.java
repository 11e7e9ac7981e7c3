/*
 * Plays a GIF inside an ImageView. The constructor has GifDecoder read the whole stream. A
 * background thread then steps through the frames, sleeping for each frame's delay, and posts
 * frameUpdater to the handler so that the newest frame is shown. The thread and the UI share
 * currentFrame, and rendering is volatile so that the loop sees stopRendering when it is called
 * from another thread.
 */
package net.oblazo.pushsdk.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import java.io.InputStream;

import net.oblazo.pushsdk.utils.GifDecoder;

public class GifDecoderView extends ImageView {

    private volatile boolean rendering = false;
    private Bitmap currentFrame;
    private GifDecoder decoder;

    /**
     * The handler is bound to the looper of the thread that constructs the view, normally the UI
     * thread, so frameUpdater calls setImageBitmap there.
     */
    final Handler handler = new Handler();


    public GifDecoderView(Context context, InputStream stream) {
        super(context);
        startDecoding(stream);
    }

    private void startDecoding(InputStream stream) {
            decoder = new GifDecoder();
            // The whole stream is decoded here, on the calling thread, before playback starts.
            decoder.read(stream, 0);
            rendering = true;
            new Thread(
                    new Runnable() {
                        public void run() {
                            int frameCount = decoder.getFrameCount();
                            int loopCount = decoder.getLoopCount();
                            int repetitionCounter = 0;
                            // a loop count of 0 repeats until rendering is stopped
                            do {
                                // rendering is checked only after a full pass, so stopRendering
                                // takes effect when the current pass ends.
                                for (int i = 0; i < frameCount; i++) {
                                    decoder.framePointer = i;

                                    currentFrame = decoder.getNextFrame();
                                    int delay = decoder.getDelay(i);
                                    // frameUpdater reads currentFrame when it runs. If the UI
                                    // thread lags, a later frame may already have replaced the one
                                    // posted here.
                                    handler.post(frameUpdater);
                                    try {
                                        Thread.sleep(delay);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Counting only a nonzero loopCount keeps 0 <= 0 true, which gives
                                // endless play. With loopCount 2 the counter reaches 1, 2 and then
                                // 3, so three passes run.
                                if (loopCount != 0) {
                                    repetitionCounter++;
                                }
                            } while (rendering && repetitionCounter <= loopCount);
                        }
                    }).start();
    }

    public void stopRendering(){
        rendering = false;
    }

    final Runnable frameUpdater = new Runnable() {
        @Override
        public void run() {
            // A null or recycled frame is skipped, because drawing a recycled bitmap throws.
            if(currentFrame != null && !currentFrame.isRecycled()){
                setImageBitmap(currentFrame);
            }
        }
    };

}
