package net.oblazo.pushsdk.utils;

import android.graphics.Bitmap;

import com.bumptech.glide.gifdecoder.StandardGifDecoder;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Decodes a whole GIF at once into its frames and their delays. The frames themselves are decoded
 * by Glide's StandardGifDecoder; this class keeps them so that any frame can be read again.
 */
public class GifDecoder {

    /**
     * Index of the frame that getNextFrame returns. Callers may set it to any frame index.
     */
    public int framePointer = 0;

    private final ArrayList<Bitmap> frames = new ArrayList<>();
    private final ArrayList<Integer> delays = new ArrayList<>();
    private int loopCount = 0;

    /**
     * Reads and decodes the stream. Data that is not a GIF gives no frames.
     *
     * @param is            GIF data
     * @param contentLength expected length, or 0 if unknown
     * @return the decoder status, StandardGifDecoder.STATUS_OK when the data was read
     */
    public int read(InputStream is, int contentLength) {
        frames.clear();
        delays.clear();
        framePointer = 0;
        StandardGifDecoder decoder = new StandardGifDecoder(new BitmapProvider());
        int status = decoder.read(is, contentLength);
        loopCount = decoder.getNetscapeLoopCount();
        for (int i = 0; i < decoder.getFrameCount(); i++) {
            decoder.advance();
            Bitmap frame = decoder.getNextFrame();
            if (frame == null) {
                break;
            }
            // The decoder hands its bitmaps back to the provider, so each frame is kept as a copy.
            frames.add(frame.copy(Bitmap.Config.ARGB_8888, false));
            delays.add(decoder.getDelay(i));
        }
        decoder.clear();
        return status;
    }

    public int getFrameCount() {
        return frames.size();
    }

    /**
     * Number of extra passes the GIF asks for: 0 means it repeats forever, -1 that it gives none.
     */
    public int getLoopCount() {
        return loopCount;
    }

    /**
     * Returns the frame at framePointer (the first frame when the pointer is out of range); the
     * caller moves the pointer. Returns null when there are no frames.
     */
    public Bitmap getNextFrame() {
        if (frames.isEmpty()) {
            return null;
        }
        if (framePointer < 0 || framePointer >= frames.size()) {
            framePointer = 0;
        }
        return frames.get(framePointer);
    }

    /**
     * Delay of frame n in milliseconds, or -1 when there is no such frame.
     */
    public int getDelay(int n) {
        if (n < 0 || n >= delays.size()) {
            return -1;
        }
        return delays.get(n);
    }

    private static class BitmapProvider implements com.bumptech.glide.gifdecoder.GifDecoder.BitmapProvider {

        @Override
        public Bitmap obtain(int width, int height, Bitmap.Config config) {
            return Bitmap.createBitmap(width, height, config);
        }

        @Override
        public void release(Bitmap bitmap) {
        }

        @Override
        public byte[] obtainByteArray(int size) {
            return new byte[size];
        }

        @Override
        public void release(byte[] bytes) {
        }

        @Override
        public int[] obtainIntArray(int size) {
            return new int[size];
        }

        @Override
        public void release(int[] array) {
        }
    }
}
