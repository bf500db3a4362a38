// Stand-in for the PackageList that React Native's autolinking generates.
package com.facebook.react;

import android.app.Application;

import com.facebook.react.shell.MainPackageConfig;
import com.facebook.react.shell.MainReactPackage;

import java.util.ArrayList;

/** The app's linked packages: React Native's own main package, configured. */
public final class PackageList {
  private final MainPackageConfig config;

  public PackageList(Application application, MainPackageConfig config) {
    this.config = config;
  }

  public ArrayList<ReactPackage> getPackages() {
    ArrayList<ReactPackage> packages = new ArrayList<>();
    packages.add(new MainReactPackage(config));
    return packages;
  }
}
