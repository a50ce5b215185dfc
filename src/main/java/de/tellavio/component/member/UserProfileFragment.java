/*
 * Shows a user profile page in a WebView and links this device to a profile by activation code.
 * After the activity is created, the profile component is fetched over the API and posted on the
 * event bus. The ProfileComponent handler then refreshes the menu and loads the component's
 * dynamic page. A QR scan menu item appears only when code activation is enabled and this device
 * is not yet listed in the profile. Both scanned codes and ProfileActivationRequest events call
 * associateProfileByCode. Errors from that call are shown as a toast built from the JSON error
 * message.
 */
package de.tellavio.component.member;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import de.tellavio.DialogClickCallback;
import de.tellavio.DialogHelperKt;
import de.tellavio.api.ProfileComponent;
import de.lorvenix.R;
import de.lorvenix.de.tellavio.api.chat.Tellavio;
import de.lorvenix.gba.GbaFragment;
import de.lorvenix.gba.WebViewConfigurer;
import de.lorvenix.gba.component.WebViewContainer;
import de.lorvenix.gba.component.bonusbooklet.CaptureActivityPortrait;
import de.lorvenix.gba.utils.SpecialUrlHandler;

import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserProfileFragment extends GbaFragment implements WebViewContainer {

    private WebView webView;
    /**
     * Stays null until the profile load succeeds; the menu visibility check and the reload repost
     * both read it.
     */
    private ProfileComponent profileComponent;
    /**
     * Created in onCreateOptionsMenu; onPrepareOptionsMenu relies on it already existing.
     */
    private MenuItem scanItem;

    public UserProfileFragment() {
        super();
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The progress indicator shown here is hidden in both callbacks. An unsuccessful response
        // leaves profileComponent null, so no page loads and the scan item stays hidden.
        application.showGlobalProgress(true);
        Tellavio.getTellavioAPI().loadProfileComponent(componentRef).enqueue(new Callback<ProfileComponent>() {
            @Override
            public void onResponse(Call<ProfileComponent> call, Response<ProfileComponent> response) {
                application.showGlobalProgress(false);
                if (response.isSuccessful()) {
                    profileComponent = response.body();
                    // The component is posted rather than used directly; its event handler
                    // invalidates the menu and loads the page.
                    application.getEventBus().post(profileComponent);
                }
            }

            @Override
            public void onFailure(Call<ProfileComponent> call, Throwable t) {
                application.showGlobalProgress(false);
            }
        });
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.profile_fragment, container, false);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The item starts hidden; onPrepareOptionsMenu decides its visibility on every menu
        // preparation.
        scanItem = menu.add("Scan").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                startScan();
                return true;
            }
        });
        scanItem.setIcon(R.drawable.qrcode_scan);
        scanItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        scanItem.setVisible(false);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Hidden first on each pass so an earlier state does not linger. It is shown only when
        // code activation is on and this device is unlinked: no profile, no device list, or a list
        // lacking the portal device id. Example: a list of [a, b] on device c makes the item
        // visible.
        scanItem.setVisible(false);
        if (profileComponent == null) return;
        if (!profileComponent.isCodeActivation()) return;
        if (profileComponent.getUserProfile() == null || profileComponent.getUserProfile().getDeviceIds() == null || !profileComponent.getUserProfile().getDeviceIds().contains(application.getPortalDeviceId())) {
            scanItem.setVisible(true);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webView = view.findViewById(R.id.profile_webview);
        // Runs after webView is assigned because the configurer reads it through getWebView; since
        // getContextCookies returns null, no container cookies are written.
        WebViewConfigurer.configureWebViewWithDefaults(getActivity(), this);

    }

    public void onEventMainThread(final ProfileComponent result) {
        // Invalidating makes onPrepareOptionsMenu re-check the scan item against the new component
        // before the page loads.
        getActivity().invalidateOptionsMenu();
        webView.loadUrl(result.getDynamicPageUrl());
    }

    @Override
    public void onHideCustomView() {

    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {

    }

    public void startScan() {
        final IntentIntegrator integrator = new IntentIntegrator(getActivity());
        // The scanner accepts QR codes only, in the portrait capture activity, with an empty
        // prompt and a beep.
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
        integrator.setCaptureActivity(CaptureActivityPortrait.class);
        integrator.setPrompt("");
        integrator.setBeepEnabled(true);
        integrator.initiateScan();

    }

    public void onEventMainThread(IntentResult scanResult) {
        // Results are ignored when the fragment is detached or the scan returned no contents. They
        // are also ignored when the last QR activator was "script".
        if (!isAdded()) return;
        if (scanResult.getContents() == null) return;
        // scans started from a script are left to their own handler
        if ("script".equals(SpecialUrlHandler.lastQRActivator)) {
            return;
        }
        final UserProfile profile = new UserProfile();
        // The scanned text becomes the activation code, sent together with the app id and the
        // portal device id.
        profile.setActivationCode(scanResult.getContents());
        Tellavio.getTellavioAPI().associateProfileByCode(profile, application.getAppId(), application.getPortalDeviceId()).enqueue(new Callback<UserProfile>() {
            @Override
            public void onResponse(Call<UserProfile> call, Response<UserProfile> response) {
                application.showGlobalProgress(false);
                if (response.isSuccessful()) {
                    DialogHelperKt.showSingle(getActivity(), "Hinweis", R.drawable.baseline_account_circle_black_48dp,
                            getString(R.string.userprofile_qr_code_activation_success), "OK", new DialogClickCallback() {
                                @Override
                                public void click(MaterialDialog dialog) {
                                    dialog.dismiss();
                                }
                            });
                } else {
                    try {
                        // The error body is parsed as a JSON map and its "message" value is shown
                        // at the bottom. A body that is not JSON or lacks "message" throws, and
                        // the exception is swallowed, so no toast appears.
                        String errorString = response.errorBody().string();
                        Gson gson = new GsonBuilder().create();
                        HashMap<String, Object> map = gson.fromJson(errorString, HashMap.class);
                        application.showToast(getActivity(), map.get("message").toString(), Gravity.BOTTOM);
                    } catch (Exception e) {
                    }
                }

            }

            @Override
            public void onFailure(Call<UserProfile> call, Throwable t) {
                application.showGlobalProgress(false);
            }
        });
    }


    public void onEventMainThread(final ProfileActivationRequest request) {
        final UserProfile profile = new UserProfile();
        // Same association call as the scan path, but the code comes from the request. On success,
        // the existing component is reposted so the page and menu reload, instead of showing a
        // dialog.
        profile.setActivationCode(request.activationCode);
        Tellavio.getTellavioAPI().associateProfileByCode(profile, application.getAppId(), application.getPortalDeviceId()).enqueue(new Callback<UserProfile>() {
            @Override
            public void onResponse(Call<UserProfile> call, Response<UserProfile> response) {
                application.showGlobalProgress(false);
                if (response.isSuccessful()) {
                    // reload
                    application.getEventBus().post(profileComponent);
                } else {
                    try {
                        String errorString = response.errorBody().string();
                        Gson gson = new GsonBuilder().create();
                        HashMap<String, Object> map = gson.fromJson(errorString, HashMap.class);
                        // Same error handling as the scan path: any parsing failure or missing
                        // "message" ends silently.
                        application.showToast(getActivity(), map.get("message").toString(), Gravity.BOTTOM);
                    } catch (Exception e) {
                    }
                }

            }

            @Override
            public void onFailure(Call<UserProfile> call, Throwable t) {
                application.showGlobalProgress(false);
            }
        });
    }

    @Override
    public boolean handleBackPressed() {
        return false;
    }

    @Override
    public WebView getWebView() {
        return webView;
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {

    }

    @Override
    public List<String> getContextCookies() {
        // Returning null makes WebViewConfigurer skip the container cookie step.
        return null;
    }
}
