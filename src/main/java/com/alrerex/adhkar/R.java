package com.alrerex.adhkar;

public final class R {
  private R() {}

  public static final class color {
    private color() {}
    public static int ic_launcher_background = 0x7f050043;
  }

  public static final class drawable {
    private drawable() {}
    public static int alrerex_media_art = 0x7f070050;
    public static int ic_launcher_background = 0x7f070076;
    public static int ic_launcher_foreground = 0x7f070077;
    public static int ic_stat_alrerex = 0x7f070078;
    public static int splash = 0x7f070088;
    public static int wg_bar_teal = 0x7f07008c;
    public static int wg_btn_teal = 0x7f07008d;
    public static int wg_cell = 0x7f07008e;
    public static int wg_cream = 0x7f07008f;
    public static int wg_gold_chip = 0x7f070090;
    public static int wg_head = 0x7f070091;
    public static int wg_ic_next = 0x7f070092;
    public static int wg_ic_reset = 0x7f070093;
    public static int wg_line = 0x7f070094;
    public static int wg_logo = 0x7f070095;
    public static int wg_none = 0x7f070096;
    public static int wg_panel = 0x7f070097;
    public static int wg_pill = 0x7f070098;
    public static int wg_pill_gold = 0x7f070099;
    public static int wg_prev_alrerex = 0x7f07009a;
    public static int wg_prev_ayah = 0x7f07009b;
    public static int wg_prev_date = 0x7f07009c;
    public static int wg_prev_next = 0x7f07009d;
    public static int wg_prev_prayer = 0x7f07009e;
    public static int wg_prev_read = 0x7f07009f;
    public static int wg_prev_tasbeeh = 0x7f0700a0;
    public static int wg_prev_wird = 0x7f0700a1;
    public static int wg_ring = 0x7f0700a2;
    public static int wg_ring_big = 0x7f0700a3;
    public static int wg_tap = 0x7f0700a4;
    public static int wg_teal = 0x7f0700a5;
    public static int wg_today = 0x7f0700a6;
    public static int widget_bg = 0x7f0700a7;
  }

  public static final class id {
    private id() {}
    public static int cell0 = 0x7f080046;
    public static int cell1 = 0x7f080047;
    public static int cell2 = 0x7f080048;
    public static int cell3 = 0x7f080049;
    public static int cell4 = 0x7f08004a;
    public static int cell5 = 0x7f08004b;
    public static int cell6 = 0x7f08004c;
    public static int gd0 = 0x7f080069;
    public static int gd1 = 0x7f08006a;
    public static int gd2 = 0x7f08006b;
    public static int gd3 = 0x7f08006c;
    public static int gd4 = 0x7f08006d;
    public static int gd5 = 0x7f08006e;
    public static int gd6 = 0x7f08006f;
    public static int hd0 = 0x7f080071;
    public static int hd1 = 0x7f080072;
    public static int hd2 = 0x7f080073;
    public static int hd3 = 0x7f080074;
    public static int hd4 = 0x7f080075;
    public static int hd5 = 0x7f080076;
    public static int hd6 = 0x7f080077;
    public static int pc0 = 0x7f080094;
    public static int pc1 = 0x7f080095;
    public static int pc2 = 0x7f080096;
    public static int pc3 = 0x7f080097;
    public static int pc4 = 0x7f080098;
    public static int pn0 = 0x7f080099;
    public static int pn1 = 0x7f08009a;
    public static int pn2 = 0x7f08009b;
    public static int pn3 = 0x7f08009c;
    public static int pn4 = 0x7f08009d;
    public static int pt0 = 0x7f0800a0;
    public static int pt1 = 0x7f0800a1;
    public static int pt2 = 0x7f0800a2;
    public static int pt3 = 0x7f0800a3;
    public static int pt4 = 0x7f0800a4;
    public static int wa_head = 0x7f0800ea;
    public static int wa_next = 0x7f0800eb;
    public static int wa_ref = 0x7f0800ec;
    public static int wa_root = 0x7f0800ed;
    public static int wa_text = 0x7f0800ee;
    public static int wd0 = 0x7f0800ef;
    public static int wd1 = 0x7f0800f0;
    public static int wd2 = 0x7f0800f1;
    public static int wd3 = 0x7f0800f2;
    public static int wd4 = 0x7f0800f3;
    public static int wd5 = 0x7f0800f4;
    public static int wd6 = 0x7f0800f5;
    public static int wd_day = 0x7f0800f6;
    public static int wd_greg = 0x7f0800f7;
    public static int wd_month = 0x7f0800f8;
    public static int wd_root = 0x7f0800f9;
    public static int wd_week = 0x7f0800fa;
    public static int wg_greg = 0x7f0800fc;
    public static int wg_hijri = 0x7f0800fd;
    public static int wg_next = 0x7f0800fe;
    public static int widget_dhikr = 0x7f080100;
    public static int widget_root = 0x7f080101;
    public static int widget_tag = 0x7f080102;
    public static int wn_cd = 0x7f080104;
    public static int wn_chrono = 0x7f080105;
    public static int wn_city = 0x7f080106;
    public static int wn_name = 0x7f080107;
    public static int wn_prog = 0x7f080108;
    public static int wn_root = 0x7f080109;
    public static int wn_time = 0x7f08010a;
    public static int wp_cd = 0x7f08010b;
    public static int wp_chrono = 0x7f08010c;
    public static int wp_city = 0x7f08010d;
    public static int wp_dhikr = 0x7f08010e;
    public static int wp_label = 0x7f08010f;
    public static int wp_name = 0x7f080110;
    public static int wp_prog = 0x7f080111;
    public static int wp_root = 0x7f080112;
    public static int wp_row = 0x7f080113;
    public static int wp_time = 0x7f080114;
    public static int wr_go = 0x7f080115;
    public static int wr_kicker = 0x7f080116;
    public static int wr_prog = 0x7f080117;
    public static int wr_root = 0x7f080118;
    public static int wr_sub = 0x7f080119;
    public static int wr_title = 0x7f08011a;
    public static int wt_count = 0x7f08011c;
    public static int wt_goal = 0x7f08011d;
    public static int wt_phrase = 0x7f08011e;
    public static int wt_reset = 0x7f08011f;
    public static int wt_ring = 0x7f080120;
    public static int wt_root = 0x7f080121;
    public static int wt_tap = 0x7f080122;
    public static int wt_total = 0x7f080123;
    public static int ww_c0 = 0x7f080124;
    public static int ww_c1 = 0x7f080125;
    public static int ww_c2 = 0x7f080126;
    public static int ww_c3 = 0x7f080127;
    public static int ww_head = 0x7f080128;
    public static int ww_i0 = 0x7f080129;
    public static int ww_i1 = 0x7f08012a;
    public static int ww_i2 = 0x7f08012b;
    public static int ww_i3 = 0x7f08012c;
    public static int ww_pct = 0x7f08012d;
    public static int ww_r0 = 0x7f08012e;
    public static int ww_r1 = 0x7f08012f;
    public static int ww_r2 = 0x7f080130;
    public static int ww_r3 = 0x7f080131;
    public static int ww_root = 0x7f080132;
    public static int ww_s0 = 0x7f080133;
    public static int ww_s1 = 0x7f080134;
    public static int ww_s2 = 0x7f080135;
    public static int ww_s3 = 0x7f080136;
    public static int ww_t0 = 0x7f080137;
    public static int ww_t1 = 0x7f080138;
    public static int ww_t2 = 0x7f080139;
    public static int ww_t3 = 0x7f08013a;
    public static int ww_title = 0x7f08013b;
  }

  public static final class layout {
    private layout() {}
    public static int activity_main = 0x7f0b001c;
    public static int widget_alrerex = 0x7f0b002e;
    public static int widget_ayah = 0x7f0b002f;
    public static int widget_date = 0x7f0b0030;
    public static int widget_next = 0x7f0b0031;
    public static int widget_prayer = 0x7f0b0032;
    public static int widget_read = 0x7f0b0033;
    public static int widget_tasbeeh = 0x7f0b0034;
    public static int widget_wird = 0x7f0b0035;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f0c0000;
    public static int ic_launcher_foreground = 0x7f0c0001;
    public static int ic_launcher_round = 0x7f0c0002;
  }

  public static final class raw {
    private raw() {}
    public static int adhan = 0x7f0d0000;
    public static int adhan10 = 0x7f0d0001;
    public static int adhan2 = 0x7f0d0002;
    public static int adhan3 = 0x7f0d0003;
    public static int adhan4 = 0x7f0d0004;
    public static int adhan5 = 0x7f0d0005;
    public static int adhan6 = 0x7f0d0006;
    public static int adhan7 = 0x7f0d0007;
    public static int adhan8 = 0x7f0d0008;
    public static int adhan9 = 0x7f0d0009;
    public static int alrerex_silent = 0x7f0d000a;
  }

  public static final class string {
    private string() {}
    public static int app_name = 0x7f0e001c;
    public static int custom_url_scheme = 0x7f0e0036;
    public static int package_name = 0x7f0e0042;
    public static int title_activity_main = 0x7f0e0045;
    public static int widget_ayah_desc = 0x7f0e0046;
    public static int widget_date_desc = 0x7f0e0047;
    public static int widget_desc = 0x7f0e0048;
    public static int widget_next_desc = 0x7f0e0049;
    public static int widget_prayer_desc = 0x7f0e004a;
    public static int widget_read_desc = 0x7f0e004b;
    public static int widget_tasbeeh_desc = 0x7f0e004c;
    public static int widget_wird_desc = 0x7f0e004d;
  }

  public static final class style {
    private style() {}
    public static int AppTheme = 0x7f0f0005;
    public static int AppTheme_NoActionBar = 0x7f0f0006;
    public static int AppTheme_NoActionBarLaunch = 0x7f0f0007;
  }

  public static final class xml {
    private xml() {}
    public static int backup_rules = 0x7f110000;
    public static int config = 0x7f110001;
    public static int data_extraction_rules = 0x7f110002;
    public static int file_paths = 0x7f110003;
    public static int widget_alrerex_info = 0x7f110004;
    public static int widget_ayah_info = 0x7f110005;
    public static int widget_date_info = 0x7f110006;
    public static int widget_next_info = 0x7f110007;
    public static int widget_prayer_info = 0x7f110008;
    public static int widget_read_info = 0x7f110009;
    public static int widget_tasbeeh_info = 0x7f11000a;
    public static int widget_wird_info = 0x7f11000b;
  }
}
