/*
 * Holds typed references to the views of the audio_measurement_settings layout, whose root is a
 * ConstraintLayout containing TextViews, a CardView, a LinearLayout, a RelativeLayout and a
 * Switch. Both inflate overloads load the layout and hand its root to bind. bind looks up fifteen
 * child ids in a fixed order and passes them, with the root cast to ConstraintLayout, to the
 * private constructor. The fields are final and set once, so later changes to the view tree do not
 * update them. The first id that cannot be found aborts binding with a NullPointerException that
 * names its resource.
 */
package com.quatera.talkonlinepanel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.quatera.talkonlinepanel.R;

public final class AudioMeasurementSettingsBinding implements ViewBinding {
    /**
     * Kept private and exposed through getRoot, which narrows the ViewBinding return type to
     * ConstraintLayout so callers need no cast.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final LinearLayout audioMeasurementSettingslayout;

    @NonNull
    public final CardView dataCardMedia;

    @NonNull
    public final TextView deviceIdDecText;

    @NonNull
    public final TextView deviceIdHexText;

    @NonNull
    public final TextView deviceIdTitle;

    @NonNull
    public final TextView filesPending;

    @NonNull
    public final TextView filesPendingText;

    @NonNull
    public final TextView lastTransfer;

    @NonNull
    public final RelativeLayout manuallystart;

    @NonNull
    public final TextView mwsdkStateText;

    @NonNull
    public final TextView mwsdkStateTitleId;

    @NonNull
    public final TextView mwsdkVersionId;

    @NonNull
    public final TextView mwsdkVersionTitleId;

    @NonNull
    public final TextView timestampMedia;

    @NonNull
    public final Switch turnOnandOffAudioMeasurement;

    /**
     * Private, so every instance comes through bind, which has already checked that each view
     * argument is non-null.
     */
    private AudioMeasurementSettingsBinding(@NonNull ConstraintLayout rootView,
            @NonNull LinearLayout audioMeasurementSettingslayout,
            @NonNull CardView dataCardMedia, @NonNull TextView deviceIdDecText,
            @NonNull TextView deviceIdHexText, @NonNull TextView deviceIdTitle,
            @NonNull TextView filesPending, @NonNull TextView filesPendingText,
            @NonNull TextView lastTransfer, @NonNull RelativeLayout manuallystart,
            @NonNull TextView mwsdkStateText, @NonNull TextView mwsdkStateTitleId,
            @NonNull TextView mwsdkVersionId, @NonNull TextView mwsdkVersionTitleId,
            @NonNull TextView timestampMedia, @NonNull Switch turnOnandOffAudioMeasurement) {
        this.rootView = rootView;
        this.audioMeasurementSettingslayout = audioMeasurementSettingslayout;
        this.dataCardMedia = dataCardMedia;
        this.deviceIdDecText = deviceIdDecText;
        this.deviceIdHexText = deviceIdHexText;
        this.deviceIdTitle = deviceIdTitle;
        this.filesPending = filesPending;
        this.filesPendingText = filesPendingText;
        this.lastTransfer = lastTransfer;
        this.manuallystart = manuallystart;
        this.mwsdkStateText = mwsdkStateText;
        this.mwsdkStateTitleId = mwsdkStateTitleId;
        this.mwsdkVersionId = mwsdkVersionId;
        this.mwsdkVersionTitleId = mwsdkVersionTitleId;
        this.timestampMedia = timestampMedia;
        this.turnOnandOffAudioMeasurement = turnOnandOffAudioMeasurement;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static AudioMeasurementSettingsBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent the root gets no layout params from a container and is left unattached;
        // callers add it themselves.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static AudioMeasurementSettingsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is passed only so it can supply layout params; attachToRoot stays false so
        // that attaching is decided by the flag below.
        View root = inflater.inflate(R.layout.audio_measurement_settings, parent, false);
        if (attachToParent) {
            // Requires a non-null parent whenever attachToParent is true, otherwise this throws
            // NullPointerException.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static AudioMeasurementSettingsBinding bind(@NonNull View rootView) {
        // Any missing child view breaks out of the block and its id is reported.
        int id;
        missingId: {
            // Lookups run in this order, so when several views are absent the exception names the
            // earliest one. If both files_pending and timestamp_media are absent, files_pending is
            // reported.
            id = R.id.audioMeasurementSettingslayout;
            LinearLayout audioMeasurementSettingslayout = ViewBindings.findChildViewById(rootView, id);
            if (audioMeasurementSettingslayout == null) {
                break missingId;
            }

            id = R.id.data_card_media;
            CardView dataCardMedia = ViewBindings.findChildViewById(rootView, id);
            if (dataCardMedia == null) {
                break missingId;
            }

            id = R.id.device_id_dec_text;
            TextView deviceIdDecText = ViewBindings.findChildViewById(rootView, id);
            if (deviceIdDecText == null) {
                break missingId;
            }

            id = R.id.device_id_hex_text;
            TextView deviceIdHexText = ViewBindings.findChildViewById(rootView, id);
            if (deviceIdHexText == null) {
                break missingId;
            }

            id = R.id.device_id_title;
            TextView deviceIdTitle = ViewBindings.findChildViewById(rootView, id);
            if (deviceIdTitle == null) {
                break missingId;
            }

            id = R.id.files_pending;
            TextView filesPending = ViewBindings.findChildViewById(rootView, id);
            if (filesPending == null) {
                break missingId;
            }

            id = R.id.files_pending_text;
            TextView filesPendingText = ViewBindings.findChildViewById(rootView, id);
            if (filesPendingText == null) {
                break missingId;
            }

            id = R.id.last_transfer;
            TextView lastTransfer = ViewBindings.findChildViewById(rootView, id);
            if (lastTransfer == null) {
                break missingId;
            }

            id = R.id.manuallystart;
            RelativeLayout manuallystart = ViewBindings.findChildViewById(rootView, id);
            if (manuallystart == null) {
                break missingId;
            }

            id = R.id.mwsdk_state_text;
            TextView mwsdkStateText = ViewBindings.findChildViewById(rootView, id);
            if (mwsdkStateText == null) {
                break missingId;
            }

            id = R.id.mwsdk_state_title_id;
            TextView mwsdkStateTitleId = ViewBindings.findChildViewById(rootView, id);
            if (mwsdkStateTitleId == null) {
                break missingId;
            }

            id = R.id.mwsdk_version_id;
            TextView mwsdkVersionId = ViewBindings.findChildViewById(rootView, id);
            if (mwsdkVersionId == null) {
                break missingId;
            }

            id = R.id.mwsdk_version_title_id;
            TextView mwsdkVersionTitleId = ViewBindings.findChildViewById(rootView, id);
            if (mwsdkVersionTitleId == null) {
                break missingId;
            }

            id = R.id.timestamp_media;
            TextView timestampMedia = ViewBindings.findChildViewById(rootView, id);
            if (timestampMedia == null) {
                break missingId;
            }

            id = R.id.turnOnandOffAudioMeasurement;
            // findChildViewById is generic, and the target type comes from this assignment. A view
            // with this id but another class fails here with ClassCastException rather than
            // reaching the null check.
            Switch turnOnandOffAudioMeasurement = ViewBindings.findChildViewById(rootView, id);
            if (turnOnandOffAudioMeasurement == null) {
                break missingId;
            }

            // Reached only when all fifteen lookups returned views, so the error path below runs
            // only after a break.
            return new AudioMeasurementSettingsBinding((ConstraintLayout) rootView,
                    audioMeasurementSettingslayout, dataCardMedia, deviceIdDecText, deviceIdHexText,
                    deviceIdTitle, filesPending, filesPendingText, lastTransfer, manuallystart,
                    mwsdkStateText, mwsdkStateTitleId, mwsdkVersionId, mwsdkVersionTitleId,
                    timestampMedia, turnOnandOffAudioMeasurement);
        }
        // getResourceName turns the numeric id into its package:type/entry name, so the message
        // shows a readable id instead of a raw integer.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
