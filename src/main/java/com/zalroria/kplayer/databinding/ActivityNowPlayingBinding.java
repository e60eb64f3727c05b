/*
 * Gives typed access to the activity_now_playing layout: a LinearLayout root holding a TextView, a
 * ListView and two Buttons. inflate creates the views and passes the root to bind. bind finds the
 * four IDs in alphabetical order and builds the object only if all four exist. Otherwise it throws
 * NullPointerException naming the first absent ID.
 */
package com.zalroria.kplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalroria.kplayer.R;

/**
 * Binding class for /res/layout/activity_now_playing.xml.
 */
public final class ActivityNowPlayingBinding implements ViewBinding {
    /**
     * The root after bind casts it to LinearLayout. Any other root class fails with
     * ClassCastException.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView musicEmpty;
    @NonNull
    public final ListView musicList;
    @NonNull
    public final Button saveQueuePlaylist;
    @NonNull
    public final Button shuffleSongs;

    private ActivityNowPlayingBinding(@NonNull LinearLayout rootView,
                                      @NonNull TextView musicEmpty,
                                      @NonNull ListView musicList,
                                      @NonNull Button saveQueuePlaylist,
                                      @NonNull Button shuffleSongs) {
        this.rootView = rootView;
        this.musicEmpty = musicEmpty;
        this.musicList = musicList;
        this.saveQueuePlaylist = saveQueuePlaylist;
        this.shuffleSongs = shuffleSongs;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityNowPlayingBinding inflate(@NonNull LayoutInflater inflater) {
        // Without a parent the root is neither attached nor given parent layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityNowPlayingBinding inflate(@NonNull LayoutInflater inflater,
                                                    @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot stays false so that the layout root, not parent, is returned and bound;
        // attaching is done separately below, which needs a non-null parent.
        View root = inflater.inflate(R.layout.activity_now_playing, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static ActivityNowPlayingBinding bind(@NonNull View rootView) {
        int id;
        // A break out of this block leaves id at the failed lookup. Example: if music_list is
        // missing, id is R.id.music_list when the exception message is built.
        missingId: {
        id = R.id.music_empty;
        TextView musicEmpty = ViewBindings.findChildViewById(rootView, id);
        if (musicEmpty == null) break missingId;
        id = R.id.music_list;
        ListView musicList = ViewBindings.findChildViewById(rootView, id);
        if (musicList == null) break missingId;
        id = R.id.save_queue_playlist;
        Button saveQueuePlaylist = ViewBindings.findChildViewById(rootView, id);
        if (saveQueuePlaylist == null) break missingId;
        id = R.id.shuffle_songs;
        Button shuffleSongs = ViewBindings.findChildViewById(rootView, id);
        if (shuffleSongs == null) break missingId;
        // Reached only with all four views non-null. The cast requires a LinearLayout root.
        return new ActivityNowPlayingBinding((LinearLayout) rootView, musicEmpty, musicList, saveQueuePlaylist, shuffleSongs);
        }
        // getResourceName gives the package-qualified name, so the exception reads "Missing
        // required view with ID: com.zalroria.kplayer:id/music_list".
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
