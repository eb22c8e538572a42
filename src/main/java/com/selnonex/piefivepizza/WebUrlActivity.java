/*
 * Shows one web page in a WebView, taking the URL and the header title from intent extras and
 * covering the load with a spinner dialog. The "url" extra takes priority over "faq_url", which
 * takes priority over "misc_url". If none is present, nothing is loaded and the header keeps its
 * layout text. A WebChromeClient hides the spinner once loading progress reaches 100.
 */
package com.selnonex.piefivepizza;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.selnonex.piefivepizza.utillity.CustomSpinKitDialogUtility;
import com.galberia.ConfigCheckActivity;

public class WebUrlActivity extends ConfigCheckActivity {

    @Override
    protected boolean finishOnAuthFail() {
        return false;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_website);

        CustomSpinKitDialogUtility.showSpinKitDialog(WebUrlActivity.this, false, true);

        TextView headerText = (TextView) findViewById(R.id.text_header);

        WebView webView = findViewById(R.id.webView);
        // The safe-browsing setter exists only from API 26, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.getSettings().setSafeBrowsingEnabled(true);
        }
        // JavaScript and script-opened windows are enabled for every page loaded here, whichever
        // extra supplied the URL.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        String url2 = getIntent().getStringExtra("faq_url");
        String url3 = getIntent().getStringExtra("misc_url");
        String termsMerchantPolicyURL = getIntent().getStringExtra("url");
        if (termsMerchantPolicyURL != null) {
            headerText.setText("Terms and Conditions");
            webView.loadUrl(termsMerchantPolicyURL);
        } else if (url2 != null) {
            headerText.setText("FAQ");
            webView.loadUrl(url2);
        } else if (url3 != null) {
            headerText.setText("Need Help?");
            webView.loadUrl(url3);

        }
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                if (progress == 100) {
                    CustomSpinKitDialogUtility.hideSpinKitDialog();
                }
            }
        });

    }
}
