package com.calretro.busquerysystemtch;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
