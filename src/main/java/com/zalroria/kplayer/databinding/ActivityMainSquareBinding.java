/*
 * Binds the activity_main_square layout: a FrameLayout root and twenty-one child views, each held
 * in a public final field. The two inflate overloads inflate the layout and pass its root to bind.
 * bind can also be called on a root that is already inflated. bind resolves the IDs one at a time
 * and builds the object only when none is missing. Any missing ID ends the process with a
 * NullPointerException naming that ID, so a constructed binding always has every view present.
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
 * Binding class for /res/layout/activity_main_square.xml.
 */
public final class ActivityMainSquareBinding implements ViewBinding {
    /**
     * Set from the view passed to bind after a cast to FrameLayout. A root of another class throws
     * ClassCastException inside bind.
     */
    @NonNull
    private final FrameLayout rootView;

    /**
     * Like every other public view field here, this is non-null once the object exists, because
     * bind breaks out before the constructor on any null lookup.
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
     * Only bind calls this. Argument order is alphabetical by layout ID, matching the lookup
     * sequence in bind rather than the field order above.
     */
    private ActivityMainSquareBinding(@NonNull FrameLayout rootView,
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
        // Returns the root given to bind, which is also what inflate produced; use it as the
        // activity content or the child added to a container.
        return rootView;
    }

    @NonNull
    public static ActivityMainSquareBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates without a parent. The root's layout_ attributes are not applied and the view is
        // not attached, so placing it is left to the caller.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainSquareBinding inflate(@NonNull LayoutInflater inflater,
                                                    @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is always false here because a true value would make inflate return parent
        // instead of the layout root; parent, if given, still provides layout params.
        View root = inflater.inflate(R.layout.activity_main_square, parent, false);
        // Attaching needs a non-null parent, because addView is called on it when attachToParent
        // is true.
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static ActivityMainSquareBinding bind(@NonNull View rootView) {
        // Kept outside the block so that after a break it still holds the ID of the lookup that
        // returned null.
        int id;
        // A break from anywhere inside jumps past the return to the exception code. Example: if
        // bluetooth, choose_library and dislike_track are found but library is not, id was last
        // set to R.id.library, so that is the ID reported.
        missingId: {
        id = R.id.bluetooth;
        // The generic result is cast to the declared type on assignment, so a view with this ID
        // but of another class throws ClassCastException rather than breaking out.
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
        // Runs only after all twenty-one views were found. Casting rootView to FrameLayout
        // requires the layout's top element to be one.
        return new ActivityMainSquareBinding((FrameLayout) rootView, bluetooth, chooseLibrary, dislikeTrack, library, libraryGate, likeTrack, mainContent, next, playPause, position, previous, queue, repeat, shuffle, syncPreferences, time, toolbar, trackArtist, trackCover, trackTitle, volume);
        }
        // Yields e.g. "com.zalroria.kplayer:id/volume", naming the ID that broke out of the block.
        String missingId = rootView.getResources().getResourceName(id);
        // Throwing here means bind never returns null, which keeps its @NonNull contract.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
