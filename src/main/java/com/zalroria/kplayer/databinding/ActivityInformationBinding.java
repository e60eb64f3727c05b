/*
 * Holds the views of the activity_information layout: a LinearLayout root, five text views and a
 * toolbar. The inflate overloads create the view tree first and then delegate to bind. bind
 * resolves each child by id in a fixed order and constructs the binding only when all six are
 * found. The fields are final and set once, so they never change after construction.
 */
package com.zalroria.kplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalroria.kplayer.R;

public final class ActivityInformationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView informationBuildDate;

  @NonNull
  public final TextView informationDeveloper;

  @NonNull
  public final Toolbar informationToolbar;

  @NonNull
  public final TextView informationUpdate;

  @NonNull
  public final TextView informationVersion;

  @NonNull
  public final TextView informationWebsite;

  /**
   * Reached only from bind, after each view has been found, so every field is non-null for the
   * life of the object.
   */
  private ActivityInformationBinding(@NonNull LinearLayout rootView,
      @NonNull TextView informationBuildDate, @NonNull TextView informationDeveloper,
      @NonNull Toolbar informationToolbar, @NonNull TextView informationUpdate,
      @NonNull TextView informationVersion, @NonNull TextView informationWebsite) {
    this.rootView = rootView;
    this.informationBuildDate = informationBuildDate;
    this.informationDeveloper = informationDeveloper;
    this.informationToolbar = informationToolbar;
    this.informationUpdate = informationUpdate;
    this.informationVersion = informationVersion;
    this.informationWebsite = informationWebsite;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityInformationBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflating with a null parent and no attachment; the caller is left to place
    // getRoot() in its own hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityInformationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is done separately below rather than by the inflater, so root is always the
    // inflated layout and not the parent. A true attachToParent with a null parent throws at
    // addView.
    View root = inflater.inflate(R.layout.activity_information, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityInformationBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id so it can be reported.
    int id;
    missingId: {
      id = R.id.information_build_date;
      // findChildViewById is generic, so its result is cast to TextView on assignment. A view with
      // this id but of another class fails with ClassCastException instead of reaching the null
      // check.
      TextView informationBuildDate = ViewBindings.findChildViewById(rootView, id);
      if (informationBuildDate == null) {
        break missingId;
      }

      id = R.id.information_developer;
      TextView informationDeveloper = ViewBindings.findChildViewById(rootView, id);
      if (informationDeveloper == null) {
        break missingId;
      }

      id = R.id.information_toolbar;
      Toolbar informationToolbar = ViewBindings.findChildViewById(rootView, id);
      if (informationToolbar == null) {
        break missingId;
      }

      id = R.id.information_update;
      TextView informationUpdate = ViewBindings.findChildViewById(rootView, id);
      if (informationUpdate == null) {
        break missingId;
      }

      id = R.id.information_version;
      TextView informationVersion = ViewBindings.findChildViewById(rootView, id);
      if (informationVersion == null) {
        break missingId;
      }

      id = R.id.information_website;
      TextView informationWebsite = ViewBindings.findChildViewById(rootView, id);
      if (informationWebsite == null) {
        break missingId;
      }

      // Fails with ClassCastException if the layout's top element is not a LinearLayout.
      return new ActivityInformationBinding((LinearLayout) rootView, informationBuildDate,
          informationDeveloper, informationToolbar, informationUpdate, informationVersion,
          informationWebsite);
    }
    // If information_toolbar is absent, id equals R.id.information_toolbar at the break, and the
    // checks for information_update onward never run. getResourceName turns that id into its full
    // package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
