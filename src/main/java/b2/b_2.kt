/*
 * Tries to load an animated factory class by name through reflection. It looks up a constructor
 * with eight matching parameter types, creates an instance from the arguments and casts it. Any
 * failure, such as the class being absent, is silently swallowed. The method returns null in every
 * case, whether or not the instance was built.
 */
package b2

import e2.n_2
import g2.p_2
import java.util.concurrent.ExecutorService
import u1.e_2

object b_2 {
    private var b = false

    @JvmStatic
    fun a(
        bitmapCountingMemoryCacheFactory: d2.b_2,
        executorSupplier: p_2,
        escalatedResourceSupplier: n_2,
        boolean1: Boolean,
        boolean2: Boolean,
        integer1: Int,
        integer2: Int,
        executorService: ExecutorService,
    ): a_2? {
        // b starts false, so the reflective attempt runs on every call.
        if (!b) {
            try {
                // Throws ClassNotFoundException when the animation module is not on the classpath.
                // The catch below absorbs it.
                val clazz = Class.forName("com.facebook.fresco.animation.factory.AnimatedFactoryV2Impl")
                val constructor = clazz.getConstructor(
                    d2.b_2::class.java,
                    p_2::class.java,
                    n_2::class.java,
                    Boolean::class.javaPrimitiveType,
                    Boolean::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    e_2::class.java,
                )
                // The created instance is only type-checked; the result stays null.
                constructor.newInstance(
                    bitmapCountingMemoryCacheFactory,
                    executorSupplier,
                    escalatedResourceSupplier,
                    boolean1,
                    boolean2,
                    integer1,
                    integer2,
                    executorService,
                ) as a_2
            } catch (ignored: Throwable) {
            }
        }
        // Reached both after success and after a caught failure.
        return null
    }
}
