/*
 * Supplies four native modules through d and none through c. The instance initializer writes the
 * static Y_2.G0 hook and registers a factory wrapper with j_2.o. Every construction therefore
 * overwrites the earlier hooks, and neither hook is set until an instance exists.
 */
package app.media;

import A2.y_2;

import O.q_2;

import S3.p_2;

import android.content.Context;

import app.shell.DiscreetModule;
import app.shell.DownloadsModule;
import app.shell.LockModule;
import app.shell.UpdateModule;

import com.brentvatne.exoplayer.Y_2;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import java.util.List;
import java.util.function.Function;

/**
 * React package registering the Shell native modules. Creating it also installs the
 * player's renderer factory and its data source factory wrapper.
 */
public final class ShellReactPackage implements y_2 {

    {
        Y_2.G0 = (Function<Context, R.d_2>) context -> createRendererFactory(context);
        // Each q_2.b_2 factory the player supplies is wrapped in a new RangeDataSource.Factory.
        com.brentvatne.exoplayer.j_2.o(
                it -> wrapFactory((q_2.b_2) it));
    }

    private static final R.d_2 createRendererFactory(Context context) { return new FfmpegRenderersFactory(context); }
    private static final RangeDataSource.Factory wrapFactory(q_2.b_2 it) { return new RangeDataSource.Factory(it); }

    @Override
    public List c(ReactApplicationContext ctx) {
        return p_2.j();
    }

    @Override
    public List d(ReactApplicationContext ctx) {
        return p_2.l(new ReactContextBaseJavaModule[] { new DownloadsModule(ctx), new LockModule(ctx), new UpdateModule(ctx), new DiscreetModule(ctx) });
    }
}
