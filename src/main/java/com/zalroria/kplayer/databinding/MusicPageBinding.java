/*
 * Wraps a music_page layout with a LinearLayout root, and exposes its toolbar, list view,
 * empty-state text view and an actions container as typed fields. The two inflate overloads
 * inflate the layout and pass its root to bind. bind finds each child, throws on the first one
 * that is absent, and only then calls the private constructor, so every field is set once an
 * instance exists.
 */
package com.zalroria.kplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalroria.kplayer.R;

public final class MusicPageBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    /**
     * A container separate from the root whose own children are not bound here, so code must reach
     * them through this view.
     */
    @NonNull
    public final LinearLayout musicActions;

    @NonNull
    public final TextView musicEmpty;

    @NonNull
    public final ListView musicList;

    @NonNull
    public final Toolbar musicToolbar;

    private MusicPageBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout musicActions,
            @NonNull TextView musicEmpty, @NonNull ListView musicList,
            @NonNull Toolbar musicToolbar) {
        this.rootView = rootView;
        this.musicActions = musicActions;
        this.musicEmpty = musicEmpty;
        this.musicList = musicList;
        this.musicToolbar = musicToolbar;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MusicPageBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MusicPageBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // parent only supplies layout params here; addView below does the attaching, so bind
        // receives the layout root and not parent. When attachToParent is true, parent must be
        // non-null.
        View root = inflater.inflate(R.layout.music_page, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MusicPageBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        // This is done to optimize the compiled bytecode for size and performance.
        int id;
        // id ends up holding the first id whose lookup returned null, and the lookups after it are
        // never attempted.
        missingId: {
            id = R.id.music_actions;
            LinearLayout musicActions = ViewBindings.findChildViewById(rootView, id);
            if (musicActions == null) {
                break missingId;
            }

            id = R.id.music_empty;
            TextView musicEmpty = ViewBindings.findChildViewById(rootView, id);
            if (musicEmpty == null) {
                break missingId;
            }

            id = R.id.music_list;
            ListView musicList = ViewBindings.findChildViewById(rootView, id);
            if (musicList == null) {
                break missingId;
            }

            id = R.id.music_toolbar;
            Toolbar musicToolbar = ViewBindings.findChildViewById(rootView, id);
            if (musicToolbar == null) {
                break missingId;
            }

            // All four children were found; the cast still requires the layout root to be a
            // LinearLayout.
            return new MusicPageBinding((LinearLayout) rootView, musicActions, musicEmpty,
                    musicList, musicToolbar);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
