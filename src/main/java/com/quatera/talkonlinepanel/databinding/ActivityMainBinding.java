/*
 * Binds the activity_main layout, a ConstraintLayout root holding a FragmentContainerView and a
 * BottomNavigationView, to typed final fields so callers don't repeat view lookups. Both inflate
 * overloads end in bind, which finds each child by id and builds the binding, or throws naming the
 * first id it cannot find. A caller inflates once and uses getRoot() as the view to display.
 */
package com.quatera.talkonlinepanel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.quatera.talkonlinepanel.R;

public final class ActivityMainBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final ConstraintLayout container;

    @NonNull
    public final FragmentContainerView navHostFragmentActivityMain;

    @NonNull
    public final BottomNavigationView navView;

    /**
     * Private, so each instance comes from bind with every argument already checked as non-null.
     */
    private ActivityMainBinding(@NonNull ConstraintLayout rootView,
            @NonNull ConstraintLayout container,
            @NonNull FragmentContainerView navHostFragmentActivityMain,
            @NonNull BottomNavigationView navView) {
        this.rootView = rootView;
        this.container = container;
        this.navHostFragmentActivityMain = navHostFragmentActivityMain;
        this.navView = navView;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent with attachToRoot false lets the parent supply layout params; attaching
        // happens below instead, so the same root view reaches bind.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            // A true attachToParent needs a non-null parent, or this call throws
            // NullPointerException.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // Any missing child view breaks out of the block and its id is reported.
        int id;
        missingId: {
            // The container field is the root itself, so this cast throws ClassCastException
            // before any lookup if the layout's root is not a ConstraintLayout.
            ConstraintLayout container = (ConstraintLayout) rootView;

            id = R.id.nav_host_fragment_activity_main;
            FragmentContainerView navHostFragmentActivityMain = ViewBindings.findChildViewById(rootView, id);
            if (navHostFragmentActivityMain == null) {
                break missingId;
            }

            id = R.id.nav_view;
            BottomNavigationView navView = ViewBindings.findChildViewById(rootView, id);
            if (navView == null) {
                break missingId;
            }

            return new ActivityMainBinding((ConstraintLayout) rootView, container,
                    navHostFragmentActivityMain, navView);
        }
        // id still holds the last id tried, which is the one whose lookup returned null: for
        // example R.id.nav_view when only the bottom bar is absent.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
