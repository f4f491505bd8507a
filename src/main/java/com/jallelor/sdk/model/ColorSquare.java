/*
 * Wraps a single color code character. It renders the code as a fixed string plus the character
 * itself, and delegates numeric color lookup to ColorCodes.
 */
package com.jallelor.sdk.model;

public final class ColorSquare {
    private char colorCode;

    public ColorSquare(char colorCode) {
        this.colorCode = colorCode;
    }

    /**
     * Eight codes have a fixed string each: 0, 1, b, c, g, m, r and y. Any other character returns
     * null.
     */
    private String toEmoji() {
        switch (this.colorCode) {
            case '0':
                return "\u2b1b\ufe0f";
            case '1':
                return "\u2b1c\ufe0f";
            case 'b':
                return "\ud83d\udfe6";
            case 'c':
                return "\ud83c\udfbd";
            case 'g':
                return "\ud83d\udfe9";
            case 'm':
                return "\ud83d\udfea";
            case 'r':
                return "\ud83d\udfe5";
            case 'y':
                return "\ud83d\udfe8";
            default:
                return null;
        }
    }

    public int getCodePoint() {
        return com.jallelor.sdk.color.ColorCodes.colorFor(this.colorCode);
    }

    @Override
    public String toString() {
        // String concatenation turns a null prefix into the text "null", so code 'x' yields
        // "nullx".
        return toEmoji() + this.colorCode;
    }
}
