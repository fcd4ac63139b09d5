/*
 * Turns the fragment_dashboard layout into one object that holds typed references to its
 * ConstraintLayout root and 29 child views. Both inflate overloads inflate the layout and pass its
 * root to bind. bind looks up every ID in a fixed order. It then builds the binding through the
 * private constructor, or throws on the first view it cannot find. All fields are final, so a
 * binding always refers to the tree it was built from, and a new view tree needs a new bind call.
 */
package com.quatera.talkonlinepanel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.quatera.talkonlinepanel.R;

public final class FragmentDashboardBinding implements ViewBinding {
  /**
   * The layout's top view, handed out by getRoot. bind casts whatever view it receives to
   * ConstraintLayout, so the layout's root element must be that type.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * The audio measurement views are an action button plus a no-permissions layout and a
   * permissions-granted layout, each with a title TextView; only the no-permissions layout also
   * has a body text. All six are required, and bind fails if any ID is absent.
   */
  @NonNull
  public final AppCompatButton AudioMeasurementActionButtonID;

  @NonNull
  public final LinearLayout AudioMeasurementNoPermissionsLayoutID;

  @NonNull
  public final TextView AudioMeasurementNoPermissionsLayoutTextID;

  @NonNull
  public final TextView AudioMeasurementNoPermissionsLayoutTitleID;

  @NonNull
  public final LinearLayout AudioMeasurementPermissionsGrantedLayoutID;

  @NonNull
  public final TextView AudioMeasurementPermissionsGrantedLayoutTitleID;

  /**
   * Usage stats and web usage each get a disabled layout with title and body text, and an enabled
   * layout with a title only. That makes five references per feature.
   */
  @NonNull
  public final LinearLayout UsageStatsDisabledLayout;

  @NonNull
  public final TextView UsageStatsDisabledLayoutText;

  @NonNull
  public final TextView UsageStatsDisabledLayoutTitleText;

  @NonNull
  public final LinearLayout UsageStatsEnabledLayout;

  @NonNull
  public final TextView UsageStatsEnabledLayoutTitleText;

  @NonNull
  public final LinearLayout WebUsageDisabledLayout;

  @NonNull
  public final TextView WebUsageDisabledLayoutText;

  @NonNull
  public final TextView WebUsageDisabledLayoutTitleText;

  @NonNull
  public final LinearLayout WebUsageEnabledLayout;

  @NonNull
  public final TextView WebUsageEnabledLayoutTitleText;

  @NonNull
  public final ImageView appIcon;

  @NonNull
  public final AppCompatButton forceSyncDebugButton;

  @NonNull
  public final LinearLayout mainLayout;

  @NonNull
  public final AppCompatButton openUsageStatsSettingButton;

  @NonNull
  public final AppCompatButton openWebUsageSettingButton;

  /**
   * Typed as ImageView although its name says button, so methods specific to AppCompatButton are
   * not available on it.
   */
  @NonNull
  public final ImageView resumePauseButton;

  /**
   * Found through R.id.start_stop_tracker_debug_button, whose snake_case resource name differs
   * from this field's name. Searching the layout for the field name will not find it.
   */
  @NonNull
  public final AppCompatButton startStopTrackerDebugButton;

  @NonNull
  public final LinearLayout trackerDebugLayout;

  @NonNull
  public final TextView trackerRunningDescriptionText;

  @NonNull
  public final TextView trackerRunningInformationText;

  @NonNull
  public final LinearLayout trackerRunningLayout;

  @NonNull
  public final TextView trackerRunningStatusText;

  @NonNull
  public final TextView trackerRunningTimeText;

  /**
   * Private, so instances come only from bind, which has already checked every argument for null.
   * Many parameters share a type, so a reordering here that does not match the call in bind would
   * still compile but wire views to the wrong fields.
   */
  private FragmentDashboardBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatButton AudioMeasurementActionButtonID,
      @NonNull LinearLayout AudioMeasurementNoPermissionsLayoutID,
      @NonNull TextView AudioMeasurementNoPermissionsLayoutTextID,
      @NonNull TextView AudioMeasurementNoPermissionsLayoutTitleID,
      @NonNull LinearLayout AudioMeasurementPermissionsGrantedLayoutID,
      @NonNull TextView AudioMeasurementPermissionsGrantedLayoutTitleID,
      @NonNull LinearLayout UsageStatsDisabledLayout,
      @NonNull TextView UsageStatsDisabledLayoutText,
      @NonNull TextView UsageStatsDisabledLayoutTitleText,
      @NonNull LinearLayout UsageStatsEnabledLayout,
      @NonNull TextView UsageStatsEnabledLayoutTitleText,
      @NonNull LinearLayout WebUsageDisabledLayout, @NonNull TextView WebUsageDisabledLayoutText,
      @NonNull TextView WebUsageDisabledLayoutTitleText,
      @NonNull LinearLayout WebUsageEnabledLayout,
      @NonNull TextView WebUsageEnabledLayoutTitleText, @NonNull ImageView appIcon,
      @NonNull AppCompatButton forceSyncDebugButton, @NonNull LinearLayout mainLayout,
      @NonNull AppCompatButton openUsageStatsSettingButton,
      @NonNull AppCompatButton openWebUsageSettingButton, @NonNull ImageView resumePauseButton,
      @NonNull AppCompatButton startStopTrackerDebugButton,
      @NonNull LinearLayout trackerDebugLayout,
      @NonNull TextView trackerRunningDescriptionText,
      @NonNull TextView trackerRunningInformationText,
      @NonNull LinearLayout trackerRunningLayout, @NonNull TextView trackerRunningStatusText,
      @NonNull TextView trackerRunningTimeText) {
    this.rootView = rootView;
    this.AudioMeasurementActionButtonID = AudioMeasurementActionButtonID;
    this.AudioMeasurementNoPermissionsLayoutID = AudioMeasurementNoPermissionsLayoutID;
    this.AudioMeasurementNoPermissionsLayoutTextID = AudioMeasurementNoPermissionsLayoutTextID;
    this.AudioMeasurementNoPermissionsLayoutTitleID = AudioMeasurementNoPermissionsLayoutTitleID;
    this.AudioMeasurementPermissionsGrantedLayoutID = AudioMeasurementPermissionsGrantedLayoutID;
    this.AudioMeasurementPermissionsGrantedLayoutTitleID = AudioMeasurementPermissionsGrantedLayoutTitleID;
    this.UsageStatsDisabledLayout = UsageStatsDisabledLayout;
    this.UsageStatsDisabledLayoutText = UsageStatsDisabledLayoutText;
    this.UsageStatsDisabledLayoutTitleText = UsageStatsDisabledLayoutTitleText;
    this.UsageStatsEnabledLayout = UsageStatsEnabledLayout;
    this.UsageStatsEnabledLayoutTitleText = UsageStatsEnabledLayoutTitleText;
    this.WebUsageDisabledLayout = WebUsageDisabledLayout;
    this.WebUsageDisabledLayoutText = WebUsageDisabledLayoutText;
    this.WebUsageDisabledLayoutTitleText = WebUsageDisabledLayoutTitleText;
    this.WebUsageEnabledLayout = WebUsageEnabledLayout;
    this.WebUsageEnabledLayoutTitleText = WebUsageEnabledLayoutTitleText;
    this.appIcon = appIcon;
    this.forceSyncDebugButton = forceSyncDebugButton;
    this.mainLayout = mainLayout;
    this.openUsageStatsSettingButton = openUsageStatsSettingButton;
    this.openWebUsageSettingButton = openWebUsageSettingButton;
    this.resumePauseButton = resumePauseButton;
    this.startStopTrackerDebugButton = startStopTrackerDebugButton;
    this.trackerDebugLayout = trackerDebugLayout;
    this.trackerRunningDescriptionText = trackerRunningDescriptionText;
    this.trackerRunningInformationText = trackerRunningInformationText;
    this.trackerRunningLayout = trackerRunningLayout;
    this.trackerRunningStatusText = trackerRunningStatusText;
    this.trackerRunningTimeText = trackerRunningTimeText;
  }

  /**
   * Returns the same ConstraintLayout object that bind received, which is the view a fragment
   * returns as its content.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment. Without a parent, LayoutInflater ignores the root
   * element's layout attributes from XML.
   */
  @NonNull
  public static FragmentDashboardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent is used only when attachToParent is true, so it may be null only when attachToParent is
   * false.
   */
  @NonNull
  public static FragmentDashboardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the return value the layout's own root rather than parent, while parent,
    // if given, still supplies LayoutParams for that root.
    View root = inflater.inflate(R.layout.fragment_dashboard, parent, false);
    // Attaching by hand after inflation keeps root pointing at the inflated view. Passing true to
    // inflate would instead return parent, and bind would then search and cast the wrong view.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run in field order, and the first missing ID ends the search, so only that one is
   * reported even when several are absent. findChildViewById returns a generic type, so a view
   * whose class does not match its local variable throws ClassCastException rather than the
   * NullPointerException below.
   */
  @NonNull
  public static FragmentDashboardBinding bind(@NonNull View rootView) {
    // Holds the ID being checked. After a break it still names the view that was not found, which
    // the message after the block relies on.
    int id;
    // break missingId jumps past the constructor call to the error lines, so reaching the return
    // means all 29 lookups succeeded.
    missingId: {
      // findChildViewById searches the children of rootView and their subtrees, not rootView
      // itself, so every ID here must belong to a view nested inside the ConstraintLayout.
      id = R.id.AudioMeasurementActionButtonID;
      AppCompatButton AudioMeasurementActionButtonID = ViewBindings.findChildViewById(rootView, id);
      if (AudioMeasurementActionButtonID == null) {
        break missingId;
      }

      id = R.id.AudioMeasurementNoPermissionsLayoutID;
      LinearLayout AudioMeasurementNoPermissionsLayoutID = ViewBindings.findChildViewById(rootView, id);
      if (AudioMeasurementNoPermissionsLayoutID == null) {
        break missingId;
      }

      id = R.id.AudioMeasurementNoPermissionsLayoutTextID;
      TextView AudioMeasurementNoPermissionsLayoutTextID = ViewBindings.findChildViewById(rootView, id);
      if (AudioMeasurementNoPermissionsLayoutTextID == null) {
        break missingId;
      }

      id = R.id.AudioMeasurementNoPermissionsLayoutTitleID;
      TextView AudioMeasurementNoPermissionsLayoutTitleID = ViewBindings.findChildViewById(rootView, id);
      if (AudioMeasurementNoPermissionsLayoutTitleID == null) {
        break missingId;
      }

      id = R.id.AudioMeasurementPermissionsGrantedLayoutID;
      LinearLayout AudioMeasurementPermissionsGrantedLayoutID = ViewBindings.findChildViewById(rootView, id);
      if (AudioMeasurementPermissionsGrantedLayoutID == null) {
        break missingId;
      }

      id = R.id.AudioMeasurementPermissionsGrantedLayoutTitleID;
      TextView AudioMeasurementPermissionsGrantedLayoutTitleID = ViewBindings.findChildViewById(rootView, id);
      if (AudioMeasurementPermissionsGrantedLayoutTitleID == null) {
        break missingId;
      }

      id = R.id.UsageStatsDisabledLayout;
      LinearLayout UsageStatsDisabledLayout = ViewBindings.findChildViewById(rootView, id);
      if (UsageStatsDisabledLayout == null) {
        break missingId;
      }

      id = R.id.UsageStatsDisabledLayoutText;
      TextView UsageStatsDisabledLayoutText = ViewBindings.findChildViewById(rootView, id);
      if (UsageStatsDisabledLayoutText == null) {
        break missingId;
      }

      id = R.id.UsageStatsDisabledLayoutTitleText;
      TextView UsageStatsDisabledLayoutTitleText = ViewBindings.findChildViewById(rootView, id);
      if (UsageStatsDisabledLayoutTitleText == null) {
        break missingId;
      }

      id = R.id.UsageStatsEnabledLayout;
      LinearLayout UsageStatsEnabledLayout = ViewBindings.findChildViewById(rootView, id);
      if (UsageStatsEnabledLayout == null) {
        break missingId;
      }

      id = R.id.UsageStatsEnabledLayoutTitleText;
      TextView UsageStatsEnabledLayoutTitleText = ViewBindings.findChildViewById(rootView, id);
      if (UsageStatsEnabledLayoutTitleText == null) {
        break missingId;
      }

      id = R.id.WebUsageDisabledLayout;
      LinearLayout WebUsageDisabledLayout = ViewBindings.findChildViewById(rootView, id);
      if (WebUsageDisabledLayout == null) {
        break missingId;
      }

      id = R.id.WebUsageDisabledLayoutText;
      TextView WebUsageDisabledLayoutText = ViewBindings.findChildViewById(rootView, id);
      if (WebUsageDisabledLayoutText == null) {
        break missingId;
      }

      id = R.id.WebUsageDisabledLayoutTitleText;
      TextView WebUsageDisabledLayoutTitleText = ViewBindings.findChildViewById(rootView, id);
      if (WebUsageDisabledLayoutTitleText == null) {
        break missingId;
      }

      id = R.id.WebUsageEnabledLayout;
      LinearLayout WebUsageEnabledLayout = ViewBindings.findChildViewById(rootView, id);
      if (WebUsageEnabledLayout == null) {
        break missingId;
      }

      id = R.id.WebUsageEnabledLayoutTitleText;
      TextView WebUsageEnabledLayoutTitleText = ViewBindings.findChildViewById(rootView, id);
      if (WebUsageEnabledLayoutTitleText == null) {
        break missingId;
      }

      id = R.id.appIcon;
      ImageView appIcon = ViewBindings.findChildViewById(rootView, id);
      if (appIcon == null) {
        break missingId;
      }

      id = R.id.forceSyncDebugButton;
      AppCompatButton forceSyncDebugButton = ViewBindings.findChildViewById(rootView, id);
      if (forceSyncDebugButton == null) {
        break missingId;
      }

      id = R.id.mainLayout;
      LinearLayout mainLayout = ViewBindings.findChildViewById(rootView, id);
      if (mainLayout == null) {
        break missingId;
      }

      id = R.id.openUsageStatsSettingButton;
      AppCompatButton openUsageStatsSettingButton = ViewBindings.findChildViewById(rootView, id);
      if (openUsageStatsSettingButton == null) {
        break missingId;
      }

      id = R.id.openWebUsageSettingButton;
      AppCompatButton openWebUsageSettingButton = ViewBindings.findChildViewById(rootView, id);
      if (openWebUsageSettingButton == null) {
        break missingId;
      }

      id = R.id.resumePauseButton;
      ImageView resumePauseButton = ViewBindings.findChildViewById(rootView, id);
      if (resumePauseButton == null) {
        break missingId;
      }

      id = R.id.start_stop_tracker_debug_button;
      AppCompatButton startStopTrackerDebugButton = ViewBindings.findChildViewById(rootView, id);
      if (startStopTrackerDebugButton == null) {
        break missingId;
      }

      id = R.id.trackerDebugLayout;
      LinearLayout trackerDebugLayout = ViewBindings.findChildViewById(rootView, id);
      if (trackerDebugLayout == null) {
        break missingId;
      }

      id = R.id.trackerRunningDescriptionText;
      TextView trackerRunningDescriptionText = ViewBindings.findChildViewById(rootView, id);
      if (trackerRunningDescriptionText == null) {
        break missingId;
      }

      id = R.id.trackerRunningInformationText;
      TextView trackerRunningInformationText = ViewBindings.findChildViewById(rootView, id);
      if (trackerRunningInformationText == null) {
        break missingId;
      }

      id = R.id.trackerRunningLayout;
      LinearLayout trackerRunningLayout = ViewBindings.findChildViewById(rootView, id);
      if (trackerRunningLayout == null) {
        break missingId;
      }

      id = R.id.trackerRunningStatusText;
      TextView trackerRunningStatusText = ViewBindings.findChildViewById(rootView, id);
      if (trackerRunningStatusText == null) {
        break missingId;
      }

      id = R.id.trackerRunningTimeText;
      TextView trackerRunningTimeText = ViewBindings.findChildViewById(rootView, id);
      if (trackerRunningTimeText == null) {
        break missingId;
      }

      // The cast succeeds only if the layout's top element is a ConstraintLayout; a different root
      // type throws ClassCastException here even after every child lookup passed.
      return new FragmentDashboardBinding((ConstraintLayout) rootView,
          AudioMeasurementActionButtonID, AudioMeasurementNoPermissionsLayoutID,
          AudioMeasurementNoPermissionsLayoutTextID, AudioMeasurementNoPermissionsLayoutTitleID,
          AudioMeasurementPermissionsGrantedLayoutID,
          AudioMeasurementPermissionsGrantedLayoutTitleID, UsageStatsDisabledLayout,
          UsageStatsDisabledLayoutText, UsageStatsDisabledLayoutTitleText,
          UsageStatsEnabledLayout, UsageStatsEnabledLayoutTitleText, WebUsageDisabledLayout,
          WebUsageDisabledLayoutText, WebUsageDisabledLayoutTitleText, WebUsageEnabledLayout,
          WebUsageEnabledLayoutTitleText, appIcon, forceSyncDebugButton, mainLayout,
          openUsageStatsSettingButton, openWebUsageSettingButton, resumePauseButton,
          startStopTrackerDebugButton, trackerDebugLayout, trackerRunningDescriptionText,
          trackerRunningInformationText, trackerRunningLayout, trackerRunningStatusText,
          trackerRunningTimeText);
    }
    // getResourceName turns the integer ID into package:type/entry form. For example, if
    // trackerRunningTimeText is absent, id still equals R.id.trackerRunningTimeText and the
    // message ends with :id/trackerRunningTimeText.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception is thrown rather than a partial binding being returned, so a layout missing
    // any view fails at inflate or bind time, before any field can be read.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
