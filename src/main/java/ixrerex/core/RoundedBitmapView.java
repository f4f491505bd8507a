/*
 * View that draws a bitmap scaled to fit and centred, clipped to a rounded rectangle. setImage
 * records the image size and corner radius, puts a clamped BitmapShader into the paint and
 * requests layout. onMeasure then derives the free dimension from the image's aspect ratio,
 * onSizeChanged rebuilds the image-to-view matrix, and onDraw fills the image bounds through that
 * matrix.
 */
package ixrerex.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

public class RoundedBitmapView extends View {
    public Matrix matrix;

    public BitmapShader shader;

    public RectF bounds;

    public Paint paint;

    public int imageWidth = 0;

    public int imageHeight = 0;

    public float cornerRadius;

    public final void initPaint() {
        paint = new Paint();

        paint.setAntiAlias(true);
    }

    public void setImageBitmap(Bitmap bitmap) {
        setImage(bitmap,0);
    }


    /**
     * Needs the paint created by the constructor. The matrix built here uses the current view
     * size, which is zero before the first layout; onSizeChanged replaces the matrix once the view
     * has a size.
     */
    public void setImage(Bitmap bitmap,float cornerRadius) {
        this.imageWidth = bitmap.getWidth();
        this.imageHeight = bitmap.getHeight();
        this.cornerRadius = cornerRadius;

        updateMatrix();

        shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);

        requestLayout();
        invalidate();
    }

    public RoundedBitmapView(Context context) {
        super(context);
        initPaint();
    }

    /**
     * Maps the whole image rectangle into the view rectangle with CENTER scaling, which keeps the
     * aspect ratio; bounds is also the rectangle onDraw fills.
     */
    public final void updateMatrix() {
        matrix = new Matrix();
        bounds = new RectF(0, 0, this.imageWidth, this.imageHeight);
        RectF view = new RectF(0, 0, getWidth(), getHeight());
        matrix.setRectToRect(bounds, view, Matrix.ScaleToFit.CENTER);
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.save();
        canvas.concat(matrix);
        // The radius is applied in image coordinates, so the matrix scales it along with the
        // image.
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
        canvas.restore();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int specModeWidth = MeasureSpec.getMode(widthMeasureSpec);
        int specSizeWidth = MeasureSpec.getSize(widthMeasureSpec);
        int specModeHeight = MeasureSpec.getMode(heightMeasureSpec);
        int specSizeHeight = MeasureSpec.getSize(heightMeasureSpec);

        boolean widthDynamic = specModeWidth == MeasureSpec.AT_MOST || specModeWidth == MeasureSpec.UNSPECIFIED;
        boolean heightDynamic = specModeHeight == MeasureSpec.AT_MOST || specModeHeight == MeasureSpec.UNSPECIFIED;

        // Applies only when the image size is known. If a width is given and the height is free,
        // height = width / ratio; otherwise, if the width is free and a height is given, width =
        // height * ratio. Example: a 400x200 image (ratio 2.0) with an exact width of 300 and an
        // AT_MOST height gets height 150.
        if (this.imageWidth != 0 && this.imageHeight != 0) {
            float ratio = (float) this.imageWidth / this.imageHeight;
            if (specSizeWidth != 0 && heightDynamic) {
                specSizeHeight = (int) (specSizeWidth / ratio);
            } else if (widthDynamic && specSizeHeight != 0) {
                specSizeWidth = (int) (specSizeHeight * ratio);
            }
        }

        // Both sizes are passed as EXACTLY, so super.onMeasure takes them as the measured size.
        super.onMeasure(MeasureSpec.makeMeasureSpec(specSizeWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(specSizeHeight, MeasureSpec.EXACTLY));
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        updateMatrix();
    }
}
