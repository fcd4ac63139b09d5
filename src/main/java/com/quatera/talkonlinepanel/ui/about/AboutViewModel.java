/*
 * Builds the About screen's four strings once, at construction, and exposes them read-only as
 * LiveData, so the fragment can observe them but not change them. The tracker is taken from
 * LoginActivity at creation and may be null. In that case the member ID falls back to a localized
 * unknown string, and privacy-policy clicks read the URL from Settings. Values are set with
 * setValue, so construction must happen on the main thread.
 */
package com.quatera.talkonlinepanel.ui.about;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.quatera.pokey.Tracker;
import com.quatera.pokey.configuration.Settings;
import com.quatera.talkonlinepanel.R;
import com.quatera.talkonlinepanel.UiUtils;
import com.quatera.talkonlinepanel.ui.login.LoginActivity;

public class AboutViewModel extends AndroidViewModel {

    /**
     * May be null if no tracker exists at construction; being final, it is not refreshed later.
     */
    private final Tracker tracker;
    private final MutableLiveData<String> mAppVersionText;
    private final MutableLiveData<String> mExtMemberIdText;
    private final MutableLiveData<String> mAndroidVersionText;
    private final MutableLiveData<String> mDeviceModelText;

    public AboutViewModel(Application application) {
        super(application);

        this.tracker = LoginActivity.getTracker();
        
        this.mAppVersionText = new MutableLiveData<>();
        this.mAppVersionText.setValue(UiUtils.getApplicationVersion());
        this.mExtMemberIdText = new MutableLiveData<>();
        // The member ID needs a tracker, so the unknown string keeps the field from showing blank.
        if (tracker != null) {
            this.mExtMemberIdText.setValue(UiUtils.getExternalMemberId(tracker));
        } else {
            this.mExtMemberIdText.setValue(application.getString(R.string.ui_unknown_string));
        }

        this.mAndroidVersionText = new MutableLiveData<>();
        this.mAndroidVersionText.setValue(UiUtils.getAndroidVersion());
        this.mDeviceModelText = new MutableLiveData<>();
        this.mDeviceModelText.setValue(UiUtils.getDeviceModel());
    }

    /**
     * The getters return the mutable objects typed as LiveData, so observers cannot post values.
     */
    public LiveData<String> getAppVersionText() {
        return mAppVersionText;
    }
    public LiveData<String> getExtMemberIdText() {
        return mExtMemberIdText;
    }
    public LiveData<String> getAndroidVersionText() {
        return mAndroidVersionText;
    }
    public LiveData<String> getDeviceModelText() {
        return mDeviceModelText;
    }

    /**
     * Without a tracker the URL is read from Settings, which also decides whether the button shows.
     */
    public void onPrivacyPolicyButtonClicked(View view) {
        String privacyPolicyUrl = tracker != null ? tracker.getPrivacyPolicyUrl() : new Settings(view.getContext()).getPrivacyPolicyUrl();

        // The URL must pass all three checks; otherwise the click does nothing and shows no
        // message.
        if (privacyPolicyUrl != null && !privacyPolicyUrl.isEmpty() && UiUtils.isValidUrl(privacyPolicyUrl)) {
            Intent privacyPolicyIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(privacyPolicyUrl));
            // ACTION_VIEW lets the system choose an app for the URI; if none can handle it,
            // startActivity throws ActivityNotFoundException.
            view.getContext().startActivity(privacyPolicyIntent);
        }
    }
}
