/*
 * Tries to load an animated factory class by name through reflection. It looks up a constructor
 * with eight matching parameter types, creates an instance from the arguments and casts it. Any
 * failure, such as the class being absent, is silently swallowed. The method returns the instance once
 * it was built, and null while the class cannot be loaded.
 */
package b2

import com.facebook.common.executors.SerialExecutorService
import com.facebook.imagepipeline.animated.factory.AnimatedFactory
import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory
import com.facebook.imagepipeline.cache.CountingMemoryCache
import com.facebook.imagepipeline.core.ExecutorSupplier
import java.util.concurrent.ExecutorService

object b_2 {
    private var b = false
    private var impl: AnimatedFactory? = null

    @JvmStatic
    fun a(
        bitmapCountingMemoryCacheFactory: PlatformBitmapFactory,
        executorSupplier: ExecutorSupplier,
        escalatedResourceSupplier: CountingMemoryCache<*, *>,
        boolean1: Boolean,
        boolean2: Boolean,
        integer1: Int,
        integer2: Int,
        executorService: ExecutorService,
    ): AnimatedFactory? {
        // b starts false, so the reflective attempt runs on every call until one succeeds.
        if (!b) {
            try {
                // Throws ClassNotFoundException when the animation module is not on the classpath.
                // The catch below absorbs it.
                val clazz = Class.forName("com.facebook.fresco.animation.factory.AnimatedFactoryV2Impl")
                val constructor = clazz.getConstructor(
                    PlatformBitmapFactory::class.java,
                    ExecutorSupplier::class.java,
                    CountingMemoryCache::class.java,
                    Boolean::class.javaPrimitiveType,
                    Boolean::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    SerialExecutorService::class.java,
                )
                impl = constructor.newInstance(
                    bitmapCountingMemoryCacheFactory,
                    executorSupplier,
                    escalatedResourceSupplier,
                    boolean1,
                    boolean2,
                    integer1,
                    integer2,
                    executorService,
                ) as AnimatedFactory
                b = true
            } catch (ignored: Throwable) {
            }
        }
        // Reached both after success and after a caught failure.
        return impl
    }
}
