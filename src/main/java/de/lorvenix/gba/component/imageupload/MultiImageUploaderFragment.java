/*
 * Lets the user collect several photos from the camera or gallery, show them in a swipeable pager
 * and send each one to the server as its own multipart request with title, contact, comment, an
 * optional position and a recipient index. onViewCreated wires the controls and starts an
 * asynchronous load of the upload configuration. The event bus delivers it to
 * onEventMainThread(ResourceUploadComponent), which styles the screen and sets the scale,
 * compression and image-limit values. Camera and gallery results come back through
 * onActivityResult, are downscaled and recompressed into a cache file, and are then added to
 * imageList by appendImageToSlider. The upload button validates the fields and may ask for a
 * recipient. It then posts a StartUploadEvent, whose handler calls doUpload once per list entry.
 */
package de.lorvenix.gba.component.imageupload;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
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
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.FileProvider;
import androidx.viewpager2.widget.CompositePageTransformer;
import androidx.viewpager2.widget.MarginPageTransformer;
import androidx.viewpager2.widget.ViewPager2;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator;

import de.tellavio.DialogClickCallback;
import de.tellavio.DialogHelperKt;
import de.tellavio.SingleSelectCallback;
import de.lorvenix.R;
import de.lorvenix.de.tellavio.api.chat.Tellavio;
import de.lorvenix.gba.GbaFragment;
import de.lorvenix.gba.component.ResourceUploadFragment;
import de.lorvenix.gba.component.map.MapLinkActivity;
import de.lorvenix.gba.event.LocationUpdateEvent;
import de.lorvenix.gba.event.RequestLocationEvent;
import de.lorvenix.gba.event.StopLocationTrackingEvent;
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

import org.apache.commons.io.FileUtils;

import pub.devrel.easypermissions.EasyPermissions;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class MultiImageUploaderFragment extends GbaFragment {

    /**
     * The two *_RESULT codes are compared in onActivityResult to tell a gallery pick from a camera
     * shot. The *_PERMISSION codes are only handed to EasyPermissions.requestPermissions in this
     * class.
     */
    static final int CAMERA_PERMISSION = 9765;
    static final int CAMERA_RESULT = 8976;
    static final int EXT_STORAGE_PERMISSION = 9665;
    static final int GALLERY_RESULT = 7654;
    static final int LOCATION_PERMISSION = 9865;

    /**
     * main data object
     */
    ResourceUploadComponent uploadComponent;
    /**
     * url to html help text
     */
    String helpPageUrl;
    /**
     * image upload scale height
     */
    Integer userScaleHeight = 900;
    /**
     * image upload scale width
     */
    Integer userScaleWidth = 1200;
    /**
     * JPEG compression rate
     */
    Integer userImageCompression = 90;
    /**
     * theme color
     */
    int color;
    /**
     * text to show when upload is finished
     */
    String confirmMessage;
    /**
     * geolocation coords
     */
    Double latitude = null;
    /**
     * Set together with latitude in onEventMainThread(LocationUpdateEvent) and not reset anywhere
     * here, so a fix stays in place after the switch is turned off. The upload click handler tests
     * only latitude for null, which is enough because both are assigned in the same handler.
     */
    Double longitude = null;
    /**
     * index of selected recipient
     */
    int recipientIndex = 0;

    /**
     * All view references below are bound in onViewCreated. The event handlers and click listeners
     * write to them directly, so they assume the view has been created.
     */
    EditText title;
    EditText comment;
    EditText contact;
    ProgressBar progressBar;
    ImageView backgroundImage;
    TextView checkSendLabel;
    TextView uploadLabel;
    TextView labelCamera;
    TextView labelGallery;
    SwitchCompat checkSendPosition;
    FloatingActionButton cameraButton;
    FloatingActionButton imageSelectGalleryButton;
    FloatingActionButton uploadButton;
    FloatingActionButton deleteImageButton;
    ViewPager2 viewPager;
    WormDotsIndicator indicator;
    /**
     * Created hidden in onCreateOptionsMenu. It is made visible only in onPrepareOptionsMenu, once
     * uploadComponent carries a non-empty help URL.
     */
    MenuItem helpMenuItem;
    /**
     * The list is never empty while the view exists. When no image is chosen it holds a single
     * ImageItem with a null file, which acts as the placeholder page. appendImageToSlider and
     * deleteCurrentImage rely on this. The list outlives a recreated view, with its images.
     */
    List<ImageItem> imageList = new ArrayList<>();

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this flag the framework would not call onCreateOptionsMenu, and the help item
        // would never exist.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // This seeds the placeholder page, once; a recreated view keeps the chosen images.
        if (imageList.isEmpty()) {
            imageList.add(new ImageItem(null));
        }
        // The pager is not set up here. Its adapter is attached in onViewCreated over the same
        // imageList instance.
        return inflater.inflate(R.layout.multi_photo_uploader, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        backgroundImage = view.findViewById(R.id.upload_background);

        cameraButton = view.findViewById(R.id.resource_upload_camera_button);
        // First tinted with the color field. If the loaded component has a parseable button text
        // color, onEventMainThread(ResourceUploadComponent) overwrites this tint.
        cameraButton.setBackgroundTintList(ColorStateList.valueOf(color));
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                openCamera();
            }
        });

        labelCamera = view.findViewById(R.id.resource_upload_label_camera);
        labelCamera.setTextColor(color);

        imageSelectGalleryButton = view.findViewById(R.id.resource_upload_gallery_button);
        imageSelectGalleryButton.setBackgroundTintList(ColorStateList.valueOf(color));
        imageSelectGalleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                pickImage();
            }
        });

        labelGallery = view.findViewById(R.id.resource_upload_label_gallery);
        labelGallery.setTextColor(color);

        checkSendPosition = view.findViewById(R.id.resource_upload_gps);
        // Turning the switch on may only start a permission request, with no location yet. Turning
        // it off stops tracking but keeps any latitude and longitude already received.
        checkSendPosition.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {

                if (isChecked) {
                    requestLocation();
                } else {
                    stopLocationTracking();
                }
            }
        });

        deleteImageButton = view.findViewById(R.id.deleteImageButton);
        deleteImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                deleteCurrentImage();
            }
        });

        title = view.findViewById(R.id.uploadImageTitle);
        comment = view.findViewById(R.id.uploadImageComment);
        contact = view.findViewById(R.id.uploadImageContact);
        checkSendLabel = view.findViewById(R.id.resource_upload_gps_label);
        uploadLabel = view.findViewById(R.id.resource_upload_send_label);
        uploadButton = view.findViewById(R.id.uploadImageButton);
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // The checks run in a fixed order: title, contact, comment, then position. The
                // first failing one shows its message and stops, so with title "A" and an empty
                // contact only the contact toast appears and the comment is not examined.
                if (StringUtils.isEmpty(title.getText().toString())) {
                    application.showToast(getActivity(),
                            getString(R.string.resourceuploadfragment_insert_title),
                            Gravity.BOTTOM);
                } else if (StringUtils.isEmpty(contact.getText().toString())) {
                    application.showToast(getActivity(),
                            getString(R.string.resourceuploadfragment_insert_contact),
                            Gravity.BOTTOM);
                } else if (StringUtils.isEmpty(comment.getText().toString())) {
                    application.showToast(getActivity(),
                            getString(R.string.resourceuploadfragment_insert_comment),
                            Gravity.BOTTOM);
                } else if (checkSendPosition.isChecked() && latitude == null) {
                    DialogHelperKt.showSingle(getActivity(),
                            "Info",
                            null,
                            getString(R.string.resource_upload_gps_unknown),
                            "OK",
                            new DialogClickCallback() {
                                @Override
                                public void click(final MaterialDialog dialog) {

                                    dialog.dismiss();
                                }
                            });
                } else {

                    // check recipients
                    if (uploadComponent.getRecipients().size() > 1) {

                        // Dialog entries follow the order of getRecipients(), so the selected
                        // index maps straight back to that list. Choosing the second of three
                        // recipients stores 1, which doUpload sends as the recipient index field.
                        final List<String> items = new ArrayList<>();

                        for (ResourceUploadComponent.Recipient recipient : uploadComponent.getRecipients()) {
                            items.add(recipient.label);
                        }

                        DialogHelperKt.showSingleChoiceDialog(getActivity(),
                                uploadComponent.getRecipientChooserText(),
                                null,
                                "",
                                items,
                                new SingleSelectCallback() {
                                    @Override
                                    public void selected(final MaterialDialog dialog, final int index,
                                                         final String text) {

                                        recipientIndex = index;
                                        dialog.dismiss();

                                        // The upload starts only from inside the selection
                                        // callback, so it runs after a recipient has been chosen.
                                        application.getEventBus().post(new StartUploadEvent());
                                    }
                                });

                    } else {
                        // With one recipient or none, recipientIndex keeps its current value,
                        // which starts at 0 or is the one chosen in an earlier dialog.
                        application.getEventBus().post(new StartUploadEvent());

                    }
                } // end checkrecipients

            }
        });

        // Stays disabled until appendImageToSlider adds a real image, so the placeholder page
        // alone cannot be sent.
        uploadButton.setEnabled(false);
        progressBar = view.findViewById(R.id.uploadProgress);

        // The component loads asynchronously. The result is posted to the event bus and applied in
        // onEventMainThread(ResourceUploadComponent). A failed load is reported and turns off the
        // camera and gallery buttons, as no image can be handled without uploadComponent.
        Tellavio.getTellavioAPI().loadResourceUploadComponent(componentRef).enqueue(new Callback<ResourceUploadComponent>() {
            @Override
            public void onResponse(final Call<ResourceUploadComponent> call,
                                   final Response<ResourceUploadComponent> response) {

                // body() is null for a non-2xx response, which is reported like a failed call.
                if (response.isSuccessful()) {
                    application.getEventBus().post(response.body());
                } else {
                    onFailure(call, new HttpException(response));
                }
            }

            @Override
            public void onFailure(final Call<ResourceUploadComponent> call, final Throwable t) {

                // The camera and gallery buttons are turned off because checkImageLimit and the
                // image scaling read values that only the loaded component supplies.
                application.showToast(getActivity(), t.getMessage(), Gravity.CENTER);
                cameraButton.setEnabled(false);
                imageSelectGalleryButton.setEnabled(false);
            }
        });

        viewPager = view.findViewById(R.id.imagesViewPager);
        // The adapter wraps the shared imageList. appendImageToSlider and deleteCurrentImage
        // change the list and then install a fresh adapter rather than notifying this one.
        ImagePagerAdapter adapter = new ImagePagerAdapter(imageList);
        viewPager.setAdapter(adapter);

        // You need to retain one page on each side so that the next and previous items are visible
        viewPager.setOffscreenPageLimit(2);

        // let the neighbouring pages show beside the current one
        viewPager.setClipToPadding(false);
        viewPager.setClipChildren(false);
        // The first child of a ViewPager2 is its internal RecyclerView, and overscroll effects are
        // set on that child.
        viewPager.getChildAt(0).setOverScrollMode(View.OVER_SCROLL_NEVER);

        CompositePageTransformer compositePageTransformer = new CompositePageTransformer();
        // Adds a 40 pixel gap between neighbouring pages. The value is in pixels, not dp.
        compositePageTransformer.addTransformer(new MarginPageTransformer(40));
        compositePageTransformer.addTransformer(new ViewPager2.PageTransformer() {
            @Override
            public void transformPage(final View page, final float position) {

                // Shrinks pages vertically as they move off centre. At position 0 the scale is
                // 1.0, a neighbour at position 1 gets 0.85, a page halfway across at 0.5 gets
                // 0.925, and at position 2 r is -1, giving 0.7.
                float r = 1 - Math.abs(position);
                page.setScaleY(0.85f + r * 0.15f);
            }
        });
        viewPager.setPageTransformer(compositePageTransformer);

        indicator = view.findViewById(R.id.mainCardsPagerIndicator);
        // The dots stay hidden while the list holds one entry. appendImageToSlider shows them once
        // there are at least two.
        indicator.setVisibility(View.INVISIBLE);


    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {

        super.onPrepareOptionsMenu(menu);
        // This runs again after invalidateOptionsMenu in the component handler, which is when
        // uploadComponent first becomes non-null.
        if (uploadComponent != null && StringUtils.isNotEmpty(uploadComponent.getHtmlHelpUrl())) {
            helpMenuItem.setVisible(true);
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {

        // The item is added in code rather than from a menu resource. When the application uses
        // inverted icons, the second setIcon replaces the default white icon with the black one.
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
            public boolean onMenuItemClick(final MenuItem item) {

                // Opens the help page through MapLinkActivity, passing helpPageUrl as the "link"
                // extra. onActivityResult only clears the activity-started flag for request code
                // 200. Returning false does not consume the click.
                Intent i = new Intent(getActivity(), MapLinkActivity.class);
                i.putExtra("link", helpPageUrl);
                startActivityForResult(i, 200);
                return false;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    private void deleteCurrentImage() {

        // Removes whatever page is shown. With images [a, b, c] and page 1 current, b is removed
        // and two images remain, so the indicator stays visible.
        int position = viewPager.getCurrentItem();
        imageList.remove(position);
        // Removing the last real image re-creates the placeholder so the list is never empty. The
        // delete and upload buttons are then hidden or disabled to match.
        if (imageList.size() == 0) {
            imageList.add(new ImageItem(null));
            deleteImageButton.setVisibility(View.INVISIBLE);
            // only the empty placeholder is left, nothing to upload
            uploadButton.setEnabled(false);
        }
        // A fresh adapter is installed instead of notifying the old one, and the indicator is
        // re-bound to it.
        viewPager.setAdapter(new ImagePagerAdapter(imageList));
        indicator.setViewPager2(viewPager);
        if (imageList.size() == 1) {
            indicator.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Android's baseline density is 160 dpi, so px = dp × densityDpi / 160. For example, 3 dp on a
     * 480 dpi screen gives 3 × 3 = 9 px, and 8 dp gives 24 px.
     */
    public static float convertDpToPixel(float dp, Context context) {

        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return dp * (metrics.densityDpi / 160f);
    }

    /**
     * The inverse of convertDpToPixel: 9 px on a 480 dpi screen gives 9 / 3 = 3 dp.
     */
    public static float convertPixelsToDp(float px, Context context) {

        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return px / (metrics.densityDpi / 160f);
    }

    /**
     * Builds one multipart request for a single image file. The text parts take the current title,
     * contact and comment, so every image of a batch carries the same values, read before
     * showUploadConfirmMessage clears them.
     */
    private void doUpload(final int nr, final int max, final File imageFileToUpload) {

        // create upload file as multipart
        MultipartBody.Part filePart = MultipartBody.Part.createFormData("file", imageFileToUpload.getName(),
                                                                        RequestBody
                                                                                .create(MediaType.parse("image/jpg"),
                                                                                        imageFileToUpload));

        RequestBody commentBody = RequestBody.create(MultipartBody.FORM, comment.getText().toString());
        RequestBody contactBody = RequestBody.create(MultipartBody.FORM, contact.getText().toString());
        RequestBody titleBody = RequestBody.create(MultipartBody.FORM,
                                                   title.getText().toString()
        );
        // Both coordinates are sent as empty strings unless the position switch is checked, so the
        // server always receives the two fields.
        RequestBody latitudeBody = RequestBody.create(MultipartBody.FORM, "");
        RequestBody longitudeBody = RequestBody.create(MultipartBody.FORM, "");
        // A null component reference is sent as an empty string rather than being left out.
        String form = uploadComponent.getComponentRef();
        if (form == null) {
            form = "";
        }
        RequestBody formBody = RequestBody.create(MultipartBody.FORM, form);
        RequestBody idBody = RequestBody.create(MultipartBody.FORM, uploadComponent.getId());
        RequestBody recipientIndexBody = RequestBody.create(MultipartBody.FORM, String.valueOf(recipientIndex));

        // The click handler has already refused to start an upload while this switch is on and
        // latitude is null, so both values are set here.
        if (checkSendPosition.isChecked()) {

            latitudeBody = RequestBody.create(MultipartBody.FORM, latitude.toString());
            longitudeBody = RequestBody.create(MultipartBody.FORM, longitude.toString());
        }

        Call<ResponseBody> call =
                Tellavio.getTellavioAPI().uploadImage(filePart, commentBody, contactBody, titleBody, latitudeBody,
                                                  longitudeBody, formBody, idBody, recipientIndexBody);


        // Requests run asynchronously and the success response is ignored. Only failures and error
        // statuses are reported, one toast per failing image.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(final Call<ResponseBody> call, final Response<ResponseBody> response) {

                if (!response.isSuccessful()) {
                    onFailure(call, new HttpException(response));
                }
            }
            @Override
            public void onFailure(final Call<ResponseBody> call, final Throwable t) {

                application.showToast(getActivity(), t.getMessage(), Gravity.CENTER);
            }
        });
    }

    /**
     * Starts the upload of every image in the list. doUpload only enqueues each request, so this
     * loop returns at once. The progress, confirmation toast and field reset therefore happen
     * before any server response has arrived.
     */
    public void onEventMainThread(final StartUploadEvent event) {
        showProgressbar();
        // The counter starts at 1 before each call, so after the k-th image the bar reads k out of
        // the list size set by showProgressbar. Three images give progress 1, 2 and 3.
        int i = 0;
        // If the list holds only the null placeholder, a null file reaches doUpload. The upload
        // button stays disabled in that state.
        for (ImageItem imageItem : imageList) {
            i++;
            doUpload(i, imageList.size(), imageItem.getLocalImageFile());
            progressBar.setProgress(i);
        }
        // showUploadConfirmMessage clears title and comment and stores the contact.
        // hideProgressbar then restores the upload button.
        showUploadConfirmMessage();
        hideProgressbar();
    }

    public void onEventMainThread(final ResourceUploadComponent resuploadComp) {

        // The component is stored before the isAdded check, so doUpload and checkImageLimit still
        // see it even when the view updates below are skipped.
        uploadComponent = resuploadComp;
        if (!isAdded()) {
            return;
        }
        // Turns off the application-wide progress indicator now that the configuration has
        // arrived.
        application.showGlobalProgress(false);
        if (StringUtils.isNotBlank(resuploadComp.getBackgroundColor())) {
            // A color string that cannot be parsed leaves the background as it is.
            try {
                // The root view is looked up through the activity, not through this fragment's own
                // view.
                getActivity().findViewById(R.id.resource_upload_root_view).setBackgroundColor(Color.parseColor(resuploadComp
                                                                                                                       .getBackgroundColor()));
            } catch (Throwable ignored) {
            }
        }
        // apply the button text color to the controls
        if (StringUtils.isNotBlank(resuploadComp.getButtonTextColor())) {

            try {
                int actualColor = Color.parseColor(resuploadComp.getButtonTextColor());
                cameraButton.setBackgroundTintList(ColorStateList.valueOf(actualColor));
                imageSelectGalleryButton.setBackgroundTintList(ColorStateList.valueOf(actualColor));
                deleteImageButton.setBackgroundTintList(ColorStateList.valueOf(actualColor));

                labelCamera.setTextColor(actualColor);

                labelGallery.setTextColor(actualColor);

                checkSendLabel.setTextColor(actualColor);

                checkSendPosition.setTextColor(actualColor);

                // color the Switch button to accent color
                int[][] states = new int[][]{
                        new int[]{-android.R.attr.state_enabled}, // disabled
                        new int[]{android.R.attr.state_checked}, // checked
                        new int[]{}
                };
                int[] colorsTrack = new int[]{
                        Color.GRAY,
                        actualColor,
                        Color.GRAY
                };

                ColorStateList colorStatesTrack = new ColorStateList(states, colorsTrack);
                checkSendPosition.setTrackTintList(colorStatesTrack);
                checkSendPosition.setThumbTintList(colorStatesTrack);

                uploadLabel.setTextColor(actualColor);
                uploadButton.setBackgroundTintList(ColorStateList.valueOf(actualColor));

                progressBar.setProgressTintList(ColorStateList.valueOf(actualColor));

                // The cast expects the pager background to be a GradientDrawable. Any exception
                // here is caught by the surrounding catch, which also skips the indicator coloring
                // below.
                GradientDrawable drawable = (GradientDrawable) viewPager.getBackground();

                int borderWidth = (int) convertDpToPixel(3F, application);
                float radius = convertDpToPixel(8F, application);
                // With this overload of setStroke the last two arguments are dash width and dash
                // gap. The border is 3 dp wide, dashed with 8 dp segments and 8 dp gaps, each
                // converted to pixels.
                drawable.setStroke(borderWidth, actualColor, radius, radius);

                indicator.setDotsColor(actualColor);
                indicator.setDotIndicatorColor(actualColor);
                indicator.setStrokeDotsIndicatorColor(actualColor);

            } catch (Throwable ignored) {
            }
        }

        // background image
        if (StringUtils.isNotBlank(resuploadComp.getBackgroundImageUrl())) {

            // The image is fetched by the application's image loader and shown only when a URL is
            // present. Otherwise the view keeps its layout visibility.
            application
                    .getImageLoader()
                    .load(backgroundImage, uploadComponent.getBackgroundImageUrl(), false);
            backgroundImage.setVisibility(View.VISIBLE);
        }

        // set label for camera button
        if (StringUtils.isNotBlank(resuploadComp.getChooseCameraLabel())) {
            labelCamera.setText(resuploadComp.getChooseCameraLabel());
        }

        // set label for gallery button
        if (StringUtils.isNotBlank(resuploadComp.getChooseLibraryLabel())) {
            labelGallery.setText(resuploadComp.getChooseLibraryLabel());
        }

        // change label of upload button
        if (StringUtils.isNotBlank(resuploadComp.getUploadLabel())) {
            uploadLabel.setText(resuploadComp.getUploadLabel());
        }

        if (StringUtils.isNotBlank(resuploadComp.getHtmlHelpUrl())) {
            helpPageUrl = resuploadComp.getHtmlHelpUrl();
        }

        if (StringUtils.isNotBlank(resuploadComp.getTitleLabel())) {
            title.setHint(resuploadComp.getTitleLabel());
        }

        if (StringUtils.isNotBlank(resuploadComp.getProfileName())) {
            // A server profile name is filled in as the title text, not just as a hint, so the
            // user may not need to type it.
            title.setText(resuploadComp.getProfileName());
        }

        if (StringUtils.isNotBlank(resuploadComp.getContactLabel())) {
            contact.setHint(resuploadComp.getContactLabel());
        }

        if (StringUtils.isNotBlank(resuploadComp.getCommentLabel())) {
            comment.setHint(resuploadComp.getCommentLabel());
        }

        // upload scale size
        if (resuploadComp.getImageScaleHeight() != null) {
            // Scale and compression values replace the defaults only when the component supplies
            // them. They affect images processed after this point, since onActivityResult reads
            // the fields each time.
            userScaleHeight = resuploadComp.getImageScaleHeight();
        }

        if (resuploadComp.getImageScaleWidth() != null) {
            userScaleWidth = resuploadComp.getImageScaleWidth();
        }

        if (resuploadComp.getImageCompression() != null) {
            userImageCompression = resuploadComp.getImageCompression();
        }

        if (resuploadComp.isGeoTracking()) {
            checkSendPosition.setVisibility(View.VISIBLE);
            checkSendLabel.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the space of the switch and its label in the
            // layout.
            checkSendPosition.setVisibility(View.INVISIBLE);
            checkSendLabel.setVisibility(View.INVISIBLE);
        }

        // use the server saved profile email if present
        if (StringUtils.isNotEmpty(resuploadComp.getProfileEMail())) {
            // The server email is applied first, and the locally stored value read next overwrites
            // it. A contact entered at the last upload therefore takes precedence over the profile
            // email.
            contact.setText(resuploadComp.getProfileEMail());
        }

        // if set, use local profile email
        String emailProfileValue = Paper.book(componentRef).read("contact");
        if (emailProfileValue != null) {
            contact.setText(emailProfileValue);
        }

        // A null value here makes showUploadConfirmMessage fall back to the default string.
        confirmMessage = resuploadComp.getConfirmtext();

        // reset menu
        getActivity().invalidateOptionsMenu();
    }

    private void requestLocation() {

        // With both location permissions granted, tracking is started through the event bus, and
        // the fix arrives later as a LocationUpdateEvent. Otherwise only the permission request is
        // made, and the switch stays checked with no location yet.
        if (EasyPermissions.hasPermissions(this.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION,
                                           Manifest.permission.ACCESS_COARSE_LOCATION)) {

            application.getEventBus().post(new RequestLocationEvent(true));
        } else {
            EasyPermissions.requestPermissions(this.getActivity(),
                                               "Um den aktuellen Standort zu übertragen, wird Zugriff auf den Standort " +
                                               "benötigt",
                                               LOCATION_PERMISSION, Manifest.permission.ACCESS_FINE_LOCATION,
                                               Manifest.permission.ACCESS_COARSE_LOCATION);
        }
    }

    private void showProgressbar() {

        // The upload button is removed from the layout with GONE and disabled, so it cannot be
        // pressed again during the loop.
        uploadButton.setVisibility(View.GONE);
        uploadLabel.setVisibility(View.INVISIBLE);
        uploadButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
        // The maximum equals the number of list entries, so the loop in
        // onEventMainThread(StartUploadEvent) fills the bar exactly once.
        progressBar.setMax(imageList.size());
    }

    private void hideProgressbar() {

        // Posted to the UI thread. The images stay in the slider, so the upload button stays
        // enabled, as showUploadConfirmMessage, which runs before this, left it.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                uploadButton.setVisibility(View.VISIBLE);
                uploadLabel.setVisibility(View.VISIBLE);
                uploadButton.setEnabled(true);
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    private void stopLocationTracking() {
        // Only the event is posted here. The stored latitude and longitude are left untouched.
        application.getEventBus().post(new StopLocationTrackingEvent());
    }

    /**
     * checks if maximum image limit reached
     *
     * @return true when limit is reached, otherwise false
     */
    private boolean checkImageLimit() {

        // A null file in the first entry means only the placeholder is present, so the limit is
        // never reached then. With maxImages 3, three real images return true and two return
        // false. The method reads uploadComponent, so it needs the component to have loaded.
        if (imageList.get(0).getLocalImageFile() != null &&
            imageList.size() == uploadComponent.getMaxImages()) {
            return true;
        }
        return false;
    }

    private void showImageLimitDialog() {

        DialogHelperKt.showSingle(getActivity(),
                   "Info",
                   null,
                   getString(R.string.resource_upload_image_limit_reached),
                   "OK",
                   new DialogClickCallback() {
                       @Override
                       public void click(final MaterialDialog dialog) {

                           dialog.dismiss();
                       }
                   });
    }

    private void pickImage() {

        // The limit is checked before the permission, so a full list shows the limit dialog even
        // when storage permission is missing.
        if (checkImageLimit()) {
            showImageLimitDialog();
        } else {

            // show file dialog
            if (EasyPermissions.hasPermissions(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // componentRef is passed to CameraHelper for building the intent. The
                // activity-started flag is set before launching and cleared again in
                // onActivityResult.
                Intent galleryIntent = CameraHelper.createGalleryIntent(componentRef);
                application.setActivityStarted(true);
                startActivityForResult(galleryIntent, GALLERY_RESULT);
            } else {
                // Do not have the storage permission, request it
                EasyPermissions.requestPermissions(getActivity(),
                                                   getString(R.string.resourceuploadfragment_camera_rationale),
                                                   EXT_STORAGE_PERMISSION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }
    }

    /**
     * Needs both camera and storage permission. Without them only the permission request is made,
     * and the button must be pressed again afterwards.
     */
    private void openCamera() {

        if (checkImageLimit()) {
            showImageLimitDialog();
        } else {
            if (EasyPermissions.hasPermissions(getActivity(), Manifest.permission.CAMERA,
                                               Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Have permission, do the thing!
                File imageFile = getNextImageFile();
                // The file is exposed through a FileProvider whose authority is the package name
                // followed by ".fileprovider". That authority must match the provider declared for
                // the app.
                Uri outputFileUri = FileProvider.getUriForFile(this.getActivity(),
                                                               application.getPackageName() + ".fileprovider",
                                                               imageFile);
                Intent cameraIntent = CameraHelper.createCameraIntent(componentRef, outputFileUri);
                application.setActivityStarted(true);
                startActivityForResult(cameraIntent, CAMERA_RESULT);
            } else {
                // Do not have the permission of camera, request it
                EasyPermissions.requestPermissions(getActivity(),
                                                   getString(R.string.resourceuploadfragment_camera_rationale),
                                                   CAMERA_PERMISSION, Manifest.permission.CAMERA,
                                                   Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }
    }

    private File getNextImageFile() {

        // Images go into a subfolder of the cache directory named after componentRef. A failure to
        // create it is ignored here and only shows up later when the file is written.
        File fileBase = new File(application.getCacheDir(), this.componentRef);
        if (!fileBase.exists()) {
            try {
                FileUtils.forceMkdir(fileBase);
            } catch (Throwable ignored) {
            }
        }

        // The name is the current time in milliseconds plus ".jpg". Assigning lastImageFile is a
        // side effect used by both the camera and the gallery paths.
        File imageFile = new File(fileBase, System.currentTimeMillis() + ".jpg");
        lastImageFile = imageFile;

        return lastImageFile;
    }

    /**
     * Holds the file most recently returned by getNextImageFile. The camera branch of
     * onActivityResult reads it to locate the captured photo.
     */
    File lastImageFile;
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // The flag is cleared for every request code and result, including a cancelled pick.
        application.setActivityStarted(false);

        try {
            if (requestCode == GALLERY_RESULT) {

                // The picked content is copied into a new cache file first, so the rotation check,
                // decoding and recompression all work on a local file. Any exception in these
                // steps is caught below and logged, and nothing is appended to the slider.
                final File original = getNextImageFile();
                InputStream imageFileInputStream = application.getContentResolver().openInputStream(data.getData());
                FileUtils.copyInputStreamToFile(imageFileInputStream, original);

                // Gives the decoder a way to open a fresh stream over the copied file.
                CameraHelper.StreamProvider streamProvider = new CameraHelper.StreamProvider() {
                    @Override
                    public InputStream getInputStream() throws Exception {
                        return FileUtils.openInputStream(original);
                    }
                };

                int rotation = CameraHelper.getImageRotation(original.getAbsolutePath());
                Bitmap decodedUploadImage = CameraHelper.decodeSampledBitmapFromStream(streamProvider,
                                                                                       userScaleWidth,
                                                                                       userScaleHeight
                );

                if (rotation != 0) {
                    Matrix matrix = new Matrix();
                    // The bitmap is rotated by the angle that CameraHelper.getImageRotation read
                    // from the file. With 90 degrees, a 1200×900 bitmap comes out as 900×1200, and
                    // the final true enables filtering.
                    matrix.preRotate(rotation);
                    // recreating the bitmap
                    decodedUploadImage = Bitmap.createBitmap(decodedUploadImage, 0, 0, decodedUploadImage.getWidth(),
                                                             decodedUploadImage.getHeight(), matrix, true);
                }

                // The downscaled, upright bitmap is written over the copied file at
                // userImageCompression quality, so the file in the list is the one that gets
                // uploaded.
                CameraHelper.compressToFile(decodedUploadImage, original, userImageCompression);
                appendImageToSlider(original);
            }

            if (requestCode == CAMERA_RESULT) {
                // Scaling and compression for camera photos are done by CameraHelper on the file
                // the camera wrote, using the same scale and compression values.
                CameraHelper.processCameraResult(lastImageFile, userScaleWidth, userScaleHeight, userImageCompression);
                appendImageToSlider(lastImageFile);
            }
        } catch (Exception e) {
            Log.e(ResourceUploadFragment.class.getSimpleName(), "problem", e);
        }
    }

    void appendImageToSlider(File imageFile) {

        // The first real image replaces the placeholder rather than joining it. Adding to
        // [placeholder] yields [image], and the indicator stays hidden because the size is 1.
        if (imageList.size() == 1 && imageList.get(0).getLocalImageFile() == null) {
            imageList.clear();
        }

        imageList.add(new ImageItem(imageFile));
        viewPager.setAdapter(new ImagePagerAdapter(imageList));
        indicator.setViewPager2(viewPager);
        if (imageList.size() > 1) {
            indicator.setVisibility(View.VISIBLE);
        }
        deleteImageButton.setVisibility(View.VISIBLE);
        // Scrolls to the newly added last page with animation and enables the upload button, since
        // at least one real image now exists.
        viewPager.setCurrentItem(imageList.size() - 1, true);
        uploadButton.setEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Requested again on every resume, so the screen is held in portrait while this fragment
        // is showing.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    private void showUploadConfirmMessage() {

        uploadButton.setEnabled(true);
        // Once the default text is filled in it is kept in the field, so later uploads reuse it
        // without another lookup.
        if (confirmMessage == null) {
            confirmMessage = getString(R.string.resourceuploadfragment_confirm);
        }
        application.showToast(getActivity(), confirmMessage, Gravity.CENTER);
        // clear comment
        comment.setText("");
        // clear title
        title.setText("");
        //keep contact - stored local
        Paper.book(componentRef).write("contact", contact.getText().toString());
    }

    /**
     * Ignored when the fragment is no longer added, so detached instances do not touch views or
     * keep coordinates.
     */
    public void onEventMainThread(final LocationUpdateEvent event) {

        if (!isAdded()) {
            return;
        }

        // handle location
        application.showToast(this.getActivity(), "Position bestimmt", Gravity.CENTER);
        // Both coordinates are stored before tracking is stopped. One fix is taken for each time
        // the switch is turned on, and doUpload reads these values.
        latitude = event.location.getLatitude();
        longitude = event.location.getLongitude();
        stopLocationTracking();
    }

    /**
     * A marker event with no data. The upload click paths post it, and
     * onEventMainThread(StartUploadEvent) handles it on the main thread.
     */
    static class StartUploadEvent {
    }
}
