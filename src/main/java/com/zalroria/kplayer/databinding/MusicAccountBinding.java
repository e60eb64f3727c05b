/*
 * Wraps a music_account layout whose root is a LinearLayout, and exposes its toolbar, three text
 * inputs, a profile text view and four buttons as final typed fields. Callers get an instance
 * through either inflate overload, which inflates the layout and hands its root to bind, or by
 * calling bind on a view they already hold. bind finds every child before the private constructor
 * runs, so no field is null once an instance exists.
 */
package com.zalroria.kplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalroria.kplayer.R;

public final class MusicAccountBinding implements ViewBinding {
    /**
     * Kept private, so getRoot is the only way to reach the layout root.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Button accountChangePassword;

    @NonNull
    public final Button accountContinue;

    @NonNull
    public final EditText accountEmail;

    @NonNull
    public final Button accountLogout;

    @NonNull
    public final EditText accountPassword;

    @NonNull
    public final EditText accountPin;

    @NonNull
    public final TextView accountProfile;

    @NonNull
    public final Button accountResend;

    @NonNull
    public final Toolbar accountToolbar;

    /**
     * Private, so the only route to an instance is bind, which has already checked that each view
     * is present.
     */
    private MusicAccountBinding(@NonNull LinearLayout rootView,
            @NonNull Button accountChangePassword, @NonNull Button accountContinue,
            @NonNull EditText accountEmail, @NonNull Button accountLogout,
            @NonNull EditText accountPassword, @NonNull EditText accountPin,
            @NonNull TextView accountProfile, @NonNull Button accountResend,
            @NonNull Toolbar accountToolbar) {
        this.rootView = rootView;
        this.accountChangePassword = accountChangePassword;
        this.accountContinue = accountContinue;
        this.accountEmail = accountEmail;
        this.accountLogout = accountLogout;
        this.accountPassword = accountPassword;
        this.accountPin = accountPin;
        this.accountProfile = accountProfile;
        this.accountResend = accountResend;
        this.accountToolbar = accountToolbar;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MusicAccountBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes no parent and false, so the root's layout_ attributes have no parent to build
        // layout params from, and the view stays detached until the caller adds getRoot() to a
        // hierarchy.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MusicAccountBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is always false here, even when attachToParent is true: parent only
        // supplies layout params, and the addView below does the attaching, so inflate returns the
        // layout root itself rather than parent.
        View root = inflater.inflate(R.layout.music_account, parent, false);
        // When attachToParent is true, parent must be non-null, or addView throws a
        // NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MusicAccountBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        // This is done to optimize the compiled bytecode for size and performance.
        int id;
        // Each lookup sets id before it searches, and the first null result breaks out of this
        // block, so id is left holding the view that was missing and the later lookups are
        // skipped. For example, if account_pin cannot be found, the message names account_pin even
        // when account_profile is also absent.
        missingId: {
            id = R.id.account_change_password;
            // findChildViewById searches below rootView rather than rootView itself and returns
            // null when nothing has this id. If the view with this id is not a Button, the
            // assignment throws ClassCastException instead of breaking out.
            Button accountChangePassword = ViewBindings.findChildViewById(rootView, id);
            if (accountChangePassword == null) {
                break missingId;
            }

            id = R.id.account_continue;
            Button accountContinue = ViewBindings.findChildViewById(rootView, id);
            if (accountContinue == null) {
                break missingId;
            }

            id = R.id.account_email;
            EditText accountEmail = ViewBindings.findChildViewById(rootView, id);
            if (accountEmail == null) {
                break missingId;
            }

            id = R.id.account_logout;
            Button accountLogout = ViewBindings.findChildViewById(rootView, id);
            if (accountLogout == null) {
                break missingId;
            }

            id = R.id.account_password;
            EditText accountPassword = ViewBindings.findChildViewById(rootView, id);
            if (accountPassword == null) {
                break missingId;
            }

            id = R.id.account_pin;
            EditText accountPin = ViewBindings.findChildViewById(rootView, id);
            if (accountPin == null) {
                break missingId;
            }

            id = R.id.account_profile;
            TextView accountProfile = ViewBindings.findChildViewById(rootView, id);
            if (accountProfile == null) {
                break missingId;
            }

            id = R.id.account_resend;
            Button accountResend = ViewBindings.findChildViewById(rootView, id);
            if (accountResend == null) {
                break missingId;
            }

            id = R.id.account_toolbar;
            Toolbar accountToolbar = ViewBindings.findChildViewById(rootView, id);
            if (accountToolbar == null) {
                break missingId;
            }

            // Reached only when all nine lookups succeeded. The cast requires the layout root to
            // be a LinearLayout and throws ClassCastException otherwise.
            return new MusicAccountBinding((LinearLayout) rootView, accountChangePassword,
                    accountContinue, accountEmail, accountLogout, accountPassword, accountPin,
                    accountProfile, accountResend, accountToolbar);
        }
        // Turns the numeric id left by the failed lookup into its full resource name, so the
        // exception names the missing view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
