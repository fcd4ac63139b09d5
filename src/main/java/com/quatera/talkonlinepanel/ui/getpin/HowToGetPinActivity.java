/*
 * Shows a full-screen page explaining how to get a PIN, with a bold title and a description whose
 * string resources are rendered as HTML, the description with the app name filled in. The OK
 * button and the back gesture close it the same way, finishing the activity with a slide-down exit
 * animation.
 */
package com.quatera.talkonlinepanel.ui.getpin;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.text.HtmlCompat;

import com.quatera.talkonlinepanel.R;
import com.quatera.talkonlinepanel.UiUtils;

import java.util.Objects;

public class HowToGetPinActivity extends AppCompatActivity {

    /**
     * Enabled from construction, so it takes every back press while registered and replaces the
     * default finish with the same exit animation the OK button uses.
     */
    private final OnBackPressedCallback mOnBackPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            HowToGetPinActivity.this.finish();
            // Called right after finish so it applies to this exit; the first argument is the
            // enter animation for the screen shown next and the second the exit animation for this
            // one.
            HowToGetPinActivity.this.overridePendingTransition(R.anim.nothing, R.anim.bottom_down);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.howtogetpin_activity);

        // Hide the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The insets controller exists only from API 30, so older versions keep the status
            // bar; requireNonNull throws if the decor view returns no controller.
            Objects.requireNonNull(getWindow().getDecorView().getWindowInsetsController()).hide(WindowInsets.Type.statusBars());
        }

        Typeface typeface = ResourcesCompat.getFont(this, R.font.pptelegraf);
        String howToGetPinTitleTextString = getString(R.string.ui_tracker_howtogetpin_title);
        TextView howToGetPinTitle = findViewById(R.id.howtogetpinTitle);
        // Legacy HTML mode turns markup in the string resource into styled text before the bold
        // typeface is applied.
        howToGetPinTitle.setText(HtmlCompat.fromHtml(howToGetPinTitleTextString, HtmlCompat.FROM_HTML_MODE_LEGACY));
        howToGetPinTitle.setTypeface(typeface, Typeface.BOLD);

        // The description resource is a format template; the app name is substituted before the
        // result is parsed as HTML.
        String howToGetPinDescriptionTextString = String.format(
                getString(R.string.ui_tracker_howtogetpin_description),
                UiUtils.getApplicationName(this));
        TextView howToGetPinDescription = findViewById(R.id.howtogetpinDescription);
        howToGetPinDescription.setText(HtmlCompat.fromHtml(howToGetPinDescriptionTextString, HtmlCompat.FROM_HTML_MODE_LEGACY));
        howToGetPinDescription.setTypeface(typeface);

        // OK Button.
        // This will do a simple back navigation using the OK button.
        Button okButton = findViewById(R.id.okButton);
        okButton.setOnClickListener(v -> {
            HowToGetPinActivity.this.finish();
            HowToGetPinActivity.this.overridePendingTransition(R.anim.nothing, R.anim.bottom_down);
        });

        // Registering with this activity as lifecycle owner keeps the callback active only while
        // the activity is at least started and removes it on destroy.
        getOnBackPressedDispatcher().addCallback(this, mOnBackPressedCallback);
    }
}
