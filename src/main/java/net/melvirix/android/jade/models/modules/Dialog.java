/*
 * Holds a dialog's display settings as public fields and turns its align and position strings into
 * Android Gravity flags. Both getters split the string on "|", OR together the flag for each known
 * word and ignore unknown words, and a null or empty string gives NO_GRAVITY. Alignment accepts
 * left, right, center, start and end, while position also accepts top and bottom.
 */
package net.melvirix.android.jade.models.modules;

import android.view.Gravity;

import com.google.common.base.Strings;

public class Dialog {
    public boolean animate;
    public String icon;
    public String background;
    public String textColor;
    public String position;
    /**
     * Defaults to the large size until a value is assigned.
     */
    public String size = DIALOG_SIZE_LARGE;
    public String text;
    public String align;

    public static final String DIALOG_TEXT_ALIGN_RIGHT = "right";
    public static final String DIALOG_TEXT_ALIGN_LEFT = "left";
    public static final String DIALOG_TEXT_ALIGN_CENTER = "center";
    public static final String DIALOG_TEXT_ALIGN_START = "start";
    public static final String DIALOG_TEXT_ALIGN_END = "end";

    public static final String DIALOG_SIZE_SMALL = "small";
    public static final String DIALOG_SIZE_LARGE = "large";

    public String sound;

    public int getAlignment() {
        if(Strings.isNullOrEmpty(align)) {
            return Gravity.NO_GRAVITY;
        }

        int gravity = Gravity.NO_GRAVITY;

        // The pipe is escaped because split takes a regular expression. For example,
        // "center|right" gives CENTER | RIGHT. Words are case-sensitive and not trimmed, so
        // "Center" or "center " adds nothing.
        String[] alignments = align.split("\\|");
        for(int i = 0; i < alignments.length; i++) {
            switch(alignments[i]) {
                case DIALOG_TEXT_ALIGN_RIGHT: {
                    gravity |= Gravity.RIGHT;
                    break;
                }

                case DIALOG_TEXT_ALIGN_LEFT: {
                    gravity |= Gravity.LEFT;
                    break;
                }

                case DIALOG_TEXT_ALIGN_CENTER: {
                    gravity |= Gravity.CENTER;
                    break;
                }

                case DIALOG_TEXT_ALIGN_START: {
                    gravity |= Gravity.START;
                    break;
                }

                case DIALOG_TEXT_ALIGN_END: {
                    gravity |= Gravity.END;
                    break;
                }
            }
        }

        return gravity;
    }

    public int getPosition() {
        if(Strings.isNullOrEmpty(position)) {
            return Gravity.NO_GRAVITY;
        }

        int gravity = Gravity.NO_GRAVITY;
        // Position words are matched as literals rather than through the alignment constants. For
        // example, "top|left" gives TOP (0x30) | LEFT (0x03) = 0x33.
        String[] positions = position.split("\\|");
        for(int i = 0; i < positions.length; i++) {
            switch(positions[i]) {
                case "top": {
                    gravity |= Gravity.TOP;
                    break;
                }

                case "bottom": {
                    gravity |= Gravity.BOTTOM;
                    break;
                }

                case "left": {
                    gravity |= Gravity.LEFT;
                    break;
                }

                case "right": {
                    gravity |= Gravity.RIGHT;
                    break;
                }

                case "start": {
                    gravity |= Gravity.START;
                    break;
                }

                case "end": {
                    gravity |= Gravity.END;
                    break;
                }

                case "center": {
                    gravity |= Gravity.CENTER;
                    break;
                }
            }
        }

        return gravity;
    }
}
