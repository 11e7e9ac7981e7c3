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
        int intrinsicWidth = 0;
        int intrinsicHeight = 0;

        if (getDrawable() != null) {
            intrinsicWidth = getDrawable().getIntrinsicWidth();
            intrinsicHeight = getDrawable().getIntrinsicHeight();
        }

        float scale;

        // This compares aspect ratios without dividing. If the drawable is relatively wider than
        // the view, scaling follows the height, otherwise the width. For example, 200x100 in
        // 100x100 gives 20000 > 10000, so scale = 100/100 = 1.
        if (intrinsicWidth * height > intrinsicHeight * width) {
            scale = (float)height/intrinsicHeight;
        } else {
            scale = (float)width/intrinsicWidth;
        }

        // keep the bottom part of the current drawable and stretch it to the view's content area
        RectF sourceRect = new RectF(0.0f, intrinsicHeight - height/scale , intrinsicWidth, intrinsicHeight);
        RectF destRect = new RectF(0.0f, 0.0f, width, height);

        matrix.setRectToRect(sourceRect, destRect, Matrix.ScaleToFit.FILL);

        // The matrix is derived from the drawable currently shown, not from bm. bm is first
        // cropped to width x height from its top-left corner, so it must be at least that large.
        super.setImageBitmap(Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true));
    }
}
