package com.cyrano.zy.zyread;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
