package com.quanenia.champman15;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
