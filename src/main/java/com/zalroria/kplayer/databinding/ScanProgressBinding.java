/*
 * Wraps a scan_progress layout with a LinearLayout root, and exposes a progress bar and two text
 * views as typed fields. The inflate overloads inflate the layout and pass it to bind. bind checks
 * that all three children exist before the private constructor stores them, so the fields are
 * never null.
 */
package com.zalroria.kplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalroria.kplayer.R;

public final class ScanProgressBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ProgressBar scanBar;

    @NonNull
    public final TextView scanCount;

    @NonNull
    public final TextView scanName;

    private ScanProgressBinding(@NonNull LinearLayout rootView, @NonNull ProgressBar scanBar,
            @NonNull TextView scanCount, @NonNull TextView scanName) {
        this.rootView = rootView;
        this.scanBar = scanBar;
       this.scanCount = scanCount;
       this.scanName = scanName;
   }

   @Override
   @NonNull
   public LinearLayout getRoot() {
       return rootView;
   }

    @NonNull
    public static ScanProgressBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ScanProgressBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is always false, so parent only shapes layout params and the explicit
        // addView does any attaching. parent must be non-null when attachToParent is true.
        View root = inflater.inflate(R.layout.scan_progress, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ScanProgressBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        // This is done to optimize the compiled bytecode for size and performance.
        int id;
        // Lookups run in order and stop at the first null result. For example, if scan_count is
        // absent, id stays at scan_count and scan_name is never searched.
        missingId: {
            id = R.id.scan_bar;
            ProgressBar scanBar = ViewBindings.findChildViewById(rootView, id);
            if (scanBar == null) {
                break missingId;
            }

            id = R.id.scan_count;
            TextView scanCount = ViewBindings.findChildViewById(rootView, id);
            if (scanCount == null) {
                break missingId;
            }

            id = R.id.scan_name;
            TextView scanName = ViewBindings.findChildViewById(rootView, id);
            if (scanName == null) {
                break missingId;
            }

            return new ScanProgressBinding((LinearLayout) rootView, scanBar, scanCount, scanName);
        }
        // Converts the id of the failed lookup into its resource name, so the exception message
        // names the missing view rather than a number.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
