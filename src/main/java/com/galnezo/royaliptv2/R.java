package com.galnezo.royaliptv2;

public final class R {
  private R() {}

  public static final class drawable {
    public static int app_banner = 0x7f080055;

    public static int button_background = 0x7f080060;

    public static int button_focused = 0x7f080061;

    public static int button_normal = 0x7f080062;

    public static int button_selector = 0x7f080063;

    public static int ic_launcher_ic_background = 0x7f0800ba;

    private drawable() {}
  }

  public static final class id {
    public static int progressBar = 0x7f0b0219;

    public static int video_view = 0x7f0b02b1;

    public static int webview = 0x7f0b02b9;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 0x7f0e001c;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher_ic = 0x7f0f0000;

    public static int ic_launcher_ic_foreground = 0x7f0f0001;

    public static int ic_launcher_ic_round = 0x7f0f0002;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f12001c;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f130008;

    public static int Theme_RoyalIPTV2 = 0x7f130286;

    private style() {}
  }
}
