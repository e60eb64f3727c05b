/*
 * Binds the activity_main layout to an object holding its FrameLayout root and 21 child views:
 * playback buttons, a SeekBar, text and image views, a toolbar, and two nested containers. inflate
 * creates the view tree, and bind resolves every child in a fixed order before calling the private
 * constructor. The result is either a binding with all 21 fields non-null or a
 * NullPointerException naming the first absent id. The fields are final and public, so callers
 * read them directly and cannot reassign them.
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

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Typed as FrameLayout, unlike the other screens' LinearLayout roots, and getRoot() returns it
   * with that type.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton bluetooth;

  @NonNull
  public final Button chooseLibrary;

  @NonNull
  public final ImageButton dislikeTrack;

  @NonNull
  public final ImageButton library;

  /**
   * libraryGate and mainContent are containers found by id inside the same tree as the other
   * views, so the lookups do not depend on which container holds a given control.
   */
  @NonNull
  public final FrameLayout libraryGate;

  @NonNull
  public final ImageButton likeTrack;

  @NonNull
  public final LinearLayout mainContent;

  @NonNull
  public final ImageButton next;

  @NonNull
  public final ImageButton playPause;

  @NonNull
  public final SeekBar position;

  @NonNull
  public final ImageButton previous;

  @NonNull
  public final Button queue;

  @NonNull
  public final MaterialButton repeat;

  @NonNull
  public final MaterialButton shuffle;

  @NonNull
  public final MaterialButton syncPreferences;

  @NonNull
  public final TextView time;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView trackArtist;

  @NonNull
  public final ImageView trackCover;

  @NonNull
  public final TextView trackTitle;

  @NonNull
  public final MaterialButton volume;

  /**
   * Private, so bind is the only caller, and it passes each view only after a successful non-null
   * lookup. The argument order must match the assignments below.
   */
  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull MaterialButton bluetooth,
      @NonNull Button chooseLibrary, @NonNull ImageButton dislikeTrack,
      @NonNull ImageButton library, @NonNull FrameLayout libraryGate,
      @NonNull ImageButton likeTrack, @NonNull LinearLayout mainContent, @NonNull ImageButton next,
      @NonNull ImageButton playPause, @NonNull SeekBar position, @NonNull ImageButton previous,
      @NonNull Button queue, @NonNull MaterialButton repeat, @NonNull MaterialButton shuffle,
      @NonNull MaterialButton syncPreferences, @NonNull TextView time, @NonNull Toolbar toolbar,
      @NonNull TextView trackArtist, @NonNull ImageView trackCover, @NonNull TextView trackTitle,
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
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for a null parent and no attachment, so the caller places getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach, because then it would return the parent instead of
    // the layout's root. attachToParent true with a null parent throws at addView.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id so it can be reported.
    int id;
    // The 21 lookups run in a fixed order and stop at the first null, so later ids are not checked
    // once one is missing.
    missingId: {
      id = R.id.bluetooth;
      // findChildViewById is generic, so each result is cast to the declared local type. A view
      // whose id matches but whose class differs throws ClassCastException here rather than
      // reaching the null check.
      MaterialButton bluetooth = ViewBindings.findChildViewById(rootView, id);
      if (bluetooth == null) {
        break missingId;
      }

      id = R.id.choose_library;
      Button chooseLibrary = ViewBindings.findChildViewById(rootView, id);
      if (chooseLibrary == null) {
        break missingId;
      }

      id = R.id.dislike_track;
      ImageButton dislikeTrack = ViewBindings.findChildViewById(rootView, id);
      if (dislikeTrack == null) {
        break missingId;
      }

      id = R.id.library;
      ImageButton library = ViewBindings.findChildViewById(rootView, id);
      if (library == null) {
        break missingId;
      }

      id = R.id.library_gate;
      FrameLayout libraryGate = ViewBindings.findChildViewById(rootView, id);
      if (libraryGate == null) {
        break missingId;
      }

      id = R.id.like_track;
      ImageButton likeTrack = ViewBindings.findChildViewById(rootView, id);
      if (likeTrack == null) {
        break missingId;
      }

      id = R.id.main_content;
      LinearLayout mainContent = ViewBindings.findChildViewById(rootView, id);
      if (mainContent == null) {
        break missingId;
      }

      id = R.id.next;
      ImageButton next = ViewBindings.findChildViewById(rootView, id);
      if (next == null) {
        break missingId;
      }

      id = R.id.play_pause;
      ImageButton playPause = ViewBindings.findChildViewById(rootView, id);
      if (playPause == null) {
        break missingId;
      }

      id = R.id.position;
      // position must be a SeekBar; a plain ProgressBar with this id would fail the cast on
      // assignment.
      SeekBar position = ViewBindings.findChildViewById(rootView, id);
      if (position == null) {
        break missingId;
      }

      id = R.id.previous;
      ImageButton previous = ViewBindings.findChildViewById(rootView, id);
      if (previous == null) {
        break missingId;
      }

      id = R.id.queue;
      Button queue = ViewBindings.findChildViewById(rootView, id);
      if (queue == null) {
        break missingId;
      }

      id = R.id.repeat;
      MaterialButton repeat = ViewBindings.findChildViewById(rootView, id);
      if (repeat == null) {
        break missingId;
      }

      id = R.id.shuffle;
      MaterialButton shuffle = ViewBindings.findChildViewById(rootView, id);
      if (shuffle == null) {
        break missingId;
      }

      id = R.id.sync_preferences;
      MaterialButton syncPreferences = ViewBindings.findChildViewById(rootView, id);
      if (syncPreferences == null) {
        break missingId;
      }

      id = R.id.time;
      TextView time = ViewBindings.findChildViewById(rootView, id);
      if (time == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.track_artist;
      TextView trackArtist = ViewBindings.findChildViewById(rootView, id);
      if (trackArtist == null) {
        break missingId;
      }

      id = R.id.track_cover;
      ImageView trackCover = ViewBindings.findChildViewById(rootView, id);
      if (trackCover == null) {
        break missingId;
      }

      id = R.id.track_title;
      TextView trackTitle = ViewBindings.findChildViewById(rootView, id);
      if (trackTitle == null) {
        break missingId;
      }

      id = R.id.volume;
      MaterialButton volume = ViewBindings.findChildViewById(rootView, id);
      if (volume == null) {
        break missingId;
      }

      // The cast requires the layout's top element to be a FrameLayout; any other root type throws
      // ClassCastException.
      return new ActivityMainBinding((FrameLayout) rootView, bluetooth, chooseLibrary,
          dislikeTrack, library, libraryGate, likeTrack, mainContent, next, playPause, position,
          previous, queue, repeat, shuffle, syncPreferences, time, toolbar, trackArtist, trackCover,
          trackTitle, volume);
    }
    // id holds the id of the lookup that broke out. If sync_preferences and volume are both
    // absent, only sync_preferences is named. getResourceName expands that id to its full
    // package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
