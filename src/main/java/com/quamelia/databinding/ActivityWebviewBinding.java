/*
 * Same pattern for the web view layout: inflated without a parent, its web view, progress bar and
 * back and print buttons are found by id once, and getRoot returns the FrameLayout root for
 * setContentView.
 */
package com.quamelia.databinding;

import android.view.LayoutInflater;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.quamelia.R;

// View binding of layout/activity_webview.xml, as Android's view binding would generate it
public final class ActivityWebviewBinding {
    private final FrameLayout rootView;
    public final WebView webview;
    public final ProgressBar pBar;
    public final Button back;
    public final Button print;

    private ActivityWebviewBinding(FrameLayout rootView) {
        this.rootView = rootView;
        // findViewById returns null for an id the layout lacks, so a field is null in that case.
        this.webview = rootView.findViewById(R.id.webview);
        this.pBar = rootView.findViewById(R.id.pBar);
        this.back = rootView.findViewById(R.id.back);
        this.print = rootView.findViewById(R.id.print);
    }

    public static ActivityWebviewBinding inflate(LayoutInflater inflater) {
        return new ActivityWebviewBinding((FrameLayout) inflater.inflate(R.layout.activity_webview, null, false));
    }

    public FrameLayout getRoot() {
        return rootView;
    }
}
