package net.melvirix.android.jade.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.koushikdutta.async.future.FutureCallback;

import java.util.Map;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.ui.widgets.CircleTimerView;
import net.melvirix.android.jade.ui.widgets.CountingTimerView;
import net.melvirix.android.jade.ui.widgets.numberpicker.NumberPicker;

/**
 * The current experience's colours and assets, applied to views. The fields hold plain defaults
 * until an experience theme is loaded. Every apply method accepts null and then does nothing.
 */
public class Theme {

    private static final Theme INSTANCE = new Theme();

    private static final int DEFAULT_PRIMARY = 0xFF3F51B5;
    private static final int DEFAULT_PRIMARY_LIGHT = 0xFFC5CAE9;
    private static final int DEFAULT_PRIMARY_TRANSPARENT = 0x803F51B5;
    private static final int DEFAULT_ACCENT = 0xFFFF4081;
    private static final int DEFAULT_CONFIRM = 0xFF4CAF50;
    private static final int DEFAULT_ERROR = 0xFFF44336;
    private static final int DEFAULT_DIALOG_TEXT = 0xFF212121;
    private static final int DEFAULT_DIALOG_BACKGROUND = 0xFFFFFFFF;
    private static final int DEFAULT_CARDVIEW_BACKGROUND = 0xFFFFFFFF;

    public int colorPrimary = DEFAULT_PRIMARY;
    public int colorPrimaryLight = DEFAULT_PRIMARY_LIGHT;
    public int colorPrimaryTransparent = DEFAULT_PRIMARY_TRANSPARENT;
    public int colorAccent = DEFAULT_ACCENT;
    public int colorConfirm = DEFAULT_CONFIRM;
    public int colorError = DEFAULT_ERROR;
    public int colorDialogText = DEFAULT_DIALOG_TEXT;
    public int colorDialogBackground = DEFAULT_DIALOG_BACKGROUND;
    public int colorCardviewBackground = DEFAULT_CARDVIEW_BACKGROUND;

    /**
     * Resource id of the dialog bubble background picture; null or empty when there is none.
     */
    public String resDialogBackground;

    public boolean colorsInitialized = false;
    public boolean resInitialized = false;

    public static Theme getInstance() {
        return INSTANCE;
    }

    /**
     * Puts back the defaults before a new experience theme is loaded, so keys the new theme lacks
     * do not keep the previous experience's values. The context is not kept.
     */
    public void init(Context context) {
        colorPrimary = DEFAULT_PRIMARY;
        colorPrimaryLight = DEFAULT_PRIMARY_LIGHT;
        colorPrimaryTransparent = DEFAULT_PRIMARY_TRANSPARENT;
        colorAccent = DEFAULT_ACCENT;
        colorConfirm = DEFAULT_CONFIRM;
        colorError = DEFAULT_ERROR;
        colorDialogText = DEFAULT_DIALOG_TEXT;
        colorDialogBackground = DEFAULT_DIALOG_BACKGROUND;
        colorCardviewBackground = DEFAULT_CARDVIEW_BACKGROUND;
        resDialogBackground = null;
        colorsInitialized = false;
        resInitialized = false;
    }

    /**
     * Reads "#RRGGBB" or "#AARRGGBB" values. An absent or unparseable key keeps the current value.
     */
    public void loadColors(Map<String, String> colors) {
        if(colors != null) {
            colorPrimary = parseColor(colors.get("primary"), colorPrimary);
            colorPrimaryLight = parseColor(colors.get("primaryLight"), colorPrimaryLight);
            colorPrimaryTransparent = parseColor(colors.get("primaryTransparent"), colorPrimaryTransparent);
            colorAccent = parseColor(colors.get("accent"), colorAccent);
            colorConfirm = parseColor(colors.get("confirm"), colorConfirm);
            colorError = parseColor(colors.get("error"), colorError);
            colorDialogText = parseColor(colors.get("dialogText"), colorDialogText);
            colorDialogBackground = parseColor(colors.get("dialogBackground"), colorDialogBackground);
            colorCardviewBackground = parseColor(colors.get("cardviewBackground"), colorCardviewBackground);
        }
        colorsInitialized = true;
    }

    public void loadRes(Map<String, String> assets) {
        if(assets != null) {
            resDialogBackground = assets.get("dialogBackground");
        }
        resInitialized = true;
    }

    private static int parseColor(String value, int fallback) {
        try {
            return Color.parseColor(value);
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Loads the picture of the resource and sets it as the card's background, stretched to the
     * card's bounds. The card keeps its colour until the picture arrives, or for good on failure.
     */
    public static void loadStrechedBackgroundResource(Context context, String resId, final CardView card) {
        String url = ResourceLoader.getBestAvailableResource(context, DataProvider.getResource(resId));
        ResourceLoader.loadBitmap(context, url).setCallback(new FutureCallback<Bitmap>() {
            @Override
            public void onCompleted(Exception e, Bitmap result) {
                if(result != null) {
                    card.setBackground(new BitmapDrawable(card.getResources(), result));
                }
            }
        });
    }

    /**
     * Colours the action bar and the status bar with the primary colour.
     */
    public void apply(AppCompatActivity activity) {
        if(activity == null) return;
        ActionBar actionBar = activity.getSupportActionBar();
        if(actionBar != null) actionBar.setBackgroundDrawable(new ColorDrawable(colorPrimary));
        activity.getWindow().setStatusBarColor(colorPrimary);
    }

    public void apply(FloatingActionButton fab) {
        applyColor(fab, colorAccent);
    }

    public void applyPrimary(FloatingActionButton fab) {
        applyColor(fab, colorPrimary);
    }

    public void applyColor(FloatingActionButton fab, int color) {
        if(fab == null) return;
        fab.setBackgroundTintList(ColorStateList.valueOf(color));
    }

    public void apply(CheckBox checkBox) {
        if(checkBox == null) return;
        CompoundButtonCompat.setButtonTintList(checkBox, ColorStateList.valueOf(colorAccent));
    }

    public void apply(CardView card) {
        if(card == null) return;
        card.setCardBackgroundColor(colorCardviewBackground);
    }

    /**
     * Dialog text; a dialog's own text colour may override it afterwards.
     */
    public void apply(TextView textView) {
        if(textView == null) return;
        textView.setTextColor(colorDialogText);
        textView.setLinkTextColor(colorAccent);
    }

    /**
     * Text on a card (colorCardviewBackground), EditTexts included.
     */
    public void applyForCardviewText(TextView textView) {
        apply(textView);
    }

    public void applyAccent(TextView textView) {
        if(textView == null) return;
        textView.setTextColor(colorAccent);
    }

    public void apply(ProgressBar progressBar) {
        if(progressBar == null) return;
        progressBar.setProgressTintList(ColorStateList.valueOf(colorAccent));
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(colorAccent));
    }

    public void apply(SeekBar seekBar) {
        if(seekBar == null) return;
        apply((ProgressBar) seekBar);
        seekBar.setThumbTintList(ColorStateList.valueOf(colorAccent));
    }

    public void apply(CountingTimerView timerView) {
        if(timerView == null) return;
        timerView.setTextColor(colorPrimary);
    }

    public void apply(CircleTimerView timerView) {
        if(timerView == null) return;
        timerView.setColor(colorAccent);
    }

    public void apply(NumberPicker picker) {
        if(picker == null) return;
        picker.setColor(colorPrimary);
    }

    /**
     * A selected proposition (View.setSelected) gets the primary colour, an unselected one none.
     */
    public void applyCheckStates(View view) {
        if(view == null) return;
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(colorPrimary));
        states.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
        view.setBackground(states);
    }

    /**
     * Themes the confirmation overlay: its card and message, cancel in the error colour and
     * confirm in the confirm colour.
     */
    public void applyForModuleConfirmation(View confirmation) {
        if(confirmation == null) return;
        apply((CardView) confirmation.findViewById(R.id.confirmation_card));
        applyForCardviewText((TextView) confirmation.findViewById(R.id.confirmation_message));
        applyColor((FloatingActionButton) confirmation.findViewById(R.id.fab_cancel), colorError);
        applyColor((FloatingActionButton) confirmation.findViewById(R.id.fab_confirm), colorConfirm);
    }
}
