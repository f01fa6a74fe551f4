package com.valrinix.unity.dragon;

public final class R {

  private R() {
  }

  public static final class color {

    private color() {
    }

    public static final int description_text_color = 0x7f060076;

    public static final int progress_bar_back = 0x7f0603db;

    public static final int progress_bar_fill = 0x7f0603dc;

    public static final int white = 0x7f060401;
  }

  public static final class drawable {

    private drawable() {
    }

    public static final int button_fill = 0x7f08015e;

    public static final int button_left = 0x7f080160;

    public static final int button_right = 0x7f080161;

    public static final int ic_app_small = 0x7f080231;

    public static final int icon_food = 0x7f08024c;

    public static final int icon_game = 0x7f08024d;

    public static final int icon_mydragon = 0x7f08024f;

    public static final int icon_sleep = 0x7f080250;

    public static final int icon_toilet = 0x7f080252;
  }

  public static final class id {

    private id() {
    }

    public static final int btn_action = 0x7f0a00f1;
    public static final int btn_action_container = 0x7f0a00f2;

    public static final int btn_center_bg = 0x7f0a00f3;

    public static final int btn_left = 0x7f0a00f6;

    public static final int btn_right = 0x7f0a00f8;

    public static final int icon_left = 0x7f0a0246;

    public static final int icon_right = 0x7f0a0249;

    public static final int progress_bar = 0x7f0a04b9;

    public static final int root_expanded = 0x7f0a04d1;

    public static final int text_title = 0x7f0a0546;
  }

  public static final class layout {

    private layout() {
    }

    public static final int notif_widget_dynamic = 0x7f0d01bb;

    public static final int notif_widget_fixed = 0x7f0d01bc;

    public static final int notif_widget_old = 0x7f0d01bd;
  }
}
