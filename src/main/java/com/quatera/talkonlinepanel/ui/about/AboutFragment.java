/*
 * Shows app, member, Android and device details supplied by AboutViewModel. Each text view
 * observes its LiveData under the view lifecycle, so updates stop when the view is destroyed.
 * Titles get the pptelegraf font in bold and values get pptelegraf_regular. The privacy-policy
 * button is wired to the view model and shown only when Settings holds a valid URL.
 * activityContext is captured in onAttach, which runs before onCreateView, and binding is cleared
 * in onDestroyView.
 */
package com.quatera.talkonlinepanel.ui.about;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.quatera.pokey.configuration.Settings;
import com.quatera.talkonlinepanel.R;
import com.quatera.talkonlinepanel.UiUtils;
import com.quatera.talkonlinepanel.databinding.FragmentAboutBinding;

public class AboutFragment extends Fragment {

    /**
     * Set in onAttach; onCreateView needs it both for loading fonts and for building Settings.
     */
    private Context activityContext;
    private FragmentAboutBinding binding;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Scoped to this fragment, so the same instance survives view recreation, such as on
        // rotation, for as long as the fragment lives.
        AboutViewModel aboutViewModel = new ViewModelProvider(this).get(AboutViewModel.class);

        binding = FragmentAboutBinding.inflate(inflater, container, false);
        View root = binding.getRoot();

        final TextView appVersionValue = binding.appVersionValue;
        // getViewLifecycleOwner ties each observer to the view rather than the fragment, so a
        // recreated view does not pile up duplicate observers.
        aboutViewModel.getAppVersionText().observe(getViewLifecycleOwner(), appVersionValue::setText);

        final TextView extMemberIdValue = binding.extMemberIdValue;
        aboutViewModel.getExtMemberIdText().observe(getViewLifecycleOwner(), extMemberIdValue::setText);

        final TextView androidVersionValue = binding.androidVersionValue;
        aboutViewModel.getAndroidVersionText().observe(getViewLifecycleOwner(), androidVersionValue::setText);

        final TextView deviceModelValue = binding.deviceModelValue;
        aboutViewModel.getDeviceModelText().observe(getViewLifecycleOwner(), deviceModelValue::setText);

        // Set Text styles
        Typeface pptelegraf = ResourcesCompat.getFont(activityContext, R.font.pptelegraf);
        // Bold text comes from passing Typeface.BOLD with the pptelegraf family, while values use
        // the separate pptelegraf_regular face with no extra style.
        Typeface pptelegraf_regular = ResourcesCompat.getFont(activityContext, R.font.pptelegraf_regular);
        binding.aboutTitle.setTypeface(pptelegraf, Typeface.BOLD);
        binding.appVersionTitle.setTypeface(pptelegraf, Typeface.BOLD);
        binding.appVersionValue.setTypeface(pptelegraf_regular);
        binding.extMemberIdTitle.setTypeface(pptelegraf, Typeface.BOLD);
        binding.extMemberIdValue.setTypeface(pptelegraf_regular);
        binding.androidVersionTitle.setTypeface(pptelegraf, Typeface.BOLD);
        binding.androidVersionValue.setTypeface(pptelegraf_regular);
        binding.deviceModelTitle.setTypeface(pptelegraf, Typeface.BOLD);
        binding.deviceModelValue.setTypeface(pptelegraf_regular);

        Button privacyPolicyButton = binding.privacyPolicyButton;
        privacyPolicyButton.setTypeface(pptelegraf, Typeface.BOLD);
        // The handler reads the URL again at click time instead of using the one checked below.
        privacyPolicyButton.setOnClickListener(aboutViewModel::onPrivacyPolicyButtonClicked);

        // Visibility is decided from Settings while the click handler reads the URL from the
        // tracker, or from Settings when there is none, so the button acts only if both sources
        // hold a valid URL.
        String privacyPolicyUrl = new Settings(this.activityContext).getPrivacyPolicyUrl();
        // Null, empty and malformed URLs all hide the button; GONE also removes the space it would
        // take in the layout.
        if (privacyPolicyUrl == null || privacyPolicyUrl.isEmpty() || !UiUtils.isValidUrl(privacyPolicyUrl)) {
            privacyPolicyButton.setVisibility(View.GONE);
        } else {
            privacyPolicyButton.setVisibility(View.VISIBLE);
        }

        return root;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.activityContext = context;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the binding releases the view references, because the fragment can outlive its
        // view.
        binding = null;
    }
}
