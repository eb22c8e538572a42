package com.selnonex.piefivepizza;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.selnonex.piefivepizza.utillity.CustomSpinKitDialogUtility;
import com.galberia.ConfigCheckActivity;

/**
 * Shows the menu's nutrition information, a web page (R.string.nutrition_url), in the same web
 * screen layout as WebUrlActivity. A spinner shows until the page has loaded.
 */
public class NutritionActivity extends ConfigCheckActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_website);

        ((TextView) findViewById(R.id.text_header)).setText(getString(R.string.str_nutrition));

        WebView webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Links of the page open in this screen too.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                if (progress == 100) {
                    CustomSpinKitDialogUtility.hideSpinKitDialog();
                }
            }
        });

        CustomSpinKitDialogUtility.showSpinKitDialog(this, true, true);
        webView.loadUrl(getString(R.string.nutrition_url));
    }

    @Override
    protected void onDestroy() {
        CustomSpinKitDialogUtility.hideSpinKitDialog();
        super.onDestroy();
    }
}
