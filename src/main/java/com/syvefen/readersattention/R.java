package com.syvefen.readersattention;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
  private R() {}

  public static final class array {
    private array() {}

    public static int what_for = 0x7f010000;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f050006;
    public static int ic_launcher_foreground = 0x7f050007;
    public static int ic_tile_batch = 0x7f050008;
  }

  public static final class id {
    private id() {}

    public static int widget_root = 0x7f060057;
    public static int widget_sub = 0x7f060058;
    public static int widget_title = 0x7f060059;
  }

  public static final class layout {
    private layout() {}

    public static int widget_attention = 0x7f080009;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f090000;
  }

  public static final class plurals {
    private plurals() {}

    public static int apps = 0x7f0a0000;
    public static int checks = 0x7f0a0001;
    public static int checks_2 = 0x7f0a0002;
    public static int checks_3 = 0x7f0a0003;
    public static int first_after_unlock = 0x7f0a0004;
    public static int first_after_unlock_2 = 0x7f0a0005;
    public static int first_after_unlock_3 = 0x7f0a0006;
    public static int openings = 0x7f0a0007;
    public static int unlocks = 0x7f0a0008;
  }

  public static final class string {
    private string() {}

    public static int about = 0x7f0b0000;
    public static int accessibility = 0x7f0b0001;
    public static int accessibility_desc = 0x7f0b0002;
    public static int accessibility_hint = 0x7f0b0003;
    public static int action_cancel = 0x7f0b0004;
    public static int action_ok = 0x7f0b0005;
    public static int add_time = 0x7f0b0006;
    public static int allow_usage = 0x7f0b0007;
    public static int allow_usage_hint = 0x7f0b0008;
    public static int answer_1 = 0x7f0b000a;
    public static int answer_2 = 0x7f0b000b;
    public static int answer_3 = 0x7f0b000c;
    public static int answer_4 = 0x7f0b000d;
    public static int app_line = 0x7f0b000e;
    public static int app_name = 0x7f0b000f;
    public static int app_title = 0x7f0b0010;
    public static int batch_hint = 0x7f0b0011;
    public static int batch_title = 0x7f0b0012;
    public static int breath_n = 0x7f0b0013;
    public static int breathe_hold = 0x7f0b0014;
    public static int breathe_in = 0x7f0b0015;
    public static int breathe_out = 0x7f0b0016;
    public static int change_time = 0x7f0b001e;
    public static int colours = 0x7f0b0021;
    public static int count_reflex = 0x7f0b0022;
    public static int count_tool = 0x7f0b0023;
    public static int credits = 0x7f0b0024;
    public static int delivered_hint = 0x7f0b0027;
    public static int delivered_title = 0x7f0b0028;
    public static int dur_h = 0x7f0b002a;
    public static int dur_h_min = 0x7f0b002b;
    public static int dur_min = 0x7f0b002c;
    public static int dur_s = 0x7f0b002d;
    public static int evening = 0x7f0b002e;
    public static int evening_2 = 0x7f0b002f;
    public static int evening_3 = 0x7f0b0030;
    public static int evening_hint = 0x7f0b0031;
    public static int evening_title = 0x7f0b0032;
    public static int font = 0x7f0b0033;
    public static int font_mono = 0x7f0b0034;
    public static int font_sans = 0x7f0b0035;
    public static int font_serif = 0x7f0b0036;
    public static int go_on = 0x7f0b0037;
    public static int granted = 0x7f0b0038;
    public static int haptics = 0x7f0b0039;
    public static int longest = 0x7f0b003c;
    public static int longest_2 = 0x7f0b003d;
    public static int longest_3 = 0x7f0b003e;
    public static int minutes_in = 0x7f0b003f;
    public static int next_delivery = 0x7f0b0041;
    public static int no_openings = 0x7f0b0042;
    public static int no_reflex = 0x7f0b0043;
    public static int no_tools = 0x7f0b0044;
    public static int none = 0x7f0b0045;
    public static int not_granted = 0x7f0b0046;
    public static int not_now = 0x7f0b0047;
    public static int notif_access = 0x7f0b0049;
    public static int notif_access_hint = 0x7f0b004a;
    public static int nudge = 0x7f0b004b;
    public static int off = 0x7f0b004c;
    public static int on = 0x7f0b004d;
    public static int pair = 0x7f0b004e;
    public static int pause_as_all = 0x7f0b004f;
    public static int pause_breath = 0x7f0b0050;
    public static int pause_firm = 0x7f0b0051;
    public static int pause_hint = 0x7f0b0052;
    public static int pause_light = 0x7f0b0053;
    public static int pause_this_app = 0x7f0b0054;
    public static int pause_title = 0x7f0b0055;
    public static int pause_today = 0x7f0b0056;
    public static int reflex = 0x7f0b0059;
    public static int remove_time = 0x7f0b005a;
    public static int screen_line = 0x7f0b005b;
    public static int see_day = 0x7f0b005c;
    public static int settings = 0x7f0b005e;
    public static int setup_text = 0x7f0b005f;
    public static int setup_title = 0x7f0b0060;
    public static int size_large = 0x7f0b0061;
    public static int size_medium = 0x7f0b0062;
    public static int size_small = 0x7f0b0063;
    public static int slots_hint = 0x7f0b0064;
    public static int slots_title = 0x7f0b0065;
    public static int text_size = 0x7f0b006d;
    public static int theme_coquette = 0x7f0b006e;
    public static int theme_dark = 0x7f0b006f;
    public static int theme_lavande = 0x7f0b0070;
    public static int theme_light = 0x7f0b0071;
    public static int theme_militante = 0x7f0b0072;
    public static int theme_nature = 0x7f0b0073;
    public static int theme_nordique = 0x7f0b0074;
    public static int theme_sauge = 0x7f0b0075;
    public static int theme_system = 0x7f0b0076;
    public static int theme_terracotta = 0x7f0b0077;
    public static int theme_torride = 0x7f0b0078;
    public static int tile_batch = 0x7f0b0079;
    public static int time_prompt = 0x7f0b007a;
    public static int today = 0x7f0b007b;
    public static int tools = 0x7f0b007c;
    public static int type_first = 0x7f0b007f;
    public static int type_reason = 0x7f0b0080;
    public static int usage_access = 0x7f0b0081;
    public static int week = 0x7f0b0082;
    public static int week_avg = 0x7f0b0083;
    public static int week_none = 0x7f0b0084;
    public static int widget_desc = 0x7f0b0085;
    public static int widget_reflex = 0x7f0b0086;
    public static int widget_tools = 0x7f0b0087;
    public static int word_after = 0x7f0b0088;
    public static int word_hint = 0x7f0b0089;
    public static int word_title = 0x7f0b008a;
    public static int yesterday = 0x7f0b008b;
  }

  public static final class style {
    private style() {}

    public static int Theme_ReadersAttention = 0x7f0c0008;
  }

  public static final class xml {
    private xml() {}

    public static int watch_service = 0x7f0e0000;
    public static int widget_attention_info = 0x7f0e0001;
  }
}
