/*
 * Checks that the 3D object screen downloads its zipped model, builds it into the scene, shows the
 * model's credits, and leads to the scratch screen on continue. The test reaches the scene's
 * private object list by reflection and polls its size, because the model is built asynchronously.
 * It also reads the request log inherited from the base test to check that the zip was fetched.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import games.explor.android.scene.services.Scene;

import net.melvirix.android.jade.ExperienceServiceTest;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.ui.activities.ScenarioActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class Object3DModuleTest extends ExperienceServiceTest {

    /** The zipped model is downloaded, unzipped and built into the scene; continue moves on. */
    @Test
    public void modelIsLoadedIntoTheSceneAndContinueMovesOn() throws Exception {
        ScenarioActivity host = play();
        Object3DModuleFragment screen = show(host, "object3d");
        // The list is fetched before loading ends; the poll below relies on it being the scene's
        // live list rather than a snapshot.
        List<?> objects = sceneObjects(screen);
        waitUntil(() -> objects.size() == 1);
        // The inherited request log is read while holding its monitor, because the file server
        // records requests from another thread.
        synchronized (sRequests) {
            assertTrue(sRequests.contains("/files/resources/cube.zip"));
        }
        assertEquals("Demo cube", ((TextView) host.findViewById(R.id.credits)).getText().toString());

        host.findViewById(R.id.fab_continue).performClick();
        // Runs the main-thread work posted by the continue click, which performs the switch to the
        // next screen.
        ShadowLooper.idleMainLooper();
        assertTrue(shownScreen(host) instanceof ScratchModuleFragment);
    }

    private static List<?> sceneObjects(Object3DModuleFragment screen) throws Exception {
        Field scene = Object3DModuleFragment.class.getDeclaredField("scene");
        scene.setAccessible(true);
        Field objects = Scene.class.getDeclaredField("objects");
        objects.setAccessible(true);
        // Reads the fragment's private scene first, then that scene's objects field.
        return (List<?>) objects.get(scene.get(screen));
    }
}
