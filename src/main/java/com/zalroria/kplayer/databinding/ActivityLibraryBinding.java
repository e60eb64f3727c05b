/*
 * Exposes the activity_library layout's views as typed final fields: three MaterialButtons, a
 * TextView, a ListView and a toolbar under a LinearLayout root. inflate builds the tree and passes
 * it to bind. bind checks each view in a fixed order and either constructs the binding or throws
 * naming the first id it could not find.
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

import com.google.android.material.button.MaterialButton;
import com.zalroria.kplayer.R;

public final class ActivityLibraryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton libraryArtists;

  @NonNull
  public final MaterialButton libraryFolder;

  @NonNull
  public final MaterialButton librarySongs;

  @NonNull
  public final TextView musicEmpty;

  @NonNull
  public final ListView musicList;

  @NonNull
  public final Toolbar musicToolbar;

  /**
   * Private, so only bind can create an instance, and only after all six lookups succeed.
   */
  private ActivityLibraryBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton libraryArtists, @NonNull MaterialButton libraryFolder,
      @NonNull MaterialButton librarySongs, @NonNull TextView musicEmpty,
      @NonNull ListView musicList, @NonNull Toolbar musicToolbar) {
    this.rootView = rootView;
    this.libraryArtists = libraryArtists;
    this.libraryFolder = libraryFolder;
    this.librarySongs = librarySongs;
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
  public static ActivityLibraryBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the root is neither attached nor given a container's
    // layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLibraryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching through the inflater would make it return the parent, so attachment happens
    // manually and bind always receives the layout's root. parent must be non-null whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.activity_library, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLibraryBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id so it can be reported.
    int id;
    missingId: {
      id = R.id.library_artists;
      // The generic lookup casts on assignment, so a view with this id that is not a
      // MaterialButton throws ClassCastException here.
      MaterialButton libraryArtists = ViewBindings.findChildViewById(rootView, id);
      if (libraryArtists == null) {
        break missingId;
      }

      id = R.id.library_folder;
      MaterialButton libraryFolder = ViewBindings.findChildViewById(rootView, id);
      if (libraryFolder == null) {
        break missingId;
      }

      id = R.id.library_songs;
      MaterialButton librarySongs = ViewBindings.findChildViewById(rootView, id);
      if (librarySongs == null) {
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

      // The cast assumes the layout's top element is a LinearLayout; any other type throws
      // ClassCastException.
      return new ActivityLibraryBinding((LinearLayout) rootView, libraryArtists, libraryFolder,
          librarySongs, musicEmpty, musicList, musicToolbar);
    }
    // id is whichever lookup broke out. If library_songs and music_list are both missing, only
    // library_songs appears in the message, because the search stops at the first failure.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
