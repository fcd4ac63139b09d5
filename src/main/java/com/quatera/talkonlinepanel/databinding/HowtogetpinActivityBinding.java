/*
 * Binds the howtogetpin_activity layout, whose root is a RelativeLayout, to two TextViews and a
 * Button. The inflate overloads feed bind, which requires all three IDs in the order description,
 * title, button, and requires a RelativeLayout root.
 */
package com.quatera.talkonlinepanel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.quatera.talkonlinepanel.R;

public final class HowtogetpinActivityBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView howtogetpinDescription;

  @NonNull
  public final TextView howtogetpinTitle;

  /**
   * Declared as android.widget.Button rather than the AppCompatButton used for buttons in the
   * other bindings, so the layout must declare this view as Button or a subclass of it.
   */
  @NonNull
  public final Button okButton;

  private HowtogetpinActivityBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView howtogetpinDescription, @NonNull TextView howtogetpinTitle,
      @NonNull Button okButton) {
    this.rootView = rootView;
    this.howtogetpinDescription = howtogetpinDescription;
    this.howtogetpinTitle = howtogetpinTitle;
    this.okButton = okButton;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HowtogetpinActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HowtogetpinActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false so root stays the RelativeLayout itself; it joins parent
    // only through the addView below when attachToParent is true.
    View root = inflater.inflate(R.layout.howtogetpin_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HowtogetpinActivityBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.howtogetpinDescription;
      TextView howtogetpinDescription = ViewBindings.findChildViewById(rootView, id);
      if (howtogetpinDescription == null) {
        break missingId;
      }

      id = R.id.howtogetpinTitle;
      TextView howtogetpinTitle = ViewBindings.findChildViewById(rootView, id);
      if (howtogetpinTitle == null) {
        break missingId;
      }

      id = R.id.okButton;
      Button okButton = ViewBindings.findChildViewById(rootView, id);
      if (okButton == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's root becomes another ViewGroup type,
      // even when all three children were found.
      return new HowtogetpinActivityBinding((RelativeLayout) rootView, howtogetpinDescription,
          howtogetpinTitle, okButton);
    }
    // Names only the first missing view in lookup order. With both text views present but okButton
    // absent, the message ends with :id/okButton.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
