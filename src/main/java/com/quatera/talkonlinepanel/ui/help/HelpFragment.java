/*
 * Shows the help screen: a title, a help text and a contact-us button, styled with two bundled
 * fonts. onCreateView builds the views and needs the context that onAttach stores, because attach
 * always runs before view creation. Each resume works out the help text and the button visibility
 * again. It uses the configured support email and an optional custom help string resource, and
 * writes the results straight to the views. Button clicks go to HelpViewModel, and the binding is
 * dropped when the view is destroyed.
 */
package com.quatera.talkonlinepanel.ui.help;

import android.content.Context;
import android.content.res.Resources;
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

import com.quatera.talkonlinepanel.R;
import com.quatera.talkonlinepanel.UiUtils;
import com.quatera.talkonlinepanel.databinding.FragmentHelpBinding;

public class HelpFragment extends Fragment {

    /**
     * Non-null only between onCreateView and onDestroyView, which is the window in which onResume
     * runs.
     */
    private FragmentHelpBinding binding;

    /**
     * Set in onAttach, before onCreateView, and used for fonts, settings lookups and resource
     * lookups.
     */
    private Context activityContext;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        HelpViewModel helpViewModel = new ViewModelProvider(this).get(HelpViewModel.class);

        binding = FragmentHelpBinding.inflate(inflater, container, false);
        View root = binding.getRoot();

        Button contactUs = binding.contactUsButton;
        // Observers are tied to the view lifecycle rather than the fragment, so they are removed
        // with the view and not stacked up when the view is recreated.
        helpViewModel.getContactUsButtonVisibility().observe(getViewLifecycleOwner(), contactUs::setVisibility);

        TextView helpText = binding.helpText;
        helpViewModel.getSupportDescriptionText().observe(getViewLifecycleOwner(), helpText::setText);

        Typeface font = ResourcesCompat.getFont(activityContext, R.font.pptelegraf);
        Typeface fontBody = ResourcesCompat.getFont(activityContext, R.font.pptelegraf_regular);

        binding.helpTitle.setTypeface(font, Typeface.BOLD);
        helpText.setTypeface(fontBody, Typeface.NORMAL);
        contactUs.setTypeface(font, Typeface.BOLD);

        contactUs.setOnClickListener(helpViewModel::onContactUsButtonClicked);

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

        Button contactUs = binding.contactUsButton;
        TextView helpText = binding.helpText;

        String stringToShow;
        // Check if there is an email to send to
        String email = UiUtils.getSupportEmail(activityContext);
        // A null or an empty address both count as no support contact, so the button is hidden and
        // the alternative text is chosen.
        if (email != null && !email.isEmpty()) {
            stringToShow = getResources().getString(R.string.ui_tracker_help_text);
            contactUs.setVisibility(View.VISIBLE);
        } else {
            stringToShow = getResources().getString(R.string.ui_tracker_no_support_email_help_text);
            contactUs.setVisibility(View.GONE);
        }

        // Now check for customized help text
        String helpKey = UiUtils.getCustomHelpTextKey(activityContext);
        // A custom help text, when it resolves and is non-empty, replaces the text chosen above;
        // otherwise that choice stands.
        if (helpKey != null && !helpKey.isEmpty()) {
            Resources clientResources = activityContext.getResources();
            // Check if a custom help text can be loaded
            int resID = clientResources.getIdentifier(helpKey, "string", activityContext.getPackageName());
            if (resID != 0) {
                String customHelpText = getResources().getString(resID);
                if (!customHelpText.isEmpty()) {
                    // Just assign the string if no contact info needs to be added
                    if (!customHelpText.contains("%s")) {
                        stringToShow = customHelpText;
                    } else {
                        // A text containing %s is only used when a contact exists to fill it. For
                        // example, "Write to %s" with contact x becomes "Write to x"; with no
                        // contact the default text stays.
                        String contact = UiUtils.getCustomHelpContact(activityContext);
                        if (contact != null && !contact.isEmpty()) {
                            stringToShow = String.format(customHelpText, contact);
                        }
                    }
                }
            }
        }

        helpText.setText(stringToShow);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        binding = null;
    }
}
