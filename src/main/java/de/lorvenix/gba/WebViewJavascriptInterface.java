/*
 * Connects a page in a WebView to native camera capture, image picking, file choosing and barcode
 * scanning. Each @JavascriptInterface method stores what it will need later (lastImageId,
 * lastfile, filePathCallback) and starts an activity under one of the public request codes. The
 * matching process* method later reads that stored state and returns the result to the page, in
 * some cases by loading a javascript: URL such as onImageResult or onScanResult. One static
 * instance is shared: getInstance binds it to the newest application, activity and WebView on
 * every call, and it is registered once on the application's event bus so that scan results reach
 * onEventMainThread.
 */
package de.lorvenix.gba;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.theartofdev.edmodo.cropper.CropImage;

import de.lorvenix.R;
import de.lorvenix.gba.component.ResourceUploadFragment;
import de.lorvenix.gba.utils.CameraHelper;
import de.lorvenix.gba.utils.SpecialUrlHandler;

import java.io.File;

import org.apache.commons.io.FileUtils;

import pub.devrel.easypermissions.EasyPermissions;

public class WebViewJavascriptInterface {
	
	/**
	 * Request codes tell apart which started activity is returning, so all three must stay
	 * distinct from each other.
	 */
	public static final int FILE_CHOOSER_RESULT = 2333;
	public static final int CAMERA_RESULT = 8111;
	public static final int FILE_ATTACHMENT_PICKER_RESULT = 2334;
	/**
	 * Shared singleton; it keeps references to whichever activity and WebView were passed in last.
	 */
	public static WebViewJavascriptInterface instance;
	private Activity activity;
	/**
	 * lastfile and lastImageId carry state from the start of a capture or pick to
	 * processCameraResult; a second request started before the first returns overwrites both.
	 */
	private File lastfile;
	private String lastImageId;
	private GbaApplication application;
	private WebView caller;
	/**
	 * Set by showFileChooser and handed the chosen URI by processFileChooserResult.
	 */
	private ValueCallback<Uri[]> filePathCallback;

	/**
	 * Creates the instance lazily, but rebinds the context on every call, so callbacks always go
	 * to the most recently supplied WebView.
	 */
	public static WebViewJavascriptInterface getInstance(GbaApplication application, Activity activity, WebView caller) {
		if(instance == null) {
			instance = new WebViewJavascriptInterface();
		}
		instance.setContext(application, activity, caller);
		return instance;
	}

	public void setContext(GbaApplication application, Activity activity, WebView caller) {
		this.activity = activity;
		this.caller = caller;
		this.application = application;

		// setContext runs on every getInstance call; the check keeps the shared instance
		// registered only once.
		if(!application.getEventBus().isRegistered(this)) {
			application.getEventBus().register(this);
		}

	}

	@JavascriptInterface
	public void takePicture(String id) {
		this.lastImageId = id;
		// Both camera and storage permission must already be granted; otherwise permission is
		// requested with CAMERA_PERMISSION and nothing is started, so the page must call again after
		// the grant.
		if (EasyPermissions.hasPermissions(activity, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			lastfile = CameraHelper.createImageFile("webview");
			// The authority is the package name plus ".fileprovider", and the camera app writes
			// the captured image through this URI into lastfile.
			Uri imageUri = FileProvider.getUriForFile(activity, this.application.getPackageName() + ".fileprovider", lastfile);
			Intent intent = CameraHelper.createCameraIntent("webview", imageUri);
			application.setActivityStarted(true);
			activity.startActivityForResult(intent, CAMERA_RESULT);
		} else {
			EasyPermissions.requestPermissions(activity, activity.getString(R.string.resourceuploadfragment_camera_rationale), ResourceUploadFragment.CAMERA_PERMISSION, android.Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		
	}
	
	@JavascriptInterface
	public void openImagePicker() {
		// With no id given, "chat" is used, and it comes back as the first argument of
		// onImageResult.
		openImagePicker("chat");
	}
	
	@JavascriptInterface
	public void openImagePicker(String imgId) {
		// Asks for the same camera and storage permissions as takePicture; without them only the
		// request is shown and no picker starts.
		this.lastImageId = imgId;
		if (EasyPermissions.hasPermissions(activity, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			// The picked image is copied into this file, which processCameraResult reads.
			lastfile = CameraHelper.createImageFile("webview");
			application.setActivityStarted(true);
			CropImage.startPickImageActivity(activity);
			
		} else {
			EasyPermissions.requestPermissions(activity, activity.getString(R.string.resourceuploadfragment_camera_rationale), ResourceUploadFragment.CAMERA_PERMISSION, android.Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
	}
	
	@JavascriptInterface
	public void openAttachmentPicker() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("*/*");
		activity.startActivityForResult(intent, FILE_ATTACHMENT_PICKER_RESULT);
	}
	
	public void processAttachmentPickerResult(Intent data) {
		try {
			// Opens the input stream for the chosen URI and closes it at once; a null intent or an
			// unreadable URI ends in the catch, which logs the message.
			application.getContentResolver().openInputStream(data.getData()).close();
			
		} catch(Throwable ex) {
			Log.e("Fehler", ex.getMessage());
		}
	}
	
	@JavascriptInterface
	public void openCodeScanner() {
		// The scan result reaches this class as an IntentResult posted on the event bus, which
		// onEventMainThread forwards to the page.
		IntentIntegrator integrator = new IntentIntegrator(activity);
		integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
		integrator.setPrompt("");
		
		integrator.setBeepEnabled(true);
		// Clears the static lastQRActivator before each scan starts.
		SpecialUrlHandler.lastQRActivator = null;
		integrator.initiateScan();
		
		
	}
	
	public void onEventMainThread(IntentResult event) {
		// Both values are escaped before being put into the literals; for example format QR_CODE
		// with content it's becomes onScanResult('QR_CODE', 'it\'s').
		caller.loadUrl("javascript:onScanResult('" + escapeJs(event.getFormatName()) + "', '" + escapeJs(event.getContents()) + "')");
		
	}

	// Escapes a value so it stays inside a single-quoted JavaScript string literal
	private static String escapeJs(String value) {
		// String.valueOf turns null into "null". Backslashes are doubled first so the backslashes
		// added before quotes and newlines are not doubled again; a'b\ becomes a\'b\\.
		return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}

	public void processCameraResult(Intent data) {
		try {
			// lastfile first goes through CameraHelper's processing with these arguments, and only
			// after that are its bytes read.
			CameraHelper.processCameraResult(lastfile, 900, 600, 90);
			// The whole file is Base64-encoded and sent as the second argument; any exception
			// while processing or reading ends the call without calling the page.
			String encodedImage = Base64.encodeToString(FileUtils.readFileToByteArray(lastfile), Base64.DEFAULT);
			
			caller.loadUrl("javascript:onImageResult('" + escapeJs(lastImageId) + "', '" + encodedImage + "')");
			
		} catch (Exception e) {
		
		}
	}
	
	public void showFileChooser(ValueCallback<Uri[]> filePathCallback) {
		
		// Kept until the chooser activity returns under FILE_CHOOSER_RESULT.
		this.filePathCallback = filePathCallback;
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("*/*");
		activity.startActivityForResult(intent, FILE_CHOOSER_RESULT);
	}
	
	public void processFileChooserResult(Intent data) {
		// A one-element array holding the chosen URI; data must not be null here.
		Uri[] results = new Uri[] { data.getData() };
		this.filePathCallback.onReceiveValue(results);
		
		
		
	}
	
	
	@JavascriptInterface
	public void checkPasteboard() {
		ClipboardManager mgr = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		
		if (!mgr.hasPrimaryClip()) {
			return; // no clip
		}
	}
}
