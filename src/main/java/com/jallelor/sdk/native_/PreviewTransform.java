/*
 * Derives a preview scale and offsets from a crop rectangle over a source image, starting from no
 * scaling and centred offsets of 0.5. updateCropping fits the source into the frame, measures how
 * much the crop must be enlarged and where its corner lands, then stores one uniform scale with
 * normalized offsets. The public setters and setAspectRatio write the same fields, so the last
 * call wins. Frame sizes are read from CameraConstants on every call.
 */
package com.jallelor.sdk.native_;

import android.graphics.Rect;
import android.util.Size;

import com.jallelor.sdk.super_.CameraConstants;

public class PreviewTransform {

    private           float scaleX  = 1;
    private           float scaleY  = 1;
    private           float offsetX = .5f;
    private           float offsetY = .5f;

    /**
     * Maps x to (x / v * s - w) / (s - 1); with v = 1, w = 0, s = 2, x = 0.25 gives 0.5. When s is
     * 1 nothing is scaled, so the offset stays at the centre, 0.5.
     */
    private float normalize(float x, float v, float s, float w) {
        final float z = x / v;
        return s == 1 ? .5f : ((z * s) - w) / (s - 1);
    }

    private int getFrameWidth() {
        return CameraConstants.getFrameWidth();
    }

    private int getFrameHeight() {
        return CameraConstants.getFrameHeight();
    }

    public void setOffsetX(float offsetX) {
        this.offsetX = offsetX;
    }

    public void setOffsetY(float offsetY) {
        this.offsetY = offsetY;
    }

    /**
     * Private, so updateCropping is the only caller that writes both axes with one value.
     */
    private void setScale(float scale) {
        this.scaleX = scale;
        this.scaleY = scale;
    }

    public void setScaleX(float scaleX) {
        this.scaleX = scaleX;
    }

    public void setScaleY(float scaleY) {
        this.scaleY = scaleY;
    }

    public float getOffsetX() {
        return offsetX;
    }

    public float getOffsetY() {
        return offsetY;
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    // Sets both scale factors to the given width / height ratio
    public void setAspectRatio(int width, int height) {
        // Both axes get the same ratio, so the X and Y scales stay equal after this call.
        final float ar = ((float) width) / height;
        setScaleX(ar);
        setScaleY(ar);
    }

    public void updateCropping(Rect rect, Size srcSize) {

        final int width = srcSize.getHeight();
        final int height = rect.height();

        final float inputAspect = (float) srcSize.getWidth() / srcSize.getHeight();
        // Frame height over frame width is compared with the source's width over height.
        final float outputAspect = (float) getFrameHeight() / getFrameWidth();

        float max_extent;
        float offsetXpels;
        float offsetYpels;

        // Worked example with a 1000 by 1000 frame, a 2000 by 1000 source and a crop at left 500,
        // bottom 1000, width 1000: 1 < 2, so this branch runs. The fitted size is 1000 by 500, s
        // is 0.5 and the crop box is 500 by 500, so max_extent is 2. The X offset is 250 pixels,
        // and the Y offset is 0 + 250 pixels. Both become 0.25, and normalize turns each into 0.5.
        if (outputAspect < inputAspect) { // crop landscape input
            final Size sizeAfterScalingToHeight = new Size(getFrameHeight(), (int) ((float) getFrameHeight() / inputAspect));
            final float s = (float) rect.width() / srcSize.getWidth(); // scale factor between source width and the width required by the crop
            final int scaledWidth = (int) (s * sizeAfterScalingToHeight.getWidth());
            final Size sizeAfterWidthUnder1 = new Size(scaledWidth, (int) (scaledWidth / outputAspect));
            // Gives the zoom needed for the scaled crop to fill the frame width.
            max_extent = ((float) getFrameWidth()) / sizeAfterWidthUnder1.getHeight();
            final float sx = (1 * (float) sizeAfterScalingToHeight.getWidth() / srcSize.getWidth()) * rect.left;
            final float sy = (1 * (float) sizeAfterScalingToHeight.getHeight() / srcSize.getHeight()) * (srcSize.getHeight() - rect.bottom);
            offsetXpels = sx;
            // Adds half the letterbox height to centre the fitted source vertically.
            offsetYpels = sy + ((float) getFrameWidth() - (float) sizeAfterScalingToHeight.getHeight()) / 2;

            // Converts pixel offsets into fractions of the frame before normalize works on them.
            offsetXpels /= getFrameHeight();
            offsetYpels /= getFrameWidth();

            offsetXpels = normalize(offsetXpels, 1, max_extent, 0);
            offsetYpels = normalize(offsetYpels, 1, max_extent, 0);

        } else { // crop portrait input
            final Size sizeAfterScalingToHeight = new Size((int) ((float) getFrameWidth() * inputAspect), getFrameWidth());
            final float s = (float) rect.height() / srcSize.getHeight(); // scale factor between source height and the height required by the crop
            final int scaledHeight = (int) (s * sizeAfterScalingToHeight.getHeight());
            final Size sizeAfterWidthUnder1 = new Size((int) (scaledHeight * outputAspect), scaledHeight);
            max_extent = ((float) getFrameWidth()) / sizeAfterWidthUnder1.getHeight();
            final float sx = (1 * (float) sizeAfterScalingToHeight.getWidth() / srcSize.getWidth()) * rect.left;
            final float sy = (1 * (float) sizeAfterScalingToHeight.getHeight() / srcSize.getHeight()) * (srcSize.getHeight() - rect.bottom);
            // Centres the fitted source horizontally, the same way as the vertical centring in the
            // other branch.
            offsetXpels = sx + (((float) getFrameHeight() - (float) sizeAfterScalingToHeight.getWidth()) / 2);
            offsetYpels = sy;

            offsetXpels /= getFrameHeight();
            offsetYpels /= getFrameWidth();

            offsetXpels = normalize(offsetXpels, 1, max_extent, 0);
            offsetYpels = normalize(offsetYpels, 1, max_extent, 0);

        }

        // X and Y both receive max_extent.
        setScale(max_extent);
        setOffsetY(offsetYpels);
        setOffsetX(offsetXpels);
    }
}
