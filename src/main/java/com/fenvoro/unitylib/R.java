package com.fenvoro.unitylib;

public final class R {

  private R() {}

  public static final class id {
    public static final int imageView=0x7f08006e;

    private id() {}
  }

  public static final class layout {
    public static final int activity_splash=0x7f0b001f;

    private layout() {}
  }

  public static final class style {
    public static final int SplashTheme=0x7f0f00be;

    private style() {}
  }
}
