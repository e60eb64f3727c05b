/*
 * Binds the bluetooth_classic_item layout, whose root is itself a TextView, so no child lookup is
 * made. The object stores that single view twice, as rootView and as text1.
 */
package com.zalroria.kplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.zalroria.kplayer.R;

/**
 * Binding class for /res/layout/bluetooth_classic_item.xml.
 */
public final class BluetoothClassicItemBinding implements ViewBinding {
    /**
     * The same object as text1; getRoot and text1 return the same instance.
     */
    @NonNull
    private final TextView rootView;

    @NonNull
    public final TextView text1;

    private BluetoothClassicItemBinding(@NonNull TextView rootView,
                                        @NonNull TextView text1) {
        this.rootView = rootView;
        this.text1 = text1;
    }

    @Override
    @NonNull
    public TextView getRoot() {
        return rootView;
    }

    @NonNull
    public static BluetoothClassicItemBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static BluetoothClassicItemBinding inflate(@NonNull LayoutInflater inflater,
                                                      @Nullable ViewGroup parent, boolean attachToParent) {
        // With attachToParent true, parent must be non-null, since addView is then called on it.
        View root = inflater.inflate(R.layout.bluetooth_classic_item, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static BluetoothClassicItemBinding bind(@NonNull View rootView) {
        // the root view itself is text1
        if (rootView == null) {
            // The explicit check matters because casting null succeeds: without it a null root
            // would produce a binding whose fields are both null.
            throw new NullPointerException("rootView");
        }
        // Throws ClassCastException if the root is not a TextView.
        TextView text1 = (TextView) rootView;
        return new BluetoothClassicItemBinding(text1, text1);
    }
}
