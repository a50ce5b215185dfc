/*
 * Robolectric tests for the web component, whose WebView page talks to the app through a
 * JavaScript interface registered as "App", plus the shared dialog helpers. open() starts the main
 * activity on component web-1 and waits for the WebView's first URL. Answers go back to the page
 * as javascript: URLs, which the tests read as the last loaded URL. started() takes the next
 * startActivityForResult and checks its request code, and receiveResult plays the camera, scanner
 * or picker answering it.
 */
package de.lorvenix;

import static android.Manifest.permission.*;
import static de.lorvenix.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.*;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.internal.list.DialogAdapter;
import com.google.gson.JsonElement;
import com.google.zxing.integration.android.IntentIntegrator;
import de.lorvenix.gba.GbaApplication;
import de.lorvenix.gba.WebViewJavascriptInterface;
import de.lorvenix.gba.navigation.MainActivity4;
import de.lorvenix.portal.dto.DeviceInfo;
import de.tellavio.DialogHelperKt;
import io.paperdb.Paper;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.LockSupport;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.afollestad.materialdialogs.actions.DialogActionExtKt.getActionButton;

@RunWith(RobolectricTestRunner.class)
public class WebComponentTest {
    /**
     * main, web and app are set by open(); a test that calls startMain directly leaves web and app
     * null.
     */
    MainActivity4 main;
    WebView web;
    WebViewJavascriptInterface app;

    /** The first start of a new install, which opens web-1 as its first component. */
    void open() {
        main = startMain("web-1");
        web = main.findViewById(R.id.webview);
        // Waits until the WebView has been given its first URL before the test reads it or looks
        // up the interface.
        waitFor(() -> url() != null);
        app = (WebViewJavascriptInterface) shadowOf(web).getJavascriptInterface("App");
    }

    String url() {
        return shadowOf(web).getLastLoadedUrl();
    }

    Intent started(int code) {
        ShadowActivity.IntentForResult r = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(code, r.requestCode);
        return r.intent;
    }

    /**
     * Writes a small 40x30 JPEG and creates any missing parent directories.
     */
    static void jpeg(File f) throws Exception {
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
    }

    /** The page got the app's image file under the id. */
    void assertImage(String id) throws Exception {
        // Expects javascript:onImageResult('<id>', '<base64>'), and the Base64 between the prefix
        // and the closing "')" must decode to exactly the bytes of the file whose path is stored
        // under "webview".
        String u = url(), p = "javascript:onImageResult('" + id + "', '";
        assertTrue(u, u.startsWith(p) && u.endsWith("')"));
        File f = new File(Paper.book().<String>read("webview"));
        assertArrayEquals(Files.readAllBytes(f.toPath()), Base64.decode(u.substring(p.length(), u.length() - 2), Base64.DEFAULT));
    }

    @Test
    public void firstStartShowsUrlWithCookiesEmbedsJqueryAndHandsMailtoToSystem() throws Exception {
        // the device info answers late, as on a slow network
        String device = ((GbaApplication) RuntimeEnvironment.getApplication()).getPortalDeviceId();
        // The latch makes sure the background thread is already inside compute on this device's
        // portal entry before open() runs. It then stays there for two seconds (2_000_000_000 ns)
        // before returning the entry unchanged.
        CountDownLatch held = new CountDownLatch(1);
        new Thread(() -> portal().devices.compute(device, (k, v) -> {
            held.countDown();
            LockSupport.parkNanos(2_000_000_000L);
            return v;
        })).start();
        held.await();
        open();
        GbaApplication ga = (GbaApplication) main.getApplication();
        assertEquals(ga.getServerUrl() + "pages/aktuelles", url());
        DeviceInfo info = Paper.book().read("deviceInfo");
        // Cookies for the server URL must carry appId, deviceId, connectToken and jwt, and the
        // trusted server gets the web token in its own cookie.
        String c = CookieManager.getInstance().getCookie(ga.getServerUrl());
        for (String s : new String[] {"appId=Lorvenix Demo", "deviceId=" + ga.getPortalDeviceId(),
                "connectToken=" + info.getConnectToken(), "jwt=" + info.getJwt().getToken()}) {
            assertTrue(c, c.contains(s));
        }
        c = CookieManager.getInstance().getCookie(ga.getTrustedServer());
        assertTrue(c, c.contains("webToken=" + info.getWebToken().getTokenValue()));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The jQuery request is answered from the bundled asset rather than the network, and is
        // compared byte for byte with the copy under target/assets.
        WebResourceResponse jquery = client.shouldInterceptRequest(web, "https://code.jquery.com/jquery-3.4.1.min.js");
        assertEquals("application/javascript", jquery.getMimeType());
        assertArrayEquals(Files.readAllBytes(new File("target/assets/jquery-3.4.1.min.js").toPath()), jquery.getData().readAllBytes());
        // An ordinary https link stays in the WebView (false), while mailto is handed to the
        // system as an ACTION_VIEW intent (true).
        assertFalse(client.shouldOverrideUrlLoading(web, "https://lorvenix.de/"));
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:info@lorvenix.de"));
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:info@lorvenix.de", mail.getDataString());
    }

    @Test
    public void offlineUsesCacheLoadErrorShowsErrorPageButCleartextOnlyAToastComponentErrorNothing() throws Exception {
        // A null active network counts as offline, which switches the WebView to
        // LOAD_CACHE_ELSE_NETWORK.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        open();
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, web.getSettings().getCacheMode());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A cleartext error shows only a toast and the page stays; another error code such as -2
        // loads the bundled error page.
        client.onReceivedError(web, -1, "net::ERR_CLEARTEXT_NOT_PERMITTED", "http://x/");
        assertEquals("HTTP Verbindungen sind in dieser Android Version nicht mehr zulässig!", ShadowToast.getTextOfLatestToast());
        assertTrue(url().endsWith("pages/aktuelles"));
        client.onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", "http://x/");
        assertEquals("file:///android_asset/Verbindungsprobleme.html", url());

        // Without the component the portal answers 404, and the WebView reopened from the menu
        // loads nothing. The sleep gives the background request time to finish before the looper
        // is idled.
        JsonElement web1 = components("application").remove("web-1"); // the server answers 404
        try {
            openMenu(main, 0);
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl());
        } finally {
            components("application").add("web-1", web1);
        }
    }

    @Test
    public void bridgeHandsPhotoScanAndPickedImageToPage() throws Exception {
        open();
        shadowOf(main.getApplication()).grantPermissions(CAMERA, WRITE_EXTERNAL_STORAGE);
        // takePicture starts the camera with an EXTRA_OUTPUT target. The test writes the photo to
        // the path stored under "webview", and the RESULT_OK answer makes the page receive that
        // file as Base64.
        app.takePicture("img1");
        Intent cam = started(WebViewJavascriptInterface.CAMERA_RESULT);
        assertNotNull(cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        jpeg(new File(Paper.book().<String>read("webview")));
        shadowOf(main).receiveResult(cam, Activity.RESULT_OK, new Intent());
        assertImage("img1");

        app.openCodeScanner();
        shadowOf(main).receiveResult(started(IntentIntegrator.REQUEST_CODE), Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "a'b\\c\nd").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        assertEquals("javascript:onScanResult('QR_CODE', 'a\\'b\\\\c\\nd')", url());

        app.openImagePicker("pic2");
        // The image picker uses request code 2335, and the picked file must end up as the app's
        // image file under "webview" for assertImage to match.
        Intent pick = started(2335);
        File src = new File(main.getFilesDir(), "picked.jpg");
        jpeg(src);
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(src)));
        assertImage("pic2");
    }

    @Test
    public void chooserAttachmentPickerAndGeolocationGoThroughHostActivity() {
        open();
        Uri[][] got = new Uri[1][];
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // The file chooser uses request code 2333 and passes the picked URI to the page's
        // callback. The attachment picker uses 2334, and its result must leave that callback's
        // value unchanged.
        chrome.onShowFileChooser(web, v -> got[0] = v, null);
        Uri doc = Uri.parse("content://docs/1");
        shadowOf(main).receiveResult(started(2333), Activity.RESULT_OK, new Intent().setData(doc));
        assertArrayEquals(new Uri[] {doc}, got[0]);
        app.openAttachmentPicker();
        shadowOf(main).receiveResult(started(2334), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/2")));
        assertArrayEquals(new Uri[] {doc}, got[0]);

        Object[] geo = new Object[2];
        // The geolocation prompt first asks for location permission with request code 9865; the
        // origin and the allow flag reach the callback only after the grant arrives.
        chrome.onGeolocationPermissionsShowPrompt("https://lorvenix.de", (o, allow, retain) -> { geo[0] = o; geo[1] = allow; });
        assertEquals(9865, shadowOf(main).getLastRequestedPermission().requestCode);
        assertNull(geo[0]);
        main.onRequestPermissionsResult(9865, new String[] {ACCESS_FINE_LOCATION}, new int[] {0});
        assertArrayEquals(new Object[] {"https://lorvenix.de", true}, geo);
    }

    @Test
    public void multiChoiceAllNoneStaysOpenOkClosesCustomViewOptionalAndPinReachesCallback() {
        main = startMain(null);
        int[][] got = new int[1][];
        // Item 1 starts checked. NEGATIVE unchecks everything, and NEUTRAL checks all items while
        // the dialog stays open. POSITIVE then passes indices {0, 1, 2} and closes the dialog.
        DialogHelperKt.showMultiChoiceDialog(main, "Empfänger", null, null, Arrays.asList("A", "B", "C"),
                Arrays.asList(1), "OK", (d, idx, items) -> got[0] = idx);
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        DialogAdapter<?, ?> list = (DialogAdapter<?, ?>) com.afollestad.materialdialogs.list.DialogListExtKt.getListAdapter(d);
        getActionButton(d, WhichButton.NEGATIVE).performClick();
        assertFalse(list.isItemChecked(1));
        getActionButton(d, WhichButton.NEUTRAL).performClick();
        assertTrue(d.isShowing() && list.isItemChecked(0) && list.isItemChecked(2));
        getActionButton(d, WhichButton.POSITIVE).performClick();
        assertArrayEquals(new int[] {0, 1, 2}, got[0]);
        assertFalse(d.isShowing());
        DialogHelperKt.showCustomViewDialog(main, "Info", null, "Text", null, "OK", "Nein", x -> {}, x -> {});
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        String[] pin = new String[1];
        // The PIN dialog passes the typed text to its callback when the positive button is
        // pressed.
        DialogHelperKt.showPinDialog(main, "PIN", null, null, t -> pin[0] = t);
        MaterialDialog p = (MaterialDialog) ShadowDialog.getLatestDialog();
        com.afollestad.materialdialogs.input.DialogInputExtKt.getInputField(p).setText("4711");
        getActionButton(p, WhichButton.POSITIVE).performClick();
        assertEquals("4711", pin[0]);
    }
}
