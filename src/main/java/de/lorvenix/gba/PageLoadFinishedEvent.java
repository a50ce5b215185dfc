package de.lorvenix.gba;

import android.webkit.WebView;

/**
 * A WebView has finished loading a page.
 */
public class PageLoadFinishedEvent {
    /**
     * Posted on every onPageFinished of a WebView set up by WebViewConfigurer.
     */
    public final WebView webView;
    public final String url;

    public PageLoadFinishedEvent(WebView webView, String url) {
        this.webView = webView;
        this.url = url;
    }
}
