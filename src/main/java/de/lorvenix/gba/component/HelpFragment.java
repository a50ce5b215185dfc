/*
 * Help screen that shows the app version, the device PIN, an admin-mode label and an optional
 * app-switch label, with a button to email support and an admin activation by QR code. On start it
 * requests DeviceInfo through a LoadComponentEvent, and the reply arriving on the event bus fills
 * in the PIN and the admin label. The admin button starts a portrait QR scan. onActivityResult
 * keeps the scanned token and runs a chain of GraphQL calls, whoami, then the project
 * specification, then handleActivation, each one started from the previous call's success callback
 * and each one using that same token. Depending on the app ids, handleActivation registers the
 * device as an admin device, resets the preview app, or creates a temporary user and requests an
 * app switch.
 */
package de.lorvenix.gba.component;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.apollographql.apollo.ApolloCall;
import com.apollographql.apollo.exception.ApolloException;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import de.tellavio.ActivateAdminModeEvent;
import de.tellavio.AppSwitchRequest;
import de.tellavio.AssignAdminDeviceMutation;
import de.tellavio.CreateTemporaryUserMutation;
import de.tellavio.CurrentProjectSpecificationQuery;
import de.tellavio.WhoamiQuery;
import de.tellavio.api.TellavioGraphQLAPI;
import de.lorvenix.R;
import de.lorvenix.de.tellavio.api.chat.Tellavio;
import de.lorvenix.gba.Build;
import de.lorvenix.gba.GbaFragment;
import de.lorvenix.gba.component.bonusbooklet.CaptureActivityPortrait;
import de.lorvenix.gba.event.LoadComponentEvent;
import de.lorvenix.portal.dto.DeviceInfo;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HelpFragment extends GbaFragment {

    /**
     * Token from the most recent scan; it is the credential for every GraphQL call in the
     * activation chain, and a new scan replaces it.
     */
    private String lastLoginActivationToken;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(false);

        // The requested DeviceInfo arrives later through onEventMainThread, which sets deviceInfo.
        application.getEventBus().post(new LoadComponentEvent(DeviceInfo.class));

        TextView appVersionView = getView().findViewById(R.id.helpcomponent_revision);
        // Version line: the label, the app version and the build info, separated by spaces.
        appVersionView.setText(getString(R.string.helpfragment_app_version) + " " + application.getAppVersion() + " " + Build.getBuildInfo());


        FloatingActionButton fab = getView().findViewById(R.id.helpcomponet_email_button);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // deviceInfo is null until the DeviceInfo event has arrived; a tap before then
                // does nothing.
                if (deviceInfo == null) {
                    return;
                }
                // The subject joins the problem message, the app name, the PIN and the device id,
                // separated by " * ".
                throwEmailIntent(getString(R.string.helpfragment_app_problem_message) + " * App: " + application.getAppName() + " * PIN: " + deviceInfo.getPin() + " * " + deviceInfo.getDeviceId() + " *");
            }
        });

        // Only shows the switch label when app switching is enabled; it never hides it.
        showAppSwitch();

        FloatingActionButton fabAdm = getView().findViewById(R.id.helpcomponet_admin_switch);
        fabAdm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adminLogin();
            }
        });
    }

    /**
     * Null until the DeviceInfo event arrives.
     */
    private DeviceInfo deviceInfo;

    public void onEventMainThread(DeviceInfo deviceInfo) {
        // The event can arrive after the fragment is detached, when getView would give no view, so
        // nothing is updated then.
        if (!isAdded()) {
            return;
        }
        this.deviceInfo = deviceInfo;
        View view = getView();
        TextView adminModeActive = view.findViewById(R.id.helpcomponent_admin_mode);
        // The admin-mode label follows the application's flag each time DeviceInfo arrives, for
        // example after loginSuccess posts a new LoadComponentEvent.
        if (application.isAdminMode()) {
            adminModeActive.setVisibility(View.VISIBLE);
        } else {
            adminModeActive.setVisibility(View.GONE);
        }
        TextView appPinText = view.findViewById(R.id.helpcomponent_pin);
        appPinText.setText(deviceInfo.getPin());
    }

    private void adminLogin() {
        // forFragment makes the scan result return to this fragment's onActivityResult.
        IntentIntegrator intentIntegrator = IntentIntegrator.forFragment(this);
        intentIntegrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
        intentIntegrator.setCaptureActivity(CaptureActivityPortrait.class);
        intentIntegrator.setPrompt("Bitte zentrieren Sie den Aktivierungscode");
        intentIntegrator.setBeepEnabled(true);
        intentIntegrator.initiateScan();
    }

    /**
     * Username and password path: OK copies both fields into user and pass and calls tryLoginAs;
     * cancel only closes the dialog.
     */
    private void adminLoginOld() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Pass null as the parent view because its going in the dialog layout
        View dialogView = inflater.inflate(R.layout.adminsignindialog, null);
        builder.setView(dialogView)
                // Add action buttons
                .setPositiveButton(getText(R.string.admin_sign_in_dialog_button_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                EditText pw = dialogView.findViewById(R.id.admin_sign_in_dialog_password);
                                EditText un = dialogView.findViewById(R.id.admin_sign_in_dialog_username);
                                user = un.getText().toString();
                                pass = pw.getText().toString();
                                tryLoginAs();
                            }
                        }
                )
                .setNegativeButton(getText(R.string.admin_sign_in_dialog_button_cancel), null);
        builder.show();
    }

    private void showAppSwitch() {
        if (!isAdded()) {
            return;
        }
        // Runs on the UI thread because it can also be reached from loginSuccess, which network
        // callbacks call.
        getActivity().runOnUiThread(() -> {
            if (application.isAppSwitchEnabled()) {
                TextView switcherView = getView().findViewById(R.id.helpcomponent_switch_on);
                switcherView.setVisibility(View.VISIBLE);
            }
        });
    }

    private String user;
    private String pass;

    private void tryLoginAs() {
        // The progress indicator is turned on here and turned off only in loginError.
        getActivity().setProgressBarIndeterminateVisibility(true);
        // Credentials are stored on the application before the call, because adminLogin itself
        // takes only the app id.
        application.setPortalUserName(user);
        application.setPortalPassword(pass);
        Tellavio.getTellavioAPI().adminLogin(application.getAppId()).enqueue(new Callback<DeviceInfo>() {
            @Override
            public void onResponse(Call<DeviceInfo> call, Response<DeviceInfo> response) {
                // Only HTTP 200 counts as success; any other status, or a failed call, runs
                // loginError.
                if (response.code() == 200) {
                    loginSuccess();
                } else {
                    loginError();
                }
            }

            @Override
            public void onFailure(Call<DeviceInfo> call, Throwable t) {
                loginError();
            }
        });
    }

    private void loginSuccess() {
        // A preview app without app switching turns admin mode on with true, requests DeviceInfo
        // again so the labels refresh, and shows the switch label; every other case posts
        // ActivateAdminModeEvent(false) and shows a success toast.
        if (application.isPreviewApp() && !application.isAppSwitchEnabled()) {
            application.getEventBus().post(new ActivateAdminModeEvent(true));
            application.getEventBus().post(new LoadComponentEvent(DeviceInfo.class, null, true));
            showAppSwitch();
        } else {
            application.getEventBus().post(new ActivateAdminModeEvent(false));
            application.showToast(getActivity(), getString(R.string.helpfragment_login_sucess), Gravity.BOTTOM);
        }
    }

    private void loginError() {
        // A failed login clears the stored user and pass.
        user = null;
        pass = null;
        application.showToast(getActivity(), getString(R.string.helpfragment_login_failed), Gravity.BOTTOM);
        getActivity().setProgressBarIndeterminateVisibility(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled scan, or any other non-OK result, is ignored.
        if(resultCode != Activity.RESULT_OK) {
            return;
        }
        // The scanner's own request code is passed instead of requestCode, so any OK result is
        // parsed as a scan.
        IntentResult result = IntentIntegrator.parseActivityResult(IntentIntegrator.REQUEST_CODE, resultCode, data);
        this.lastLoginActivationToken = result.getContents();
        TellavioGraphQLAPI.INSTANCE.executeQuery(this.lastLoginActivationToken, new WhoamiQuery(), new ApolloCall.Callback<WhoamiQuery.Data>() {
            @Override
            public void onResponse(com.apollographql.apollo.api.Response<WhoamiQuery.Data> response) {
                // The whoami result decides which app id the project specification is loaded for.
                handleWhoAmIResult(response.getData().user_whoami());
            }

            @Override
            public void onFailure(ApolloException e) {
               application.showToast(getActivity(), "Fehler beim Verarbeiten des Login-Codes!", Gravity.BOTTOM);
            }
        });

    }

    private void handleWhoAmIResult(WhoamiQuery.User_whoami user_whoami) {

        // The query is built for the app that the scanned user currently has selected.
        CurrentProjectSpecificationQuery query = CurrentProjectSpecificationQuery.builder().appId(user_whoami.currentAppId()).build();
        TellavioGraphQLAPI.INSTANCE.executeQuery(this.lastLoginActivationToken, query, new ApolloCall.Callback<CurrentProjectSpecificationQuery.Data>() {
            @Override
            public void onResponse(com.apollographql.apollo.api.Response<CurrentProjectSpecificationQuery.Data> response) {
                handleActivation(user_whoami, response.getData().projectSpec_projectSpecification());
            }

            @Override
            public void onFailure(ApolloException e) {
                application.showToast(getActivity(), "Fehler beim Verarbeiten des Login-Codes!", Gravity.BOTTOM);
            }
        });
    }

    private void handleActivation(WhoamiQuery.User_whoami whoamiData, CurrentProjectSpecificationQuery.ProjectSpec_projectSpecification projectSpecification) {
        // Same app: this device is registered as admin device with its id and secret. loginSuccess
        // only runs when the mutation reports no errors; errors in the response are a failed
        // login.
        if(application.getAppId().equals(whoamiData.currentAppId())) {
            AssignAdminDeviceMutation mutation = AssignAdminDeviceMutation.builder().appId(whoamiData.currentAppId()).deviceId(application.getPortalDeviceId()).deviceSecret(application.getSecret()).build();
            TellavioGraphQLAPI.INSTANCE.executeMutation(this.lastLoginActivationToken, mutation, new ApolloCall.Callback<AssignAdminDeviceMutation.Data>() {
                @Override
                public void onResponse(com.apollographql.apollo.api.Response<AssignAdminDeviceMutation.Data> response) {
                    if(!response.hasErrors()) {
                        loginSuccess();
                    } else {
                        loginError();
                    }
                }

                @Override
                public void onFailure(ApolloException e) {
                    loginError();
                }
            });
        } else if(application.isPreviewApp() && !application.getAppId().equals(whoamiData.currentAppId())) {
            // When the user's current app is the preview app itself, the app is reset instead of
            // switched.
            if(whoamiData.currentAppId().equals("PreviewApp")) {
                application.showToast(getActivity(), "Preview App wird zurückgesetzt...", Gravity.BOTTOM);
                application.resetApp();
            } else {
                CreateTemporaryUserMutation mutation = CreateTemporaryUserMutation.builder().build();
                TellavioGraphQLAPI.INSTANCE.executeMutation(this.lastLoginActivationToken, mutation, new ApolloCall.Callback<CreateTemporaryUserMutation.Data>() {
                    @Override
                    public void onResponse(com.apollographql.apollo.api.Response<CreateTemporaryUserMutation.Data> response) {
                        CreateTemporaryUserMutation.Data data = response.getData();
                        CreateTemporaryUserMutation.Security_create_temporary_technical_user tempUser = data.security_create_temporary_technical_user();
                        // The temporary user's credentials become the portal credentials used
                        // after the switch.
                        application.setPortalUserName(tempUser.username());
                        application.setPortalPassword(tempUser.password());
                        // Built from the CDN root, the app id and a fixed path; root R and app A
                        // give R/A/metadata/aosSplashScreenIcon.png.
                        String splashIcon = application.getCDNRootUrl() + "/" + tempUser.currentAppId() + "/metadata/" + "aosSplashScreenIcon.png";
                        application.showToast(getActivity(), "Umschalten zur gewünschten App...", Gravity.BOTTOM);
                        // The switch request carries the group id and portal app name from the
                        // project specification, the icon URL and the hosting activity, cast to
                        // GbaMainActivity.
                        application.getEventBus().post(new AppSwitchRequest(projectSpecification.groupId(), projectSpecification.portalAppName(), splashIcon, (GbaMainActivity) getActivity()));

                    }

                    @Override
                    public void onFailure(ApolloException e) {
                        application.showToast(getActivity(), "Fehler beim Verarbeiten des Login-Codes!", Gravity.BOTTOM);
                    }
                });
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.helpcomponent, container, false);
    }

    private void throwEmailIntent(String bodyText) {
        // SENDTO with a mailto: URI limits the choice to email apps; the device details go in the
        // subject and the body is empty.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setType("text/html");
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@helpdesk.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, bodyText);
        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(""));
        application.setActivityStarted(true);
        startActivity(emailIntent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forces portrait orientation every time the screen resumes.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
