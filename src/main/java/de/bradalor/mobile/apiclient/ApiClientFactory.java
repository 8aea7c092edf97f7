/*
 * Each factory call reads the stored connection again and builds a fresh Retrofit with its own
 * OkHttpClient, so a changed address or token applies from the next call on.
 */
package de.bradalor.mobile.apiclient;

import android.content.Context;

import de.bradalor.mobile.util.SharedPrefsReader;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the server APIs from the connection that the JS side stores: the server address under
 * CONNECTION_URL_KEY and the token, sent as a bearer token, under CONNECTION_TOKEN_KEY.
 */
public class ApiClientFactory {

    private static Retrofit createRetrofit(Context context) {
        String baseUrl = SharedPrefsReader.getString(context, "CONNECTION_URL_KEY");
        String token = SharedPrefsReader.getString(context, "CONNECTION_TOKEN_KEY");
        // Retrofit resolves the relative paths of the APIs only against an address ending in '/'.
        if (!baseUrl.endsWith("/")) {
            // A base ending in .../api becomes .../api/, and the path location then resolves to
            // .../api/location instead of replacing api.
            baseUrl = baseUrl + "/";
        }

        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                        .header("Authorization", "Bearer " + token)
                        .build()))
                .build();

        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    public static LocationApi create(Context context) {
        return createRetrofit(context).create(LocationApi.class);
    }

    public static LoneWorkingApi getLoneWorkingApi(Context context) {
        return createRetrofit(context).create(LoneWorkingApi.class);
    }
}
