package com.fenvoro.knowAR.resources;

public final class R {


  private R() {}

  public static final class mipmap {
    public static final int ic_launcher=0x7f0c0002;

    private mipmap() {}
  }

  public static final class xml {
    public static final int file_paths=0x7f110000;
    public static final int network_security_config=0x7f110002;
    public static final int provider_paths=0x7f110003;

    private xml() {}
  }
}
