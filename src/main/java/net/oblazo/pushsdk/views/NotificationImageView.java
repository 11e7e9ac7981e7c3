package net.oblazo.pushsdk.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class NotificationImageView extends ImageView {

    float offsetX = 0.0f;
	float offsetY = 0.0f;

    public NotificationImageView(Context context) {
        super(context);
    }

    public NotificationImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NotificationImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void applyMatrixScaleType() {
        super.setScaleType(ScaleType.MATRIX);
    }


    @Override
    public void setImageBitmap(Bitmap bm) {
        Matrix matrix = this.getMatrix();

        // This is the content area excluding padding. It is zero before the first layout.
        final int width = getWidth() - getPaddingLeft()- getPaddingRight();
        final int height = getHeight() - getPaddingTop()- getPaddingBottom();
        // Before the first layout there is no area to fit the bitmap to, so it is shown as it is.
        if (width <= 0 || height <= 0) {
            super.setImageBitmap(bm);
            return;
        }
        // The new bitmap's own size decides the scale, not the image shown before it.
        int intrinsicWidth = bm.getWidth();
        int intrinsicHeight = bm.getHeight();

        float scale;

        // This compares aspect ratios without dividing. If the bitmap is relatively wider than
        // the view, scaling follows the height, otherwise the width. For example, 200x100 in
        // 100x100 gives 20000 > 10000, so scale = 100/100 = 1.
        if (intrinsicWidth * height > intrinsicHeight * width) {
            scale = (float)height/intrinsicHeight;
        } else {
            scale = (float)width/intrinsicWidth;
        }

        // keep the bottom part of the bitmap and stretch it to the view's content area
        RectF sourceRect = new RectF(0.0f, intrinsicHeight - height/scale , intrinsicWidth, intrinsicHeight);
        RectF destRect = new RectF(0.0f, 0.0f, width, height);

        matrix.setRectToRect(sourceRect, destRect, Matrix.ScaleToFit.FILL);

        // The part of bm that sourceRect marks is cut out, and the matrix scales it to width x
        // height, whatever the size of bm.
        super.setImageBitmap(Bitmap.createBitmap(bm, 0, (int) sourceRect.top, intrinsicWidth,
                (int) sourceRect.height(), matrix, true));
    }
}
