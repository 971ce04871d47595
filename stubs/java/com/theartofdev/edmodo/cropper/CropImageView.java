// Stand-in for Android-Image-Cropper's CropImageView: shows the image and crops the largest centred rectangle of the set aspect ratio.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CropImageView extends ImageView {

    public enum CropShape {
        RECTANGLE,
        OVAL
    }

    private CropShape cropShape = CropShape.RECTANGLE;
    private boolean fixAspectRatio;
    private int aspectRatioX = 1;
    private int aspectRatioY = 1;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCropShape(CropShape cropShape) {
        this.cropShape = cropShape;
    }

    public void setFixedAspectRatio(boolean fixAspectRatio) {
        this.fixAspectRatio = fixAspectRatio;
    }

    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        this.aspectRatioX = aspectRatioX;
        this.aspectRatioY = aspectRatioY;
        this.fixAspectRatio = true;
    }

    /**
     * Crops the largest centred box of the ratio, e.g. 400x300 at 1:1 gives 300x300 from x 50; the
     * library crops the window the user set instead.
     */
    public Bitmap getCroppedImage() {
        Drawable drawable = getDrawable();
        if (!(drawable instanceof BitmapDrawable)) {
            return null;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (fixAspectRatio) {
            if ((long) width * aspectRatioY > (long) height * aspectRatioX) {
                width = Math.max(1, (int) ((long) height * aspectRatioX / aspectRatioY));
            } else {
                height = Math.max(1, (int) ((long) width * aspectRatioY / aspectRatioX));
            }
        }
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2, (bitmap.getHeight() - height) / 2, width, height);
    }
}
