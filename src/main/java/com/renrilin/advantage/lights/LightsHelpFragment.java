package com.renrilin.advantage.lights;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renrilin.advantage.BaseFragment;
import com.renrilin.advantage.vams.R;

/**
 * Lights help page from the app's assets (tag "FragmentLightsHelp"; the header's help tab opens
 * and closes it).
 */
public class LightsHelpFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_lights_help, container, false);
        WebView webView = rootView.findViewById(R.id.scr_web);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl("file:///android_asset/lights_help.html");
        return rootView;
    }
}
