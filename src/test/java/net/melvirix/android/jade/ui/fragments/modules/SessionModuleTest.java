/*
 * Robolectric tests of the session module screen. Each test gets a running ScenarioActivity and
 * the "session" screen from the base class helpers, then fills the people picker and the text
 * fields. It clicks through continue and the confirmation panel, and checks the Session held by
 * SessionProvider, the Firestore document and which module screen comes next. The second test also
 * leaves the panel without storing and checks which stored values survive an empty or unasked
 * field.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.view.*;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.google.firebase.firestore.FirebaseFirestore;

import net.melvirix.android.jade.ExperienceServiceTest;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.session.Session;
import net.melvirix.android.jade.provider.SessionProvider;
import net.melvirix.android.jade.ui.activities.ScenarioActivity;
import net.melvirix.android.jade.ui.widgets.numberpicker.NumberPicker;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SessionModuleTest extends ExperienceServiceTest {

    @Test
    public void confirmedAnswersGoIntoTheSessionThenTheNextModule() {
        ScenarioActivity host = play();
        SessionModuleFragment screen = show(host, "session");
        View view = screen.getView();
        // Both input cards are shown, so in this scenario the module asks for the name and the
        // email; the second test turns the email off.
        assertEquals(View.VISIBLE, view.findViewById(R.id.input_name_card).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.input_email_card).getVisibility());
        ((NumberPicker) view.findViewById(R.id.people_picker)).setValue(3);
        ((EditText) view.findViewById(R.id.et_input_name)).setText("Ada");
        ((EditText) view.findViewById(R.id.et_input_email)).setText("ada@example.org");
        view.findViewById(R.id.fab_continue).performClick();
        // Continue only opens the confirmation panel; the second test shows the session is still
        // unchanged at this point.
        assertEquals(View.VISIBLE, view.findViewById(R.id.module_confirmation).getVisibility());
        view.findViewById(R.id.fab_confirm).performClick();

        Session session = SessionProvider.getInstance();
        assertEquals(3, session.people);
        assertEquals("Ada", session.name);
        assertEquals("ada@example.org", session.email);
        assertEquals("Ada", SessionProvider.loadSession().name);
        assertEquals("Ada", FirebaseFirestore.getInstance().collection("sessions").document(session.id)
                .get().getResult().getData().get("name"));
        // The confirmed session hands over to the next module of the scenario, here the one with
        // id "object3d".
        assertEquals("object3d", ((ModuleFragment<?>) shownScreen(host)).moduleId);
    }

    @Test
    public void emptyOrUnaskedFieldsKeepTheStoredValues() {
        ScenarioActivity host = play();
        // The name and email are stored before the screen is shown, so the name field starts
        // filled, as asserted below.
        SessionProvider.getInstance().name = "Ada";
        SessionProvider.getInstance().email = "ada@example.org";
        SessionModuleFragment screen = show(host, "session");
        // The flag is changed after the view is built; the expected email at the end shows the
        // typed address is still ignored when confirming.
        screen.module.askForEmail = false;
        View view = screen.getView();
        View confirmation = view.findViewById(R.id.module_confirmation);
        EditText name = view.findViewById(R.id.et_input_name);
        EditText email = view.findViewById(R.id.et_input_email);
        assertEquals("Ada", name.getText().toString());
        ((NumberPicker) view.findViewById(R.id.people_picker)).setValue(2);
        name.setText("");
        email.setText("other@example.org");

        // The keyboard's done action on the email field opens the confirmation just as continue
        // does.
        email.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(View.VISIBLE, confirmation.getVisibility());
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, confirmation.getVisibility());
        view.findViewById(R.id.fab_continue).performClick();
        view.findViewById(R.id.fab_cancel).performClick();
        assertEquals(View.GONE, confirmation.getVisibility());
        // Still 0, so neither the done action, back nor cancel wrote the picked 2 into the
        // session.
        assertEquals(0, SessionProvider.getInstance().people);

        view.findViewById(R.id.fab_continue).performClick();
        view.findViewById(R.id.fab_confirm).performClick();
        Session session = SessionProvider.getInstance();
        assertEquals(2, session.people);
        // The emptied name field keeps the stored "Ada" rather than storing an empty name.
        assertEquals("Ada", session.name);
        assertEquals("ada@example.org", session.email);
        assertTrue(shownScreen(host) instanceof Object3DModuleFragment);
    }
}
