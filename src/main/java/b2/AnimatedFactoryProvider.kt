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

object AnimatedFactoryProvider {
    private var implLoaded = false
    private var impl: AnimatedFactory? = null

    @JvmStatic
    fun getAnimatedFactory(
        platformBitmapFactory: PlatformBitmapFactory,
        executorSupplier: ExecutorSupplier,
        backingCache: CountingMemoryCache<*, *>,
        downscaleFrameToDrawableDimensions: Boolean,
        useBalancedAnimationStrategy: Boolean,
        animationFpsLimit: Int,
        bufferLengthMilliseconds: Int,
        executorService: ExecutorService,
    ): AnimatedFactory? {
        // implLoaded starts false, so the reflective attempt runs on every call until one succeeds.
        if (!implLoaded) {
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
                    platformBitmapFactory,
                    executorSupplier,
                    backingCache,
                    downscaleFrameToDrawableDimensions,
                    useBalancedAnimationStrategy,
                    animationFpsLimit,
                    bufferLengthMilliseconds,
                    executorService,
                ) as AnimatedFactory
                implLoaded = true
            } catch (ignored: Throwable) {
            }
        }
        // Reached both after success and after a caught failure.
        return impl
    }
}
