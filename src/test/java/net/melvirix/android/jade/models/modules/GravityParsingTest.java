/*
 * Checks how markdown modules and dialogs turn their align and position strings into Android
 * Gravity flags.
 */
package net.melvirix.android.jade.models.modules;

import android.view.Gravity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * The "|"-joined align and position strings of markdown modules and dialogs: known tokens are
 * ORed, unknown ones (wrong case, spaces, "top" as an alignment) skipped, null or empty gives
 * NO_GRAVITY.
 */
@RunWith(RobolectricTestRunner.class)
public class GravityParsingTest {

    @Test
    public void markdownModuleGravity() {
        MarkdownModule module = new MarkdownModule();
        assertEquals(Gravity.NO_GRAVITY, module.getAlignment());
        assertEquals(Gravity.NO_GRAVITY, module.getPosition());
        module.align = "left|center";
        module.position = "bottom|end";
        assertEquals(Gravity.LEFT | Gravity.CENTER, module.getAlignment());
        assertEquals(Gravity.BOTTOM | Gravity.END, module.getPosition());
        module.align = "top|Right| end|right";
        module.position = "";
        // Only the last "right" counts: "top" is not an alignment, "Right" has the wrong case and
        // " end" has a leading space.
        assertEquals(Gravity.RIGHT, module.getAlignment());
        assertEquals(Gravity.NO_GRAVITY, module.getPosition());
        module.position = "Top|middle|start|top";
        // "Top" has the wrong case and "middle" is unknown, so start and top are left.
        assertEquals(Gravity.START | Gravity.TOP, module.getPosition());
    }

    @Test
    public void dialogGravity() {
        Dialog dialog = new Dialog();
        assertEquals(Gravity.NO_GRAVITY, dialog.getAlignment());
        assertEquals(Gravity.NO_GRAVITY, dialog.getPosition());
        dialog.align = "start|center";
        dialog.position = "top|right";
        assertEquals(Gravity.START | Gravity.CENTER, dialog.getAlignment());
        assertEquals(Gravity.TOP | Gravity.RIGHT, dialog.getPosition());
        dialog.align = "bottom|Left|end ";
        dialog.position = "left|Bottom|center";
        // "bottom" is not an alignment, and "Left" and "end " fail on case and on the trailing
        // space, so nothing is left.
        assertEquals(Gravity.NO_GRAVITY, dialog.getAlignment());
        // "Bottom" fails on case, leaving left and center.
        assertEquals(Gravity.LEFT | Gravity.CENTER, dialog.getPosition());
    }
}
