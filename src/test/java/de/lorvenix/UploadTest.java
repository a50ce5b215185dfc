/*
 * Robolectric tests for the single-image and multi-image upload screens opened through the main
 * activity, plus the CameraHelper image routines. Helpers start the activity on a given upload
 * component with chosen permissions, read and type into text views, and stand in for the camera
 * and gallery apps by answering their result intents. The fake portal from AppTestSupport records
 * each upload request as a map of form fields. Its components("upload") definitions are removed to
 * make the server answer with errors and are put back in finally blocks, because that state is
 * shared by every test. The pending image path is kept in the default Paper book under the
 * component id, and remembered form values are kept in a book named after it.
 */
package de.lorvenix;

import static android.Manifest.permission.*;
import static de.lorvenix.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.*;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.list.DialogListExtKt;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import de.lorvenix.gba.component.map.MapLinkActivity;
import de.lorvenix.gba.navigation.MainActivity4;
import de.lorvenix.gba.utils.CameraHelper;
import io.paperdb.Paper;
import java.io.*;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    /**
     * Writes an all-black w x h JPEG at quality 90 and creates any missing parent directories; it
     * serves as camera output, gallery pick and pending image.
     */
    static File jpeg(File f, int w, int h) throws Exception {
        f.getParentFile().mkdirs();
        try (OutputStream o = new FileOutputStream(f)) {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        return f;
    }

    /**
     * inJustDecodeBounds makes BitmapFactory read only the header, so the size is returned without
     * decoding any pixels; a file that cannot be decoded gives -1 for both values.
     */
    static int[] size(File f) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getPath(), o);
        return new int[] {o.outWidth, o.outHeight};
    }

    /** FileProvider (like Paper) keeps the first test's data dir in a static cache; also for later test classes. */
    @Before
    @After
    public void clearFileProviderCache() throws Exception {
        // Reflection clears FileProvider's private static cache both before and after each test,
        // so content URIs resolve against the current test's data directory.
        java.lang.reflect.Field f = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        f.setAccessible(true);
        ((Map<?, ?>) f.get(null)).clear();
    }

    /**
     * Grants only the listed permissions, empties the recorded uploads and destroys the
     * component's Paper book so that no remembered contact is carried over. It then drains queued
     * startActivityForResult calls, so the next intent a test reads comes from its own action.
     */
    static MainActivity4 start(String id, String... perms) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(perms);
        portal().uploads.clear();
        Paper.book(id).destroy();
        MainActivity4 m = startMain(id);
        while (shadowOf(m).getNextStartedActivityForResult() != null) ; // the splash screen's start
        return m;
    }

    /**
     * Casts to TextView, so the id must name a TextView or a subclass; other views throw
     * ClassCastException.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void type(Activity a, int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
    }

    /**
     * Throws NullPointerException when the view has no hint set.
     */
    static String hint(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getHint().toString();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Idling the main looper runs the handlers posted by the click before the test checks any
        // result.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** True when the latest dialog is showing and contains the text. */
    static boolean dialogShows(String s) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only the most recent dialog is inspected; an older dialog that is still showing is
        // ignored.
        return d != null && d.isShowing() && has(d.getWindow().getDecorView(), s);
    }

    /**
     * Depth-first search over the view tree for a TextView whose entire text equals s; partial
     * matches do not count.
     */
    static boolean has(View v, String s) {
        if (v instanceof TextView && s.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (has(((ViewGroup) v).getChildAt(i), s)) return true;
        return false;
    }

    /** Plays the camera app: writes a 2400x1800 JPEG to EXTRA_OUTPUT and returns RESULT_OK. */
    static void camera(Activity a) throws Exception {
        click(a, R.id.resource_upload_camera_button);
        Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, i.getAction());
        Uri out = i.getParcelableExtra(MediaStore.EXTRA_OUTPUT); // content://<pkg>.fileprovider/images/<path in cache>
        // substring(7) removes the leading "/images" from the URI path, which leaves the file's
        // path relative to the cache directory the provider maps to.
        jpeg(new File(a.getCacheDir(), out.getPath().substring(7)), 2400, 1800);
        shadowOf(a).receiveResult(i, Activity.RESULT_OK, new Intent());
        ShadowSystemClock.advanceBy(1, TimeUnit.SECONDS);
    }

    static void gallery(Activity a, File f) {
        click(a, R.id.resource_upload_gallery_button);
        Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, i.getAction());
        shadowOf(a).receiveResult(i, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        ShadowSystemClock.advanceBy(1, TimeUnit.SECONDS);
    }

    @Test
    public void singleUploadSendsFormAndClearsIt() throws Exception {
        MainActivity4 m = start("upload-1", CAMERA, WRITE_EXTERNAL_STORAGE);
        // The contact field is prefilled once the component has loaded, so this also waits for the
        // screen to be ready.
        waitFor(() -> text(m, R.id.uploadImageContact).equals("max.mustermann@example.de"));
        // All hints and labels are joined into one string, so a failure shows every text at once.
        assertEquals("Betreff|E-Mail oder Telefon|Beschreibung|Foto aufnehmen|Aus Galerie wählen|Senden",
                String.join("|", hint(m, R.id.uploadImageTitle), hint(m, R.id.uploadImageContact), hint(m, R.id.uploadImageComment),
                        text(m, R.id.resource_upload_label_camera), text(m, R.id.resource_upload_label_gallery), text(m, R.id.resource_upload_send_label)));

        RoboMenu menu = new RoboMenu(m);
        // Create and prepare are called in the same order the framework uses, so visibility set
        // while preparing is applied; the help entry is the last item.
        m.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        m.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        MenuItem help = menu.getItem(menu.size() - 1);
        assertEquals(m.getString(R.string.resourceuploadfragment_menu_info), help.getTitle());
        assertTrue(help.isVisible());
        ((org.robolectric.fakes.RoboMenuItem) help).click();
        Intent link = shadowOf(m).getNextStartedActivityForResult().intent;
        assertEquals(MapLinkActivity.class.getName(), link.getComponent().getClassName());
        // The help item opens MapLinkActivity with a link that ends in the upload help page path.
        assertTrue(link.getStringExtra("link").endsWith("/pages/upload-hilfe"));

        camera(m);
        // The camera result is stored at the path saved under the component id and keeps its full
        // 2400x1800 size.
        File image = new File(Paper.book().<String>read("upload-1"));
        assertArrayEquals(new int[] {2400, 1800}, size(image));
        type(m, R.id.uploadImageTitle, "Wasserschaden");
        type(m, R.id.uploadImageComment, "Keller nass");
        type(m, R.id.uploadImageContact, "0171 123");
        click(m, R.id.uploadImageButton);
        waitFor(() -> "Vielen Dank, Ihre Meldung ist eingegangen.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, portal().uploads.size());
        Map<String, String> u = portal().uploads.get(0);
        // With a single recipient no chooser appears, and recipientIndex is sent as 0.
        assertEquals("Wasserschaden|0171 123|Keller nass|upload-1|0", String.join("|", u.get("title"), u.get("contact"), u.get("comment"), u.get("componentId"), u.get("recipientIndex")));
        assertTrue(Integer.parseInt(u.get("file.size")) > 1000);
        // After a successful send, title and comment are cleared and the image is deleted, while
        // the contact is remembered in the component's book.
        assertEquals("", text(m, R.id.uploadImageTitle) + text(m, R.id.uploadImageComment));
        assertFalse(image.exists());
        assertEquals("0171 123", Paper.book("upload-1").read("contact"));
    }

    @Test
    public void multiUploadSliderLimitAndOneRequestPerImage() throws Exception {
        MainActivity4 m = start("multi-1", CAMERA, WRITE_EXTERNAL_STORAGE);
        // The multi-image send label appears only once this component's definition is in effect.
        waitFor(() -> text(m, R.id.resource_upload_send_label).equals("Alle Fotos senden"));
        ViewPager2 pager = m.findViewById(R.id.imagesViewPager);
        View del = m.findViewById(R.id.deleteImageButton), up = m.findViewById(R.id.uploadImageButton);
        File pick = jpeg(new File(m.getFilesDir(), "pick.jpg"), 2400, 1800);

        gallery(m, pick);
        // Deleting the only image still leaves one pager page, so the count alone does not show
        // emptiness; sending is disabled and the delete button is hidden instead.
        assertEquals(1, pager.getAdapter().getItemCount());
        assertTrue(up.isEnabled() && del.getVisibility() == View.VISIBLE);
        del.performClick();
        assertEquals(1, pager.getAdapter().getItemCount());
        assertFalse(up.isEnabled() || del.getVisibility() == View.VISIBLE);

        gallery(m, pick);
        camera(m);
        camera(m);
        // Three images reach the limit; both picker buttons then show the limit dialog and start
        // no activity.
        assertEquals(3, pager.getAdapter().getItemCount());
        String limit = m.getString(R.string.resource_upload_image_limit_reached);
        for (int id : new int[] {R.id.resource_upload_camera_button, R.id.resource_upload_gallery_button}) {
            click(m, id);
            assertTrue(dialogShows(limit));
            ShadowDialog.getLatestDialog().dismiss();
            assertNull(shadowOf(m).getNextStartedActivityForResult());
        }
        del.performClick();
        assertEquals(2, pager.getAdapter().getItemCount());

        type(m, R.id.uploadImageTitle, "Fest");
        type(m, R.id.uploadImageContact, "a@b.de");
        type(m, R.id.uploadImageComment, "Bilder");
        click(m, R.id.uploadImageButton);
        // This component has several recipients, so sending first opens a chooser; choose(1) picks
        // the second, and every request carries recipientIndex 1.
        assertTrue(dialogShows("Kundenservice"));
        choose(1);
        // Each image is sent as its own request, so two images give two recorded uploads.
        waitFor(() -> portal().uploads.size() == 2);
        for (Map<String, String> u : portal().uploads) {
            assertEquals("multi-1|1|Fest", u.get("componentId") + "|" + u.get("recipientIndex") + "|" + u.get("title"));
            assertTrue(Integer.parseInt(u.get("file.size")) > 1000);
        }
        assertEquals("Danke! Ihre Fotos werden übertragen.", ShadowToast.getTextOfLatestToast());

        // Without the component definition the portal answers 400; the finally block restores it
        // for the other tests.
        JsonElement multi = components("upload").remove("multi-1"); // the server refuses the images
        try {
            type(m, R.id.uploadImageTitle, "Neu");
            type(m, R.id.uploadImageComment, "Mehr");
            click(m, R.id.uploadImageButton);
            choose(0);
            waitFor(() -> "HTTP 400 Bad Request".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            components("upload").add("multi-1", multi);
        }
    }

    /**
     * Robolectric does not lay out the dialog's RecyclerView by itself; measuring and laying it
     * out creates the view holders. Without that step, findViewHolderForAdapterPosition would
     * return null and the click would throw.
     */
    static void choose(int index) {
        RecyclerView list = DialogListExtKt.getRecyclerView((MaterialDialog) ShadowDialog.getLatestDialog());
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        list.findViewHolderForAdapterPosition(index).itemView.performClick();
    }

    @Test
    public void singleUploadSurvivesBadColourServerErrorAndLeavingDuringUpload() throws Exception {
        // An invalid background colour and a missing confirmtext must not break the screen; the
        // unmodified copy is restored in the finally block.
        JsonObject c = components("upload").getAsJsonObject("upload-1"), saved = c.deepCopy();
        c.addProperty("backgroundColor", "blau");
        c.remove("confirmtext");
        try {
            MainActivity4 m = start("upload-1");
            waitFor(() -> !text(m, R.id.uploadImageContact).isEmpty());
            // The image is written straight to CameraHelper's file for the component, which skips
            // the camera step.
            File image = jpeg(CameraHelper.createImageFile("upload-1"), 100, 80);
            type(m, R.id.uploadImageTitle, "T");
            type(m, R.id.uploadImageComment, "K");
            // The first send fails with 400; the image, the form text and the enabled button must
            // all survive so the user can retry.
            components("upload").remove("upload-1"); // the server refuses the upload
            click(m, R.id.uploadImageButton);
            waitFor(() -> "HTTP 400 Bad Request".equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(image.exists() && m.findViewById(R.id.uploadImageButton).isEnabled());
            assertEquals("T", text(m, R.id.uploadImageTitle));
            // Putting back the modified definition lets the retry succeed while the bad colour and
            // the missing confirmtext are still in place.
            components("upload").add("upload-1", c);
            m.findViewById(R.id.uploadImageButton).performClick();
            // Leaving the screen through the menu during the upload must not stop it; the image is
            // still deleted and one upload is recorded.
            openMenu(m, 0); // the user leaves while the upload runs
            waitFor(() -> !image.exists());
            assertEquals(1, portal().uploads.size());
        } finally {
            components("upload").add("upload-1", saved);
        }
    }

    @Test
    public void uploadScreensReportComponentLoadErrors() throws Exception {
        // With both components gone, each upload screen gets a 404. The first one shows a toast
        // and disables sending; the screen opened from the menu shows a second toast and disables
        // both image buttons.
        JsonElement upload = components("upload").remove("upload-1"), multi = components("upload").remove("multi-1");
        try {
            MainActivity4 m = start("upload-1");
            waitFor(() -> "HTTP 404 Not Found".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(m.findViewById(R.id.uploadImageButton).isEnabled());
            openMenu(m, 3);
            waitFor(() -> ShadowToast.shownToastCount() == 2);
            assertFalse(m.findViewById(R.id.resource_upload_camera_button).isEnabled() || m.findViewById(R.id.resource_upload_gallery_button).isEnabled());
        } finally {
            components("upload").add("upload-1", upload);
            components("upload").add("multi-1", multi);
        }
    }

    @Test
    public void singleUploadChecksRunInOrder() throws Exception {
        MainActivity4 m = start("upload-1", ACCESS_FINE_LOCATION);
        waitFor(() -> !text(m, R.id.uploadImageContact).isEmpty());
        // Missing fields are reported one at a time in this order. Each click shows the toast for
        // the first gap, and the loop then fills exactly that field. Contact is cleared first
        // because it was prefilled.
        int[] steps = {R.string.resourceuploadfragment_select_image, R.string.resourceuploadfragment_insert_title,
                R.string.resourceuploadfragment_insert_contact, R.string.resourceuploadfragment_insert_comment};
        type(m, R.id.uploadImageContact, "");
        for (int i = 0; i < steps.length; i++) {
            click(m, R.id.uploadImageButton);
            assertEquals(m.getString(steps[i]), ShadowToast.getTextOfLatestToast());
            if (i == 0) jpeg(CameraHelper.createImageFile("upload-1"), 100, 80);
            if (i == 1) type(m, R.id.uploadImageTitle, "T");
            if (i == 2) type(m, R.id.uploadImageContact, "C");
            if (i == 3) type(m, R.id.uploadImageComment, "K");
        }
        // With the GPS option on and no fix yet, sending shows the unknown-position dialog instead
        // of uploading.
        click(m, R.id.resource_upload_gps);
        click(m, R.id.uploadImageButton);
        assertTrue(dialogShows(m.getString(R.string.resource_upload_gps_unknown)));
        ShadowDialog.getLatestDialog().dismiss();

        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(52.5);
        l.setLongitude(13.4);
        // After a simulated fix, the next send goes through with latitude 52.5 and longitude 13.4.
        shadowOf((LocationManager) m.getSystemService(LocationManager.class)).simulateLocation(l);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        click(m, R.id.uploadImageButton);
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // one recipient: no chooser
        waitFor(() -> portal().uploads.size() == 1);
        assertEquals("52.5|13.4|0", portal().uploads.get(0).get("latitude") + "|" + portal().uploads.get(0).get("longitude") + "|" + portal().uploads.get(0).get("recipientIndex"));
    }

    @Test
    public void cameraHelperSamplesAndTurnsByExif() throws Exception {
        File f = jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "a.jpg"), 2400, 1800);
        // A 2400x1800 source requested at 1200x900 decodes to exactly half size, while a 1000x1000
        // request keeps the full 2400x1800.
        Bitmap b = CameraHelper.decodeSampledBitmapFromStream(() -> new FileInputStream(f), 1200, 900);
        assertEquals("1200x900", b.getWidth() + "x" + b.getHeight());
        b = CameraHelper.decodeSampledBitmapFromStream(() -> new FileInputStream(f), 1000, 1000);
        assertEquals("2400x1800", b.getWidth() + "x" + b.getHeight());

        // EXIF orientation tags map to rotations as traced here: 1 to 0, 3 to 180, 8 to 270, 6 to
        // 90. The loop leaves tag 6 in the file.
        String[] tags = {"1", "3", "8", "6"};
        int[] turns = {0, 180, 270, 90};
        for (int i = 0; i < tags.length; i++) {
            ExifInterface e = new ExifInterface(f.getPath());
            e.setAttribute(ExifInterface.TAG_ORIENTATION, tags[i]);
            e.saveAttributes();
            assertEquals(turns[i], CameraHelper.getImageRotation(f.getPath()));
        }
        // Because tag 6 is left, processing turns the image by 90 degrees: the 2400x1800 file
        // comes back as 900x1200 and then reports no rotation.
        CameraHelper.processCameraResult(f, 1200, 900, 80);
        assertArrayEquals(new int[] {900, 1200}, size(f));
        assertEquals(0, CameraHelper.getImageRotation(f.getPath()));
    }
}
