/*
 * Tests AnimatedFactoryProvider.getAnimatedFactory with Fresco's animation classes on the class
 * path, where it gives a factory, and with them hidden, where it gives null. The hidden case loads
 * a separate copy of the provider through a class loader that refuses
 * com.facebook.fresco.animation classes.
 */
package b2;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import app.shell.TestApp;

import com.facebook.common.executors.DefaultSerialExecutorService;
import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory;
import com.facebook.imagepipeline.cache.CountingMemoryCache;
import com.facebook.imagepipeline.core.DefaultExecutorSupplier;
import com.facebook.imagepipeline.core.ExecutorSupplier;
import com.facebook.imagepipeline.core.ImagePipelineFactory;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnimatedFactoryTest {
  /**
   * Eight parameter types, so getMethod finds the same method on the provider loaded by either
   * class loader. A direct call would only reach the parent loader's copy.
   */
  private static final Class<?>[] TYPES = {PlatformBitmapFactory.class, ExecutorSupplier.class, CountingMemoryCache.class,
      boolean.class, boolean.class, int.class, int.class, ExecutorService.class};

  /**
   * Launches the app first, whose setup has to leave Fresco initialized for
   * ImagePipelineFactory.getInstance to supply the bitmap factory and memory cache.
   */
  private Object[] args() {
    TestApp.launch();
    ImagePipelineFactory images = ImagePipelineFactory.getInstance();
    return new Object[] {images.getPlatformBitmapFactory(), new DefaultExecutorSupplier(1), images.getBitmapCountingMemoryCache(),
        false, false, 1, 1, new DefaultSerialExecutorService(Executors.newSingleThreadExecutor())};
  }

  @Test
  public void givesAnimatedFactoryWhenAnimationModuleIsPresent() throws Exception {
    assertNotNull(AnimatedFactoryProvider.class.getMethod("getAnimatedFactory", TYPES).invoke(null, args()));
  }

  @Test
  public void givesNullWithoutAnimationModule() throws Exception {
    // Only the provider is defined afresh here, so its own references resolve through this loader
    // and miss the animation classes. Every other class comes from the parent, which still sees
    // them.
    ClassLoader withoutAnimation = new ClassLoader(getClass().getClassLoader()) {
      @Override
      protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (name.startsWith("com.facebook.fresco.animation.")) throw new ClassNotFoundException(name);
        if (!name.equals(AnimatedFactoryProvider.class.getName())) return super.loadClass(name, resolve);
        // Reads the provider's bytes from the parent and defines them in this loader. Delegating
        // instead would return the already loaded copy that sees the animation module.
        try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
          byte[] bytes = in.readAllBytes();
          return defineClass(name, bytes, 0, bytes.length);
        } catch (java.io.IOException e) {
          throw new ClassNotFoundException(name, e);
        }
      }
    };
    assertNull(withoutAnimation.loadClass(AnimatedFactoryProvider.class.getName()).getMethod("getAnimatedFactory", TYPES).invoke(null, args()));
  }
}
