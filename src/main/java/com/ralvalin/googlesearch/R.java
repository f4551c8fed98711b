package com.ralvalin.googlesearch;

public final class R {

    public static final class attr {
    }

    public static final class color {
        public static final int bar_divider = 2131099659;
        public static final int holo_blue = 2131099652;
        public static final int now_bg = 2131099653;
        public static final int now_orange = 2131099654;
        public static final int now_text = 2131099655;
        public static final int now_text_light = 2131099656;
        public static final int plate_hint = 2131099651;
        public static final int plate_text = 2131099650;
        public static final int suggest_divider = 2131099649;
        public static final int suggest_text = 2131099648;
        public static final int tab_normal = 2131099657;
        public static final int tab_selected = 2131099658;
    }

    public static final class drawable {
        public static final int bg_pressed = 2130837504;
        public static final int card_background = 2130837505;
        public static final int context_header_bg_dawn = 2130837506;
        public static final int context_header_bg_daylight = 2130837507;
        public static final int context_header_bg_dusk = 2130837508;
        public static final int context_header_bg_twilight = 2130837509;
        public static final int google_logo = 2130837510;
        public static final int ic_add_sel = 2130837511;
        public static final int ic_clear_sel = 2130837512;
        public static final int ic_google_large_light = 2130837513;
        public static final int ic_history_suggestion_normal = 2130837514;
        public static final int ic_menu_moreoverflow_card_dark_normal = 2130837515;
        public static final int ic_menu_moreoverflow_card_dark_pressed = 2130837516;
        public static final int ic_menu_moreoverflow_smaller_dark = 2130837517;
        public static final int ic_mic_dark = 2130837518;
        public static final int ic_mic_dark_pressed = 2130837519;
        public static final int ic_mic_sel = 2130837520;
        public static final int ic_overflow_hdr_sel = 2130837521;
        public static final int ic_search_add_normal = 2130837522;
        public static final int ic_search_add_pressed = 2130837523;
        public static final int ic_search_clear_normal = 2130837524;
        public static final int ic_search_clear_pressed = 2130837525;
        public static final int ic_search_images_normal = 2130837526;
        public static final int ic_search_images_selected = 2130837527;
        public static final int ic_search_news_normal = 2130837528;
        public static final int ic_search_news_selected = 2130837529;
        public static final int ic_search_web_normal = 2130837530;
        public static final int ic_search_web_selected = 2130837531;
        public static final int ic_searh_plate_g = 2130837532;
        public static final int search_box_bg = 2130837533;
        public static final int vs_micbtn_off = 2130837534;
        public static final int vs_micbtn_on = 2130837535;
    }

    public static final class id {
        public static final int card = 2131296293;
        public static final int clear = 2131296288;
        public static final int feed = 2131296260;
        public static final int fill = 2131296292;
        public static final int footer_text = 2131296267;
        public static final int header_bg = 2131296262;
        public static final int hint = 2131296265;
        public static final int icon = 2131296290;
        public static final int image = 2131296256;
        public static final int logo = 2131296286;
        public static final int menu_cancel = 2131296301;
        public static final int menu_feeds = 2131296298;
        public static final int menu_native = 2131296299;
        public static final int menu_open = 2131296295;
        public static final int menu_refresh = 2131296297;
        public static final int menu_share = 2131296296;
        public static final int menu_type = 2131296300;
        public static final int meta = 2131296258;
        public static final int mic = 2131296266;
        public static final int more = 2131296259;
        public static final int overflow = 2131296263;
        public static final int plate = 2131296271;
        public static final int plate_text = 2131296272;
        public static final int progress = 2131296275;
        public static final int query = 2131296287;
        public static final int r_snippet = 2131296270;
        public static final int r_title = 2131296268;
        public static final int r_url = 2131296269;
        public static final int results_list = 2131296273;
        public static final int rings = 2131296294;
        public static final int search_box = 2131296264;
        public static final int status = 2131296261;
        public static final int suggestions = 2131296289;
        public static final int tab_images = 2131296280;
        public static final int tab_images_icon = 2131296281;
        public static final int tab_images_text = 2131296282;
        public static final int tab_news = 2131296283;
        public static final int tab_news_icon = 2131296284;
        public static final int tab_news_text = 2131296285;
        public static final int tab_web = 2131296277;
        public static final int tab_web_icon = 2131296278;
        public static final int tab_web_text = 2131296279;
        public static final int tabs = 2131296276;
        public static final int text = 2131296291;
        public static final int title = 2131296257;
        public static final int web = 2131296274;
    }

    public static final class layout {
        public static final int card = 2130968576;
        public static final int home = 2130968577;
        public static final int home_footer = 2130968578;
        public static final int home_header = 2130968579;
        public static final int result_footer = 2130968580;
        public static final int result_item = 2130968581;
        public static final int results = 2130968582;
        public static final int search = 2130968583;
        public static final int suggestion = 2130968584;
        public static final int voice = 2130968585;
    }

    public static final class menu {
        public static final int card_overflow = 2131230720;
        public static final int home_overflow = 2131230721;
        public static final int results_overflow = 2131230722;
        public static final int voice_overflow = 2131230723;
    }

    public static final class mipmap {
        public static final int search_app_icon = 2130903040;
    }

    public static final class raw {
        public static final int failure = 2131034112;
        public static final int no_input = 2131034113;
        public static final int open = 2131034114;
        public static final int success = 2131034115;
    }

    public static final class style {
        public static final int AppTheme = 2131165184;
        public static final int ResultsTheme = 2131165185;
    }
}
