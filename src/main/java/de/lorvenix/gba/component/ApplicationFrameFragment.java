/*
 * Shows one application component, defined on the server, inside a WebView. When the view is
 * created, the WebView is set up through WebViewConfigurer with this fragment as its container,
 * and the component is then requested for componentRef, the app id and the portal device id. A
 * successful response is posted on the event bus, and onEventMainThread loads its URL. The
 * fragment gives the WebView a jwt cookie when a token exists. It does not handle the back key,
 * and it ignores custom views and HTTP auth requests.
 */
package de.lorvenix.gba.component;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.tellavio.api.ApplicationComponent;
import de.lorvenix.R;
import de.lorvenix.de.tellavio.api.chat.Tellavio;
import de.lorvenix.gba.GbaFragment;
import de.lorvenix.gba.WebViewConfigurer;

import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ApplicationFrameFragment extends GbaFragment implements WebViewContainer {

	private ApplicationComponent applicationComponent;
	private WebView webView;

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.resourcemanangement_layout, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		webView = view.findViewById(R.id.webview);
		// getActiveNetworkInfo returns null when there is no active network, and that null is
		// passed on to the configurer unchanged.
		ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// The WebView is configured before the component request starts, so the component's URL
		// loads into a WebView that is already set up.
		WebViewConfigurer.configureWebView(activeNetworkInfo, application, getActivity(), this, true, true);
		// enqueue runs the request asynchronously; only the callbacks below act on the result.
		Tellavio.getTellavioAPI().loadApplicationComponent(componentRef, application.getAppId(), application.getPortalDeviceId()).enqueue(new Callback<ApplicationComponent>() {
			@Override
			public void onResponse(Call<ApplicationComponent> call, Response<ApplicationComponent> response) {
				// The response is posted to the event bus rather than used directly so
				// onEventMainThread handles it on the main thread, where loadUrl must run. A
				// failed call or an error status posts nothing, so the WebView stays empty.
				if (response.isSuccessful()) {
					application.getEventBus().post(response.body());
				}
			}
			
			@Override
			public void onFailure(Call<ApplicationComponent> call, Throwable t) {
			
			}
		});
	}

	/**
	 * Gets only a component that the server answered with success.
	 */
	public void onEventMainThread(ApplicationComponent component) {
		this.applicationComponent = component;
		webView.loadUrl(component.getUrl());
	}

	@Override
	public boolean handleBackPressed() {
		// Returns false on every back press, so this fragment never handles it itself.
		return false;
	}

	@Override
	public WebView getWebView() {
		return webView;
	}

	@Override
	public List<String> getContextCookies() {
		// Returns null when there is no JWT token; otherwise a single cookie of the form
		// jwt=<token>.
		return application.getJwtToken() == null ? null : Collections.singletonList("jwt=" + application.getJwtToken().getToken());
	}

	@Override
	public void onShowCustomView(View view, WebChromeClient.CustomViewCallback customViewCallback) {
	
	}
	
	@Override
	public void onHideCustomView() {
	
	}
	
	@Override
	public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
	
	}
}
