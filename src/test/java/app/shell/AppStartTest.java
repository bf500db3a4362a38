/*
 * Launches the app once and checks what startup configured: the OkHttp client factory used by
 * React Native networking, the ShellDownloads module on the host, and Fresco's image pipeline.
 */
package app.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.ActivityManager;
import android.content.Context;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.DownsampleMode;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.react.modules.network.OkHttpClientProvider;

import java.lang.reflect.Field;

import okhttp3.OkHttpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
  @Test
  public void startSetsClientFactoryAndBuildsHostWithFrescoAndShellModules() throws Exception {
    TestApp.launch();
    OkHttpClient client = OkHttpClientProvider.createClient();
    assertEquals(64, client.dispatcher().getMaxRequests());
    // 32 per host is above OkHttp's default of 5, which shows the client comes from the app's
    // factory.
    assertEquals(32, client.dispatcher().getMaxRequestsPerHost());
    assertNotNull(TestApp.module("ShellDownloads"));
    int memClass = ((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
    ImagePipelineFactory images = Fresco.getImagePipelineFactory();
    // The bitmap cache gets an eighth of the memory class in bytes; a memory class of 256 would
    // give 256 * 1024 * 1024 / 8, that is 32 MiB.
    assertEquals(memClass * 1024 * 1024 / 8, images.getBitmapCountingMemoryCache().getMemoryCacheParams().maxCacheSize);
    // The pipeline config is read reflectively from the factory's private mConfig field.
    Field config = ImagePipelineFactory.class.getDeclaredField("mConfig");
    config.setAccessible(true);
    assertSame(DownsampleMode.AUTO, ((ImagePipelineConfig) config.get(images)).getDownsampleMode());
  }
}
