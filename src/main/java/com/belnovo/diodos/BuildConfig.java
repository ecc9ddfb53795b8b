package com.belnovo.diodos;

public abstract class BuildConfig {
  public static final boolean SHOW_DISCLAIMER = true;
}
