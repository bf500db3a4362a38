// Stand-in for the video player's (react-native-video's) ReactExoplayerView: the smallest player
// that the JS <Video> view would make, built through the maker's two hooks, with no view.
package com.brentvatne.exoplayer;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;

import java.util.Map;
import java.util.function.Function;

public final class ReactExoplayerView {
  /** The hook: builds the player's renderers factory. */
  public static Function<Context, ? extends RenderersFactory> renderersFactoryProvider;

  private final Context context;
  private final ExoPlayer player;

  public ReactExoplayerView(Context context) {
    this.context = context;
    RenderersFactory renderers = renderersFactoryProvider != null
        ? renderersFactoryProvider.apply(context) : new DefaultRenderersFactory(context);
    player = new ExoPlayer.Builder(context, renderers).build();
  }

  public ExoPlayer getPlayer() {
    return player;
  }

  /** Plays a URL, as the view's source prop does. */
  public void setSrc(Uri uri, Map<String, String> headers) {
    player.setMediaSource(new ProgressiveMediaSource.Factory(DataSourceUtil.getDefaultDataSourceFactory(context, headers))
        .createMediaSource(MediaItem.fromUri(uri)));
    player.prepare();
    player.setPlayWhenReady(true);
  }
}
