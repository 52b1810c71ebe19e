package net.dx.boutiqueapp;

/**
 * The store library's R: the subset of net.dx.lx.R that the store's classes use, with the same ids.
 */
public final class R {
    public static final class color {
        public static final int color_text_white = 0x7f0a0007;
        public static final int color_text_blue = 0x7f0a000b;
        public static final int color_black = 0x7f0a0016;
    }

    public static final class dimen {
        public static final int wh_item_more_max_icon = 0x7f070010;
    }

    public static final class drawable {
        public static final int icon_default_cjg = 0x7f020076;
        public static final int preimg_default_cjg = 0x7f0200cf;
        public static final int progressbar_round_blue_fill_blue_bg_cjg = 0x7f0200d7;
        public static final int progressbar_round_bule_fill_white_bg_cjg = 0x7f0200d8;
        public static final int progressbar_round_gray_fill_white_bg_cjg = 0x7f0200d9;
    }

    public static final class id {
        public static final int ay_app_detail_back_btn = 0x7f050009;
        public static final int ay_app_detail_top_title = 0x7f05000a;
        public static final int ay_app_detail_layout = 0x7f05000c;
        public static final int ay_app_detail_download_layout = 0x7f05000d;
        public static final int ay_app_detail_pre_img = 0x7f050010;
        public static final int ay_app_detail_icon = 0x7f050012;
        public static final int ay_app_detail_title = 0x7f050013;
        public static final int ay_app_detail_score = 0x7f050014;
        public static final int ay_app_detail_version = 0x7f050015;
        public static final int ay_app_detail_ratingbar = 0x7f050016;
        public static final int ay_app_detail_content = 0x7f05001f;
        public static final int ay_app_download_layout = 0x7f050020;
        public static final int pb_downloading = 0x7f050021;
        public static final int ay_app_detail_downloading_tv = 0x7f050022;
        public static final int vp_layout_preshow = 0x7f050023;
        public static final int empty_view = 0x7f050025;
        public static final int ay_boutique_top_back_btn = 0x7f050027;
        public static final int ay_boutique_top_title = 0x7f050028;
        public static final int ay_boutique_top_download_btn_in = 0x7f050029;
        public static final int ay_boutique_download_count = 0x7f05002a;
        public static final int vp_layout_lv = 0x7f05002b;
        public static final int ay_cloudgame_top_back_btn = 0x7f05003a;
        public static final int ay_download_rb_bottom_left = 0x7f05003d;
        public static final int ay_download_rb_bottom_right = 0x7f05003e;
        public static final int ay_download_vp = 0x7f05003f;
        public static final int elv_downloaded_btn = 0x7f0500b6;
        public static final int elv_downloading_btn = 0x7f0500b8;
        public static final int refresh_btn = 0x7f0500b9;
        public static final int elv_download_empty_word = 0x7f0500ba;
        public static final int lv_boutique_icon = 0x7f0500ec;
        public static final int lv_boutique_download_pb = 0x7f0500ee;
        public static final int lv_boutique_title_tv = 0x7f0500ef;
        public static final int lv_boutique_count_tv = 0x7f0500f0;
        public static final int lv_boutique_download_tv = 0x7f0500f1;
        public static final int lv_download_ed_img = 0x7f0500f4;
        public static final int btn_downloaded_state_change = 0x7f0500f5;
        public static final int tv_downloaded_title = 0x7f0500f6;
        public static final int tv_downloaded_version_and_size = 0x7f0500f7;
        public static final int lv_downloaded_line = 0x7f0500f8;
        public static final int lv_icon = 0x7f0500fa;
        public static final int lv_downloading_btn = 0x7f0500fc;
        public static final int tv_downloading_title = 0x7f0500fd;
        public static final int tv_downloading_speed = 0x7f0500fe;
        public static final int tv_downloading_current = 0x7f0500ff;
        public static final int lv_downloading_line = 0x7f050100;
        public static final int img_icon = 0x7f050101;
        public static final int vp_downloaded_lv = 0x7f050176;
        public static final int vp_downloaded_empty = 0x7f050177;
        public static final int vp_downloading_lv = 0x7f050178;
        public static final int vp_downloading_empty = 0x7f050179;
    }

    public static final class layout {
        public static final int activity_app_detail = 0x7f030000;
        public static final int activity_boutique = 0x7f030001;
        public static final int activity_download = 0x7f030004;
        public static final int elv_downloaded_item = 0x7f03001d;
        public static final int elv_downloading_item = 0x7f03001e;
        public static final int listview_item_boutique = 0x7f030037;
        public static final int lv_download_ed_item = 0x7f030039;
        public static final int lv_download_ing_item = 0x7f03003a;
        public static final int lv_h_image = 0x7f03003b;
        public static final int vp_download_ed = 0x7f030064;
        public static final int vp_download_ing = 0x7f030065;
    }

    public static final class string {
        public static final int top_download = 0x7f080008;
        public static final int status_pending_app = 0x7f08001f;
        public static final int status_waiting = 0x7f080020;
        public static final int status_loading_app = 0x7f080021;
        public static final int status_loading_app2 = 0x7f080022;
        public static final int status_stopped_app = 0x7f080025;
        public static final int status_reload_app = 0x7f080026;
        public static final int status_toinstall_app = 0x7f080027;
        public static final int status_install_app = 0x7f080028;
        public static final int status_installing_app = 0x7f080029;
        public static final int load_control_open = 0x7f08002b;
        public static final int status_downloading = 0x7f08002e;
        public static final int network_null_msg = 0x7f080036;
        public static final int download_and_type = 0x7f080037;
        public static final int app_sold_out = 0x7f080059;
        public static final int sdcard_not_working = 0x7f08005a;
        public static final int version_word = 0x7f08005b;
        public static final int no_more = 0x7f08005c;
        public static final int empty_text_left = 0x7f08005d;
        public static final int empty_text_right = 0x7f08005e;
    }
}
