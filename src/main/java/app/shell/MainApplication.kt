/*
 * Sets up the application's shared components. onCreate registers a factory for the network
 * configuration and then calls w_2.a. The component returned by b() is built only on first
 * request. Building it wraps an image component, whose memory-cache parameters come from the
 * device memory class, and adds ShellReactPackage to the package list.
 */
package app.shell

import A2.s_2
import A2.w_2
import R3.e_2
import android.app.ActivityManager
import android.app.Application
import app.media.ShellReactPackage
import c2.a_2
import com.facebook.react.defaults.d_2
import e2.y_2
import g2.n_2
import g2.u_2
import h3.g_2
import u4.p_2
import u4.z_2

class MainApplication :
  Application(),
  s_2 {

  /**
   * Lazy, so the component graph is created on first access through b() and not during startup.
   */
  private val componentLazy = e_2.b { createAppComponent(this) }

  private fun passThroughMemory(
    params: y_2,
  ): y_2 = params

  private fun createNetworkConfig(application: MainApplication): z_2 =
    g_2.d(application.applicationContext)
      .g(
        p_2().apply {
          m(64)
          n(32)
        }
      )
      .b()

  private fun createAppComponent(application: MainApplication): A2.u_2 {
    val context = application.applicationContext

    return d_2.c(
      context,
      A2.g_2(application, m3.a_2(application.createImageComponent()))
        .a()
        .apply {
          add(ShellReactPackage())
        }
    )
  }

  private fun createImageComponent(): u_2 {
    // Example: a memory class of 256 gives 256 * 1024 * 1024 / 8 = 33554432 bytes, which is one
    // eighth of the per-app heap.
    val memClass = (getSystemService("activity") as ActivityManager).memoryClass
    val cacheParams = y_2(
      memClass * 1024 * 1024 / 8,
      256,
      Int.MAX_VALUE,
      Int.MAX_VALUE,
      Int.MAX_VALUE,
    )
    return a_2.a(this, g_2.a())
      .S(n_2.AUTO)
      .R { this::passThroughMemory.invoke(cacheParams) }
      .a()
  }

  override fun b(): A2.u_2 = componentLazy.value

  override fun onCreate() {
    super.onCreate()
    g_2.g { createNetworkConfig(this) }
    w_2.a(this)
  }
}
