/*
 * A module that adds a text string, colors and layout strings to the base module fields. The align
 * and position strings are turned into Gravity flags by splitting on "|" and ORing the flag for
 * each recognised word, with unknown words ignored and null or empty giving NO_GRAVITY.
 */
package net.melvirix.android.jade.models.modules;

import android.view.Gravity;

import com.google.common.base.Strings;

public class MarkdownModule extends Module {
    public static final String TEXT_ALIGN_RIGHT = "right";
    public static final String TEXT_ALIGN_LEFT = "left";
    public static final String TEXT_ALIGN_CENTER = "center";
    public static final String TEXT_ALIGN_START = "start";
    public static final String TEXT_ALIGN_END = "end";

    public String code;
    public String align;
    public String position;
    public String textColor;
    public String backgroundColor;

    public int getAlignment() {
        if(Strings.isNullOrEmpty(align)) {
            return Gravity.NO_GRAVITY;
        }

        int gravity = Gravity.NO_GRAVITY;

        // Split drops trailing empty strings, so "right|" yields only "right". A leading pipe
        // yields an empty first word that matches no case.
        String[] alignments = align.split("\\|");
        for(int i = 0; i < alignments.length; i++) {
            switch(alignments[i]) {
                case TEXT_ALIGN_RIGHT: {
                    gravity |= Gravity.RIGHT;
                    break;
                }

                case TEXT_ALIGN_LEFT: {
                    gravity |= Gravity.LEFT;
                    break;
                }

                case TEXT_ALIGN_CENTER: {
                    gravity |= Gravity.CENTER;
                    break;
                }

                case TEXT_ALIGN_START: {
                    gravity |= Gravity.START;
                    break;
                }

                case TEXT_ALIGN_END: {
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
        // Relative and absolute words can both be set. For example, "left|start" sets both the
        // LEFT and START bits, and "bottom|end" gives BOTTOM | END.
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
