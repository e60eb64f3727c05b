/*
 * Wraps a music_row layout with a LinearLayout root, and exposes two text views, four image
 * buttons, a plain button and a MaterialButton as typed fields. Either inflate overload inflates
 * the layout and forwards it to bind, and bind can also be called on a row view obtained
 * elsewhere. bind finds each child in a fixed order and throws on the first one missing, so a
 * constructed instance never holds a null field.
 */
package com.zalroria.kplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.zalroria.kplayer.R;

public final class MusicRowBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView rowDetail;

    @NonNull
    public final ImageButton rowDown;

    /**
     * Typed as a plain Button while rowSearch is a MaterialButton, so code using this field sees
     * only the Button API.
     */
    @NonNull
    public final Button rowHeart;

    @NonNull
    public final ImageButton rowPlay;

    @NonNull
    public final ImageButton rowRemove;

    @NonNull
    public final MaterialButton rowSearch;

    @NonNull
    public final TextView rowTitle;

    @NonNull
    public final ImageButton rowUp;

    private MusicRowBinding(@NonNull LinearLayout rootView, @NonNull TextView rowDetail,
            @NonNull ImageButton rowDown, @NonNull Button rowHeart, @NonNull ImageButton rowPlay,
            @NonNull ImageButton rowRemove, @NonNull MaterialButton rowSearch,
            @NonNull TextView rowTitle, @NonNull ImageButton rowUp) {
        this.rootView = rootView;
        this.rowDetail = rowDetail;
        this.rowDown = rowDown;
        this.rowHeart = rowHeart;
        this.rowPlay = rowPlay;
        this.rowRemove = rowRemove;
        this.rowSearch = rowSearch;
        this.rowTitle = rowTitle;
        this.rowUp = rowUp;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MusicRowBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the row gets no layout params from a container and stays detached; the
        // caller must attach getRoot() itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MusicRowBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is always false, so parent only supplies layout params and inflate returns
        // the row root. The attaching, if any, happens in addView below.
        View root = inflater.inflate(R.layout.music_row, parent, false);
        // parent must be non-null whenever attachToParent is true, or addView throws a
        // NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MusicRowBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        // This is done to optimize the compiled bytecode for size and performance.
        int id;
        // id is assigned before each search, so when a lookup returns null and breaks out, id
        // names that view. For example, a missing row_play is reported even if row_up is also
        // missing.
        missingId: {
            id = R.id.row_detail;
            TextView rowDetail = ViewBindings.findChildViewById(rootView, id);
            if (rowDetail == null) {
                break missingId;
            }

            id = R.id.row_down;
            ImageButton rowDown = ViewBindings.findChildViewById(rootView, id);
            if (rowDown == null) {
                break missingId;
            }

            id = R.id.row_heart;
            Button rowHeart = ViewBindings.findChildViewById(rootView, id);
            if (rowHeart == null) {
                break missingId;
            }

            id = R.id.row_play;
            ImageButton rowPlay = ViewBindings.findChildViewById(rootView, id);
            if (rowPlay == null) {
                break missingId;
            }

            id = R.id.row_remove;
            ImageButton rowRemove = ViewBindings.findChildViewById(rootView, id);
            if (rowRemove == null) {
                break missingId;
            }

            id = R.id.row_search;
            // Found as a MaterialButton: a plain Button at this id throws ClassCastException here
            // instead of being reported as missing.
            MaterialButton rowSearch = ViewBindings.findChildViewById(rootView, id);
            if (rowSearch == null) {
                break missingId;
            }

            id = R.id.row_title;
            TextView rowTitle = ViewBindings.findChildViewById(rootView, id);
            if (rowTitle == null) {
                break missingId;
            }

            id = R.id.row_up;
            ImageButton rowUp = ViewBindings.findChildViewById(rootView, id);
            if (rowUp == null) {
                break missingId;
            }

            return new MusicRowBinding((LinearLayout) rootView, rowDetail, rowDown, rowHeart,
                    rowPlay, rowRemove, rowSearch, rowTitle, rowUp);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
