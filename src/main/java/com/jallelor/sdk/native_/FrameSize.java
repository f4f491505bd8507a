/*
 * Holds a frame's width and height, which setSize always writes as a pair, plus an orientation set
 * on its own; until set, the sizes are zero and the orientation is null.
 */
package com.jallelor.sdk.native_;

import com.jallelor.sdk.cameray.Orientation;

public class FrameSize {
    private int         height;
    private int         width;
    private Orientation orientation;

    public int getHeight() {
        return height;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setOrientation(Orientation orientation) {
        this.orientation = orientation;
    }

    public int getWidth() {
        return width;
    }

    public Orientation getOrientation() {
        return orientation;
    }
}
