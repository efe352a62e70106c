/*
 * Gives Robolectric tests a local HTTP server that answers each request path with the matching
 * file under the stub folder, or with 404, and logs every path it is asked for. Before each test
 * the app's experiences_service_url preference is pointed at that server, and after each test the
 * current experience is cleared. Helpers then drive the real screens: launch opens the launcher
 * and waits for the experience, play goes on through the terms screen into the scenario host, and
 * show jumps the host to a module. waitUntil runs the main looper so that asynchronous loads can
 * finish while the test thread waits.
 */
package net.melvirix.android.jade;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import androidx.fragment.app.Fragment;

import net.melvirix.android.jade.models.Action;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.ui.activities.ExperienceDetailsActivity;
import net.melvirix.android.jade.ui.activities.ExperienceTOSActivity;
import net.melvirix.android.jade.ui.activities.ScenarioActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that run the app against the stand-in experiences service: serves
 * stubs/experiences-service on 127.0.0.1 and points the app's setting at it.
 */
public abstract class ExperienceServiceTest {
    /**
     * Relative, so it resolves against the working folder the tests run in.
     */
    protected static final File SERVICE_ROOT = new File("stubs/experiences-service");
    private static HttpServer sServer;
    /**
     * Shared by every test in the run; the handler appends from server threads, so readers lock on
     * the list as the handler does.
     */
    protected static final List<String> sRequests = new ArrayList<>();

    @BeforeClass
    public static void startService() throws Exception {
        // Port 0 lets the system pick a free port, which serviceUrl then reads back.
        sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        sServer.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            synchronized (sRequests) {
                sRequests.add(path);
            }
            // The request path, with its leading slash, is resolved under the stub folder, so
            // /experiences/demo serves experiences/demo.
            File file = new File(SERVICE_ROOT, path);
            if (file.isFile()) {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        sServer.start();
    }

    @AfterClass
    public static void stopService() {
        sServer.stop(0);
    }

    protected static String serviceUrl() {
        return "http://127.0.0.1:" + sServer.getAddress().getPort() + "/";
    }

    @Before
    public void pointAppAtService() {
        // commit writes synchronously, so the setting is in place before any screen reads it.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("experiences_service_url", serviceUrl()).commit();
    }

    @After
    public void forgetExperience() {
        // Clearing the static experience makes the next launch wait for a fresh load instead of
        // passing at once on a leftover one.
        DataProvider.setCurrentExperience(null);
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Opens the launcher as the app starts and waits until the stand-in experience is loaded.
     */
    protected static ExperienceDetailsActivity launch() {
        ExperienceDetailsActivity activity = Robolectric.buildActivity(ExperienceDetailsActivity.class).setup().get();
        waitUntil(() -> DataProvider.getCurrentExperience() != null);
        return activity;
    }

    /**
     * Plays the stand-in experience as a player does: the launcher's play button, the terms
     * accepted, then the scenario host that the launcher starts.
     */
    protected static ScenarioActivity play() {
        ExperienceDetailsActivity launcher = launch();
        launcher.findViewById(R.id.btn_play).performClick();
        // Pops the terms screen's intent, then answers it as accepted with the one checkbox id,
        // after which the launcher starts the scenario host.
        Intent terms = shadowOf(launcher).getNextStartedActivity();
        Intent accepted = new Intent().putExtra(ExperienceTOSActivity.EXTRA_CHECKBOXES,
                new ArrayList<>(Arrays.asList("terms_accepted")));
        shadowOf(launcher).receiveResult(terms, Activity.RESULT_OK, accepted);
        Intent host = shadowOf(launcher).getNextStartedActivity();
        ScenarioActivity activity = Robolectric.buildActivity(ScenarioActivity.class, host).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Jumps the host to a module the way a choice does, with a load_module action, and returns
     * the screen it shows.
     */
    @SuppressWarnings("unchecked")
    protected static <F extends Fragment> F show(ScenarioActivity host, String moduleId) {
        Action action = new Action();
        action.type = "load_module";
        action.module = moduleId;
        // Replaces the whole queue with this single action before the host consumes it.
        DataProvider.setPendingActions(new LinkedList<>(Arrays.asList(action)));
        host.handlePendingActions();
        ShadowLooper.idleMainLooper();
        return (F) shownScreen(host);
    }

    protected static Fragment shownScreen(ScenarioActivity host) {
        // Runs queued fragment transactions so the new screen is attached to the container before
        // the lookup.
        host.getSupportFragmentManager().executePendingTransactions();
        return host.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Runs the main looper (where Ion and Rx deliver) until the condition holds, for at most 15 s.
     */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Idling and then sleeping lets work from background threads post to the looper
            // between checks.
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more idle runs anything posted just as the condition became true.
        ShadowLooper.idleMainLooper();
    }

    /**
     * The texts of the shown views, in layout order.
     */
    protected static List<String> shownTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        // A view that is not visible hides its whole subtree, so the walk stops there.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            // Children are visited depth first in index order, which gives layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
