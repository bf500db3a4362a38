/*
 * Supplies four native modules through createNativeModules and none through createViewManagers. The instance initializer writes the
 * static ReactExoplayerView.renderersFactoryProvider hook and registers a factory wrapper with DataSourceUtil.setHttpDataSourceFactoryWrapper. Every construction therefore
 * overwrites the earlier hooks, and neither hook is set until an instance exists.
 */
package app.media;

import android.content.Context;

import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;

import app.shell.DiscreetModule;
import app.shell.DownloadsModule;
import app.shell.LockModule;
import app.shell.UpdateModule;

import com.brentvatne.exoplayer.ReactExoplayerView;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * React package registering the Shell native modules. Creating it also installs the
 * player's renderer factory and its data source factory wrapper.
 */
public final class ShellReactPackage implements ReactPackage {

    {
        ReactExoplayerView.renderersFactoryProvider = context -> createRendererFactory(context);
        // Each HttpDataSource.Factory the player supplies is wrapped in a new RangeDataSource.Factory.
        com.brentvatne.exoplayer.DataSourceUtil.setHttpDataSourceFactoryWrapper(
                it -> wrapFactory((HttpDataSource.Factory) it));
    }

    private static final DefaultRenderersFactory createRendererFactory(Context context) { return new FfmpegRenderersFactory(context); }
    private static final RangeDataSource.Factory wrapFactory(HttpDataSource.Factory it) { return new RangeDataSource.Factory(it); }

    @Override
    public List createViewManagers(ReactApplicationContext ctx) {
        return CollectionsKt.emptyList();
    }

    @Override
    public List createNativeModules(ReactApplicationContext ctx) {
        return CollectionsKt.listOf(new ReactContextBaseJavaModule[] { new DownloadsModule(ctx), new LockModule(ctx), new UpdateModule(ctx), new DiscreetModule(ctx) });
    }
}
