/*
 * Maps a GPA flash code character to its colour resource id; the match is exact, so upper-case
 * letters are not accepted.
 */
package com.jallelor.sdk.color;

import com.jallelor.sdk.R;

/** The colour resource of each GPA flash code. */
public final class ColorCodes {
    private ColorCodes() {
    }

    public static int colorFor(char code) {
        switch (code) {
            case '0': return R.color.jallelor__flash_black;
            case '1': return R.color.jallelor__flash_white;
            case 'b': return R.color.jallelor__flash_blue;
            case 'c': return R.color.jallelor__flash_cyan;
            case 'g': return R.color.jallelor__flash_green;
            case 'm': return R.color.jallelor__flash_magenta;
            case 'r': return R.color.jallelor__flash_red;
            case 'y': return R.color.jallelor__flash_yellow;
            // An unknown code throws and names the character, so a flash sequence fails at its
            // first unknown code.
            default: throw new IllegalArgumentException("Unknown flash colour code " + code);
        }
    }
}
