/*
 * Sets up the application's shared components. onCreate registers a factory for the network
 * configuration and then calls loadReactNative. The component returned by getReactHost() is built only on first
 * request. Building it wraps an image component, whose memory-cache parameters come from the
 * device memory class, and adds ShellReactPackage to the package list.
 */
package app.shell

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import app.media.ShellReactPackage
import com.facebook.imagepipeline.backends.okhttp3.OkHttpImagePipelineConfigFactory
import com.facebook.imagepipeline.cache.MemoryCacheParams
import com.facebook.imagepipeline.core.DownsampleMode
import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.modules.network.OkHttpClientProvider
import com.facebook.react.shell.MainPackageConfig
import okhttp3.Dispatcher
import okhttp3.OkHttpClient

class MainApplication :
  Application(),
  ReactApplication {

  /**
   * Lazy, so the component graph is created on first access through getReactHost() and not during startup.
   */
  private val reactHostLazy = lazy { createReactHost(this) }

  private fun createOkHttpClient(application: MainApplication): OkHttpClient =
    OkHttpClientProvider.createClientBuilder(application.applicationContext)
      .dispatcher(
        Dispatcher().apply {
          maxRequests = 64
          maxRequestsPerHost = 32
        }
      )
      .build()

  private fun createReactHost(application: MainApplication): ReactHost {
    val context = application.applicationContext

    return DefaultReactHost.getDefaultReactHost(
      context,
      PackageList(application, MainPackageConfig(application.createImagePipelineConfig()))
        .getPackages()
        .apply {
          add(ShellReactPackage())
        }
    )
  }

  private fun createImagePipelineConfig(): ImagePipelineConfig {
    // Example: a memory class of 256 gives 256 * 1024 * 1024 / 8 = 33554432 bytes, which is one
    // eighth of the per-app heap.
    val memClass = (getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).memoryClass
    val cacheParams = MemoryCacheParams(
      memClass * 1024 * 1024 / 8,
      256,
      Int.MAX_VALUE,
      Int.MAX_VALUE,
      Int.MAX_VALUE,
    )
    return OkHttpImagePipelineConfigFactory.newBuilder(this, OkHttpClientProvider.createClient())
      .setDownsampleMode(DownsampleMode.AUTO)
      .setBitmapMemoryCacheParamsSupplier { cacheParams }
      .build()
  }

  override fun getReactHost(): ReactHost = reactHostLazy.value

  override fun onCreate() {
    super.onCreate()
    OkHttpClientProvider.setOkHttpClientFactory { createOkHttpClient(this) }
    ReactNativeApplicationEntryPoint.loadReactNative(this)
  }
}
