/*
 * Holds typed references to the login layout's views so callers avoid repeated lookups. The
 * inflate overloads expand R.layout.login_activity, optionally attach it to a parent, and pass the
 * root to bind. bind resolves each child by ID and builds an instance only when all seven are
 * found. The root must be a RelativeLayout, because bind casts it. An instance keeps no state
 * beyond the view references fixed at construction.
 */
package com.quatera.talkonlinepanel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.quatera.talkonlinepanel.R;

public final class LoginActivityBinding implements ViewBinding {
  /**
   * Kept private; callers reach it through getRoot, which narrows the return type to
   * RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView appIcon;

  @NonNull
  public final TextView howToGetPinText;

  @NonNull
  public final Button loginButton;

  @NonNull
  public final TextView loginDescriptionText;

  @NonNull
  public final TextView loginDescriptionTitle;

  @NonNull
  public final TextInputEditText pincodeEditText;

  @NonNull
  public final TextInputLayout pincodeInputLayout;

  /**
   * Private so instances come only from bind, after every reference has been checked for null.
   */
  private LoginActivityBinding(@NonNull RelativeLayout rootView, @NonNull ImageView appIcon,
      @NonNull TextView howToGetPinText, @NonNull Button loginButton,
      @NonNull TextView loginDescriptionText, @NonNull TextView loginDescriptionTitle,
      @NonNull TextInputEditText pincodeEditText, @NonNull TextInputLayout pincodeInputLayout) {
    this.rootView = rootView;
    this.appIcon = appIcon;
    this.howToGetPinText = howToGetPinText;
    this.loginButton = loginButton;
    this.loginDescriptionText = loginDescriptionText;
    this.loginDescriptionTitle = loginDescriptionTitle;
    this.pincodeEditText = pincodeEditText;
    this.pincodeInputLayout = pincodeInputLayout;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LoginActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, nothing is attached and no container is available to resolve the root's
    // layout params against.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoginActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach set to false even when attaching, then adds the view by hand; the
    // parent still supplies layout params. With attachToParent true, parent must be non-null or
    // addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.login_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoginActivityBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first missing one is reported by its ID.
    int id;
    // Each failed lookup breaks out of this labeled block, skipping the constructor while id still
    // holds the ID that was not found. The lookups run in a fixed order, so if appIcon and
    // loginButton are both absent, appIcon is the one reported.
    missingId: {
      id = R.id.appIcon;
      ImageView appIcon = ViewBindings.findChildViewById(rootView, id);
      if (appIcon == null) {
        break missingId;
      }

      id = R.id.howToGetPinText;
      TextView howToGetPinText = ViewBindings.findChildViewById(rootView, id);
      if (howToGetPinText == null) {
        break missingId;
      }

      id = R.id.loginButton;
      Button loginButton = ViewBindings.findChildViewById(rootView, id);
      if (loginButton == null) {
        break missingId;
      }

      id = R.id.loginDescriptionText;
      TextView loginDescriptionText = ViewBindings.findChildViewById(rootView, id);
      if (loginDescriptionText == null) {
        break missingId;
      }

      id = R.id.loginDescriptionTitle;
      TextView loginDescriptionTitle = ViewBindings.findChildViewById(rootView, id);
      if (loginDescriptionTitle == null) {
        break missingId;
      }

      id = R.id.pincodeEditText;
      TextInputEditText pincodeEditText = ViewBindings.findChildViewById(rootView, id);
      if (pincodeEditText == null) {
        break missingId;
      }

      id = R.id.pincodeInputLayout;
      TextInputLayout pincodeInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (pincodeInputLayout == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's root view is not a RelativeLayout.
      return new LoginActivityBinding((RelativeLayout) rootView, appIcon, howToGetPinText,
          loginButton, loginDescriptionText, loginDescriptionTitle, pincodeEditText,
          pincodeInputLayout);
    }
    // getResourceName turns the numeric ID into its package:type/name form for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
