/*
 * Shows a web page in a WebView, taking the address from the "url" Intent extra. initData finds
 * the WebView and loads the page only when the address is present. loadWebPage enables JavaScript,
 * zoom, DOM storage and a wide viewport before loading. While the page loads, the chrome client
 * shows a loading dialog with the percentage and dismisses it at 100.
 */
package com.pritarel.ebalance.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pritarel.ebalance.R;
import com.pritarel.ebalance.app.BaseActivity;
import com.pritarel.ebalance.image.LoadingDialog;

public class ShopActivity extends BaseActivity {

    private String url;

    private WebView webView;

    private ShopWebViewClient webViewClient = new ShopWebViewClient();

    private ShopChromeClient chromeClient = new ShopChromeClient();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop);
    }

    @Override
    public void initViews() {
        setTitleRes(R.string.shop_activity_title);
    }

    @Override
    public void initListeners() {

    }

    @Override
    public void initData() {
        webView = (WebView) findViewById(R.id.webView);
        // Without a non-empty url nothing is loaded and the WebView stays blank; the second check
        // also covers a missing Intent, where url is still null.
        Intent intent = getIntent();
        if (intent != null) {
            url = intent.getStringExtra("url");
            if (url == null || url.equals("")) {
                return;
            }
        }
        if (url == null || url.equals("")) {
            return;
        }
        loadWebPage(this);
    }

    private void loadWebPage(Context context) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);//允许缩放
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);//默认模式
        webSettings.setDomStorageEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS); // 排版适应屏幕
        webSettings.setUseWideViewPort(true);
        // Setting a WebViewClient keeps link navigation inside this WebView instead of handing it
        // to another app.
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(chromeClient);
        webView.loadUrl(url);
    }

    /**
     * Each override only calls super, so navigation behaves as the default WebViewClient does.
     */
    private class ShopWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);
        }
    }

    private class ShopChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Activity progress runs from 0 to 10000, so a WebView progress of 42 becomes 4200.
            setProgress(newProgress * 100);
            if (newProgress < 100) {
                // Called again for each progress step, with text made of the loading string
                // followed by a number such as "42%".
                LoadingDialog.showLoading(ShopActivity.this, getString(R.string.shop_loading) + newProgress + "%", true);
            } else {
                // Clearing the static instance after dismissing means later callbacks at 100 skip
                // the dismiss.
                if (LoadingDialog.instance != null) {
                    LoadingDialog.dismissLoading();
                    LoadingDialog.instance = null;
                }
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }

        @Override
        public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
            super.onReceivedTouchIconUrl(view, url, precomposed);
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
        }
    }
}
