/*
 * Binds the fragment_help layout to its ConstraintLayout root and three required children: a
 * contact button and two text views. Either inflate overload inflates the layout and hands the
 * root to bind. bind checks contactUsButton, helpText and helpTitle in that order and throws on
 * the first one missing.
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

public final class FragmentHelpBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatButton contactUsButton;

  @NonNull
  public final TextView helpText;

  @NonNull
  public final TextView helpTitle;

  private FragmentHelpBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatButton contactUsButton, @NonNull TextView helpText,
      @NonNull TextView helpTitle) {
    this.rootView = rootView;
    this.contactUsButton = contactUsButton;
    this.helpText = helpText;
    this.helpTitle = helpTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHelpBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHelpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so root is the layout's own top view. It is added to parent
    // afterwards only when attachToParent is true, and that case needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_help, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHelpBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.contactUsButton;
      AppCompatButton contactUsButton = ViewBindings.findChildViewById(rootView, id);
      if (contactUsButton == null) {
        break missingId;
      }

      id = R.id.helpText;
      TextView helpText = ViewBindings.findChildViewById(rootView, id);
      if (helpText == null) {
        break missingId;
      }

      id = R.id.helpTitle;
      TextView helpTitle = ViewBindings.findChildViewById(rootView, id);
      if (helpTitle == null) {
        break missingId;
      }

      return new FragmentHelpBinding((ConstraintLayout) rootView, contactUsButton, helpText,
          helpTitle);
    }
    // For example, with contactUsButton found but helpText absent, the block exits with id equal
    // to R.id.helpText, and the message ends with :id/helpText. helpTitle is never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
