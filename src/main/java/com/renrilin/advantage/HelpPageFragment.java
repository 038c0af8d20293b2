/*
 * Base for help pages. A subclass names a layout holding a WebView (R.id.scr_web) and an asset
 * path, and onCreateView loads that file from the app's assets.
 */
package com.renrilin.advantage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renrilin.advantage.vams.R;

/**
 * A section's help page from the app's assets, under the section's title (the header's help tab
 * opens and closes it).
 */
public abstract class HelpPageFragment extends BaseFragment {

    private final int layout;
    private final String page;

    protected HelpPageFragment(int layout, String page) {
        this.layout = layout;
        this.page = page;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(layout, container, false);
        WebView webView = rootView.findViewById(R.id.scr_web);
        // A plain WebViewClient keeps links followed from the page inside this WebView instead of
        // handing them to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl("file:///android_asset/" + page);
        return rootView;
    }
}
