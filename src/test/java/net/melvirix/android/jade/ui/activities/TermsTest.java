/*
 * Follows the play button through the terms screen and back. Continue works only once every
 * required box is ticked, the ticked values come back as the result, and the launcher then starts
 * the scenario host with them; Back cancels and leaves the launcher as it was. openTerms fills the
 * launcher and termsIntent fields, so each test calls it first. The result is then fed back to
 * that same launcher with that same intent, as the system would do.
 */
package net.melvirix.android.jade.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import java.util.*;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import net.melvirix.android.jade.ExperienceServiceTest;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.session.Session;
import net.melvirix.android.jade.provider.SessionProvider;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TermsTest extends ExperienceServiceTest {
    /**
     * Both fields are set by openTerms and read back when the result is delivered to the launcher.
     */
    private ExperienceDetailsActivity launcher;
    private Intent termsIntent;

    /** The launcher's play button, as the player presses it, opens the terms. */
    private ExperienceTOSActivity openTerms() {
        launcher = launch();
        launcher.findViewById(R.id.btn_play).performClick();
        termsIntent = shadowOf(launcher).getNextStartedActivity();
        return Robolectric.buildActivity(ExperienceTOSActivity.class, termsIntent).setup().get();
    }

    private static boolean shown(View fab) {
        // Runs up to one second of pending main-looper work first, so a change the screen posts
        // for later is seen; the button counts as shown only when visible and enabled.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return fab.getVisibility() == View.VISIBLE && fab.isEnabled();
    }

    @Test
    public void continueNeedsEveryRequiredBoxAndReturnsTheTickedValues() {
        ExperienceTOSActivity terms = openTerms();
        ViewGroup boxes = terms.findViewById(R.id.checkboxes_container);
        View fab = terms.findViewById(R.id.fab_continue);
        CheckBox required = (CheckBox) boxes.getChildAt(0);
        CheckBox optional = (CheckBox) boxes.getChildAt(1);
        // Two boxes: the first is required and the second optional.
        assertEquals(2, boxes.getChildCount());
        assertEquals("I accept the terms of use", required.getText().toString());

        assertFalse(shown(fab));
        optional.setChecked(true);
        assertFalse(shown(fab));
        // A click while only the optional box is ticked must not finish the screen.
        fab.performClick();
        assertFalse(terms.isFinishing());
        required.setChecked(true);
        assertTrue(shown(fab));
        fab.performClick();

        assertTrue(terms.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(terms).getResultCode());
        Intent result = shadowOf(terms).getResultIntent();
        // The result lists the value of each ticked box, in box order.
        assertEquals(Arrays.asList("terms_accepted", "newsletter"),
                result.getSerializableExtra(ExperienceTOSActivity.EXTRA_CHECKBOXES));

        // Delivers the result to the launcher as onActivityResult would, which then starts the
        // host and stores the values in the session.
        shadowOf(launcher).receiveResult(termsIntent, Activity.RESULT_OK, result);
        Intent host = shadowOf(launcher).getNextStartedActivity();
        assertEquals(ScenarioActivity.class.getName(), host.getComponent().getClassName());
        assertEquals(Arrays.asList("terms_accepted", "newsletter"), SessionProvider.getInstance().tos);
    }

    @Test
    public void backCancelsAndTheLauncherStays() {
        ExperienceTOSActivity terms = openTerms();
        Session before = SessionProvider.getInstance();
        terms.onBackPressed();
        assertTrue(terms.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(terms).getResultCode());

        shadowOf(launcher).receiveResult(termsIntent, Activity.RESULT_CANCELED, shadowOf(terms).getResultIntent());
        assertNull(shadowOf(launcher).getNextStartedActivity());
        assertFalse(launcher.isFinishing());
        // A cancel leaves the session object untouched: the same instance, not a new one.
        assertSame(before, SessionProvider.getInstance());
    }
}
