/*
 * Sends GraphQL queries and mutations through Apollo to the URL given to init. Each call builds a
 * fresh OkHttp client whose interceptor adds the token as a bearer header. It then wraps the
 * caller's callback so that only answers carrying data reach onResponse.
 */
package de.tellavio.api;

import com.apollographql.apollo.ApolloCall;
import com.apollographql.apollo.ApolloClient;
import com.apollographql.apollo.api.Mutation;
import com.apollographql.apollo.api.Operation;
import com.apollographql.apollo.api.Query;
import com.apollographql.apollo.api.Response;
import com.apollographql.apollo.exception.ApolloException;

import okhttp3.OkHttpClient;

/**
 * The portal's GraphQL endpoint; each operation is sent with the given token as bearer. An answer
 * without data, as a server gives with its errors, reaches the callback's onFailure.
 */
public class TellavioGraphQLAPI {

    /**
     * A shared instance; init must run before any execute call, because client reads serverUrl at
     * the time of each call.
     */
    public static final TellavioGraphQLAPI INSTANCE = new TellavioGraphQLAPI();

    private String serverUrl;

    public void init(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    /**
     * The interceptor captures the token, so each request carries only the token of the call that
     * built this client.
     */
    private ApolloClient client(final String token) {
        OkHttpClient okHttpClient = new OkHttpClient.Builder().addInterceptor(chain ->
                chain.proceed(chain.request().newBuilder().header("Authorization", "Bearer " + token).build())).build();
        return ApolloClient.builder().serverUrl(serverUrl).okHttpClient(okHttpClient).build();
    }

    public <D extends Operation.Data, V extends Operation.Variables> void executeQuery(String token, Query<D, D, V> query, ApolloCall.Callback<D> callback) {
        client(token).query(query).enqueue(dataOrFailure(callback));
    }

    public <D extends Operation.Data, V extends Operation.Variables> void executeMutation(String token, Mutation<D, D, V> mutation, ApolloCall.Callback<D> callback) {
        client(token).mutate(mutation).enqueue(dataOrFailure(callback));
    }

    private static <D> ApolloCall.Callback<D> dataOrFailure(final ApolloCall.Callback<D> callback) {
        return new ApolloCall.Callback<D>() {
            @Override
            public void onResponse(Response<D> response) {
                // An answer with errors and no data becomes an ApolloException whose message is
                // the error list as text, or "null" when the list is absent.
                if (response.getData() == null) {
                    callback.onFailure(new ApolloException(String.valueOf(response.getErrors())));
                } else {
                    callback.onResponse(response);
                }
            }

            @Override
            public void onFailure(ApolloException e) {
                // Failures that Apollo reports itself pass through unchanged.
                callback.onFailure(e);
            }
        };
    }
}
