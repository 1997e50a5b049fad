package com.raltedor.powpicker;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
