package com.renrilin.advantage.things;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renrilin.advantage.BaseFragment;
import com.renrilin.advantage.vams.R;

/**
 * Things help page from the app's assets (tag "FragmentThingsHelp"; the header's help tab opens
 * and closes it).
 */
public class ThingsHelpFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_things_help, container, false);
        WebView webView = rootView.findViewById(R.id.scr_web);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl("file:///android_asset/things_help.html");
        return rootView;
    }
}
