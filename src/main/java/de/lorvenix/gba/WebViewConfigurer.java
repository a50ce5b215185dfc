/*
 * Sets up a WebView for the app: when a ProjectSpecification is stored, it first writes session
 * cookies for the server, the trusted server and the CDN host. These cover the app id, the device
 * id, optional connect and web tokens, and cookies supplied by the container. It then applies
 * WebView settings, installs a chrome client and a view client, and binds a JavaScript interface
 * under the name "App". configureWebViewWithDefaults looks up the active network and delegates
 * with zoom and wide viewport turned off. The clients pass events to the WebViewContainer, the
 * application event bus, SpecialUrlHandler and bundled asset files. The cache mode is settled
 * last, from the network info passed in.
 */
package de.lorvenix.gba;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import de.lorvenix.gba.component.ResourceUploadFragment;
import de.lorvenix.gba.component.WebViewContainer;
import de.lorvenix.gba.navigation.MainActivity4;
import de.lorvenix.gba.utils.SpecialUrlHandler;
import de.lorvenix.portal.dto.DeviceInfo;
import de.lorvenix.portal.dto.ProjectSpecification;

import io.paperdb.Paper;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class WebViewConfigurer {
    /**
     * File names matched as URL suffixes in shouldInterceptRequest; each match is served from the
     * app's assets under the same name, with text/css for names ending in css and
     * application/javascript for all others.
     */
    static List<String> embeddedAssets = Arrays.asList("jquery.mobile-1.4.5.min.css",
             "jquery.mobile-1.4.5.min.js","jquery.ui.touch-punch.min.js","jquery-3.4.1.min.js");


    /**
     * The active network info may be null when the device is offline; configureWebView handles
     * that case. The settings of the container's WebView are returned so the caller can adjust
     * them further.
     */
    public static WebSettings configureWebViewWithDefaults(final Activity activity, final WebViewContainer webViewContainer) {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        final GbaApplication appContext = (GbaApplication) activity.getApplicationContext();
        configureWebView(activeNetworkInfo, appContext, activity, webViewContainer, false, false);
        return webViewContainer.getWebView().getSettings();
    }

    /**
     * zentrale WebView Konfiguration
     */
    public static void configureWebView(
            final NetworkInfo activeNetworkInfo,
            final GbaApplication appContext,
            final Activity activity,
            final WebViewContainer webViewContainer,
            boolean displayZoomControls,
            boolean useWideViewPort) {
        final WebView webView = webViewContainer.getWebView();
        // Cookies are written only when a ProjectSpecification was stored in the "global" book
        // under its simple class name; without one, the WebView still gets its settings and
        // clients but no session cookies.
        final ProjectSpecification specs = Paper.book("global").read(ProjectSpecification.class.getSimpleName(), null);
        if (specs != null) {
            try {
                final URL serverUrl = new URL(appContext.getServerUrl());
                Date expires = new Date(System.currentTimeMillis() + 60 * 30 * 1000L); // 30 min
                String deviceId = appContext.getPortalDeviceId();
                // Every cookie here has the form name=value; domain=host; path=/, with the host
                // taken from the server URL, so a spec named shop gives "appId=shop;
                // domain=<server host>; path=/".
                String cookie = "appId=" + specs.getName() +
                        "; domain=" + serverUrl.getHost() +
                        "; path=" + "/";
                String deviceIdCookie = "deviceId=" + deviceId +
                        "; domain=" + serverUrl.getHost() +
                        "; path=" + "/";

                // The legacy sync manager is created before getInstance() is called for the sync
                // at the end of the block.
                CookieSyncManager.createInstance(webView.getContext());
                CookieManager cookieManager = CookieManager.getInstance();
                if (Build.VERSION.SDK_INT >= 21) {
                    // From API 21 a WebView rejects third-party cookies by default; enabling them
                    // lets pages loaded here send cookies to other hosts.
                    cookieManager.setAcceptThirdPartyCookies(webView, true);
                }

                cookieManager.setCookie(serverUrl.toString(), cookie);
                cookieManager.setCookie(serverUrl.toString(), deviceIdCookie);
                DeviceInfo info = Paper.book().read("deviceInfo");
                // The connect token cookie is added only when the stored device info carries a
                // token.
                if (info != null && info.getConnectToken() != null) {
                    String connectToken = "connectToken=" + info.getConnectToken() +
                            "; domain=" + serverUrl.getHost() +
                            "; path=" + "/";
                    cookieManager.setCookie(serverUrl.toString(), connectToken);
                }
                // The trusted server gets its own deviceId and appId cookies, scoped to its own
                // host; the webToken cookie is set only for this host.
                if (appContext.getTrustedServer() != null) {
                    URL trustedServerUrl = new URL(appContext.getTrustedServer());
                    String trustedDeviceIdCookie = "deviceId=" + deviceId +
                            "; domain=" + trustedServerUrl.getHost() +
                            "; path=" + "/";
                    cookieManager.setCookie(appContext.getTrustedServer(), trustedDeviceIdCookie);
                    String trustedAppIdCookie = "appId=" + specs.getName() +
                            "; domain=" + trustedServerUrl.getHost() +
                            "; path=" + "/";
                    cookieManager.setCookie(appContext.getTrustedServer(), trustedAppIdCookie);
                    if (info != null && info.getWebToken() != null) {
                        String webTokenCookie ="webToken=" + info.getWebToken().getTokenValue() +
                                "; domain=" + trustedServerUrl.getHost() +
                                "; path=" + "/";
                    cookieManager.setCookie(appContext.getTrustedServer(), webTokenCookie);

                    }
                }

                // Each container string already holds name=value and is set for both the server
                // URL and the CDN root, with the server host as domain in both cases. A null list
                // skips this step.
                if (webViewContainer.getContextCookies() != null) {
                    URL cdnRootUrl = new URL(appContext.getCDNRootUrl());
                    for (String cookieString : webViewContainer.getContextCookies()) {
                        String contextCookie = cookieString +
                                "; domain=" + serverUrl.getHost() +
                                "; path=" + "/";
                        cookieManager.setCookie(serverUrl.toString(), contextCookie);
                        cookieManager.setCookie(cdnRootUrl.toString(), contextCookie);
                    }
                }
                CookieSyncManager.getInstance().sync();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setBuiltInZoomControls(displayZoomControls);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setAppCacheEnabled(true);
        // The app cache is stored in the application's cache directory.
        webView.getSettings().setAppCachePath(appContext.getCacheDir().getAbsolutePath());
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // This offline choice is only provisional; the connectivity check at the end of the method
        // sets the cache mode again and wins.
        if (!appContext.weAreOnline()) {
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setVerticalScrollBarEnabled(true);
        webView.getSettings().setUseWideViewPort(useWideViewPort);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setDatabaseEnabled(true);

        if (android.os.Build.VERSION.SDK_INT >= 21) {
            // On API 21 and later, http subresources on https pages are blocked.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // When location permission is held, the origin is allowed and the decision
                // retained. Otherwise the callback and origin are parked in static fields of
                // MainActivity4, so the permission result can answer the page later. The request
                // uses the LOCATION_PERMISSION request code.
                if (EasyPermissions.hasPermissions(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    callback.invoke(origin, true, true);
                } else {
                    MainActivity4.activeLocationPermissionsCallback = callback;
                    MainActivity4.activeLocationOrigin = origin;
                    EasyPermissions.requestPermissions(activity, "Um den aktuellen Standort zu übertragen, wird Zugriff auf den Standort benötigt", ResourceUploadFragment.LOCATION_PERMISSION, Manifest.permission.ACCESS_FINE_LOCATION);
                }
            }

            @Override
            public void onGeolocationPermissionsHidePrompt() {
                super.onGeolocationPermissionsHidePrompt();
            }

            // file chooser for uploads
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             WebChromeClient.FileChooserParams fileChooserParams) {
                // The shared JavaScript interface instance takes the callback. Returning true
                // tells the WebView the chooser is handled and the callback will be answered
                // later.
                WebViewJavascriptInterface.instance.showFileChooser(filePathCallback);
                appContext.setActivityStarted(true);
                return true;
            }


            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                webViewContainer.onShowCustomView(view, callback);
            }

            @Override
            public void onHideCustomView() {
                webViewContainer.onHideCustomView();
            }
        });
        // Static call: it turns on remote content debugging for every WebView in the process, not
        // just this one.
        WebView.setWebContentsDebuggingEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                appContext.showGlobalProgress(false);
                // Hides the global progress indicator and posts the view and URL on the event bus.
                appContext.getEventBus().post(new PageLoadFinishedEvent(view, url));
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                webViewContainer.onReceivedHttpAuthRequest(view, handler, host, realm);
            }



            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A URL that SpecialUrlHandler claims is never loaded by the WebView, whether or
                // not handling succeeds; on success the current page is reloaded. Any other URL
                // returns false, so the WebView loads it itself.
                if (SpecialUrlHandler.canHandle(url)) {
                    boolean handled = SpecialUrlHandler.handle(url, view.getTitle(), activity, view);
                    if (handled)
                        view.reload();
                    return true;
                }

                return false;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                Log.d("WebView", "checking if url is known: " + url);
                try {
                    for (String entry : embeddedAssets) {
                        // Example: a request ending in jquery-3.4.1.min.js matches the fourth
                        // entry and is answered from the bundled file as application/javascript.
                        if (url.endsWith(entry)) {
                            String mimeType = null;
                            Log.d("WebView", "using embedded version: " + entry);

                            if (entry.endsWith("css")) {
                                mimeType = "text/css";
                            } else {
                                mimeType = "application/javascript";
                            }

                            // If the asset cannot be opened, the exception is logged and null is
                            // returned, so the request goes to the network as usual.
                            return new WebResourceResponse(mimeType, "utf-8", appContext.getAssets().open(entry));
                        }
                    }
                } catch (Exception ex) {
                    Log.e("WebView", "problem loading embedded resource", ex);
                }
                return null;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // A blocked cleartext connection keeps the current page and only shows a toast;
                // any other error replaces the page with the bundled connection-problem asset
                // page.
                if (description != null && description.startsWith("net::ERR_CLEARTEXT_NOT_PERMITTED")) {
                    Toast.makeText(activity, "HTTP Verbindungen sind in dieser Android Version nicht mehr zulässig!", Toast.LENGTH_LONG).show();
                    return;
                }
                view.loadUrl("file:///android_asset/Verbindungsprobleme.html");

            }
        });
        // Removing first means a WebView configured again ends up bound to the instance returned
        // now under "App".
        webView.removeJavascriptInterface("App");
        webView.addJavascriptInterface(WebViewJavascriptInterface.getInstance(appContext, activity, webView), "App");
        // Final cache decision, overriding the earlier one. With no network or no connection the
        // cache is preferred; when connected the cache is bypassed and the app cache is capped at
        // 1024 * 1024 * 8 = 8,388,608 bytes.
        if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        } else {
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.getSettings().setAppCacheMaxSize(1024 * 1024 * 8);
        }
    }
}
