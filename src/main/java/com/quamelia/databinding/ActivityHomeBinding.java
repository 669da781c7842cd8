/*
 * Keeps typed references to the home layout's views, each found by id once when the layout is
 * inflated; getRoot gives the root to pass to setContentView.
 */
package com.quamelia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quamelia.R;

// View binding of layout/activity_home.xml, as Android's view binding would generate it
public final class ActivityHomeBinding {
    private final RelativeLayout rootView;
    public final RelativeLayout mainLayout;
    public final ImageView bgImage;
    public final ListView listView;
    public final WebView bannerWebView;
    public final TextView txtVersion;

    private ActivityHomeBinding(RelativeLayout rootView) {
        this.rootView = rootView;
        // The root RelativeLayout is also exposed as mainLayout, so both fields name the same
        // view.
        this.mainLayout = rootView;
        this.bgImage = rootView.findViewById(R.id.bgImage);
        this.listView = rootView.findViewById(R.id.listView);
        this.bannerWebView = rootView.findViewById(R.id.bannerWebView);
        this.txtVersion = rootView.findViewById(R.id.txtVersion);
    }

    public static ActivityHomeBinding inflate(LayoutInflater inflater) {
        // Inflated with no parent and not attached, so the caller must install the root itself; a
        // root other than a RelativeLayout fails the cast.
        return new ActivityHomeBinding((RelativeLayout) inflater.inflate(R.layout.activity_home, null, false));
    }

    public RelativeLayout getRoot() {
        return rootView;
    }
}
