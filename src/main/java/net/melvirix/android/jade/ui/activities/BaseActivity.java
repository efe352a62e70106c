package net.melvirix.android.jade.ui.activities;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's activities. Each one calls applyTheme() itself once its views exist.
 */
public class BaseActivity extends AppCompatActivity {

    public void applyTheme() {
    }
}
