/*
 * Binds the killed_activity layout, whose RelativeLayout root also fills the killedActivity field,
 * together with one required TextView. Only uninstallTextView is searched for, and bind throws if
 * it is absent.
 */
package com.quatera.talkonlinepanel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.quatera.talkonlinepanel.R;

public final class KilledActivityBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * The same object as rootView, because bind passes the cast root for both constructor arguments.
   */
  @NonNull
  public final RelativeLayout killedActivity;

  @NonNull
  public final TextView uninstallTextView;

  private KilledActivityBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout killedActivity, @NonNull TextView uninstallTextView) {
    this.rootView = rootView;
    this.killedActivity = killedActivity;
    this.uninstallTextView = uninstallTextView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static KilledActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static KilledActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.killed_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static KilledActivityBinding bind(@NonNull View rootView) {
    // The root view itself is the killedActivity layout.
    RelativeLayout killedActivity = (RelativeLayout) rootView;

    // The cast above runs before any lookup, so a root of another type throws ClassCastException
    // before uninstallTextView is checked. id records the ID under test for the message below.
    int id;
    missingId: {
      id = R.id.uninstallTextView;
      // The search covers only the views inside the root, which is why the root itself is taken by
      // casting rather than found by its ID.
      TextView uninstallTextView = ViewBindings.findChildViewById(rootView, id);
      if (uninstallTextView == null) {
        break missingId;
      }

      return new KilledActivityBinding((RelativeLayout) rootView, killedActivity, uninstallTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
