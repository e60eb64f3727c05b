/*
 * Wraps the activity_help layout in an object whose final fields hold its LinearLayout root, six
 * buttons and a toolbar. Both inflate overloads build the view tree and then hand it to bind. bind
 * looks up each child by id and either returns a complete binding or throws, so a caller never
 * holds a binding with a null field. Callers read views straight from the fields and use getRoot()
 * as the layout's top view.
 */
package com.zalroria.kplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalroria.kplayer.R;

public final class ActivityHelpBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button helpEmail;

  @NonNull
  public final Button helpFacebookGroup;

  @NonNull
  public final Button helpFollowPage;

  @NonNull
  public final Button helpMessenger;

  @NonNull
  public final Button helpReddit;

  @NonNull
  public final Button helpTelegram;

  @NonNull
  public final Toolbar helpToolbar;

  /**
   * Private, so bind is the only way to get an instance, and bind has already checked every
   * argument for null.
   */
  private ActivityHelpBinding(@NonNull LinearLayout rootView, @NonNull Button helpEmail,
      @NonNull Button helpFacebookGroup, @NonNull Button helpFollowPage,
      @NonNull Button helpMessenger, @NonNull Button helpReddit, @NonNull Button helpTelegram,
      @NonNull Toolbar helpToolbar) {
    this.rootView = rootView;
    this.helpEmail = helpEmail;
    this.helpFacebookGroup = helpFacebookGroup;
    this.helpFollowPage = helpFollowPage;
    this.helpMessenger = helpMessenger;
    this.helpReddit = helpReddit;
    this.helpTelegram = helpTelegram;
    this.helpToolbar = helpToolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHelpBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no layout parameters from a container and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHelpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach set to false and adds the view by hand, so the method always hands bind
    // the layout's own root. Asking the inflater to attach would return the parent instead. When
    // attachToParent is true, parent must be non-null or addView throws.
    View root = inflater.inflate(R.layout.activity_help, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityHelpBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id so it can be reported.
    int id;
    missingId: {
      id = R.id.help_email;
      Button helpEmail = ViewBindings.findChildViewById(rootView, id);
      if (helpEmail == null) {
        break missingId;
      }

      id = R.id.help_facebook_group;
      Button helpFacebookGroup = ViewBindings.findChildViewById(rootView, id);
      if (helpFacebookGroup == null) {
        break missingId;
      }

      id = R.id.help_follow_page;
      Button helpFollowPage = ViewBindings.findChildViewById(rootView, id);
      if (helpFollowPage == null) {
        break missingId;
      }

      id = R.id.help_messenger;
      Button helpMessenger = ViewBindings.findChildViewById(rootView, id);
      if (helpMessenger == null) {
        break missingId;
      }

      id = R.id.help_reddit;
      Button helpReddit = ViewBindings.findChildViewById(rootView, id);
      if (helpReddit == null) {
        break missingId;
      }

      id = R.id.help_telegram;
      Button helpTelegram = ViewBindings.findChildViewById(rootView, id);
      if (helpTelegram == null) {
        break missingId;
      }

      id = R.id.help_toolbar;
      Toolbar helpToolbar = ViewBindings.findChildViewById(rootView, id);
      if (helpToolbar == null) {
        break missingId;
      }

      // The cast requires the layout's top element to be a LinearLayout; any other root type fails
      // here with a ClassCastException.
      return new ActivityHelpBinding((LinearLayout) rootView, helpEmail, helpFacebookGroup,
          helpFollowPage, helpMessenger, helpReddit, helpTelegram, helpToolbar);
    }
    // id still holds the last id tried, so only the first missing view is named. If help_email and
    // help_toolbar are both absent, the message reports help_email.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
