package de.lorvenix.gba.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import io.paperdb.Paper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Image files of the components in the cache folder, the camera and gallery intents, and the
 * scaling, turning and compressing of the pictures before they are uploaded.
 */
public class CameraHelper {

    /**
     * Set by init; createImageFile throws NullPointerException until then.
     */
    private static Context context;

    public interface StreamProvider {
        InputStream getInputStream() throws Exception;
    }

    public static void init(Context appContext) {
        context = appContext;
    }

    /**
     * The component's image file; its path is kept in Paper's default book under the component
     * ref.
     */
    public static File createImageFile(String ref) {
        // One folder per ref, so each ref has a single image.jpg and every new picture overwrites
        // the last.
        File dir = new File(context.getCacheDir(), ref);
        dir.mkdirs();
        File file = new File(dir, "image.jpg");
        // Written on every call; for ref "webview" the path is cacheDir/webview/image.jpg.
        Paper.book().write(ref, file.getAbsolutePath());
        return file;
    }

    public static Intent createCameraIntent(String ref, Uri target) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app writes into target; the grant flags let it use a content URI.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, target);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    public static Intent createGalleryIntent(String ref) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Any image type; the answer's data is the URI of the picked item.
        intent.setType("image/*");
        return intent;
    }

    /**
     * Rewrites the camera's picture in its file: scaled down to the bounds, turned upright and
     * compressed.
     */
    public static void processCameraResult(final File file, int width, int height, int quality) throws Exception {
        // Read before the file is overwritten: the rewritten JPEG carries no EXIF, so the turn is
        // applied only once.
        int rotation = getImageRotation(file.getAbsolutePath());
        Bitmap bitmap = decodeSampledBitmapFromStream(() -> new FileInputStream(file), width, height);
        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.preRotate(rotation);
            // Filtered turn; 90 and 270 swap width and height.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        compressToFile(bitmap, file, quality);
    }

    /**
     * The clockwise turn in degrees that the picture's EXIF orientation asks for.
     */
    public static int getImageRotation(String path) throws IOException {
        // A missing tag counts as normal; mirrored orientations also give 0.
        switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Decodes with the largest power-of-two sample size that keeps both sides at least as large
     * as the requested ones.
     */
    public static Bitmap decodeSampledBitmapFromStream(StreamProvider provider, int reqWidth, int reqHeight) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // First pass reads only the size; the stream is opened twice because it cannot be rewound.
        options.inJustDecodeBounds = true;
        try (InputStream in = provider.getInputStream()) {
            BitmapFactory.decodeStream(in, null, options);
        }
        int sampleSize = 1;
        // Both bounds must be above 0. E.g. 4000x3000 for 1000x1000: size 2 gives 2000x1500, while
        // 4 would give 750 in height.
        while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        try (InputStream in = provider.getInputStream()) {
            // Null when BitmapFactory cannot decode the data.
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    public static void compressToFile(Bitmap bitmap, File file, int quality) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            // quality runs from 0 to 100, as Bitmap.compress takes it.
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
    }
}
