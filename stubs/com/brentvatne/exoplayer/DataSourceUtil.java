// Stand-in for the video player's (react-native-video's) DataSourceUtil, with the maker's hook that
// wraps the player's HTTP data source factory.
package com.brentvatne.exoplayer;

import android.content.Context;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;

import java.util.Map;
import java.util.function.Function;

public final class DataSourceUtil {
  private static Function<Object, DataSource.Factory> httpDataSourceFactoryWrapper;

  private DataSourceUtil() {}

  /** The hook: turns the player's HttpDataSource.Factory into the factory it plays from. */
  public static void setHttpDataSourceFactoryWrapper(Function<Object, DataSource.Factory> wrapper) {
    httpDataSourceFactoryWrapper = wrapper;
  }

  public static DataSource.Factory getDefaultDataSourceFactory(Context context, Map<String, String> requestHeaders) {
    HttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
        .setAllowCrossProtocolRedirects(true)
        .setDefaultRequestProperties(requestHeaders);
    DataSource.Factory base = httpDataSourceFactoryWrapper != null ? httpDataSourceFactoryWrapper.apply(http) : http;
    return new DefaultDataSource.Factory(context, base);
  }
}
