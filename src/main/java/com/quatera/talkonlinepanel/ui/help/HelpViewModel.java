/*
 * Backs the help screen and builds the support email when the contact button is clicked. The click
 * handler reads the support address and fills in the recipient. It adds a subject carrying the
 * tracker's participant id, and a body listing app version, member id, OS version and device
 * model. It then offers, in a chooser, the resolved mail activities whose package name does not
 * contain "paypal". A missing address, or no usable mail app, ends in a toast instead. The tracker
 * is taken once, from LoginActivity, when the view model is built.
 */
package com.quatera.talkonlinepanel.ui.help;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.quatera.pokey.Tracker;
import com.quatera.talkonlinepanel.R;
import com.quatera.talkonlinepanel.UiUtils;
import com.quatera.talkonlinepanel.ui.login.LoginActivity;

import java.util.ArrayList;
import java.util.List;

public class HelpViewModel extends AndroidViewModel {

    private final MutableLiveData<Integer> mContactUsButtonVisibility;
    private final MutableLiveData<Integer> mSupportDescriptionText;

    /**
     * Read in the click handler for the participant id in the subject and passed to UiUtils for
     * the member id in the body.
     */
    private final Tracker tracker;

    public HelpViewModel(Application application) {
        super(application);

        tracker = LoginActivity.getTracker();

        mContactUsButtonVisibility = new MutableLiveData<>();
        mSupportDescriptionText = new MutableLiveData<>();
    }

    public LiveData<Integer> getContactUsButtonVisibility() {
        return mContactUsButtonVisibility;
    }

    public LiveData<Integer> getSupportDescriptionText() { return mSupportDescriptionText; }

    /**
     * The clicked view's context serves for the settings lookup, the strings, the package query
     * and starting the chooser.
     */
    public void onContactUsButtonClicked(View view) {
        // Create a new intent for sending an email
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));

        String email = UiUtils.getSupportEmail(view.getContext());
        if (email != null && !email.isEmpty()) {
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email });
            // The subject is three parts joined by " - ". With participant id 42 it reads "<first
            // part> - 42 - <second part>".
            intent.putExtra(Intent.EXTRA_SUBJECT,
                    view.getContext().getString(R.string.ui_tracker_support_email_subject) + " - " +
                    tracker.getParticipantId() + " - " +
                    view.getContext().getString(R.string.ui_tracker_support_email_subject_part_2));
            // Each diagnostic value sits on its own line, with a blank line before and after the
            // closing text.
            intent.putExtra(Intent.EXTRA_TEXT,
            view.getContext().getString(R.string.ui_tracker_support_email_body_part_1) + "\n" +
            view.getContext().getString(R.string.ui_tracker_support_email_body_part_2) + "\n" +
                    "AppVersion: " + UiUtils.getApplicationVersion() + "\n" +
                    "ParticipantId: " + UiUtils.getExternalMemberId(tracker) + "\n" +
                    "OSVersion: " + UiUtils.getAndroidVersion() + "\n" +
                    "Model: " + UiUtils.getDeviceModel() + "\n\n" +
            view.getContext().getString(R.string.ui_tracker_support_email_body_part_3) + "\n\n");

            // Exclude PayPal apps from the email targets
            List<Intent> targetedShareIntents = new ArrayList<>();
            List<ResolveInfo> resInfo;
            // From API 33 the query takes a ResolveInfoFlags object; older releases only have the
            // int-flag overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                resInfo = view.getContext().getPackageManager().queryIntentActivities(
                        intent, PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY));
            } else {
                resInfo = view.getContext().getPackageManager().queryIntentActivities(
                        intent, PackageManager.MATCH_DEFAULT_ONLY);
            }
            for (ResolveInfo resolveInfo : resInfo) {
                String packageName = resolveInfo.activityInfo.packageName;

                // A case-sensitive substring test, so only package names containing lowercase
                // "paypal" are dropped.
                if (!packageName.contains("paypal")) {
                    // Each target gets its own copy of the intent, with all extras, pinned to one
                    // activity by component and package, so picking it opens exactly that app.
                    Intent targetedShareIntent = new Intent(intent);
                    targetedShareIntent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
                    targetedShareIntent.setPackage(packageName);
                    targetedShareIntents.add(targetedShareIntent);
                }
            }

            try {
                // The chooser's own target is an empty intent, so the offered choices come from
                // EXTRA_INITIAL_INTENTS. With no mail app to offer, or if the launch finds no
                // activity, the catch shows a toast.
                if (targetedShareIntents.isEmpty()) {
                    // Thrown on purpose so that an empty target list shares the same toast as a
                    // failed launch.
                    throw new ActivityNotFoundException();
                }
                Intent emailIntentChooser = Intent.createChooser(new Intent(), view.getContext().getString(R.string.ui_send_email_intent_name));
                emailIntentChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Intent[0]));
                view.getContext().startActivity(emailIntentChooser);
            } catch (ActivityNotFoundException ex) {
                // Let the user know that there is no email client detected
                Toast.makeText(view.getContext(), view.getContext().getString(R.string.ui_no_email_clients_installed_toast), Toast.LENGTH_SHORT).show();
            }
        } else {
            // Let the user know that there is no support email defined
            Toast.makeText(view.getContext(), view.getContext().getString(R.string.ui_no_support_email_defined_toast), Toast.LENGTH_SHORT).show();
        }
    }
}
