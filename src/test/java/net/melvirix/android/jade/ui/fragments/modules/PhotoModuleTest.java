/*
 * Tests the photo module's camera flow against the shadow activity. In each test, showing the
 * module starts an image-capture intent whose EXTRA_OUTPUT Uri names the file made for the photo,
 * and the test answers that intent with a result. An OK result leads to a confirmation screen
 * whose continue button scores the module, adds the photo's real path to the Paper book "photos"
 * and to the session's Firestore pictures, then ends the play. A cancelled result deletes the file
 * and leaves the capture screen open so the player can ask again.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.paperdb.Paper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import net.melvirix.android.jade.ExperienceServiceTest;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.camera.CameraStorageUtils;
import net.melvirix.android.jade.models.modules.Module;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.SessionProvider;
import net.melvirix.android.jade.ui.activities.ScenarioActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhotoModuleTest extends ExperienceServiceTest {

    /** The camera is asked, a photo taken is confirmed, recorded and scored. */
    @Test
    public void photoTakenIsConfirmedRecordedAndScored() {
        ScenarioActivity host = play();
        show(host, "photo");
        // The camera is asked as soon as the module is shown, without any click.
        Intent camera = shadowOf(host).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // This Uri is later turned into a file path with CameraStorageUtils.getRealPath to compare
        // against what was recorded.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);

        // The result carries no data: the photo is expected at the output Uri given when the
        // camera was asked.
        shadowOf(host).receiveResult(camera, Activity.RESULT_OK, null);
        assertTrue(shownScreen(host) instanceof PhotoModuleConfirmationFragment);

        // After an OK result the photo's file must still resolve to a path.
        String path = CameraStorageUtils.getRealPath(host.getContentResolver(), output);
        assertNotNull(path);
        host.findViewById(R.id.fab_continue).performClick();
        Module module = DataProvider.getModule("tour", "photo");
        // Both score and maxScore are 5: a confirmed photo scores all of the module's points.
        assertEquals(5, module.score);
        assertEquals(5, module.maxScore);
        List<String> photos = Paper.book("photos").read("photos");
        // The newest photo is expected at the end of the stored list.
        assertEquals(path, photos.get(photos.size() - 1));
        // The pictures are read from the "pictures" subcollection under the current session id,
        // and the first document's "path" field must hold the real path.
        List<DocumentSnapshot> pictures = FirebaseFirestore.getInstance().collection("sessions")
                .document(SessionProvider.getInstance().id).collection("pictures").get().getResult().getDocuments();
        assertEquals(path, pictures.get(0).getData().get("path"));

        // The photo is the demo's last module: moving on ends the play.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(host.isFinishing());
    }

    /** A confirmation restored from its saved state keeps the photo: continue records it. */
    @Test
    public void restoredConfirmationKeepsItsPhoto() {
        ScenarioActivity host = play();
        show(host, "photo");
        Intent camera = shadowOf(host).getNextStartedActivity();
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(host).receiveResult(camera, Activity.RESULT_OK, null);

        FragmentManager manager = host.getSupportFragmentManager();
        Fragment restored = PhotoModuleConfirmationFragment.newInstance("tour", "photo", output);
        // State saved from the confirmation actually shown is handed to a fresh instance, so the
        // continue click runs on a restored screen.
        restored.setInitialSavedState(manager.saveFragmentInstanceState(shownScreen(host)));
        manager.beginTransaction().replace(R.id.container, restored).commitNow();
        host.findViewById(R.id.fab_continue).performClick();
        // The default of an empty list keeps contains working when nothing was ever written.
        List<String> photos = Paper.book("photos").read("photos", new ArrayList<>());
        assertTrue(photos.contains(CameraStorageUtils.getRealPath(host.getContentResolver(), output)));
    }

    /** A cancelled capture deletes the photo made for it and stays; the button asks again. */
    @Test
    public void cancelledCaptureDeletesItsPhotoAndStays() {
        ScenarioActivity host = play();
        show(host, "photo");
        Intent camera = shadowOf(host).getNextStartedActivity();
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo's file already exists before the camera answers, made when the capture was
        // asked.
        assertNotNull(CameraStorageUtils.getRealPath(host.getContentResolver(), output));

        shadowOf(host).receiveResult(camera, Activity.RESULT_CANCELED, null);
        // The path no longer resolves after the cancel, so the file was deleted.
        assertNull(CameraStorageUtils.getRealPath(host.getContentResolver(), output));
        assertTrue(shownScreen(host) instanceof PhotoModuleFragment);

        // The take-photo button must start a new capture intent.
        host.findViewById(R.id.fab_take_photo).performClick();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(host).getNextStartedActivity().getAction());
    }
}
