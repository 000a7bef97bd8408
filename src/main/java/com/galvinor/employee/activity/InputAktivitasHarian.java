/*
 * Shows a web form for entering daily activity inside a WebView and loads it with a bearer
 * Authorization header, while a progress bar tracks page loading. onCreate sets up cookies, the
 * two WebView clients and JavaScript with DOM storage before it calls loadUrl. The inner chrome
 * client moves and hides the bar as loading progresses. onDestroy releases the WebView.
 */
package com.galvinor.employee.activity;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.galvinor.employee.R;
import com.galvinor.employee.inheriten.ToolbarActivity;

import java.util.HashMap;
import java.util.Map;

public class InputAktivitasHarian extends ToolbarActivity {

    private WebView webView;
    private ProgressBar progressBar;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inputaktivitasharian);

        setupToolbar(getString(R.string.inputaktifitasharian_toolbar_text));

        webView = (WebView) findViewById(R.id.form);

        // Cookies are accepted so that a session the page sets survives later requests; before
        // Lollipop, CookieSyncManager must be created before cookies are used.
        CookieManager cookieManager = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            CookieSyncManager.createInstance(this);
        cookieManager.setAcceptCookie(true);

        try {
            webView.setWebChromeClient(new ProgressChromeClient());
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest
                        request) {
                    // Returning false lets this WebView load every link itself instead of handing
                    // it to another app.
                    return false;
                }
            });
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        progressBar = (ProgressBar) findViewById(R.id.progress);
        progressBar.setMax(100);

        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + android.support.a.a_2.getAccessToken(context));
        // The page address comes from the "employee.web" system property, or the default when that
        // property is unset.
        webView.loadUrl(System.getProperty("employee.web", "https://dash.attendance.example/aktivitaspegawai"), headers);
        // The bar starts empty; only ProgressChromeClient moves it after this point.
        progressBar.setProgress(0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroying the WebView releases its native resources once the activity is gone.
        webView.destroy();
    }

    final class ProgressChromeClient extends WebChromeClient {
        private InputAktivitasHarian activity;

        private ProgressChromeClient() {
            this.activity = InputAktivitasHarian.this;
        }

        @Override
        public final void onProgressChanged(WebView view, int newProgress) {
            // This shows the bar again when a new load starts after an earlier load reached 100
            // and hid it.
            if (newProgress < 100 && progressBar.getVisibility() == ProgressBar.GONE)
                progressBar.setVisibility(ProgressBar.VISIBLE);

            progressBar.setProgress(newProgress);

            // At 100 the load is complete and the bar is hidden until the next load starts.
            if (newProgress == 100)
                progressBar.setVisibility(ProgressBar.GONE);

            super.onProgressChanged(view, newProgress);
        }
    }
}
