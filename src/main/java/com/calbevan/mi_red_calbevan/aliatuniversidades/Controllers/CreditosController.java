/*
 * Shows the credits page from the web service inside a WebView, with the screen's title set from
 * R.string.creditos and its icon hidden; the back button pops the back stack.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calbevan.mi_red_calbevan.aliatuniversidades.R;

public class CreditosController extends Fragment {

    private ImageView backButton;
    private ImageView ico;
    private TextView title;
    private WebView webView;

    public CreditosController() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web_controller, container, false);

        backButton = view.findViewById(R.id.backButton);
        ico = view.findViewById(R.id.imageView30);
        title = view.findViewById(R.id.textView52);
        webView = view.findViewById(R.id.webView);

        initWebView();
        return view;
    }

    private void initWebView() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        // Title and icon are set in code here: the title from R.string.creditos, the icon removed
        // with GONE.
        title.setText(getContext().getString(R.string.creditos));
        ico.setVisibility(View.GONE);

        // Initial scale 1 together with a wide viewport and overview mode loads the page zoomed
        // out to fit the screen width; JavaScript is enabled for the page's scripts.
        webView.setInitialScale(1);
        webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        webView.loadUrl("https://apps.campus.example/portal/webservicenew/webservicecreditos.php");

    }
}
