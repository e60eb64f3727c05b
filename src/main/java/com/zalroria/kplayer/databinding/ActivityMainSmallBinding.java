/*
 * Holds typed references to the views of the activity_main_small layout: a FrameLayout root and
 * twenty-one child views found by ID. Callers reach it through either inflate overload, which
 * inflates the layout and passes its root to bind, or through bind directly with a root they
 * inflated themselves. bind looks up every ID in a fixed order and calls the private constructor
 * only after all lookups succeed, so no instance can exist with a missing view. The first ID that
 * is not found stops the lookups and is named in a NullPointerException.
 */
package com.zalroria.kplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.zalroria.kplayer.R;

/**
 * Binding class for /res/layout/activity_main_small.xml.
 */
public final class ActivityMainSmallBinding implements ViewBinding {
    /**
     * The root as a FrameLayout. bind casts whatever root it receives, so a root of any other
     * class fails with ClassCastException before an instance is built.
     */
    @NonNull
    private final FrameLayout rootView;

    /**
     * Each public field below is assigned once, from a lookup in bind that was already checked for
     * null, so callers can use these views without null checks.
     */
    @NonNull
    public final MaterialButton bluetooth;
    @NonNull
    public final MaterialButton volume;
    @NonNull
    public final MaterialButton syncPreferences;
    @NonNull
    public final MaterialButton repeat;
    @NonNull
    public final MaterialButton shuffle;

    @NonNull
    public final FrameLayout libraryGate;
    @NonNull
    public final Button chooseLibrary;

    @NonNull
    public final ImageButton likeTrack;
    @NonNull
    public final ImageButton dislikeTrack;

    @NonNull
    public final ImageButton library;
    @NonNull
    public final Button queue;
    @NonNull
    public final TextView trackTitle;
    @NonNull
    public final TextView trackArtist;
    @NonNull
    public final LinearLayout mainContent;
    @NonNull
    public final SeekBar position;
    @NonNull
    public final TextView time;
    @NonNull
    public final ImageView trackCover;
    @NonNull
    public final ImageButton previous;
    @NonNull
    public final ImageButton playPause;
    @NonNull
    public final ImageButton next;

    @NonNull
    public final Toolbar toolbar;

    /**
     * Private, so bind is the only way to get an instance. Parameters follow alphabetical order of
     * the layout IDs, the same order bind uses, not the order the fields are declared in.
     */
    private ActivityMainSmallBinding(@NonNull FrameLayout rootView,
                                     @NonNull MaterialButton bluetooth,
                                     @NonNull Button chooseLibrary,
                                     @NonNull ImageButton dislikeTrack,
                                     @NonNull ImageButton library,
                                     @NonNull FrameLayout libraryGate,
                                     @NonNull ImageButton likeTrack,
                                     @NonNull LinearLayout mainContent,
                                     @NonNull ImageButton next,
                                     @NonNull ImageButton playPause,
                                     @NonNull SeekBar position,
                                     @NonNull ImageButton previous,
                                     @NonNull Button queue,
                                     @NonNull MaterialButton repeat,
                                     @NonNull MaterialButton shuffle,
                                     @NonNull MaterialButton syncPreferences,
                                     @NonNull TextView time,
                                     @NonNull Toolbar toolbar,
                                     @NonNull TextView trackArtist,
                                     @NonNull ImageView trackCover,
                                     @NonNull TextView trackTitle,
                                     @NonNull MaterialButton volume) {
        this.rootView = rootView;
        this.bluetooth = bluetooth;
        this.chooseLibrary = chooseLibrary;
        this.dislikeTrack = dislikeTrack;
        this.library = library;
        this.libraryGate = libraryGate;
        this.likeTrack = likeTrack;
        this.mainContent = mainContent;
        this.next = next;
        this.playPause = playPause;
        this.position = position;
        this.previous = previous;
        this.queue = queue;
        this.repeat = repeat;
        this.shuffle = shuffle;
        this.syncPreferences = syncPreferences;
        this.time = time;
        this.toolbar = toolbar;
        this.trackArtist = trackArtist;
        this.trackCover = trackCover;
        this.trackTitle = trackTitle;
        this.volume = volume;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        // This is the view passed to bind. When the binding comes from inflate, it is the layout's
        // own root whether or not it was attached to a parent.
        return rootView;
    }

    @NonNull
    public static ActivityMainSmallBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent the inflated root ignores the layout's own layout_ attributes and is
        // attached nowhere, so the caller must place getRoot() in a hierarchy, for example as
        // activity content.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainSmallBinding inflate(@NonNull LayoutInflater inflater,
                                                   @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with attachToRoot false makes LayoutInflater return the layout's root rather
        // than parent, while a non-null parent still supplies layout params; attaching is then
        // done by hand on the next line.
        View root = inflater.inflate(R.layout.activity_main_small, parent, false);
        // A true attachToParent requires a non-null parent, since addView is called on it.
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static ActivityMainSmallBinding bind(@NonNull View rootView) {
        // Declared outside the labeled block so that its last value survives a break and
        // identifies which lookup failed.
        int id;
        // The labeled block acts as a forward jump: any null lookup breaks to the error path after
        // the block, skipping the remaining lookups and the constructor. Example: if
        // choose_library is absent, bluetooth is found, id becomes R.id.choose_library, the lookup
        // returns null, and the break leaves id holding that value.
        missingId: {
        id = R.id.bluetooth;
        // The return type is inferred from the variable, so a view that has the right ID but the
        // wrong class throws ClassCastException here instead of taking the null path.
        MaterialButton bluetooth = ViewBindings.findChildViewById(rootView, id);
        if (bluetooth == null) break missingId;
        id = R.id.choose_library;
        Button chooseLibrary = ViewBindings.findChildViewById(rootView, id);
        if (chooseLibrary == null) break missingId;
        id = R.id.dislike_track;
        ImageButton dislikeTrack = ViewBindings.findChildViewById(rootView, id);
        if (dislikeTrack == null) break missingId;
        id = R.id.library;
        ImageButton library = ViewBindings.findChildViewById(rootView, id);
        if (library == null) break missingId;
        id = R.id.library_gate;
        FrameLayout libraryGate = ViewBindings.findChildViewById(rootView, id);
        if (libraryGate == null) break missingId;
        id = R.id.like_track;
        ImageButton likeTrack = ViewBindings.findChildViewById(rootView, id);
        if (likeTrack == null) break missingId;
        id = R.id.main_content;
        LinearLayout mainContent = ViewBindings.findChildViewById(rootView, id);
        if (mainContent == null) break missingId;
        id = R.id.next;
        ImageButton next = ViewBindings.findChildViewById(rootView, id);
        if (next == null) break missingId;
        id = R.id.play_pause;
        ImageButton playPause = ViewBindings.findChildViewById(rootView, id);
        if (playPause == null) break missingId;
        id = R.id.position;
        SeekBar position = ViewBindings.findChildViewById(rootView, id);
        if (position == null) break missingId;
        id = R.id.previous;
        ImageButton previous = ViewBindings.findChildViewById(rootView, id);
        if (previous == null) break missingId;
        id = R.id.queue;
        Button queue = ViewBindings.findChildViewById(rootView, id);
        if (queue == null) break missingId;
        id = R.id.repeat;
        MaterialButton repeat = ViewBindings.findChildViewById(rootView, id);
        if (repeat == null) break missingId;
        id = R.id.shuffle;
        MaterialButton shuffle = ViewBindings.findChildViewById(rootView, id);
        if (shuffle == null) break missingId;
        id = R.id.sync_preferences;
        MaterialButton syncPreferences = ViewBindings.findChildViewById(rootView, id);
        if (syncPreferences == null) break missingId;
        id = R.id.time;
        TextView time = ViewBindings.findChildViewById(rootView, id);
        if (time == null) break missingId;
        id = R.id.toolbar;
        Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
        if (toolbar == null) break missingId;
        id = R.id.track_artist;
        TextView trackArtist = ViewBindings.findChildViewById(rootView, id);
        if (trackArtist == null) break missingId;
        id = R.id.track_cover;
        ImageView trackCover = ViewBindings.findChildViewById(rootView, id);
        if (trackCover == null) break missingId;
        id = R.id.track_title;
        TextView trackTitle = ViewBindings.findChildViewById(rootView, id);
        if (trackTitle == null) break missingId;
        id = R.id.volume;
        MaterialButton volume = ViewBindings.findChildViewById(rootView, id);
        if (volume == null) break missingId;
        // Reached only when all twenty-one lookups returned non-null. The cast assumes the layout
        // root is a FrameLayout.
        return new ActivityMainSmallBinding((FrameLayout) rootView, bluetooth, chooseLibrary, dislikeTrack, library, libraryGate, likeTrack, mainContent, next, playPause, position, previous, queue, repeat, shuffle, syncPreferences, time, toolbar, trackArtist, trackCover, trackTitle, volume);
        }
        // getResourceName returns "package:type/entry", e.g. "com.zalroria.kplayer:id/bluetooth", so
        // the message names the exact missing ID.
        String missingId = rootView.getResources().getResourceName(id);
        // bind throws instead of returning null, so its @NonNull result holds on every path that
        // returns normally.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
