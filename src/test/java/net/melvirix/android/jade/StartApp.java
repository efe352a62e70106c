package net.melvirix.android.jade;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.melvirix.android.jade.ui.activities.ExperienceDetailsActivity;

/**
 * The start command (README): runs the app under Robolectric against the stand-in experiences
 * service and prints what the launcher screen shows. Not part of the suite: surefire's default
 * run picks up only *Test classes.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends ExperienceServiceTest {
    @Test
    public void start() {
        ExperienceDetailsActivity activity = launch();
        System.out.println("---- " + activity.getClass().getSimpleName() + " ----");
        for (String text : shownTexts(activity)) {
            System.out.println(text);
        }
        System.out.println("----");
    }
}
