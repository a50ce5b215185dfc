/*
 * Builds, once per process, the Retrofit client for the portal's REST endpoints and hands it out
 * through a static getter; it also points the GraphQL client at the same server. init must run
 * before getTellavioAPI is used, because the field stays null until then, and
 * GbaApplication.onCreate calls it. Every request passes an OkHttp interceptor that reads the
 * portal user name from the application at send time. Retrofit delivers each enqueued callback by
 * posting it to the main looper's handler.
 */
package de.lorvenix.de.tellavio.api.chat;

import android.os.Handler;
import android.os.Looper;

import de.lorvenix.gba.GbaApplication;
import de.lorvenix.portal.dto.Beacons;
import de.lorvenix.portal.dto.DeviceInfo;
import de.lorvenix.portal.dto.ProjectSpecification;
import de.lorvenix.portal.dto.component.ResourceUploadComponent;
import de.tellavio.api.ApplicationComponent;
import de.tellavio.api.ProfileComponent;
import de.tellavio.api.TellavioGraphQLAPI;
import de.tellavio.component.member.UserProfile;

import okhttp3.Credentials;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The portal's REST service on the application's server URL. Calls carry the portal user as Basic
 * auth once one is set, and their callbacks run on the main thread.
 */
public class Tellavio {

    public interface TellavioAPI {
        @GET("component/profile/{ref}")
        Call<ProfileComponent> loadProfileComponent(@Path("ref") String componentRef);

        @POST("profile/associate")
        Call<UserProfile> associateProfileByCode(@Body UserProfile profile, @Query("appId") String appId, @Query("deviceId") String deviceId);

        @GET("component/application/{ref}")
        Call<ApplicationComponent> loadApplicationComponent(@Path("ref") String componentRef, @Query("appId") String appId, @Query("deviceId") String deviceId);

        @GET("admin/login")
        Call<DeviceInfo> adminLogin(@Query("appId") String appId);

        @Multipart
        @POST("upload")
        Call<ResponseBody> uploadImage(@Part MultipartBody.Part file, @Part("comment") RequestBody comment, @Part("contact") RequestBody contact,
                                       @Part("title") RequestBody title, @Part("latitude") RequestBody latitude, @Part("longitude") RequestBody longitude,
                                       @Part("componentRef") RequestBody componentRef, @Part("componentId") RequestBody componentId,
                                       @Part("recipientIndex") RequestBody recipientIndex);

        @GET("component/upload/{ref}")
        Call<ResourceUploadComponent> loadResourceUploadComponent(@Path("ref") String componentRef);

        @GET("project/{appId}")
        Call<ProjectSpecification> loadProjectSpecification(@Path("appId") String appId);

        @POST("device")
        Call<DeviceInfo> loadDeviceInfo(@Query("appId") String appId, @Query("deviceId") String deviceId, @Query("secret") String secret);

        @GET("beacons/{appId}")
        Call<Beacons> loadBeacons(@Path("appId") String appId);

        @POST("pushtoken")
        Call<ResponseBody> sendPushToken(@Query("appId") String appId, @Query("deviceId") String deviceId, @Query("token") String token);
    }

    /**
     * Null until init runs, and replaced if init is called again.
     */
    private static TellavioAPI api;

    public static void init(final GbaApplication application) {
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
            Request request = chain.request();
            // Checked per request, so a user name set after init applies to the next call. With no
            // name set, the request goes out without an Authorization header.
            if (application.getPortalUserName() != null) {
                request = request.newBuilder().header("Authorization",
                        Credentials.basic(application.getPortalUserName(), String.valueOf(application.getPortalPassword()))).build();
            }
            return chain.proceed(request);
        }).build();
        Handler mainThread = new Handler(Looper.getMainLooper());
        // Retrofit resolves endpoint paths against this base URL and rejects one that does not end
        // in a slash. The GraphQL URL below is formed by appending to the same string.
        api = new Retrofit.Builder().baseUrl(application.getServerUrl()).client(client)
                .callbackExecutor(mainThread::post)
                .addConverterFactory(GsonConverterFactory.create())
                .build().create(TellavioAPI.class);
        TellavioGraphQLAPI.INSTANCE.init(application.getServerUrl() + "graphql");
    }

    public static TellavioAPI getTellavioAPI() {
        return api;
    }
}
