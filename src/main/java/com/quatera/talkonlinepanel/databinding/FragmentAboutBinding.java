/*
 * Gives typed access to the fragment_about layout: paired title and value TextViews for app
 * version, Android version, device model and extMemberId, plus an AppCompatButton for the privacy
 * policy. Either inflate overload loads the layout and passes its root to bind. bind resolves ten
 * child ids in a fixed order and builds the binding through the private constructor. If any id
 * cannot be found, no binding is created and a NullPointerException names that id.
 */
package com.quatera.talkonlinepanel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.quatera.talkonlinepanel.R;

public final class FragmentAboutBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final TextView aboutTitle;

    @NonNull
    public final TextView androidVersionTitle;

    @NonNull
    public final TextView androidVersionValue;

    @NonNull
    public final TextView appVersionTitle;

    @NonNull
    public final TextView appVersionValue;

    @NonNull
    public final TextView deviceModelTitle;

    @NonNull
    public final TextView deviceModelValue;

    @NonNull
    public final TextView extMemberIdTitle;

    @NonNull
    public final TextView extMemberIdValue;

    /**
     * Typed as AppCompatButton, so the found view must be of that class or a subclass, or the
     * assignment in bind throws ClassCastException.
     */
    @NonNull
    public final AppCompatButton privacyPolicyButton;

    /**
     * Reachable only from bind, which guarantees that every argument is a view found under
     * rootView.
     */
    private FragmentAboutBinding(@NonNull ConstraintLayout rootView, @NonNull TextView aboutTitle,
            @NonNull TextView androidVersionTitle, @NonNull TextView androidVersionValue,
            @NonNull TextView appVersionTitle, @NonNull TextView appVersionValue,
            @NonNull TextView deviceModelTitle, @NonNull TextView deviceModelValue,
            @NonNull TextView extMemberIdTitle, @NonNull TextView extMemberIdValue,
            @NonNull AppCompatButton privacyPolicyButton) {
        this.rootView = rootView;
        this.aboutTitle = aboutTitle;
        this.androidVersionTitle = androidVersionTitle;
        this.androidVersionValue = androidVersionValue;
        this.appVersionTitle = appVersionTitle;
        this.appVersionValue = appVersionValue;
        this.deviceModelTitle = deviceModelTitle;
        this.deviceModelValue = deviceModelValue;
        this.extMemberIdTitle = extMemberIdTitle;
        this.extMemberIdValue = extMemberIdValue;
        this.privacyPolicyButton = privacyPolicyButton;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentAboutBinding inflate(@NonNull LayoutInflater inflater) {
        // The one-argument form gives the root no parent layout params and does not attach it.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentAboutBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is always false here; attaching is done by hand so that bind always
        // receives the layout root, not the parent.
        View root = inflater.inflate(R.layout.fragment_about, parent, false);
        if (attachToParent) {
            // A true attachToParent with a null parent throws NullPointerException at this call.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentAboutBinding bind(@NonNull View rootView) {
        // Any missing child view breaks out of the block and its id is reported.
        int id;
        missingId: {
            // The checks run top to bottom, so the exception names the first absent id in this
            // order. If aboutTitle and privacyPolicyButton are both absent, aboutTitle is
            // reported.
            id = R.id.aboutTitle;
            TextView aboutTitle = ViewBindings.findChildViewById(rootView, id);
            if (aboutTitle == null) {
                break missingId;
            }

            id = R.id.androidVersionTitle;
            TextView androidVersionTitle = ViewBindings.findChildViewById(rootView, id);
            if (androidVersionTitle == null) {
                break missingId;
            }

            id = R.id.androidVersionValue;
            TextView androidVersionValue = ViewBindings.findChildViewById(rootView, id);
            if (androidVersionValue == null) {
                break missingId;
            }

            id = R.id.appVersionTitle;
            TextView appVersionTitle = ViewBindings.findChildViewById(rootView, id);
            if (appVersionTitle == null) {
                break missingId;
            }

            id = R.id.appVersionValue;
            TextView appVersionValue = ViewBindings.findChildViewById(rootView, id);
            if (appVersionValue == null) {
                break missingId;
            }

            id = R.id.deviceModelTitle;
            TextView deviceModelTitle = ViewBindings.findChildViewById(rootView, id);
            if (deviceModelTitle == null) {
                break missingId;
            }

            id = R.id.deviceModelValue;
            TextView deviceModelValue = ViewBindings.findChildViewById(rootView, id);
            if (deviceModelValue == null) {
                break missingId;
            }

            id = R.id.extMemberIdTitle;
            TextView extMemberIdTitle = ViewBindings.findChildViewById(rootView, id);
            if (extMemberIdTitle == null) {
                break missingId;
            }

            id = R.id.extMemberIdValue;
            TextView extMemberIdValue = ViewBindings.findChildViewById(rootView, id);
            if (extMemberIdValue == null) {
                break missingId;
            }

            id = R.id.privacyPolicyButton;
            AppCompatButton privacyPolicyButton = ViewBindings.findChildViewById(rootView, id);
            if (privacyPolicyButton == null) {
                break missingId;
            }

            // The root cast happens only here, so a root of the wrong type passes all ten lookups
            // before failing with ClassCastException.
            return new FragmentAboutBinding((ConstraintLayout) rootView, aboutTitle,
                    androidVersionTitle, androidVersionValue, appVersionTitle, appVersionValue,
                    deviceModelTitle, deviceModelValue, extMemberIdTitle, extMemberIdValue,
                    privacyPolicyButton);
        }
        // id keeps the value set just before the failed lookup, so the resource name matches the
        // view that was not found.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
