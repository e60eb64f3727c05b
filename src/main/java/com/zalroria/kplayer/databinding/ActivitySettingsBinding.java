/*
 * Wraps the activity_settings layout: a LinearLayout root containing a FragmentContainerView and a
 * Toolbar. The inflate overloads build the view tree and delegate to bind. bind checks that both
 * IDs exist before constructing the object, so both fields are non-null on every instance.
 */
package com.zalroria.kplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalroria.kplayer.R;

/**
 * Binding class for /res/layout/activity_settings.xml.
 */
public final class ActivitySettingsBinding implements ViewBinding {
    /**
     * Returned by getRoot. It is the view given to bind, cast to LinearLayout, so a different root
     * class throws ClassCastException.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final FragmentContainerView fragmentOtherSettings;
    @NonNull
    public final Toolbar settingsToolbar;

    private ActivitySettingsBinding(@NonNull LinearLayout rootView,
                                    @NonNull FragmentContainerView fragmentOtherSettings,
                                    @NonNull Toolbar settingsToolbar) {
        this.rootView = rootView;
        this.fragmentOtherSettings = fragmentOtherSettings;
        this.settingsToolbar = settingsToolbar;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes a null parent, so the root is neither attached nor sized by parent layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
                                                  @Nullable ViewGroup parent, boolean attachToParent) {
        // inflate is called with attachToRoot false so it returns the layout root rather than
        // parent; when attachToParent is true, parent must be non-null for the addView call.
        View root = inflater.inflate(R.layout.activity_settings, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    /**
     * Looks up the fragment container, then the toolbar. The first missing one is named in the
     * exception, e.g. "com.zalroria.kplayer:id/settings_toolbar".
     */
    @NonNull
    public static ActivitySettingsBinding bind(@NonNull View rootView) {
        int id;
        // Breaking out of this labeled block skips the constructor and leaves id holding the ID
        // that was not found.
        missingId: {
        id = R.id.fragment_other_settings;
        FragmentContainerView fragmentOtherSettings = ViewBindings.findChildViewById(rootView, id);
        if (fragmentOtherSettings == null) break missingId;
        id = R.id.settings_toolbar;
        Toolbar settingsToolbar = ViewBindings.findChildViewById(rootView, id);
        if (settingsToolbar == null) break missingId;
        // Both lookups returned non-null by this point. The cast assumes the root element is a
        // LinearLayout.
        return new ActivitySettingsBinding((LinearLayout) rootView, fragmentOtherSettings, settingsToolbar);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
