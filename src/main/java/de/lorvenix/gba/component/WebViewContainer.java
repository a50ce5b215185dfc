package de.lorvenix.gba.component;

import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.List;

/**
 * A screen that shows a WebView set up by WebViewConfigurer.
 */
public interface WebViewContainer {

    /**
     * Read once per configureWebView call; the clients then stay bound to that view.
     */
    WebView getWebView();

    /**
     * Extra cookies ("name=value") for the server and the CDN, or null.
     */
    List<String> getContextCookies();

    /**
     * Forwarded from the WebChromeClient, e.g. for full-screen video.
     */
    void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback);

    void onHideCustomView();

    /**
     * The handler must be answered with proceed or cancel for the load to continue.
     */
    void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm);
}
