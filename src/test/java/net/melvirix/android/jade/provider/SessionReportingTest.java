/*
 * Plays the stub experience and reads back what session reporting wrote to Firestore: a session
 * document under sessions and one document per event in its events subcollection. The first test
 * checks the events that a scored run produces and the totals on the session. The second checks
 * that nothing is written while reporting is off, and that only session_ended is stored once a
 * session has ended.
 */
package net.melvirix.android.jade.provider;

import android.preference.PreferenceManager;

import com.google.firebase.firestore.*;

import java.util.*;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.melvirix.android.jade.ExperienceServiceTest;
import net.melvirix.android.jade.models.modules.Module;
import net.melvirix.android.jade.models.session.Session;
import net.melvirix.android.jade.ui.activities.ScenarioActivity;
import net.melvirix.android.jade.ui.fragments.modules.ModuleFragment;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SessionReportingTest extends ExperienceServiceTest {

    private static DocumentReference sessionDocument(String id) {
        return FirebaseFirestore.getInstance().collection("sessions").document(id);
    }

    /**
     * The assertions index events by position, so they rely on the order in which the query
     * returns them.
     */
    private static List<Map<String, Object>> events(String id) {
        return sessionDocument(id).collection("events").get().getResult().getDocuments().stream()
                .map(DocumentSnapshot::getData).collect(Collectors.toList());
    }

    private static List<Object> types(String id) {
        return events(id).stream().map(e -> e.get("type")).collect(Collectors.toList());
    }

    @Test
    public void aPlayedScenarioCanBeReadBack() {
        ScenarioActivity host = play();
        String id = SessionProvider.getInstance().id;
        // Zeroing every module leaves mcq's 7 of 10 as the only score, so the totals read 7 and
        // 10.
        for (Module module : DataProvider.getCurrentExperience().scenarios.get(0).modules) {
            module.score = 0;
            module.maxScore = 0;
        }
        Module mcq = DataProvider.getModule("tour", "mcq");
        mcq.score = 7;
        mcq.maxScore = 10;
        SessionProvider.reportModuleScoreEvent(mcq);
        ModuleFragment<?> last = show(host, "photo");
        // Moving on from photo ends the scenario and the session, which adds the last two events
        // checked below.
        last.loadNextModule();

        assertEquals(Arrays.asList("scenario_started", "track_loaded", "module_score", "score_updated", "track_score",
                "scenario_ended", "session_ended"), types(id));
        List<Map<String, Object>> events = events(id);
        assertEquals("tour", events.get(0).get("scenarioId"));
        assertEquals("main", events.get(1).get("trackId"));
        assertEquals("mcq", events.get(2).get("moduleId"));
        // module_score, score_updated and track_score all carry the module's 7 of 10.
        for (int i = 2; i <= 4; i++) {
            assertEquals(7, events.get(i).get("score"));
            assertEquals(10, events.get(i).get("maxScore"));
        }
        assertEquals("main", events.get(4).get("trackId"));
        assertEquals("tour", events.get(5).get("scenarioId"));
        Map<String, Object> session = sessionDocument(id).get().getResult().getData();
        assertEquals("demo", session.get("experienceId"));
        assertEquals("main", session.get("trackId"));
        assertEquals(7, session.get("score"));
        assertEquals(10, session.get("maxScore"));
        assertNotNull(session.get("endTime"));
    }

    @Test
    public void nothingIsReportedWhenReportingIsOffOrTheSessionHasEnded() {
        // Turned off before play, so the session is created with report false.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("session_reporting", false).commit();
        play();
        Session off = SessionProvider.getInstance();
        assertFalse(off.report);
        SessionProvider.reportModuleScoreEvent(DataProvider.getModule("tour", "mcq"));
        SessionProvider.reportSession();
        assertTrue(events(off.id).isEmpty());
        assertFalse(sessionDocument(off.id).get().getResult().exists());

        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("session_reporting", true).commit();
        SessionProvider.initSession(app(), DataProvider.getCurrentExperience(), new ArrayList<String>());
        Session ended = SessionProvider.getInstance();
        SessionProvider.endSession();
        // A second endSession adds no second session_ended event.
        SessionProvider.endSession();
        assertTrue(SessionProvider.isSessionEnded());
        ended.name = "Ada";
        // Reporting after the end does not write the name set on the ended session.
        SessionProvider.reportSession();
        SessionProvider.reportScenarioStartedEvent(DataProvider.getCurrentExperience().scenarios.get(0));
        SessionProvider.reportModuleScoreEvent(DataProvider.getModule("tour", "mcq"));
        // The started and score events sent after the end are not stored either.
        assertEquals(Arrays.asList("session_ended"), types(ended.id));
        assertNull(sessionDocument(ended.id).get().getResult().getData().get("name"));
    }
}
