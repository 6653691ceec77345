package com.netease.ntunisdk.example.unisdkjoybomb;

public final class R {

    public static final class bool {
        public static final int unisdk_common_isTablet = 2131427328;
    }

    public static final class color {
        public static final int unisdk_protocol_color_dark_green = 2131034135;
        public static final int unisdk_protocol_color_dark_red = 2131034137;
        public static final int unisdk_protocol_color_light_green = 2131034134;
        public static final int unisdk_protocol_color_light_red = 2131034136;
        public static final int unisdk_protocol_color_white = 2131034133;
    }

    public static final class dimen {
        public static final int unisdk_protocol_view_bottom_height = 2131099660;
        public static final int unisdk_protocol_view_btn_width = 2131099661;
        public static final int unisdk_protocol_view_top_height = 2131099659;
    }

    public static final class drawable {
        public static final int unisdk_protocol_green_btn_selector = 2130837592;
        public static final int unisdk_protocol_left = 2130837593;
        public static final int unisdk_protocol_left_white = 2130837594;
        public static final int unisdk_protocol_line = 2130837595;
        public static final int unisdk_protocol_logo = 2130837596;
        public static final int unisdk_protocol_red_btn_selector = 2130837600;
        public static final int unisdk_protocol_right = 2130837601;
        public static final int unisdk_protocol_right_white = 2130837602;
    }

    public static final class id {
        public static final int progressBar1 = 2131492961;
        public static final int protocol_agree_tv = 2131492956;
        public static final int protocol_center_layout = 2131492957;
        public static final int unisdk_protocol_accept_btn = 2131492955;
        public static final int unisdk_protocol_accept_ll = 2131492954;
        public static final int unisdk_protocol_botttom_layout = 2131492949;
        public static final int unisdk_protocol_confirm_btn = 2131492951;
        public static final int unisdk_protocol_confirm_ll = 2131492950;
        public static final int unisdk_protocol_left_btn = 2131492958;
        public static final int unisdk_protocol_logo_iv = 2131492946;
        public static final int unisdk_protocol_page_tv = 2131492948;
        public static final int unisdk_protocol_reject_btn = 2131492953;
        public static final int unisdk_protocol_reject_ll = 2131492952;
        public static final int unisdk_protocol_right_btn = 2131492959;
        public static final int unisdk_protocol_title_tv = 2131492947;
        public static final int unisdk_protocol_top_layout = 2131492945;
        public static final int unisdk_protocol_tv = 2131492960;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131296256;
    }

    public static final class layout {
        public static final int unisdk_protocol_view = 2130903065;
        public static final int unisdk_webview_progressdialog = 2130903066;
    }

    public static final class string {
        public static final int google_app_id = 2131165452;
        public static final int google_web_app_client_id = 2131165453;
        public static final int unisdk_protocol_accept = 2131165318;
        public static final int unisdk_protocol_confirm = 2131165317;
        public static final int unisdk_protocol_reject = 2131165319;
        public static final int unisdk_protocol_title = 2131165316;
    }

    public static final class style {
        public static final int unisdk_protocol_dialog = 2131230737;
        public static final int unisdk_webview_dialog = 2131230738;
    }
}
