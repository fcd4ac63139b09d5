/*
 * Shows a fixed screen whose text view holds a format string taken from the layout. When the
 * screen is created, the placeholder is filled with the app's label from the package manager.
 */
package com.quatera.talkonlinepanel.ui.killswitch;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.quatera.talkonlinepanel.R;

public class KilledActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.killed_activity);
        TextView uninstallText = findViewById(R.id.uninstallTextView);
        uninstallText.setText(String.format(uninstallText.getText().toString(), getApplicationName()));
    }

    public String getApplicationName() {
        // loadLabel returns the manifest label and falls back to the package name when no label is
        // set.
        return getApplicationInfo().loadLabel(getPackageManager()).toString();
    }
}
