/*
 * Replaces the welcome module's markdown with a sentence holding bold text and one link, then
 * shows its screen. It checks that the text view gets the rendered plain text, a single link span
 * over the word guide with the right target, a link movement method, and centred gravity. Continue
 * then shows the gallery screen.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.melvirix.android.jade.ExperienceServiceTest;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.modules.MarkdownModule;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.ui.activities.ScenarioActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MarkdownModuleTest extends ExperienceServiceTest {

    /** The module's markdown is rendered with a clickable link; continue loads the next module. */
    @Test
    public void rendersMarkdownWithLinkAndContinues() {
        ScenarioActivity host = play();
        ((MarkdownModule) DataProvider.getModule("tour", "welcome")).code = "Read **the** [guide](https://example.org/guide).";
        // The new code must be set before show, since the screen renders from the model it reads
        // then.
        MarkdownModuleFragment screen = show(host, "welcome");

        TextView text = screen.requireView().findViewById(R.id.text);
        // The bold markers and link syntax are gone from the visible text; only their spans
        // remain.
        assertEquals("Read the guide.", text.getText().toString());
        Spanned spanned = (Spanned) text.getText();
        URLSpan[] links = spanned.getSpans(0, spanned.length(), URLSpan.class);
        assertEquals(1, links.length);
        assertEquals("https://example.org/guide", links[0].getURL());
        // The span covers just the link's label, the five characters of guide, not the sentence
        // around it.
        assertEquals("guide", spanned.subSequence(spanned.getSpanStart(links[0]), spanned.getSpanEnd(links[0])).toString());
        // Without a LinkMovementMethod the URL span would not respond to taps.
        assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);
        // align "center" sets both axes, so no START/TOP default is added.
        assertEquals(Gravity.CENTER, text.getGravity());

        screen.requireView().findViewById(R.id.fab_continue).performClick();
        // In the demo tour the gallery comes after the welcome screen.
        assertTrue(shownScreen(host) instanceof GalleryModuleFragment);
    }
}
