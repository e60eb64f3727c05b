/*
 * Binds the dialog_playlist_name layout: a LinearLayout root and one EditText found by ID. inflate
 * creates the views and passes the root to bind. bind builds the object only when the EditText is
 * present and throws NullPointerException otherwise, so playlistName is never null on an instance.
 */
package com.zalroria.kplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalroria.kplayer.R;

/**
 * Binding class for /res/layout/dialog_playlist_name.xml.
 */
public final class DialogPlaylistNameBinding implements ViewBinding {
    /**
     * The view given to bind, cast to LinearLayout; any other root class throws ClassCastException
     * in bind.
     */
    @NonNull
    private final LinearLayout rootView;

    /**
     * Checked non-null in bind before the constructor runs.
     */
    @NonNull
    public final EditText playlistName;

    private DialogPlaylistNameBinding(@NonNull LinearLayout rootView,
                                      @NonNull EditText playlistName) {
        this.rootView = rootView;
        this.playlistName = playlistName;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogPlaylistNameBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent is given, so the root is not attached and gets no parent layout params; the
        // caller decides where it goes, for example a dialog's view.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogPlaylistNameBinding inflate(@NonNull LayoutInflater inflater,
                                                    @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false so the layout root is returned rather than parent; attaching
        // happens on the next line and needs a non-null parent when attachToParent is true.
        View root = inflater.inflate(R.layout.dialog_playlist_name, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    /**
     * With a single lookup there is no labeled block: a missing field throws directly, naming e.g.
     * "com.zalroria.kplayer:id/playlist_name".
     */
    @NonNull
    public static DialogPlaylistNameBinding bind(@NonNull View rootView) {
        int id = R.id.playlist_name;
        // The result is cast to EditText on assignment, so a view with this ID but another class
        // throws ClassCastException rather than taking the null branch.
        EditText playlistName = ViewBindings.findChildViewById(rootView, id);
        if (playlistName == null) {
            String missingId = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }
        // Reached only when playlistName is non-null. The cast requires a LinearLayout root.
        return new DialogPlaylistNameBinding((LinearLayout) rootView, playlistName);
    }
}
