/*
 * Holds the dashboard screen's state as LiveData values: view visibilities, string, color and
 * drawable resource ids, and the time text. It turns button presses into calls on the tracker
 * taken from LoginActivity. The constructor seeds defaults. refreshUiElementsVisibility recomputes
 * every visibility and status value from the tracker's participant tags, permissions and pause or
 * user-action state, and updateTimer calls it on each tick after setting the time text. Click
 * handlers start, stop, pause or resume the tracker with numeric codes and set the matching status
 * values themselves, so the screen changes before the next refresh. Other methods show consent,
 * device-problem and hibernation dialogs, request the microphone permission and route to the
 * kill-switch screen.
 */
package com.quatera.talkonlinepanel.ui.dashboard;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.IntentCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.quatera.pokey.Tracker;
import com.quatera.pokey.TrackerService;
import com.quatera.pokey.util.AppHibernationCheckInterface;
import com.quatera.pokey.util.AppHibernationCheckTask;
import com.quatera.pokey.util.Debug;
import com.quatera.pokey.util.PokeyUtils;
import com.quatera.talkonlinepanel.BuildSettings;
import com.quatera.talkonlinepanel.R;
import com.quatera.talkonlinepanel.UiUtils;
import com.quatera.talkonlinepanel.ui.killswitch.KilledActivity;
import com.quatera.talkonlinepanel.ui.login.LoginActivity;

import java.util.Locale;

/**
 * DashboardViewModel handles the click events of the dashboard fragment and exposes the resources for its UI in one place.
 * This is a class that follows the MVVM paradigm
 */
public class DashboardViewModel extends AndroidViewModel {
    /**
     * Name of the private SharedPreferences file that holds the "ACCESSIBILITY_SETTING_ACCEPTED"
     * and "paused" flags written by this class.
     */
    private static final String PREFS_NAME = "pokeyprefs_cli";
    /**
     * Read once, when the view model is built, and never reassigned. It may be null, so most
     * methods check it before use.
     */
    private final Tracker tracker = LoginActivity.getTracker();
    /**
     * The most recent dialog built by showAppHibernationDialogIfNeeded, kept so
     * dismissDialogIfNeeded can close it later.
     */
    protected AlertDialog appHibernationDialog = null;
    /**
     * Created on the main looper by startHibernationCheckTask and cleared of pending work by
     * cancelHibernationCheckTask; stays null on Android 10 and below or when the backend check is
     * off.
     */
    private Handler appHibernationHandler = null;
    /**
     * A new launcher is registered on each microphone request, and it unregisters itself inside
     * its own result callback.
     */
    private ActivityResultLauncher<String[]> startMicPermission;

    /**
     * Running-time text shown while the tracker runs. It is null until a stop sets it to the
     * zero-time string or a debug-UI timer tick computes it.
     */
    private String mLastRunningTimeString;

    /**
     * Each visibility LiveData holds a View constant (VISIBLE or GONE). The Integer text, color
     * and image fields hold resource ids that the fragment resolves.
     */
    private final MutableLiveData<Integer> mUsageStatsEnabledLayoutVisibility = new MutableLiveData<>();
    private final MutableLiveData<Integer> mUsageStatsDisabledLayoutVisibility = new MutableLiveData<>();
    private final MutableLiveData<Integer> mAccessibilityEnabledLayoutVisibility = new MutableLiveData<>();
    private final MutableLiveData<Integer> mAccessibilityDisabledLayoutVisibility = new MutableLiveData<>();
    private final MutableLiveData<Integer> mAudioMeasurementPermissionsGrantedLayoutVisibility = new MutableLiveData<>();
    private final MutableLiveData<Integer> mAudioMeasurementNoPermissionsLayoutVisibility = new MutableLiveData<>();
    private final MutableLiveData<Integer> mResumePauseLayoutVisibility = new MutableLiveData<>();
    private final MutableLiveData<Integer> mImageResourceForResumePauseButton = new MutableLiveData<>();
    private final MutableLiveData<Integer> mTrackerRunningStatusText = new MutableLiveData<>();
    private final MutableLiveData<Integer> mTrackerRunningStatusTextColor = new MutableLiveData<>();
    private final MutableLiveData<Integer> mTrackerDescriptionText = new MutableLiveData<>();
    private final MutableLiveData<Integer> mTrackerInformationText = new MutableLiveData<>();
    private final MutableLiveData<Integer> mStartStopButtonText = new MutableLiveData<>();
    private final MutableLiveData<Integer> mAudioMeasurementActionButtonText = new MutableLiveData<>();
    private final MutableLiveData<Integer> mAudioMeasurementNoPermissionsLayoutText = new MutableLiveData<>();
    private final MutableLiveData<Integer> mAudioMeasurementPermissionsGrantedLayoutTitleText = new MutableLiveData<>();
    /**
     * The only text value held as a ready-made String, because it is built from numbers at runtime
     * rather than taken from resources.
     */
    private final MutableLiveData<String> mTrackerRunningTimeText = new MutableLiveData<>();
    private final MutableLiveData<Integer> mDebugLayoutVisibility = new MutableLiveData<>();
    /**
     * Set to true by onGoToAudioMeasurementSettingsScreen to ask the observer to open that screen.
     * It is exposed as MutableLiveData so callers can write it back.
     */
    private final MutableLiveData<Boolean> mTriggerAudioMeasurementSettingsScreen = new MutableLiveData<>();

    /**
     * Sets the initial state of the dashboard UI
     *
     * @param application Application class housing application context
     */
    public DashboardViewModel(Application application) {
        super(application);

        // Defaults before any tracker state is read: the permission-missing rows are shown, the
        // granted rows and the resume/pause row are hidden, and the status reads as participating.
        mUsageStatsEnabledLayoutVisibility.setValue(View.GONE);
        mUsageStatsDisabledLayoutVisibility.setValue(View.VISIBLE);
        mAccessibilityEnabledLayoutVisibility.setValue(View.GONE);
        mAccessibilityDisabledLayoutVisibility.setValue(View.VISIBLE);
        mAudioMeasurementPermissionsGrantedLayoutVisibility.setValue(View.GONE);
        mAudioMeasurementNoPermissionsLayoutVisibility.setValue(View.VISIBLE);
        mResumePauseLayoutVisibility.setValue(View.GONE);
        mImageResourceForResumePauseButton.setValue(R.drawable.button_pause);
        mTrackerRunningStatusText.setValue(R.string.participating);
        mTrackerRunningStatusTextColor.setValue(R.color.pokeyDarkGreen);
        mTrackerDescriptionText.setValue(R.string.participating_description_when_running);
        mTrackerInformationText.setValue(R.string.participating_information_when_running);

        // With a null tracker, this text and the three below stay unset until a click or a refresh
        // sets them.
        if(tracker != null) {
            if (tracker.isRunning()) {
                mStartStopButtonText.setValue(R.string.default_stop_text);
            } else {
                mStartStopButtonText.setValue(R.string.start);
            }
        }

        if(tracker != null) {
            // Usage access counts as a requirement for audio measurement only on Android 10 (Q)
            // and below. When usage access and the microphone are both granted, neither branch
            // runs and the text stays unset.
            if ((!tracker.isUsageStatsPermissionGranted()) && Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                mAudioMeasurementActionButtonText.setValue(R.string.open_settings_button);
            } else if (!tracker.isPermissionsGrantedForMicAccess()) {
                mAudioMeasurementActionButtonText.setValue(R.string.audiomeasurement_button_text_show_audio_permissions);
            }
        }

        if(tracker != null) {
            if ((!tracker.isUsageStatsPermissionGranted()) && Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                mAudioMeasurementNoPermissionsLayoutText.setValue(R.string.audiomeasurement_text_no_usage_access_permission);
            } else if (!tracker.isPermissionsGrantedForMicAccess()) {
                mAudioMeasurementNoPermissionsLayoutText.setValue(R.string.audiomeasurement_text_no_audio_permission);
            }
        }

        if(tracker != null) {
            if (tracker.isAudioMeasurementEnabledByUser()) {
                mAudioMeasurementPermissionsGrantedLayoutTitleText.setValue(R.string.audiomeasurement_title_enabled);
            } else {
                mAudioMeasurementPermissionsGrantedLayoutTitleText.setValue(R.string.audiomeasurement_title_disabled_by_user);
            }
        }

        // Fixed here by the build flag; in debug UI builds, refreshUiElementsVisibility later
        // makes it follow the resume/pause row.
        if (BuildSettings.debugUI) {
            mDebugLayoutVisibility.setValue(View.VISIBLE);
        } else {
            mDebugLayoutVisibility.setValue(View.GONE);
        }
        // Starts false so that observing the trigger does not open the settings screen on first
        // display.
        mTriggerAudioMeasurementSettingsScreen.setValue(false);
    }

    /**
     * Recomputes the visible dashboard state from the tracker on every call and does nothing when
     * the tracker is null. updateTimer calls it on each tick, and the stop branch of
     * onStartStopTrackerButtonPressed calls it too.
     */
    public void refreshUiElementsVisibility() {
        if (tracker != null) {
            // Without the digital metering tag, all four usage-stats and accessibility rows are
            // hidden, not just switched to their disabled form.
            if (PokeyUtils.Factory.isDigitalMeteringEnabledInTags(tracker.getParticipantTags()))
            {
                // Digital metering permissions visibility
                if(tracker.isUsageStatsPermissionGranted()) {
                    // Usage Stats on
                    mUsageStatsEnabledLayoutVisibility.setValue(View.VISIBLE);
                    mUsageStatsDisabledLayoutVisibility.setValue(View.GONE);
                }
                else {
                    mUsageStatsEnabledLayoutVisibility.setValue(View.GONE);
                    mUsageStatsDisabledLayoutVisibility.setValue(View.VISIBLE);
                }

                if(tracker.isAccessibilityPermissionGranted()) {
                    // Accessibility on
                    mAccessibilityEnabledLayoutVisibility.setValue(View.VISIBLE);
                    mAccessibilityDisabledLayoutVisibility.setValue(View.GONE);
                }
                else {
                    mAccessibilityEnabledLayoutVisibility.setValue(View.GONE);
                    mAccessibilityDisabledLayoutVisibility.setValue(View.VISIBLE);
                }
            }
            else
            {
                mUsageStatsEnabledLayoutVisibility.setValue(View.GONE);
                mUsageStatsDisabledLayoutVisibility.setValue(View.GONE);
                mAccessibilityEnabledLayoutVisibility.setValue(View.GONE);
                mAccessibilityDisabledLayoutVisibility.setValue(View.GONE);
            }

            // The audio section needs both the backend switch and the participant tag. If either
            // is missing, both audio rows are hidden whatever the permissions are.
            if (tracker.isAudioMeasurementEnabledFromBackend() && PokeyUtils.Factory.isAudioTrackingEnabledInTags(tracker.getParticipantTags()))
            {
                // Audio Measurement permissions visibility
                if(tracker.arePermissionsGrantedForAudioMeasurement()) {
                    mAudioMeasurementPermissionsGrantedLayoutVisibility.setValue(View.VISIBLE);
                    mAudioMeasurementNoPermissionsLayoutVisibility.setValue(View.GONE);
                }
                else {
                    mAudioMeasurementPermissionsGrantedLayoutVisibility.setValue(View.GONE);
                    mAudioMeasurementNoPermissionsLayoutVisibility.setValue(View.VISIBLE);
                }

                // Same precedence as the constructor: missing usage access on Android 10 and below
                // wins over a missing microphone permission. When both are granted, the two texts
                // keep their previous values.
                if ((!tracker.isUsageStatsPermissionGranted()) && Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                    mAudioMeasurementActionButtonText.setValue(R.string.open_settings_button);
                    mAudioMeasurementNoPermissionsLayoutText.setValue(R.string.audiomeasurement_text_no_usage_access_permission);
                } else if (!tracker.isPermissionsGrantedForMicAccess()) {
                    mAudioMeasurementActionButtonText.setValue(R.string.audiomeasurement_button_text_show_audio_permissions);
                    mAudioMeasurementNoPermissionsLayoutText.setValue(R.string.audiomeasurement_text_no_audio_permission);
                }

                if (tracker.isAudioMeasurementEnabledByUser()) {
                    mAudioMeasurementPermissionsGrantedLayoutTitleText.setValue(R.string.audiomeasurement_title_enabled);
                } else {
                    mAudioMeasurementPermissionsGrantedLayoutTitleText.setValue(R.string.audiomeasurement_title_disabled_by_user);
                }
            }
            else
            {
                // Don't show complete Audio Measurement feature
                mAudioMeasurementPermissionsGrantedLayoutVisibility.setValue(View.GONE);
                mAudioMeasurementNoPermissionsLayoutVisibility.setValue(View.GONE);
            }

            // Resume Pause layout visibility
            if((PokeyUtils.Factory.isDigitalMeteringEnabledInTags(tracker.getParticipantTags()) && tracker.isUsageStatsPermissionGranted() && tracker.isAccessibilityPermissionGranted()) ||
               (PokeyUtils.Factory.isAudioTrackingEnabledInTags(tracker.getParticipantTags()) && tracker.isAudioMeasurementEnabledFromBackend() && tracker.arePermissionsGrantedForAudioMeasurement()))
            {
                mResumePauseLayoutVisibility.setValue(View.VISIBLE);
                // Outside debug UI builds the debug layout stays GONE from the constructor, so
                // only debug builds tie it to this row.
                if (BuildSettings.debugUI) {
                    mDebugLayoutVisibility.setValue(View.VISIBLE);
                }
            }
            else
            {
                mResumePauseLayoutVisibility.setValue(View.GONE);
                if (BuildSettings.debugUI) {
                    mDebugLayoutVisibility.setValue(View.GONE);
                }
            }

            // Status texts follow the tracker state: paused, waiting for user action, or running
            if (tracker.isPauseTemporary()) {
                mTrackerRunningStatusText.setValue(R.string.paused);
                mTrackerRunningStatusTextColor.setValue(R.color.pokeyGold);
                mImageResourceForResumePauseButton.setValue(R.drawable.button_resume);
                mTrackerDescriptionText.setValue(R.string.participating_description_when_paused);
                mTrackerInformationText.setValue(R.string.participating_information_when_paused);
                // While paused, the time field shows the remaining pause time as mm:ss instead of
                // the running time.
                mTrackerRunningTimeText.setValue(getRemainingPauseTimeString());
            } else if(tracker.isUserActionNeeded()) {
                mTrackerRunningStatusText.setValue(R.string.measurement_resuming);
                mTrackerRunningStatusTextColor.setValue(R.color.pokeyGold);
                mImageResourceForResumePauseButton.setValue(R.drawable.button_resume);
                mTrackerDescriptionText.setValue(R.string.participating_description_when_user_action_needed);
                mTrackerInformationText.setValue(R.string.participating_information_when_user_action_needed);
                // No time is shown while the tracker waits for the user.
                mTrackerRunningTimeText.setValue("");
            } else {
                mTrackerRunningStatusText.setValue(R.string.participating);
                mTrackerRunningStatusTextColor.setValue(R.color.pokeyDarkGreen);
                mImageResourceForResumePauseButton.setValue(R.drawable.button_pause);
                mTrackerDescriptionText.setValue(R.string.participating_description_when_running);
                mTrackerInformationText.setValue(R.string.participating_information_when_running);
                // May be null if no running-time string has been computed yet.
                mTrackerRunningTimeText.setValue(mLastRunningTimeString);
            }
        }
    }

    /**
     * The getters hand out the private MutableLiveData as read-only LiveData, so only this class
     * changes the values the fragment observes.
     */
    public LiveData<Integer> getUsageStatsEnabledLayoutVisibility() {
        return mUsageStatsEnabledLayoutVisibility;
    }

    public LiveData<Integer> getUsageStatsDisabledLayoutVisibility() {
        return mUsageStatsDisabledLayoutVisibility;
    }

    public LiveData<Integer> getAccessibilityEnabledLayoutVisibility() { return mAccessibilityEnabledLayoutVisibility; }

    public LiveData<Integer> getAccessibilityDisabledLayoutVisibility() { return mAccessibilityDisabledLayoutVisibility; }

    public LiveData<Integer> getAudioMeasurementPermissionsGrantedLayoutVisibility() { return mAudioMeasurementPermissionsGrantedLayoutVisibility; }

    public LiveData<Integer> getAudioMeasurementNoPermissionsLayoutVisibility() { return mAudioMeasurementNoPermissionsLayoutVisibility; }

    public LiveData<Integer> getResumePauseLayoutVisibility() {
        return mResumePauseLayoutVisibility;
    }

    public LiveData<Integer> getImageResourceForResumePauseButton() {
        return mImageResourceForResumePauseButton;
    }

    public LiveData<Integer> getTrackerRunningStatusText() { return mTrackerRunningStatusText; }

    public LiveData<Integer> getTrackerRunningStatusTextColor() { return mTrackerRunningStatusTextColor; }

    public LiveData<Integer> getTrackerRunningDescriptionText() { return mTrackerDescriptionText; }

    public LiveData<Integer> getTrackerRunningInformationText() { return mTrackerInformationText; }

    public LiveData<String> getTrackerRunningTimeText() {
        return mTrackerRunningTimeText;
    }

    public LiveData<Integer> getDebugLayoutVisibility() {return mDebugLayoutVisibility;}
    public LiveData<Integer> getStartStopButtonText() { return mStartStopButtonText; }

    public LiveData<Integer> getAudioMeasurementActionButtonText() { return mAudioMeasurementActionButtonText; }

    public LiveData<Integer> getAudioMeasurementNoPermissionsLayoutText() { return mAudioMeasurementNoPermissionsLayoutText; }

    public LiveData<Integer> getAudioMeasurementPermissionsGrantedLayoutTitleText() { return mAudioMeasurementPermissionsGrantedLayoutTitleText; }

    /**
     * The view argument is not used; the tracker opens the usage access settings itself.
     */
    public void onGoToSettingsUsageStatsButtonClicked(View view) {
        if(tracker != null) {
            tracker.openUsageStatsSetting();
        }
    }

    /**
     * Uses the same order as the status texts. On Android 10 and below, missing usage access opens
     * its settings first; otherwise a missing microphone permission is requested. With both
     * granted, the press does nothing.
     */
    public void audioMeasurementActionButtonClicked(FragmentActivity activity) {
        if (tracker == null) return;
        if ((!tracker.isUsageStatsPermissionGranted()) && Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            tracker.openUsageStatsSetting();
        } else if (!tracker.isPermissionsGrantedForMicAccess()) {
            // This registers with the activity's result registry under a fixed key, on every
            // click, and unregisters once the result is in. The callback flips the audio layouts
            // directly instead of waiting for the next refresh.
            startMicPermission = activity.getActivityResultRegistry()
                    .register("key_request_permission", new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                        // The registration is released inside the callback because one launcher
                        // serves exactly one request.
                        startMicPermission.unregister();
                        // The result map only holds the permissions that were requested, and is
                        // empty when the request was cancelled.
                        if (Boolean.TRUE.equals(result.get(Manifest.permission.RECORD_AUDIO))) {
                            Debug.log("MWSdkHandler ActivityResultLauncher RECORD_AUDIO got granted");
                            // A grant also turns audio measurement on for the user and starts it.
                            // A denial leaves both the tracker and the layouts unchanged.
                            tracker.setAudioMeasurementEnabledByUser(true);
                            tracker.startAudioMeasurement();

                            mAudioMeasurementPermissionsGrantedLayoutVisibility.setValue(View.VISIBLE);
                            mAudioMeasurementNoPermissionsLayoutVisibility.setValue(View.GONE);
                        } else {
                            Debug.log("MWSdkHandler ActivityResultLauncher RECORD_AUDIO got denied");
                        }
                    });

            Debug.log("MWSdkHandler request permission for RECORD_AUDIO");
            // Launches the system prompt for RECORD_AUDIO alone. The callback registered above
            // runs later, when the user answers.
            startMicPermission.launch(new String[]{Manifest.permission.RECORD_AUDIO});
        }
    }

    public void onGoToAudioMeasurementSettingsScreen(FragmentActivity activity) {
        // Sets the trigger only when every permission audio measurement needs is granted; the
        // activity argument is not used.
        if (!tracker.arePermissionsGrantedForAudioMeasurement()) return;
        mTriggerAudioMeasurementSettingsScreen.setValue(true);
    }

    public void turnOffAudioTrackingNotification() {
        if(tracker != null) {
            tracker.turnOffAudioTrackingNotification();
        }
    }

    /**
     * Pass-through to the tracker; onResumePauseButtonClicked uses it to block pausing while user
     * action is pending.
     */
    public boolean isUserActionNeeded() {
        return tracker.isUserActionNeeded();
    }

    /**
     * Pass-through that lets the tracker create its own user-action timer.
     */
    public void createUserActionTimer() {
        tracker.createUserActionTimer();
    }

    public MutableLiveData<Boolean> getTriggerAudioMeasurementSettingsScreen() {
        return mTriggerAudioMeasurementSettingsScreen;
    }

    /**
     * The first press shows a consent dialog. Only "yes" stores the acceptance flag, so after "no"
     * the dialog appears again on the next press, and after "yes" later presses go straight to the
     * accessibility settings.
     */
    public void onGoToSettingsAccessibilityButtonClicked(View view) {
        if(tracker != null) {
            SharedPreferences prefs = view.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if(!prefs.getBoolean("ACCESSIBILITY_SETTING_ACCEPTED", false)) {
                // Give warning first
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(view.getContext(), R.style.OneMeterAlertDialog);
                builder.setMessage(R.string.accessibility_popup_content);
                builder.setPositiveButton(R.string.accessibility_popup_button_yes, (dialog, which) -> {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("ACCESSIBILITY_SETTING_ACCEPTED", true);
                    editor.apply();

                    tracker.openAccessibilitySetting();
                });
                builder.setNegativeButton(R.string.accessibility_popup_button_no, (dialog, which) -> dialog.dismiss());

                androidx.appcompat.app.AlertDialog dialog = builder.create();
                dialog.show();
                // The button is styled after show(), because AlertDialog.getButton returns null
                // before the dialog has been created and shown.
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(view.getContext(), R.color.pokeyBlack));
            }
            else {
                tracker.openAccessibilitySetting();
            }
        }
    }

    /**
     * Acts only while the tracker is running. The time text is cleared first, so on the
     * user-action early return it stays empty until the next tick refreshes it.
     */
    public void onResumePauseButtonClicked(View view) {
        if (tracker != null && tracker.isRunning()) {
            mTrackerRunningTimeText.setValue("");

            if(isUserActionNeeded()) {
                Debug.log("PAUSE in DashboardViewModel::onClick canceled because of user action needed");
                return;
            }

            // Resume branch: the tracker is started with code 262, and the running status is shown
            // even if start returns false, which is only logged.
            if (tracker.isPauseTemporary()) {
                if(!tracker.start(262)) {
                    Debug.log("Pokey_UI_Dashboard", "Could not resume the tracker service");
                }

                mImageResourceForResumePauseButton.setValue(R.drawable.button_pause);
                mTrackerRunningStatusText.setValue(R.string.participating);
                mTrackerRunningStatusTextColor.setValue(R.color.pokeyDarkGreen);
                mTrackerDescriptionText.setValue(R.string.participating_description_when_running);
                mTrackerInformationText.setValue(R.string.participating_information_when_running);
                mTrackerRunningTimeText.setValue(mLastRunningTimeString);
            } else {
                // With backend multi-pause, the user picks a duration from a list and the status
                // is left for the next refresh to update. Otherwise a single pause starts at once
                // with code 261 and the paused status is shown immediately.
                if (tracker.isMultiPauseEnabledFromBackend()) {
                    androidx.appcompat.app.AlertDialog.Builder dialog = new androidx.appcompat.app.AlertDialog.Builder(view.getContext(), R.style.OneMeterAlertDialog);
                        dialog.setTitle(R.string.pause_temporary_title);

                        dialog.setNegativeButton(android.R.string.cancel, (dialogInterface, i) -> {
                            Debug.log("PAUSE in DashboardViewModel, CLICKED CANCEL, so no pause: " + i);
                            dialogInterface.dismiss();
                        });

                        // The order of these options fixes the index i received in the item
                        // listener below.
                        CharSequence[] options = {
                                view.getContext().getString(R.string.pause_temporary_15),
                                view.getContext().getString(R.string.pause_temporary_30),
                                view.getContext().getString(R.string.pause_temporary_60)
                        };

                        // Index i maps each option to its own start code: 0 gives 272, 1 gives 273
                        // and 2 gives 274. The cancel button has its own listener and never
                        // reaches this switch.
                        dialog.setItems(options, (dialogInterface, i) -> {
                            Debug.log("PAUSE in DashboardViewModel::onClick, TURNING ON PAUSE: " + i);
                            switch (i) {
                                case 0:
                                    tracker.start(272);
                                    break;
                                case 1:
                                    tracker.start(273);
                                    break;
                                case 2:
                                    tracker.start(274);
                                    break;
                                default:
                                    Debug.log("PAUSE in DashboardViewModel::onClick, CLICKED CANCEL, so no pause: " + i);
                                    break;
                            }
                        });

                        androidx.appcompat.app.AlertDialog alert = dialog.create();
                        alert.show();
                        // Styled after show() for the same reason as the accessibility dialog:
                        // before that, the button does not exist.
                        alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(view.getContext(), R.color.pokeyBlack));
                    } else {
                        if(!tracker.start(261)) {
                            Debug.log("Pokey_UI_Dashboard", "Could not pause the tracker service");
                        }

                        mImageResourceForResumePauseButton.setValue(R.drawable.button_resume);
                        mTrackerRunningStatusText.setValue(R.string.paused);
                        mTrackerRunningStatusTextColor.setValue(R.color.pokeyGold);
                        mTrackerDescriptionText.setValue(R.string.participating_description_when_paused);
                        mTrackerInformationText.setValue(R.string.participating_information_when_paused);
                        // Reads the remaining time right after the pause starts, so the field
                        // changes from empty to the pause countdown in the same press.
                        mTrackerRunningTimeText.setValue(getRemainingPauseTimeString());
                    }
                }
        }
    }

    /**
     * Toggles the tracker. The context is handed to the tracker before either branch, and the
     * "paused" preference records which way the toggle went.
     */
    public void onStartStopTrackerButtonPressed(View view) {
        if (tracker != null) {
            SharedPreferences prefs = view.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = prefs.edit();
            tracker.setContext(view.getContext());

            if (tracker.isRunning()) {
                // With zero seconds, the stored string is "0", the plural day word, and
                // "00:00:00", which is what the running-time field shows after a stop.
                mLastRunningTimeString = getRunningTimeString(view.getContext(), 0);
                // The refresh runs before stop(101), so it still reads the tracker while it is
                // running.
                refreshUiElementsVisibility();

                editor.putBoolean("paused", true);
                editor.apply();

                // The stop reason is recorded with the same code 101 that is passed to stop.
                tracker.setTrackerStopTimeAndReason(101);
                tracker.stop(101);
                mStartStopButtonText.setValue(R.string.start);
            } else {
                editor.putBoolean("paused", false);
                editor.apply();

                // Started with code 201; the result of start is not checked, so the button
                // switches to the stop text either way.
                tracker.start(201);
                mStartStopButtonText.setValue(R.string.default_stop_text);
            }
        }
    }

    public void onForceSyncButtonPressed(View view) {
        forceSyncInTracker(view.getContext());
    }

    /**
     * Only while the tracker runs: starts TrackerService with code 255 on the application context
     * and shows a short toast. When the tracker is stopped or null, nothing happens and no toast
     * appears.
     */
    private void forceSyncInTracker(Context ctx)
    {
        if (tracker != null && tracker.isRunning()) {
            Debug.log("Forcing sync from UI");
            TrackerService.start(ctx.getApplicationContext(), 255);
            Toast.makeText(ctx.getApplicationContext(), "Forced sync!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Splits the tracker's remaining seconds into minutes and seconds, for example 125 gives
     * "02:05". Minutes are not capped at 59, because %02d only pads, so 3725 gives "62:05".
     */
    private String getRemainingPauseTimeString()
    {
        final long seconds_remaining = tracker.getPauseSecondsRemaining();
        final long minutes_remaining = (seconds_remaining / 60);
        final long seconds_except_minutes_remaining = (seconds_remaining % 60);

        String remainingTime = String.format(Locale.getDefault(), "%02d", minutes_remaining);
        remainingTime += ":";
        remainingTime += String.format(Locale.getDefault(), "%02d", seconds_except_minutes_remaining);
        return remainingTime;
    }

    /**
     * Splits a duration into days and a zero-padded clock. For 90061 s: days = 1, hours =
     * 90061/3600 - 24 = 1, minutes = 1501 - 1440 - 60 = 1, seconds = 1. That gives "1", the
     * singular day word, and "01:01:01".
     */
    private String getRunningTimeString(Context ctx, long seconds_elapsed)
    {
        final long days_elapsed = seconds_elapsed / (60*60*24);
        final long hours_elapsed = seconds_elapsed / (60 * 60) - 24*days_elapsed;
        final long minutes_elapsed = (seconds_elapsed / 60) - (60*24)*days_elapsed - 60 * hours_elapsed;
        final long seconds_except_minutes_elapsed = (seconds_elapsed % 60);

        String time = "";
        // The day count is followed by a space and then the localized day word, so 2 days reads
        // "2", the plural word, then the clock.
        time += days_elapsed + " ";
        // Only exactly 1 uses the singular. Both branches add a space before the clock part.
        if (days_elapsed == 1) {
            time += ctx.getString(R.string.day) + " ";
        } else {
            time += ctx.getString(R.string.days) + " ";
        }

        time += String.format(Locale.getDefault(), "%02d", hours_elapsed);
        time += ":";
        time += String.format(Locale.getDefault(), "%02d", minutes_elapsed);
        time += ":";
        time += String.format(Locale.getDefault(), "%02d", seconds_except_minutes_elapsed);
        return time;
    }

    /**
     * Called with the elapsed seconds. Pause wins over running, and a stopped tracker shows the
     * zero-time string. The refresh at the end runs even with a null tracker, where it returns at
     * once.
     */
    public void updateTimer(Context ctx, long secondsElapsed) {
        if (tracker != null) {
            if (BuildSettings.debugUI) {
                // The running time is recomputed from secondsElapsed only in debug UI builds;
                // otherwise the running branch shows the last stored string.
                mLastRunningTimeString = getRunningTimeString(ctx, secondsElapsed);
            }

            // Paused state takes precedence over the running time
            if (tracker.isPauseTemporary()) {
                mTrackerRunningTimeText.setValue(getRemainingPauseTimeString());
            } else if(tracker.isRunning()) {
                mTrackerRunningTimeText.setValue(mLastRunningTimeString);
            } else {
                mTrackerRunningTimeText.setValue(getRunningTimeString(ctx, 0));
            }
        }
        refreshUiElementsVisibility();
    }

    /**
     * Enables the battery optimization and app hibernation notifications in the tracker
     * @param context Unused
     */
    public void enableBatteryOptimizationAndHibernation(Context context)
    {
        // Both notification flags are only ever switched on here; the context argument is not
        // used.
        if(tracker != null) {
            tracker.setShowBatteryOptimizationNotificationIfNotDisabled(true);
            tracker.setShowAppHibernationNotificationIfNotDisabled(true);
        }
    }

    /**
     * Shows a dialog pointing to the settings page when the device has a known service or startup problem
     * and that settings page has not been opened yet.
     */
    public void checkForProblematicDevices(Context context) {
        // The service and startup checks are independent, so both dialogs can appear in one call.
        // Each check sets its tracker flags before its dialog shows, whether or not the user taps
        // OK.
        if(tracker != null) {
            if (tracker.isDeviceWithServiceProblem() && !tracker.hasOpenedSettingsPageAtServiceProblem()) {

                tracker.setShowServiceProblemNotificationIfNotEnteredOnce(true);
                tracker.setChangeHasOpenedSettingsPageAtServiceProblemAutomatically(true);

                String appName = UiUtils.getApplicationName(context);

                String messageFormat = context.getString(R.string.service_problem_body);

                // One manufacturer, matched case-insensitively against Build.MANUFACTURER above
                // API 26, gets a different body. Either format takes the application name as its
                // argument.
                if ("vivo".equalsIgnoreCase(Build.MANUFACTURER) && Build.VERSION.SDK_INT > 26) {
                    messageFormat = context.getString(R.string.service_problem_body_vivo);
                }


                final String message = String.format(messageFormat, appName);

                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context, R.style.OneMeterAlertDialog);
                // Not cancelable, so only OK closes it, and OK always opens the tracker's
                // service-problem settings page.
                builder.setMessage(message)
                        .setCancelable(false)
                        .setTitle(R.string.service_problem_title)
                        .setPositiveButton(android.R.string.ok, (dialogInterface, i) ->
                        {
                            tracker.openSettingsPageAtServiceProblem();
                        });

                androidx.appcompat.app.AlertDialog alert = builder.create();
                alert.show();
            }

            if (tracker.isDeviceWithStartupProblem() && !tracker.hasOpenedSettingsPageAtStartupProblem()) {
                tracker.setShowStartupProblemNotificationIfNotEnteredOnce(true);
                tracker.setChangeHasOpenedSettingsPageAtStartupProblemAutomatically(true);

                // Same flow as the service-problem dialog, with the startup-problem flags, texts
                // and settings page, and no manufacturer-specific body.
                String appName = UiUtils.getApplicationName(context);

                String messageFormat = context.getString(R.string.autostart_problem_body);

                final String message = String.format(messageFormat, appName);

                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context, R.style.OneMeterAlertDialog);
                builder.setMessage(message)
                        .setCancelable(false)
                        .setTitle(R.string.autostart_problem_title)
                        .setPositiveButton(android.R.string.ok, (dialogInterface, i) ->
                        {
                            tracker.openSettingsPageAtStartupProblem();
                        });

                androidx.appcompat.app.AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    /**
     * Returns true only when all of these hold: the backend asks for it, no service-problem
     * settings page is still pending, a PowerManager exists, REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
     * is granted and the app is still being optimized. The caller does the asking.
     */
    public boolean shouldAskToIgnoreBatteryOptimizations(Context context) {
        if(tracker != null) {
            if (tracker.isBatteryOptimizationFromBackend()
                    && (!tracker.isDeviceWithServiceProblem() || tracker.hasOpenedSettingsPageAtServiceProblem())) {
                String packageName = context.getPackageName();
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

                if (pm != null) {
                    Debug.log("BATTERY_OPTIMIZATIONS", "1. pkg=" + packageName + ", isIgnoringBatteryOptimizations="+ pm.isIgnoringBatteryOptimizations(packageName));

                    // Without this permission the method falls through to false, even when the app
                    // is still being optimized.
                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS) == PackageManager.PERMISSION_GRANTED)
                    {
                        Debug.log("BATTERY_OPTIMIZATIONS", "2. Permission OK");
                        if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                            // Ask user to disable battery optimization
                            Debug.log("BATTERY_OPTIMIZATIONS", "3a. Optimising so start intent to ask user to change setting and send IGNORE_BATTERY_OPTIMIZATION_OPENED waypoint");
                            return true;
                        } else {
                            Debug.log("BATTERY_OPTIMIZATIONS", "3b. NOT optimising already, so no need to ask user to change setting");
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * From Android 11, when app hibernation is disabled from the backend, a Handler is started
     * that runs the AppHibernationCheckTask, which reports its result to the given listener.
     * @param applicationContext Needed for PackageManager
     * @param hibernationListener Needed for callback
     */
    public void startHibernationCheckTask(final Context applicationContext, final AppHibernationCheckInterface hibernationListener) {
        // Runs only on Android 11 (R) and later, with a tracker whose backend turns the
        // hibernation check on. Posting with zero delay runs the task on the main thread after the
        // current message, not inside this call.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && tracker != null && tracker.isAppHibernationDisabledFromBackend()) {
            appHibernationHandler = new Handler(Looper.getMainLooper());
            appHibernationHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    (new AppHibernationCheckTask(applicationContext, hibernationListener)).execute();
                }
            }, 0);
        }
    }

    /**
     * Removes every pending callback and message from the handler, so a check that has not started
     * yet is dropped. A task already executing is not stopped.
     */
    public void cancelHibernationCheckTask() {
        if(appHibernationHandler != null) {
            appHibernationHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Shows appHibernationDialog, which leads the user to the unused app restrictions settings, if the app is not on the hibernation whitelist
     * @param context Used for the dialog; Android 11 gets a different message than Android 12 and above
     */
    public void showAppHibernationDialogIfNeeded(Context context) {
        // Shown only when the backend check is on and the app is not whitelisted. The body
        // defaults to the Android 12-and-above text and switches to the Android 11 text only at
        // exactly API 30.
        if (tracker != null && tracker.isAppHibernationDisabledFromBackend() && !tracker.isAppOnHibernationWhitelist()) {
            Debug.log("App is NOT HIBERNATION WHITELISTED");
            int resId = R.string.play_protect_whitelist_body_android_12_or_above;
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.R) {
                resId = R.string.play_protect_whitelist_body_android_11;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.OneMeterAlertDialog);
            builder.setMessage(context.getString(resId))
                    .setCancelable(false)
                    .setTitle(R.string.play_protect_whitelist_title)
                    .setPositiveButton(android.R.string.ok, (dialogInterface, i) ->
                    {
                        // The androidx IntentCompat helper builds the intent for this package's
                        // unused-app-restrictions settings, which the OK button opens.
                        Intent intent = IntentCompat.createManageUnusedAppRestrictionsIntent(context, context.getPackageName());
                        context.startActivity(intent);
                    });

            // Each call replaces the stored reference, so dismissDialogIfNeeded acts only on the
            // latest dialog.
            appHibernationDialog = builder.create();
            appHibernationDialog.show();
            appHibernationDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.pokeyBlack));
        }
    }

    public void dismissDialogIfNeeded() {
        // The isShowing check makes a repeat call, or a call after the user closed the dialog, do
        // nothing.
        if (appHibernationDialog != null && appHibernationDialog.isShowing()) {
            appHibernationDialog.dismiss();
        }
    }

    /**
     * When the tracker reports it is killed, it is stopped with code 104, KilledActivity is opened
     * from the given context, and the calling activity is finished so back navigation does not
     * return to the dashboard.
     */
    public void openKillSwitchActivityIfNeeded(Context context, Activity activity) {
        Debug.log("In Main BroadcastReceiverKilled, about to check if tracker is killed ...");
        if(tracker != null && tracker.isKilled()) {
            Debug.log("In Main BroadcastReceiverKilled, Tracker is killed ...");
            tracker.stop(104);

            Intent intent = new Intent(context, KilledActivity.class);
            context.startActivity(intent);

            activity.finish();
        }
    }
}
