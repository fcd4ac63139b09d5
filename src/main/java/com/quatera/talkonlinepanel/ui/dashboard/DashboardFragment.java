/*
 * Drives the dashboard screen. It binds a fragment-scoped DashboardViewModel's LiveData to the
 * visibility, text, images and colours of the usage-stats, accessibility, audio-measurement and
 * tracker-status panels, and forwards button clicks back to that view model. Two local broadcasts
 * feed it from elsewhere in the app: one carries the tracker running time and one signals end of
 * participation. onResume refreshes the panels, may request exemption from battery optimization,
 * checks the kill switch and starts a hibernation check whose result returns through
 * appHibernationCheckTaskCompleted. onPause cancels that check and dismisses any dialog.
 */
package com.quatera.talkonlinepanel.ui.dashboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quatera.pokey.util.AppHibernationCheckInterface;
import com.quatera.pokey.util.Debug;
import com.quatera.talkonlinepanel.BuildSettings;
import com.quatera.talkonlinepanel.R;
import com.quatera.talkonlinepanel.UiUtils;
import com.quatera.talkonlinepanel.databinding.FragmentDashboardBinding;
import com.quatera.talkonlinepanel.ui.audioMeasurementSettings.audioMeasurementSettings;

public class DashboardFragment extends Fragment implements AppHibernationCheckInterface
{
    /**
     * Set in onCreateView and cleared in onDestroyView, so it is valid only while the fragment has
     * a view; the observers and receivers that touch it are tied to that same span.
     */
    private FragmentDashboardBinding binding;

    private static final int sREQUEST_CODE_BATTERY_OPTIMIZATION = 12290;
    /**
     * The context passed to onAttach, which onCreateView uses to load fonts, colours and the app
     * name; the fragment lifecycle always calls onAttach before onCreateView, so it is set by
     * then.
     */
    private Context activityContext;

    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // ViewModelProvider keyed on this fragment returns the same instance every time, so the
        // copies fetched again in onResume, onPause, the receivers and the hibernation callback
        // all share this state.
        DashboardViewModel dashboardViewModel = new ViewModelProvider(this).get(DashboardViewModel.class);
        binding = FragmentDashboardBinding.inflate(inflater, container, false);
        View root = binding.getRoot();

        // Each observer is bound to the view lifecycle owner, so it is removed when the view is
        // destroyed and a recreated view gets fresh observers instead of writing to a stale
        // binding.
        dashboardViewModel.getUsageStatsEnabledLayoutVisibility().observe(getViewLifecycleOwner(), binding.UsageStatsEnabledLayout::setVisibility);
        dashboardViewModel.getUsageStatsDisabledLayoutVisibility().observe(getViewLifecycleOwner(), binding.UsageStatsDisabledLayout::setVisibility);
        dashboardViewModel.getAccessibilityEnabledLayoutVisibility().observe(getViewLifecycleOwner(), binding.WebUsageEnabledLayout::setVisibility);
        dashboardViewModel.getAccessibilityDisabledLayoutVisibility().observe(getViewLifecycleOwner(), binding.WebUsageDisabledLayout::setVisibility);
        dashboardViewModel.getAudioMeasurementNoPermissionsLayoutVisibility().observe(getViewLifecycleOwner(), binding.AudioMeasurementNoPermissionsLayoutID::setVisibility);
        dashboardViewModel.getAudioMeasurementPermissionsGrantedLayoutVisibility().observe(getViewLifecycleOwner(), binding.AudioMeasurementPermissionsGrantedLayoutID::setVisibility);

        dashboardViewModel.getResumePauseLayoutVisibility().observe(getViewLifecycleOwner(), binding.trackerRunningLayout::setVisibility);
        dashboardViewModel.getImageResourceForResumePauseButton().observe(getViewLifecycleOwner(), binding.resumePauseButton::setImageResource);
        dashboardViewModel.getTrackerRunningStatusText().observe(getViewLifecycleOwner(), binding.trackerRunningStatusText::setText);
        // The colour LiveData holds a colour resource id, not a colour value, so it goes through
        // setRunningStatusTextColor to be resolved first.
        dashboardViewModel.getTrackerRunningStatusTextColor().observe(getViewLifecycleOwner(), this::setRunningStatusTextColor);
        dashboardViewModel.getTrackerRunningDescriptionText().observe(getViewLifecycleOwner(), binding.trackerRunningDescriptionText::setText);
        dashboardViewModel.getTrackerRunningInformationText().observe(getViewLifecycleOwner(), binding.trackerRunningInformationText::setText);
        dashboardViewModel.getTrackerRunningTimeText().observe(getViewLifecycleOwner(), binding.trackerRunningTimeText::setText);
        dashboardViewModel.getDebugLayoutVisibility().observe(getViewLifecycleOwner(), binding.trackerDebugLayout::setVisibility);

        // Registered here and unregistered in onDestroyView, so both receivers are active only
        // while a view exists; the action strings must match what the senders broadcast.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(mMessageReceiver, new IntentFilter("WKP_BROADCAST_RUNNING_TIME"));
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(mMessageReceiverKilled, new IntentFilter("WKP_BROADCAST_END_PARTICIPATION"));

        Typeface typefaceTitle = ResourcesCompat.getFont(this.activityContext, R.font.pptelegraf);
        Typeface typefaceRegular = ResourcesCompat.getFont(this.activityContext, R.font.pptelegraf_regular);

        binding.UsageStatsDisabledLayoutTitleText.setTypeface(typefaceTitle, Typeface.BOLD);
        binding.UsageStatsEnabledLayoutTitleText.setTypeface(typefaceTitle, Typeface.BOLD);
        // The layout text acts as a format template and the app name is substituted into it; each
        // inflation yields an unformatted view, so the placeholder is present every time this
        // runs.
        binding.UsageStatsDisabledLayoutText.setText(String.format(binding.UsageStatsDisabledLayoutText.getText().toString(), UiUtils.getApplicationName(activityContext)));
        binding.UsageStatsDisabledLayoutText.setTypeface(typefaceRegular, Typeface.NORMAL);
        binding.WebUsageDisabledLayoutTitleText.setTypeface(typefaceTitle, Typeface.BOLD);
        binding.WebUsageEnabledLayoutTitleText.setTypeface(typefaceTitle, Typeface.BOLD);
        binding.WebUsageDisabledLayoutText.setText(String.format(binding.WebUsageDisabledLayoutText.getText().toString(), UiUtils.getApplicationName(activityContext)));
        binding.WebUsageDisabledLayoutText.setTypeface(typefaceRegular, Typeface.NORMAL);

        binding.AudioMeasurementNoPermissionsLayoutTitleID.setTypeface(typefaceTitle, Typeface.BOLD);
        binding.AudioMeasurementPermissionsGrantedLayoutTitleID.setTypeface(typefaceTitle, Typeface.BOLD);
        dashboardViewModel.getAudioMeasurementPermissionsGrantedLayoutTitleText().observe(getViewLifecycleOwner(), binding.AudioMeasurementPermissionsGrantedLayoutTitleID::setText);
        // Only debug UI builds make the title clickable; the click goes through the view model,
        // whose trigger LiveData observed below performs the navigation.
        if (BuildSettings.debugUI) {
          binding.AudioMeasurementPermissionsGrantedLayoutTitleID.setOnClickListener(view ->
                  dashboardViewModel.onGoToAudioMeasurementSettingsScreen(getActivity()));
        }
        // The trigger works as a one-shot event: after navigating it is reset to false, which the
        // observer ignores, so an observer on a recreated view does not receive true again and
        // reopen the screen.
        dashboardViewModel.getTriggerAudioMeasurementSettingsScreen().observe(getViewLifecycleOwner(), openSettings -> {
          if (openSettings) {
            // Navigate to the AudioMeasurementSettings Activity.
            startActivity(new Intent(getActivity(), audioMeasurementSettings.class));
            dashboardViewModel.getTriggerAudioMeasurementSettingsScreen().setValue(false);
          }
        });
        binding.AudioMeasurementNoPermissionsLayoutTextID.setText(String.format(binding.AudioMeasurementNoPermissionsLayoutTextID.getText().toString(), UiUtils.getApplicationName(activityContext)));
        binding.AudioMeasurementNoPermissionsLayoutTextID.setTypeface(typefaceRegular, Typeface.NORMAL);
        // Registered after the formatted default is set; once the view lifecycle starts, any value
        // the view model holds replaces that default text.
        dashboardViewModel.getAudioMeasurementNoPermissionsLayoutText().observe(getViewLifecycleOwner(), binding.AudioMeasurementNoPermissionsLayoutTextID::setText);

        binding.trackerRunningStatusText.setTypeface(typefaceTitle, Typeface.BOLD);
        // Sets a starting colour: the colour observer registered earlier delivers only once the
        // view lifecycle reaches started, and then overrides this if the view model holds a value.
        binding.trackerRunningStatusText.setTextColor(ContextCompat.getColor(this.activityContext, R.color.pokeyDarkGreen));
        binding.trackerRunningDescriptionText.setTypeface(typefaceTitle, Typeface.NORMAL);
        binding.trackerRunningInformationText.setTypeface(typefaceRegular, Typeface.NORMAL);
        binding.trackerRunningTimeText.setTypeface(typefaceTitle, Typeface.BOLD);

        // Go to settings button for Usage Stats.
        binding.openUsageStatsSettingButton.setOnClickListener(dashboardViewModel::onGoToSettingsUsageStatsButtonClicked);

        // Go to settings button for Accessibility.
        binding.openWebUsageSettingButton.setOnClickListener(dashboardViewModel::onGoToSettingsAccessibilityButtonClicked);

        // Audio measurement action button and its text.
        binding.AudioMeasurementActionButtonID.setOnClickListener(view ->
                dashboardViewModel.audioMeasurementActionButtonClicked(getActivity()));
        dashboardViewModel.getAudioMeasurementActionButtonText().observe(getViewLifecycleOwner(), binding.AudioMeasurementActionButtonID::setText);

        // Resume/Pause Tracking button.
        binding.resumePauseButton.setOnClickListener(dashboardViewModel::onResumePauseButtonClicked);

        // [DEBUG] start/stop tracker.
        dashboardViewModel.getStartStopButtonText().observe(getViewLifecycleOwner(), binding.startStopTrackerDebugButton::setText);
        binding.startStopTrackerDebugButton.setOnClickListener(dashboardViewModel::onStartStopTrackerButtonPressed);

        // [DEBUG] force sync.
        binding.forceSyncDebugButton.setOnClickListener(dashboardViewModel::onForceSyncButtonPressed);

        // Check for problematic devices if needed,
        dashboardViewModel.checkForProblematicDevices(getContext());

        // Enable Battery Optimization and App Hibernation.
        dashboardViewModel.enableBatteryOptimizationAndHibernation(getContext());

        // Open the Kill Switch page if needed.
        dashboardViewModel.openKillSwitchActivityIfNeeded(requireContext(), requireActivity());

        return root;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        activityContext = context;
    }

    @Override
    public void onResume() {
        super.onResume();
        DashboardViewModel dashboardViewModel = new ViewModelProvider(this).get(DashboardViewModel.class);

        // Recomputes the panel visibilities on every resume so they reflect the current state
        // rather than the state at view creation.
        dashboardViewModel.refreshUiElementsVisibility();

        // When the view model asks for it, opens the system request to exempt this app from
        // battery optimizations; the package: URI names the package to exempt.
        if (dashboardViewModel.shouldAskToIgnoreBatteryOptimizations(getContext())) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + requireContext().getPackageName()));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

        // The kill switch is checked on view creation, on every resume and on the
        // end-participation broadcast, so any of these paths can open it.
        dashboardViewModel.openKillSwitchActivityIfNeeded(requireContext(), requireActivity());

        // Check for App Hibernation.
        dashboardViewModel.startHibernationCheckTask(getContext(), this);

        // Start the user action timer if a user action is needed.
        if (dashboardViewModel.isUserActionNeeded()) {
            // The timer is created only when the view model reports a pending user action.
            dashboardViewModel.createUserActionTimer();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        DashboardViewModel dashboardViewModel = new ViewModelProvider(this).get(DashboardViewModel.class);

        dashboardViewModel.dismissDialogIfNeeded();
        // Pairs with startHibernationCheckTask in onResume, so a new check starts on each resume
        // and is cancelled on each pause.
        dashboardViewModel.cancelHibernationCheckTask();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the view hierarchy; binding stays null until the next onCreateView, so nothing
        // may touch it in between.
        binding = null;

        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(mMessageReceiverKilled);
    }

    /**
     * Resolves a colour resource id against the attached context; for example,
     * R.color.pokeyDarkGreen becomes its ARGB value before it is applied.
     */
    private void setRunningStatusTextColor(Integer color) {
        binding.trackerRunningStatusText.setTextColor(ContextCompat.getColor(this.activityContext, color));
    }

    /**
     * Update the running time upon receiving the running time broadcast.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DashboardViewModel dashboardViewModel = new ViewModelProvider(DashboardFragment.this).get(DashboardViewModel.class);
            // A broadcast without a runningTime extra is passed on as 0.
            dashboardViewModel.updateTimer(context, intent.getLongExtra("runningTime", 0));
        }
    };

    /**
     * Opens the Kill Switch Activity if needed upon receiving the END_PARTICIPATION broadcast.
     */
    private BroadcastReceiver mMessageReceiverKilled = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DashboardViewModel dashboardViewModel = new ViewModelProvider(DashboardFragment.this).get(DashboardViewModel.class);
            // requireContext and requireActivity throw if the fragment is detached; the receiver
            // is registered only between onCreateView and onDestroyView.
            dashboardViewModel.openKillSwitchActivityIfNeeded(requireContext(), requireActivity());
        }
    };

    /**
     * Receives the result of the check started in onResume, with this fragment passed as the
     * callback. It logs the result and, when the app is not whitelisted, asks the view model to
     * show its hibernation dialog. whitelistState is unboxed, so it must not be null.
     */
    @Override
    public void appHibernationCheckTaskCompleted(Boolean whitelistState, Context context) {
        DashboardViewModel dashboardViewModel = new ViewModelProvider(this).get(DashboardViewModel.class);

        Debug.log("APP HIBERNATION WHITELISTED: " + whitelistState);

        if (!whitelistState) {
            dashboardViewModel.showAppHibernationDialogIfNeeded(requireContext());
        }
    }
}
