/*
 * Builds a screen where the user takes or picks a photo, enters a title, contact and comment, can
 * attach a GPS position, and sends it all as one multipart upload. When the view is created, an
 * upload component is loaded for componentRef and posted on the event bus.
 * onEventMainThread(ResourceUploadComponent) stores it and applies its colors, labels, prefilled
 * values, image scaling settings and recipient list. Camera and gallery results are processed
 * through CameraHelper, and lastImageFile resolves the image that is previewed, checked before
 * sending and deleted after a successful upload. Permission grants, location fixes and upload
 * results arrive as event bus events handled on the main thread.
 */
package de.lorvenix.gba.component;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.tellavio.DialogClickCallback;
import de.tellavio.DialogHelperKt;
import de.tellavio.SingleSelectCallback;
import de.lorvenix.R;
import de.lorvenix.de.tellavio.api.chat.Tellavio;
import de.lorvenix.gba.GbaFragment;
import de.lorvenix.gba.component.map.MapLinkActivity;
import de.lorvenix.gba.event.CameraAccessGrantedEvent;
import de.lorvenix.gba.event.ExtStorageAccessGrantedEvent;
import de.lorvenix.gba.event.LocationUpdateEvent;
import de.lorvenix.gba.event.RequestLocationEvent;
import de.lorvenix.gba.event.UploadImageResult;
import de.lorvenix.gba.utils.CameraHelper;
import de.lorvenix.gba.utils.StringUtils;
import de.lorvenix.portal.dto.component.ResourceUploadComponent;

import io.paperdb.Paper;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import pub.devrel.easypermissions.EasyPermissions;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Screen fragment for one upload component; most work starts from view callbacks, activity results
 * or event bus handlers named onEventMainThread.
 */
public class ResourceUploadFragment extends GbaFragment {

    /**
     * Request codes for EasyPermissions and startActivityForResult; onActivityResult uses
     * GALLERY_RESULT and CAMERA_RESULT to tell the two image sources apart.
     */
    public static final int CAMERA_PERMISSION = 9765;
    static final int GALLERY_RESULT = 7654;
    static final int CAMERA_RESULT = 8976;
    public static final int EXT_STORAGE_PERMISSION = 9665;
    public static final int LOCATION_PERMISSION = 9865;
    private MenuItem helpMenuItem;
    private String helpPageUrl;
    private FloatingActionButton cameraButton;
    private FloatingActionButton imageSelectGalleryButton;
    private ResourceUploadComponent uploadComponent;
    private TextView labelCamera;
    private TextView labelGallery;
    private TextView checkSendLabel;
    private TextView uploadLabel;
    private Switch checkSendPosition;
    private EditText title;
    private EditText comment;
    private EditText contact;
    private String confirmMessage;
    /**
     * Sent as the recipient form field. It stays 0 unless the chooser dialog sets it, and it keeps
     * the last choice across uploads on this screen.
     */
    private int recipientIndex = 0;
    private ImageView backgroundImage;
    private FloatingActionButton uploadButton;
    private ImageView previewImage;
    /**
     * Both coordinates stay null until a LocationUpdateEvent arrives, and they are set together.
     * The upload click handler blocks sending with position while latitude is null.
     */
    private Double latitude = null;
    private Double longitude = null;
    /**
     * Defaults used for image processing until the component supplies its own values: 1200 wide,
     * 900 high and compression 90, passed to CameraHelper.
     */
    private Integer userScaleHeight = 900;
    private Integer userScaleWidth = 1200;
    private Integer userImageCompression = 90;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needed so that onCreateOptionsMenu runs and adds the hidden help item.
        setHasOptionsMenu(true);
        // The progress indicator is switched off when the component arrives or fails to load,
        // after an upload finishes, or after an upload fails.
        application.showGlobalProgress(true);

        backgroundImage = getView().findViewById(R.id.upload_background);
        previewImage = getView().findViewById(R.id.imagePreview);

        comment = getView().findViewById(R.id.uploadImageComment);
        title = getView().findViewById(R.id.uploadImageTitle);
        contact = getView().findViewById(R.id.uploadImageContact);

        // The app color is the fallback tint. Any failure to read or parse the menu text color is
        // swallowed and keeps that fallback.
        int tintColor = application.getAppColor();
        try {
            tintColor = Color.parseColor(application.getAppColorDTO().getAos_menuTextColor());
        } catch (Throwable e) {
        }

        cameraButton = getView().findViewById(R.id.resource_upload_camera_button);
        cameraButton.setBackgroundTintList(ColorStateList.valueOf(tintColor));
        // Tapping the camera button goes through the permission check in openCamera before any
        // camera intent is started.
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCamera();
            }
        });
        labelCamera = getView().findViewById(R.id.resource_upload_label_camera);
        labelCamera.setTextColor(tintColor);

        imageSelectGalleryButton = getView().findViewById(R.id.resource_upload_gallery_button);
        imageSelectGalleryButton.setBackgroundTintList(ColorStateList.valueOf(tintColor));
        imageSelectGalleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickImage();
            }
        });
        labelGallery = getView().findViewById(R.id.resource_upload_label_gallery);
        labelGallery.setTextColor(tintColor);

        checkSendPosition = getView().findViewById(R.id.resource_upload_gps);
        // Turning the switch on asks for a location fix, which arrives later as a
        // LocationUpdateEvent. Turning it off calls stopLocationTracking.
        checkSendPosition.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    requestLocation();
                } else {
                    stopLocationTracking();
                }
            }
        });
        checkSendLabel = getView().findViewById(R.id.resource_upload_gps_label);
        checkSendLabel.setTextColor(tintColor);

        uploadLabel = getView().findViewById(R.id.resource_upload_send_label);
        uploadLabel.setTextColor(tintColor);
        uploadButton = getView().findViewById(R.id.uploadImageButton);
        uploadButton.setBackgroundTintList(ColorStateList.valueOf(tintColor));
        uploadButton.setOnClickListener(new View.OnClickListener() {

            // The checks run in a fixed order: image file exists, then title, contact and comment
            // are not empty. The first failed check shows its toast and stops, so only one message
            // appears per tap.
            @Override
            public void onClick(View v) {

                if (!lastImageFile().exists()) {
                    application.showToast(getActivity(), getString(R.string.resourceuploadfragment_select_image), Gravity.BOTTOM);
                    return;
                }
                if (StringUtils.isEmpty(title.getText().toString())) {
                    application.showToast(getActivity(), getString(R.string.resourceuploadfragment_insert_title), Gravity.BOTTOM);
                    return;
                }
                if (StringUtils.isEmpty(contact.getText().toString())) {
                    application.showToast(getActivity(), getString(R.string.resourceuploadfragment_insert_contact), Gravity.BOTTOM);
                    return;
                }

                if (StringUtils.isEmpty(comment.getText().toString())) {
                    application.showToast(getActivity(), getString(R.string.resourceuploadfragment_insert_comment), Gravity.BOTTOM);
                    return;
                }

                // A position is required only when the switch is on. If no fix has arrived yet, an
                // info dialog is shown and nothing is sent.
                if (checkSendPosition.isChecked()) {
                    if (latitude == null) {
                        DialogHelperKt.showSingle(getActivity(),"Info", null, getString(R.string.resource_upload_gps_unknown), "OK", new DialogClickCallback() {
                            @Override
                            public void click(MaterialDialog dialog) {
                                dialog.dismiss();
                            }
                        });
                        return;
                    }
                }

                // With two or more recipients, the user picks one from the labels, listed in
                // recipient order. For example, picking the second of "A" and "B" sets
                // recipientIndex to 1 before doUpload runs. With one recipient, the upload starts
                // at once with the current index.
                if (uploadComponent.getRecipients().size() > 1) {
                    List<String> labels = new ArrayList<>();
                    for (ResourceUploadComponent.Recipient r : uploadComponent.getRecipients()) {
                        labels.add(r.label);
                    }
                    DialogHelperKt.showSingleChoiceDialog(getActivity(), uploadComponent.getRecipientChooserText(), null, "", labels, new SingleSelectCallback() {
                        @Override
                        public void selected(MaterialDialog dialog, int index, String text) {
                            recipientIndex = index;
                            doUpload();
                            dialog.dismiss();
                        }
                    });
                } else {
                    doUpload();
                }

            }
        });

    }

    /**
     * Sends the current image and form fields. The button stays disabled until the callback
     * succeeds or fails, which blocks double sends while a request is running.
     */
    private void doUpload() {

        application.showGlobalProgress(true);
        uploadButton.setEnabled(false);

        // The image goes in a part named "file" with the filename "upload.jpg" and type image/jpg.
        // Its body is the file returned by lastImageFile at this moment.
        MultipartBody.Part imagePart = MultipartBody.Part.createFormData("file", "upload.jpg", RequestBody.create(MediaType.parse("image/jpg"), lastImageFile()));
        RequestBody bodyComment = RequestBody.create(MultipartBody.FORM, comment.getText().toString());
        RequestBody bodyContact = RequestBody.create(MultipartBody.FORM, contact.getText().toString());
        RequestBody bodyTitle = RequestBody.create(MultipartBody.FORM, title.getText().toString());
        // Empty coordinate fields are the default, so the request carries both fields even when no
        // position is attached.
        RequestBody bodyLatitude = RequestBody.create(MultipartBody.FORM, "");
        RequestBody bodyLongitude = RequestBody.create(MultipartBody.FORM, "");
        String ref = uploadComponent.getComponentRef();
        // A missing component reference is sent as an empty string.
        if (ref == null) {
            ref = "";
        }
        RequestBody componentRef = RequestBody.create(MultipartBody.FORM, ref);
        RequestBody bodyComponentId = RequestBody.create(MultipartBody.FORM, uploadComponent.getId());
        RequestBody recipientIndexBody = RequestBody.create(MultipartBody.FORM, String.valueOf(recipientIndex));

        // Here latitude is known to be non-null because the click handler already checked it.
        // longitude is set in the same event, so it is filled too.
        if (checkSendPosition.isChecked()) {
            bodyLatitude = RequestBody.create(MultipartBody.FORM, latitude.toString());
            bodyLongitude = RequestBody.create(MultipartBody.FORM, longitude.toString());
        }

        // The arguments follow the API method's parameter order: image, comment, contact, title,
        // latitude, longitude, reference, component id and recipient index.
        Call<ResponseBody> uploadCall = Tellavio.getTellavioAPI().uploadImage(imagePart,bodyComment,bodyContact,bodyTitle,bodyLatitude, bodyLongitude, componentRef, bodyComponentId, recipientIndexBody);

        uploadCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Only a success status counts as done: the form is cleared and the image file is
                // deleted. An error status is reported like a failed call.
                if (response.isSuccessful()) {
                    showUploadConfirmMessage();
                } else {
                    onFailure(call, new HttpException(response));
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Shows the exception message. For an error status this is the HttpException built
                // in onResponse. Progress is cleared and the button re-enabled so the user can
                // retry.
                application.showToast(getActivity(),t.getMessage(),Gravity.CENTER);
                application.showGlobalProgress(false);
                uploadButton.setEnabled(true);
            }
        });
    }

    /**
     * Needs only external storage write permission. Without it, the permission is requested with
     * EXT_STORAGE_PERMISSION, and the ExtStorageAccessGrantedEvent handler calls this method
     * again.
     */
    private void pickImage() {


        if (EasyPermissions.hasPermissions(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Intent intent = CameraHelper.createGalleryIntent(componentRef);
            // This flag is set before leaving for another activity and cleared again at the start
            // of onActivityResult.
            application.setActivityStarted(true);
            startActivityForResult(intent, GALLERY_RESULT);

        } else {
            EasyPermissions.requestPermissions(getActivity(), getString(R.string.resourceuploadfragment_camera_rationale),
                    EXT_STORAGE_PERMISSION, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

    }

    /**
     * Needs both camera and storage permission; a missing one triggers a request with
     * CAMERA_PERMISSION. The CameraAccessGrantedEvent handler then retries.
     */
    private void openCamera() {
        if (EasyPermissions.hasPermissions(getActivity(), android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            File targetFile = CameraHelper.createImageFile(componentRef);
            // The camera app gets a content URI from FileProvider, with the package name plus
            // ".fileprovider" as authority, so it can write into the target file.
            Uri uri = FileProvider.getUriForFile(this.getActivity(), application.getPackageName()+ ".fileprovider", targetFile);

            Intent i = CameraHelper.createCameraIntent(componentRef, uri);
            application.setActivityStarted(true);
            startActivityForResult(i, CAMERA_RESULT);

        } else {
            EasyPermissions.requestPermissions(getActivity(), getString(R.string.resourceuploadfragment_camera_rationale),
                    CAMERA_PERMISSION, android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    private void stopLocationTracking() {
    }

    /**
     * With permission granted, a RequestLocationEvent is posted and the fix comes back as a
     * LocationUpdateEvent. Otherwise the fine location permission is requested with
     * LOCATION_PERMISSION.
     */
    private void requestLocation() {

        if (EasyPermissions.hasPermissions(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            application.getEventBus().post(new RequestLocationEvent());
        } else {
            EasyPermissions.requestPermissions(getActivity(), "Um den aktuellen Standort zu übertragen, wird Zugriff auf den Standort benötigt",
                    LOCATION_PERMISSION, android.Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }

    /**
     * Grant events can arrive while the fragment is not attached. The isAdded guard keeps
     * openCamera from running without an activity.
     */
    public void onEventMainThread(CameraAccessGrantedEvent result) {
        if (!isAdded()) {
            return;
        }
        openCamera();
    }

    public void onEventMainThread(ExtStorageAccessGrantedEvent result) {
        if (!isAdded()) {
            return;
        }
        pickImage();
    }

    /**
     * The path is looked up through Paper on every call rather than cached. Preview, validation,
     * upload and deletion therefore all act on the file current at call time.
     */
    private File lastImageFile() {
        String path = Paper.get(componentRef, "first.jpg");
        return new File(path);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Portrait orientation is requested again on every resume.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The preview is reloaded only if the file exists. After a successful upload deletes it,
        // returning to the screen shows no old image.
        if (lastImageFile().exists()) {
            Glide.with(this).load(lastImageFile()).into(previewImage);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The response is not applied here but posted on the event bus.
        // onEventMainThread(ResourceUploadComponent) is where the screen is configured.
        Tellavio.getTellavioAPI().loadResourceUploadComponent(componentRef).enqueue(new Callback<ResourceUploadComponent>() {


            @Override
            public void onResponse(Call<ResourceUploadComponent> call, Response<ResourceUploadComponent> response) {
                // Only a success status has a body for the ResourceUploadComponent handler; an
                // error status is reported like a failed call.
                if (response.isSuccessful()) {
                    application.getEventBus().post(response.body());
                } else {
                    onFailure(call, new HttpException(response));
                }
            }

            @Override
            public void onFailure(Call<ResourceUploadComponent> call, Throwable t) {
                // Without the component there is nothing to upload to.
                application.showGlobalProgress(false);
                application.showToast(getActivity(), t.getMessage(), Gravity.CENTER);
                // Without the component there is nothing to upload to, so the send button stays
                // disabled.
                uploadButton.setEnabled(false);
            }
        });
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The help item starts hidden and becomes visible only once a component with a help URL is
        // present. The component handler calls invalidateOptionsMenu so this method runs again.
        if (uploadComponent != null && StringUtils.isNotEmpty(uploadComponent.getHtmlHelpUrl())) {
            helpMenuItem.setVisible(true);
        }

    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {

        helpMenuItem = menu.add(getString(R.string.resourceuploadfragment_menu_info));
        helpMenuItem.setIcon(R.drawable.ic_info_outline_white_48dp);
        if (application.isInvertedIcons()) {
            helpMenuItem.setIcon(R.drawable.outline_info_black_48dp);
        }
        helpMenuItem.setCheckable(false);
        helpMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        helpMenuItem.setVisible(false);
        helpMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Opens MapLinkActivity with the help URL as the "link" extra and request code
                // 200. Returning false does not consume the click.
                final Intent i = new Intent(getActivity(), MapLinkActivity.class);
                i.putExtra("link", helpPageUrl);
                startActivityForResult(i, 200);
                return false;
            }
        });


        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.photo_upload, container, false);
    }

    /**
     * The component is stored before the isAdded check. Even when the fragment is detached, later
     * uploads and the menu still see it.
     */
    public void onEventMainThread(ResourceUploadComponent result) {

        uploadComponent = result;

        if (!isAdded()) {
            return;
        }

        application.showGlobalProgress(false);

        if (StringUtils.isNotBlank(result.getBackgroundColor())) {
            // A color string that cannot be parsed leaves the background as it is.
            try {
                getActivity().findViewById(R.id.resource_upload_root_view).setBackgroundColor(Color.parseColor(result.getBackgroundColor()));
            } catch (Throwable e) {
            }
        }
        // One button color is applied to buttons, labels and the switch. A string that does not
        // parse throws inside parseColor before any view is changed, so the earlier tint stays in
        // place.
        if (StringUtils.isNotBlank(result.getButtonTextColor())) {
            try {
                final int textColor = Color.parseColor(result.getButtonTextColor());

                cameraButton.setBackgroundTintList(ColorStateList.valueOf(textColor));
                imageSelectGalleryButton.setBackgroundTintList(ColorStateList.valueOf(textColor));
                labelCamera.setTextColor(textColor);
                labelGallery.setTextColor(textColor);
                checkSendLabel.setTextColor(textColor);
                checkSendPosition.setTextColor(textColor);
                checkSendPosition.setBackgroundTintList(ColorStateList.valueOf(textColor));
                uploadLabel.setTextColor(textColor);
                uploadButton.setBackgroundTintList(ColorStateList.valueOf(textColor));
            } catch (Throwable e) {
            }
        }



        // Blank fields in the component leave the layout's defaults as they are, one field at a
        // time.
        if (StringUtils.isNotBlank(result.getBackgroundImageUrl())) {
            application.getImageLoader().load(backgroundImage, uploadComponent.getBackgroundImageUrl(), false);
        }

        if (StringUtils.isNotBlank(result.getChooseCameraLabel())) {
            labelCamera.setText(result.getChooseCameraLabel());
        }
        if (StringUtils.isNotBlank(result.getChooseLibraryLabel())) {
            labelGallery.setText(result.getChooseLibraryLabel());
        }
        if (StringUtils.isNotBlank(result.getUploadLabel())) {
            uploadLabel.setText(result.getUploadLabel());
        }
        if (StringUtils.isNotBlank(result.getHtmlHelpUrl())) {
            helpPageUrl = result.getHtmlHelpUrl();
        }
        if (StringUtils.isNotBlank(result.getTitleLabel())) {
            title.setHint(result.getTitleLabel());
        }
        // The profile name is put into the title field as text, while the title label above only
        // sets the hint.
        if (StringUtils.isNotBlank(result.getProfileName())) {
            title.setText(result.getProfileName());
        }
        if (StringUtils.isNotBlank(result.getContactLabel())) {
            contact.setHint(result.getContactLabel());
        }
        if (StringUtils.isNotBlank(result.getCommentLabel())) {
            comment.setHint(result.getCommentLabel());
        }

        // A null value keeps the current setting. For example, a component giving only height 600
        // results in 1200 by 600 at compression 90.
        if (result.getImageScaleHeight()!= null) {
            userScaleHeight = result.getImageScaleHeight();
        }
        if (result.getImageScaleWidth() != null) {
            userScaleWidth = result.getImageScaleWidth();
        }
        if (result.getImageCompression() != null) {
            userImageCompression = result.getImageCompression();
        }

        // INVISIBLE hides the switch and its label but keeps their space in the layout.
        if (result.isGeoTracking()) {
            checkSendPosition.setVisibility(View.VISIBLE);
            checkSendLabel.setVisibility(View.VISIBLE);
        } else {
            checkSendPosition.setVisibility(View.INVISIBLE);
            checkSendLabel.setVisibility(View.INVISIBLE);
        }

        // The contact saved after an earlier successful upload is read second, so it overrides the
        // profile e-mail.
        if (StringUtils.isNotEmpty(result.getProfileEMail())) {
            contact.setText(result.getProfileEMail());
        }
        String profilContact = Paper.book(componentRef).read("contact");
        if (profilContact != null) {
            contact.setText(profilContact);
        }

        // May be null; showUploadConfirmMessage then falls back to a string resource.
        confirmMessage = result.getConfirmtext();

        // Rebuilds the options menu so onPrepareOptionsMenu can show the help item.
        getActivity().invalidateOptionsMenu();

    }

    /**
     * The started flag is cleared for every result. Any exception while copying or processing an
     * image is caught and logged, so the screen stays open.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        application.setActivityStarted(false);

        try {
            if (requestCode == GALLERY_RESULT) {

                // The picked content is first copied into a local file. The stream provider below
                // can then open a fresh stream from that copy each time it is asked.
                final File original = CameraHelper.createImageFile(componentRef);
                org.apache.commons.io.FileUtils.copyInputStreamToFile(application.getContentResolver().openInputStream(data.getData()), original);

                CameraHelper.StreamProvider inputStreamProvider = new CameraHelper.StreamProvider() {
                    @Override
                    public InputStream getInputStream() throws Exception {
                        return org.apache.commons.io.FileUtils.openInputStream(original);
                    }
                };

                // A non-zero rotation is applied with a matrix. For example, 90 turns a 1200 by
                // 900 bitmap into 900 by 1200.
                int rotation = CameraHelper.getImageRotation(original.getAbsolutePath());
                Bitmap bitmap = CameraHelper.decodeSampledBitmapFromStream(inputStreamProvider, userScaleWidth, userScaleHeight);
                if (rotation != 0) {
                    Matrix matrix = new Matrix();
                    matrix.preRotate(rotation);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                }
                // The scaled and rotated bitmap is written with the configured compression into
                // the file from createImageFile.
                CameraHelper.compressToFile(bitmap, CameraHelper.createImageFile(componentRef), userImageCompression);
            }
            if (requestCode == CAMERA_RESULT) {
                // A camera image is processed in place in the file lastImageFile returns, using
                // the same size and compression settings.
                CameraHelper.processCameraResult(lastImageFile(), userScaleWidth, userScaleHeight, userImageCompression);
            }
        } catch (Exception e) {
            Log.e(ResourceUploadFragment.class.getSimpleName(), "problem", e);
        }

    }


    /**
     * Upload results posted on the event bus lead to the same confirmation and reset as a direct
     * successful response.
     */
    public void onEventMainThread(UploadImageResult result) {
        showUploadConfirmMessage();
    }

    /**
     * Finishes a successful upload: progress is cleared, the button re-enabled, the confirmation
     * shown and the image file deleted.
     */
    private void showUploadConfirmMessage() {
        application.showGlobalProgress(false);
        uploadButton.setEnabled(true);

        // Read from the application, since the screen may have been left while the upload ran.
        if (confirmMessage == null) {
            confirmMessage = application.getString(R.string.resourceuploadfragment_confirm);
        }
        application.showToast(getActivity(), confirmMessage, Gravity.CENTER);

        org.apache.commons.io.FileUtils.deleteQuietly(lastImageFile());
        // The preview, title and comment are reset for a new upload, while the contact text is
        // kept.
        previewImage.setImageDrawable(null);

        comment.setText("");
        title.setText("");

        // The contact is saved under componentRef, and the component handler prefills it on the
        // next visit.
        Paper.book(componentRef).write("contact", contact.getText().toString());
    }

    /**
     * A fix is ignored while the fragment is detached. Otherwise it replaces both coordinates and
     * confirms with a toast.
     */
    public void onEventMainThread(LocationUpdateEvent event) {
        if (!isAdded()) {
            return;
        }
        application.showToast(getActivity(), "Position bestimmt", Gravity.CENTER);
        latitude = event.location.getLatitude();
        longitude = event.location.getLongitude();
    }

}
