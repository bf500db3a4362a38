// Stand-in for React Native's OkHttpClientProvider: one shared client, made by the app's factory
// when one is set.
package com.facebook.react.modules.network;

import android.content.Context;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public final class OkHttpClientProvider {
  private static OkHttpClient client;
  private static OkHttpClientFactory factory;

  private OkHttpClientProvider() {}

  public static void setOkHttpClientFactory(OkHttpClientFactory clientFactory) {
    factory = clientFactory;
  }

  public static synchronized OkHttpClient getOkHttpClient() {
    if (client == null) client = createClient();
    return client;
  }

  public static OkHttpClient createClient() {
    if (factory != null) return factory.createNewNetworkModuleClient();
    return createClientBuilder().build();
  }

  public static OkHttpClient.Builder createClientBuilder() {
    // No timeouts, as React Native's network module has it.
    return new OkHttpClient.Builder()
        .connectTimeout(0, TimeUnit.MILLISECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .writeTimeout(0, TimeUnit.MILLISECONDS);
  }

  public static OkHttpClient.Builder createClientBuilder(Context context) {
    return createClientBuilder();
  }
}
