package de.lorvenix.gba.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

/**
 * Links that are not web pages (mailto:, tel:, geo:, ...) are handed to the system.
 */
public class SpecialUrlHandler {

    /**
     * Who started the last code scan; "script" marks a scan that a page's script handles itself.
     */
    public static String lastQRActivator;

    public static boolean canHandle(String url) {
        return url != null && !url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("file:");
    }

    /**
     * @return true when another app took the link
     */
    public static boolean handle(String url, String title, Activity activity, WebView view) {
        // Any failure, e.g. no app for the link, gives false.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
