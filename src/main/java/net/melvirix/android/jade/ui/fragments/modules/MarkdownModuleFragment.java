/*
 * Shows a markdown text module as a themed card over an optional background picture. onViewCreated
 * first finds the views and wires the continue button to loadNextModule. When the base class has
 * loaded a module, it then plays music, loads the background and applies the theme. Next it places
 * the card and aligns its text using the module's gravity values, renders the markdown with
 * clickable links, and finally applies the module's optional text and card colors. When module is
 * null, only the button wiring runs.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.graphics.Color;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.common.base.Strings;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.modules.MarkdownModule;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.util.MarkdownUtils;

public class MarkdownModuleFragment extends ModuleFragment<MarkdownModule> {

    private static final String TAG = MarkdownModuleFragment.class.getSimpleName();
    private ImageView mBackground;
    private CardView mCard;
    private TextView mTextView;
    private FloatingActionButton mFabContinue;

    /**
     * The two ids go into the argument bundle under the keys "scenario" and "module", the same
     * keys the other module fragments here use.
     */
    public static ModuleFragment newInstance(String scenarioId, String moduleId) {
        MarkdownModuleFragment fragment = new MarkdownModuleFragment();
        Bundle args = new Bundle();
        args.putString("scenario", scenarioId);
        args.putString("module", moduleId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_markdown_module, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mBackground = view.findViewById(R.id.background);
        mCard = view.findViewById(R.id.text_container);
        mTextView = view.findViewById(R.id.text);
        mFabContinue = view.findViewById(R.id.fab_continue);
        // The listener is attached before the null-module check, so the continue button still
        // advances even when no module could be loaded.
        mFabContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadNextModule();
            }
        });

        if (module == null)
            return;

        playMusic();
        // Clearing the image first means a module without a background shows none.
        mBackground.setImageBitmap(null);
        if(!Strings.isNullOrEmpty(module.background)) {
            Resource resource = DataProvider.getResource(module.background);
            ResourceLoader.loadPictureResource(getActivity(), resource, mBackground);
        }

        applyTheme();

        // Missing axes are filled with defaults: for example, Gravity.CENTER_VERTICAL alone has no
        // horizontal bits, so START is added, and the text sits vertically centered on the start
        // side. LEFT or RIGHT also count as horizontal bits because the relative mask covers them.
        int textAlign = module.getAlignment();
        if((textAlign & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0)
            textAlign |= Gravity.START;
        if((textAlign & Gravity.VERTICAL_GRAVITY_MASK) == 0)
            textAlign |= Gravity.TOP;
        // The card position is defaulted the same way, so an alignment of 0 becomes START | TOP.
        int cardAlign = module.getPosition();
        if((cardAlign & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0)
            cardAlign |= Gravity.START;
        if((cardAlign & Gravity.VERTICAL_GRAVITY_MASK) == 0)
            cardAlign |= Gravity.TOP;
        // The text view takes the root's layout direction so that START and END in textAlign
        // resolve the same way as the rest of the screen.
        int layoutDirection =  ViewCompat.getLayoutDirection(getView());

        // The cast requires the card's parent to be a CoordinatorLayout. Calling setLayoutParams
        // again makes the new gravity take effect.
        CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) mCard.getLayoutParams();
        lp.gravity = cardAlign;
        mCard.setLayoutParams(lp);
        ViewCompat.setLayoutDirection(mTextView, layoutDirection);

        MarkdownUtils.applyMarkdown(mTextView, module.code);
        // Without a movement method, links produced by the markdown rendering would display but
        // not respond to taps.
        mTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // A custom color overrides the theme default. An unparseable value such as "#12" makes
        // parseColor throw, and the theme color is kept.
        int textColor = Theme.getInstance().colorDialogText;
        if(!Strings.isNullOrEmpty(module.textColor)) {
            try {
                textColor = Color.parseColor(module.textColor);
            } catch(Exception e) {
                Log.e(TAG, "Error occurred parsing dialog text color", e);
            }
        }
        // These colors and the gravity are set after applyTheme, so the module's own values win
        // over the theme's styling.
        mTextView.setTextColor(textColor);
        mTextView.setGravity(textAlign);

        // The card background follows the same rule: the theme color unless the module gives a
        // color string that parses.
        int bgColor = Theme.getInstance().colorCardviewBackground;
        if(!Strings.isNullOrEmpty(module.backgroundColor)) {
            try {
                bgColor = Color.parseColor(module.backgroundColor);
            } catch(Exception e) {
                Log.e(TAG, "Error occurred parsing dialog text color", e);
            }
        }
        mCard.setCardBackgroundColor(bgColor);
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();
        // Apply theme
        Theme.getInstance().apply((CardView)getView().findViewById(R.id.text_container));
        Theme.getInstance().applyForCardviewText(mTextView);
        Theme.getInstance().apply(mFabContinue);
    }
}
