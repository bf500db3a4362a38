// Stand-in for React Native's MainReactPackage: of its modules, only the image module's part is
// kept, which hands the Fresco config on to Fresco.
package com.facebook.react.shell;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

public final class MainReactPackage implements ReactPackage {
  private final MainPackageConfig config;

  public MainReactPackage(MainPackageConfig config) {
    this.config = config;
  }

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    if (!ImagePipelineFactory.hasBeenInitialized()) {
      Fresco.initialize(reactContext.getApplicationContext(), config.getFrescoConfig());
    }
    return Collections.emptyList();
  }

  @Override
  public List<?> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
