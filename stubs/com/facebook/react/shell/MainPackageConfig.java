// Stand-in for React Native's MainPackageConfig.
package com.facebook.react.shell;

import com.facebook.imagepipeline.core.ImagePipelineConfig;

public final class MainPackageConfig {
  private final ImagePipelineConfig frescoConfig;

  public MainPackageConfig(ImagePipelineConfig frescoConfig) {
    this.frescoConfig = frescoConfig;
  }

  public ImagePipelineConfig getFrescoConfig() {
    return frescoConfig;
  }
}
