// Stand-in for the image cropper library, which no registry serves here: only the picker start
// that the app calls, handing over to the system's image picker.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;

public final class CropImage {

    public static final int PICK_IMAGE_CHOOSER_REQUEST_CODE = 2335;

    public static void startPickImageActivity(Activity activity) {
        // Unlike the library's chooser, which also offers camera apps, this starts only a plain
        // content picker.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(intent, PICK_IMAGE_CHOOSER_REQUEST_CODE);
    }
}
