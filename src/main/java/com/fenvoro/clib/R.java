package com.fenvoro.clib;

public final class R {

  private R() {}

  public static final class drawable {
    public static final int screen=0x7f070070;

    private drawable() {}
  }

  public static final class mipmap {
    public static final int ic_launcher=0x7f0c0002;

    private mipmap() {}
  }
}
