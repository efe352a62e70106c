/*
 * Collects the group size and, when the module asks for them, a name and email for the current
 * session, prefilled from any existing session. The continue button or the keyboard's Done action
 * on the email field hides the keyboard and shows a confirmation overlay. Confirming writes the
 * values into the session, saves and reports it, then loads the next module. Cancel, a tap on the
 * overlay or the back key only hide the overlay. The continue button pulses through an animator
 * that is released once it is pressed or the view is destroyed.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.common.base.Strings;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.anim.ClickMeAnimator;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.modules.SessionModule;
import net.melvirix.android.jade.models.session.Session;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.provider.SessionProvider;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.widgets.numberpicker.NumberPicker;
import net.melvirix.android.jade.util.MarkdownUtils;

public class SessionModuleFragment extends ModuleFragment<SessionModule>
		implements View.OnClickListener, TextView.OnEditorActionListener {

	private static final String TAG = SessionModuleFragment.class.getSimpleName();

	private FloatingActionButton mFabContinue;
	private NumberPicker peoplePicker;
	private EditText etInputName;
	private EditText etInputEmail;
	private ClickMeAnimator mFabContinueAnimator;
	private View mModuleConfirmation;
	private CardView nameCard;
	private CardView emailCard;

	public static ModuleFragment newInstance(String scenarioId, String moduleId) {
		ModuleFragment f = new SessionModuleFragment();

		Bundle args = new Bundle();
		args.putString("scenario", scenarioId);
		args.putString("module", moduleId);
		f.setArguments(args);

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_session_module, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mFabContinue = view.findViewById(R.id.fab_continue);
		peoplePicker = view.findViewById(R.id.people_picker);
		nameCard = view.findViewById(R.id.input_name_card);
		etInputName = view.findViewById(R.id.et_input_name);
		emailCard = view.findViewById(R.id.input_email_card);
		etInputEmail = view.findViewById(R.id.et_input_email);
		mModuleConfirmation = view.findViewById(R.id.module_confirmation);

		mFabContinueAnimator = new ClickMeAnimator(mFabContinue);

		etInputEmail.setOnEditorActionListener(this);
		mFabContinue.setOnClickListener(this);
		mModuleConfirmation.setOnClickListener(this);
		view.findViewById(R.id.fab_confirm).setOnClickListener(this);
		view.findViewById(R.id.fab_cancel).setOnClickListener(this);

		// Listeners are attached before this check, so the buttons are wired even without a
		// module; the rest of the setup needs one.
		if(module == null) return;

		playMusic();

		if(mFabContinueAnimator != null) {
			mFabContinueAnimator.start();
		}

		ImageView background = view.findViewById(R.id.background);

		background.setImageBitmap(null);
		if(!Strings.isNullOrEmpty(module.background)) {
			Resource bgRes = DataProvider.getResource(module.background);
			ResourceLoader.loadPictureResource(getActivity(), bgRes, background);
		}

		CardView instructionCard = getView().findViewById(R.id.instruction_card);
		TextView instructionText = getView().findViewById(R.id.instruction);

		if(!Strings.isNullOrEmpty(module.instruction)) {
			MarkdownUtils.applyMarkdown(instructionText, module.instruction);
			instructionCard.setVisibility(View.VISIBLE);
		} else {
			instructionCard.setVisibility(View.GONE);
		}

		if (module.askForName) {
			nameCard.setVisibility(View.VISIBLE);
		}

		if (module.askForEmail) {
			emailCard.setVisibility(View.VISIBLE);
		}

		// With both fields shown, the name field's keyboard action becomes Next to move on to
		// email, whose Done action is the one onEditorAction handles.
		if (module.askForName && module.askForEmail) {
			etInputName.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		}

		// Prefilling means a return visit shows the earlier answers; with no session the fields
		// are left as inflated.
		Session session = SessionProvider.getInstance();
		if(session != null) {
			peoplePicker.setValue(session.people);
			etInputName.setText(session.name);
			etInputEmail.setText(session.email);
		}

		applyTheme();
	}

	/**
	 * Looks views up through getView(), so it only works once the view exists. The cancel and
	 * confirm buttons take the theme's error and confirm colors.
	 */
	@Override
	protected void applyTheme() {
		super.applyTheme();
		Theme t = Theme.getInstance();
		t.apply((CardView) getView().findViewById(R.id.instruction_card));
		t.applyForCardviewText((TextView) getView().findViewById(R.id.instruction));
		t.apply((CardView) getView().findViewById(R.id.people_card));
		t.applyForCardviewText((TextView) getView().findViewById(R.id.people_label));
		t.apply(peoplePicker);
		t.apply(mFabContinue);
		t.apply(nameCard);
		t.applyForCardviewText(etInputName);
		t.apply(emailCard);
		t.applyForCardviewText(etInputEmail);
		t.apply((CardView) getView().findViewById(R.id.confirmation_card));
		t.applyForCardviewText((TextView) getView().findViewById(R.id.confirmation_message));
		t.applyColor((FloatingActionButton) getView().findViewById(R.id.fab_cancel), t.colorError);
		t.applyColor((FloatingActionButton) getView().findViewById(R.id.fab_confirm), t.colorConfirm);
	}

	@Override
	public void onDestroyView() {
		// Releases the pulse animator before the view is torn down.
		if(mFabContinueAnimator!=null) {
			mFabContinueAnimator.release();
		}
		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.fab_continue) {
			// Stops the pulse once the user has acted on the button.
			if(mFabContinueAnimator!=null) mFabContinueAnimator.release();
			checkAnswers();
		} else if(v.getId() == R.id.fab_confirm) {
			validate();
		} else if(v.getId() == R.id.fab_cancel) {
			dismissConfirmation();
		} else if(v.getId() == R.id.module_confirmation) {
			dismissConfirmation();
		}
	}

	/**
	 * Registered only on the email field. Only Done is consumed; other actions return false so
	 * default handling goes on.
	 */
	@Override
	public boolean onEditorAction(TextView textView, int action, KeyEvent keyEvent) {
		if(action == EditorInfo.IME_ACTION_DONE) {
			if (mFabContinueAnimator != null) {
				mFabContinueAnimator.release();
			}
			checkAnswers();
			return true;
		}
		return false;
	}

	private void checkAnswers() {
		// Hides the keyboard from both fields. Any failure, such as a missing activity, is only
		// logged, and the confirmation still appears.
		try {
			InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(etInputName.getWindowToken(), 0);
			inputManager.hideSoftInputFromWindow(etInputEmail.getWindowToken(), 0);
		} catch (Exception e) {
			Log.e(TAG, "Error hiding keyboard", e);
		}

		showConfirmation();
	}

	private void validate() {
		// Clears pending handler work before leaving the module.
		if(this.handler != null) {
			this.handler.removeCallbacksAndMessages(null);
		}

		// Values are read from the widgets at confirm time, not tracked as they change.
		int newPeople = peoplePicker.getValue();
		String name = etInputName.getText().toString();
		String email = etInputEmail.getText().toString();

		// Without a session nothing is saved or reported, but the next module still loads.
		if(SessionProvider.getInstance()!= null) {
			// People is stored as at least 1, so a picker value of 0 is saved as 1.
			SessionProvider.getInstance().people = Math.max(1, newPeople);

			// An empty or unrequested name or email leaves the session's earlier value in place.
			if (module.askForName && !Strings.isNullOrEmpty(name)) {
				SessionProvider.getInstance().name = name;
			}
			if (module.askForEmail && !Strings.isNullOrEmpty(email)) {
				SessionProvider.getInstance().email = email;
			}

			SessionProvider.saveSession();
			SessionProvider.reportSession();
		}

		loadNextModule();
	}

	private void showConfirmation() {
		mModuleConfirmation.setVisibility(View.VISIBLE);
	}

	private void dismissConfirmation() {
		mModuleConfirmation.setVisibility(View.GONE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes an open overlay, but the event is still passed to the base class handler
		// afterwards.
		if(keyCode == KeyEvent.KEYCODE_BACK && mModuleConfirmation.getVisibility() == View.VISIBLE) {
			dismissConfirmation();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		// The same applies to a long press of back.
		if(keyCode == KeyEvent.KEYCODE_BACK && mModuleConfirmation.getVisibility() == View.VISIBLE) {
			dismissConfirmation();
		}
		return super.onKeyLongPress(keyCode, event);
	}
}
