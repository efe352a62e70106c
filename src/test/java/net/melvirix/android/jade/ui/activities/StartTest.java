/*
 * Checks the launcher, ExperienceDetailsActivity, against the local experience service. It shows
 * the demo experience and its banner, leaves play disabled when the configured service has no such
 * experience, and opens the scenario host at once when the experience has no terms. sRequests
 * records the paths the service was asked for, so the tests can tell which URL the launcher used.
 */
package net.melvirix.android.jade.ui.activities;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import net.melvirix.android.jade.ExperienceServiceTest;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.SessionProvider;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends ExperienceServiceTest {

    @Test
    public void launcherShowsTheExperienceOfTheSetting() {
        ExperienceDetailsActivity launcher = launch();
        assertTrue(shownTexts(launcher).contains("Demo experience"));
        assertTrue(launcher.findViewById(R.id.btn_play).isEnabled());
        // The path is the one the test service recorded, proving the launcher asked the configured
        // service for this experience.
        assertTrue(sRequests.contains("/experiences/demo"));
        // The banner comes from the same service.
        waitUntil(() -> sRequests.contains("/files/resources/banner.png"));
    }

    @Test
    public void serviceWithoutTheExperienceLeavesPlayDisabled() {
        // commit() writes synchronously before the activity is built, so the launcher reads the
        // new URL. The extra segment turns the request into /elsewhere/experiences/demo.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("experiences_service_url", serviceUrl() + "elsewhere/").commit();
        ExperienceDetailsActivity launcher = Robolectric.buildActivity(ExperienceDetailsActivity.class).setup().get();
        TextView message = launcher.findViewById(R.id.message);
        // Loading runs asynchronously; the error message becomes visible only when it fails.
        waitUntil(() -> message.getVisibility() == View.VISIBLE);
        assertTrue(sRequests.contains("/elsewhere/experiences/demo"));
        assertEquals(app().getString(R.string.experience_details_load_error), message.getText().toString());
        assertFalse(launcher.findViewById(R.id.btn_play).isEnabled());
        assertEquals(null, DataProvider.getCurrentExperience());
    }

    @Test
    public void experienceWithoutTermsStartsTheHostAtOnce() {
        ExperienceDetailsActivity launcher = launch();
        // With the terms cleared before the click, play skips the terms screen.
        DataProvider.getCurrentExperience().tos = null;
        launcher.findViewById(R.id.btn_play).performClick();
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(ScenarioActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("demo", SessionProvider.getInstance().experienceId);
        // With no terms the session holds an empty list of accepted boxes, not null.
        assertTrue(SessionProvider.getInstance().tos.isEmpty());
    }
}
