/*
 * Shows a photo module's background picture and markdown instruction, and sends the user to the
 * camera app to take a photo. On a fresh creation with a loaded module, onCreate starts a capture
 * at once; on recreation it only restores the target Uri. takePhoto makes an empty image Uri
 * through CameraStorageUtils and passes it as EXTRA_OUTPUT, so the camera writes there.
 * onActivityResult then either removes that image or hands the same Uri to
 * PhotoModuleConfirmationFragment, so mPicture is the state that links each request to its result.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.common.base.Strings;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.camera.CameraStorageUtils;
import net.melvirix.android.jade.models.modules.PhotoModule;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.util.MarkdownUtils;

/**
 * Asks the camera app for a photo when the module starts, and again from the take-photo button. A
 * photo taken opens the confirmation screen.
 */
public class PhotoModuleFragment extends ModuleFragment<PhotoModule> implements View.OnClickListener {
    private static final String TAG = PhotoModuleFragment.class.getSimpleName();
    private static final String STATE_PICTURE = "picture";
    /**
     * Results with any other request code are ignored in onActivityResult.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1;

    /**
     * The photo the camera app writes to; kept in the saved state since the camera may outlive
     * this process.
     */
    private Uri mPicture;

    private ImageView mBackground;
    private CardView mInstructionCard;
    private TextView tvInstruction;
    private FloatingActionButton mFabTakePhoto;

    /**
     * The ids go into the arguments Bundle rather than fields, so the system keeps them when it
     * recreates the fragment.
     */
    public static ModuleFragment newInstance(String scenarioId, String moduleId) {
        PhotoModuleFragment fragment = new PhotoModuleFragment();
        Bundle args = new Bundle();
        args.putString("scenario", scenarioId);
        args.putString("module", moduleId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved state means the fragment is being recreated, possibly while a camera result is
        // pending; starting another capture here would open the camera twice and overwrite the Uri
        // that result refers to.
        if (savedInstanceState != null) {
            mPicture = savedInstanceState.getParcelable(STATE_PICTURE);
        } else if (module != null) {
            takePhoto();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // mPicture is null when no capture has been started, and is restored as null.
        outState.putParcelable(STATE_PICTURE, mPicture);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_photo_module, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mBackground = view.findViewById(R.id.background);
        mInstructionCard = view.findViewById(R.id.instruction_card);
        tvInstruction = view.findViewById(R.id.instruction);
        mFabTakePhoto = view.findViewById(R.id.fab_take_photo);

        // The listener is set before the module check, so the button starts a capture even when no
        // module is loaded.
        mFabTakePhoto.setOnClickListener(this);

        if (module == null) {
            return;
        }

        // Clears any earlier bitmap first, so a module without a background shows none.
        mBackground.setImageBitmap(null);
        if (!Strings.isNullOrEmpty(module.background)) {
            ResourceLoader.loadPictureResource(getActivity(), DataProvider.getResource(module.background), mBackground);
        }

        if (!Strings.isNullOrEmpty(module.instruction)) {
            MarkdownUtils.applyMarkdown(tvInstruction, module.instruction);
            // The card is only ever made visible here; without an instruction it keeps the
            // visibility its layout gives it.
            mInstructionCard.setVisibility(View.VISIBLE);
        }

        // Must run after the views are found above, since it styles the card, text and button.
        applyTheme();
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();
        Theme.getInstance().apply(mInstructionCard);
        Theme.getInstance().applyForCardviewText(tvInstruction);
        Theme.getInstance().apply(mFabTakePhoto);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.fab_take_photo) {
            takePhoto();
        }
    }

    /**
     * Each call makes a new image Uri and overwrites mPicture, so a later result refers to the
     * latest request. If creating the Uri throws, mPicture keeps its earlier value; any failure,
     * including ActivityNotFoundException when no camera app answers, is only logged and the
     * screen stays as it is.
     */
    private void takePhoto() {
        try {
            mPicture = CameraStorageUtils.createImageUri(getActivity().getContentResolver());
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mPicture);
            startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
        } catch (Exception e) {
            Log.e(TAG, "Error asking the camera for a photo", e);
        }
    }

    /**
     * A cancelled capture deletes the empty photo made for it and stays on this screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_IMAGE_CAPTURE) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            // mPicture here is the latest takePhoto's Uri, also after recreation, since onCreate
            // restored it.
            CameraStorageUtils.removeImage(getActivity().getContentResolver(), mPicture);
            return;
        }

        // The players are released before this fragment is replaced and leaves the screen.
        releaseSoundPlayer();
        releaseAudioPlayer();
        try {
            // commitAllowingStateLoss avoids the IllegalStateException a plain commit throws if
            // the state was already saved; addToBackStack lets Back return to this screen.
            getFragmentManager().beginTransaction().replace(R.id.container, PhotoModuleConfirmationFragment.newInstance(scenarioId, moduleId, mPicture)).addToBackStack(null).commitAllowingStateLoss();
        } catch (Exception e) {
            Log.e(TAG, "Error loading confirmation fragment", e);
        }
    }
}
