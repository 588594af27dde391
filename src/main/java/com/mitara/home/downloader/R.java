package com.mitara.home.downloader;

public final class R {
    public static final class attr {
        public static final int title_backText=0x7f010004;
        public static final int title_backTextColor=0x7f010005;
        public static final int title_backTextSize=0x7f010006;
        public static final int title_disableBackButton=0x7f010003;
        public static final int title_okText=0x7f010007;
        public static final int title_okTextColor=0x7f010008;
        public static final int title_okTextSize=0x7f010009;
        public static final int title_titleColor=0x7f010001;
        public static final int title_titleSize=0x7f010002;
        public static final int title_titlex=0x7f010000;
    }
    public static final class color {
        public static final int click_button_text_color=0x7f040004;
        public static final int intro_bottom_bg_color=0x7f04000a;
        public static final int intro_text_content_color=0x7f040009;
        public static final int intro_text_title_color=0x7f040008;
        public static final int progress_bar_text_color=0x7f040005;
        public static final int retry_text_color=0x7f040002;
        public static final int smartisan_version_name_bg_color=0x7f040007;
        public static final int smartisan_version_name_text_color=0x7f040006;
        public static final int title_bar_button_text_colorlist=0x7f040001;
        public static final int title_text_color=0x7f040003;
        public static final int white=0x7f040000;
    }
    public static final class dimen {
        public static final int bottom_area_height=0x7f050006;
        public static final int bottom_click_button_h=0x7f050009;
        public static final int bottom_click_button_w=0x7f050008;
        public static final int click_button_text_size=0x7f05000c;
        public static final int download_button_text_size=0x7f050007;
        public static final int download_progress_bar_text_size=0x7f05000d;
        public static final int introduce_img_margin_top=0x7f050010;
        public static final int introduce_splite_line_margin_top=0x7f050011;
        public static final int introduce_text_spacing=0x7f05000f;
        public static final int retry_text_size=0x7f05000b;
        public static final int settings_item_sub_title_size=0x7f050001;
        public static final int smartisan_version_name_text_size=0x7f05000e;
        public static final int title_back_btn_max_width=0x7f050003;
        public static final int title_button_margin_left=0x7f050004;
        public static final int title_button_margin_right=0x7f050002;
        public static final int title_place_holder_min_width=0x7f050005;
        public static final int title_bar_bg_height = 0x7f05000a;
        public static final int tittle_text_size=0x7f050000;
    }
    public static final class drawable {
        public static final int bg_bottom_area=0x7f020000;
        public static final int bottom_click_button=0x7f020001;
        public static final int btn_bottom_blue_d=0x7f020002;
        public static final int btn_bottom_blue_n=0x7f020003;
        public static final int btn_bottom_blue_v=0x7f020004;
        public static final int download_progressbar=0x7f020005;
        public static final int env_err_bg=0x7f020006;
        public static final int gray_bg=0x7f020007;
        public static final int green_icon=0x7f020008;
        public static final int icon=0x7f020009;
        public static final int introduce1=0x7f02000a;
        public static final int introduce2=0x7f02000b;
        public static final int introduce3=0x7f02000c;
        public static final int introduce4=0x7f02000d;
        public static final int introduce5=0x7f02000e;
        public static final int introduce6=0x7f02000f;
        public static final int line_detail=0x7f020010;
        public static final int phone=0x7f020011;
        public static final int progress_bar_bg=0x7f020012;
        public static final int progress_bar_blue=0x7f020013;
        public static final int progress_bar_red=0x7f020014;
        public static final int red_icon=0x7f020015;
        public static final int shadow_title_bar=0x7f020016;
        public static final int smartisan_logo_white=0x7f020017;
        public static final int splite_line=0x7f020018;
        public static final int title_bar_bg=0x7f020019;
        public static final int title_bar_shadow=0x7f02001a;
    }
    public static final class id {
        public static final int bottom_view=0x7f07000c;
        public static final int btn_back=0x7f070011;
        public static final int btn_downloading_layout=0x7f07000d;
        public static final int btn_ok=0x7f070013;
        public static final int check_item_gl=0x7f070002;
        public static final int check_item_resolution=0x7f070003;
        public static final int click_button=0x7f070010;
        public static final int error_env_title=0x7f070000;
        public static final int intro_img1=0x7f070006;
        public static final int intro_img2=0x7f070007;
        public static final int intro_img3=0x7f070008;
        public static final int intro_img4=0x7f070009;
        public static final int intro_img5=0x7f07000a;
        public static final int intro_img6=0x7f07000b;
        public static final int introduce_view=0x7f070005;
        public static final int phone_img=0x7f070001;
        public static final int place_holder=0x7f070012;
        public static final int progress_bar=0x7f07000e;
        public static final int progress_bar_info=0x7f07000f;
        public static final int tv_title=0x7f070014;
        public static final int view_title=0x7f070004;
    }
    public static final class layout {
        public static final int error_env_layout=0x7f030000;
        public static final int main_view=0x7f030001;
        public static final int title_bar_shadow=0x7f030002;
        public static final int title_layout=0x7f030003;
    }
    public static final class string {
        public static final int button_text_download=0x7f060004;
        public static final int button_text_start=0x7f060005;
        public static final int app_name=0x7f060000;
        public static final int confirm_dialog_cancel=0x7f06000d;
        public static final int confirm_dialog_ok=0x7f06000c;
        public static final int error_check_info_gl=0x7f060006;
        public static final int error_check_info_screen=0x7f060007;
        public static final int error_do_not_support_info=0x7f060008;
        public static final int error_env_title_text=0x7f060002;
        public static final int install_smartisan_home=0x7f06000f;
        public static final int network_is_closed=0x7f060009;
        public static final int progress_bar_text_info=0x7f060010;
        public static final int retry_button_text=0x7f060003;
        public static final int smartisan_version_name=0x7f060011;
        public static final int start_up_smartisan_home=0x7f06000e;
        public static final int titleText=0x7f060001;
        public static final int use_network_download_confirm_content=0x7f06000b;
        public static final int use_network_download_confirm_title=0x7f06000a;
        public static final int intro_text_content1=0x7f060013;
        public static final int intro_text_content2=0x7f060015;
        public static final int intro_text_content3=0x7f060017;
        public static final int intro_text_content4=0x7f060019;
        public static final int intro_text_content5=0x7f06001b;
        public static final int intro_text_content6=0x7f06001d;
        public static final int intro_text_title1=0x7f060012;
        public static final int intro_text_title2=0x7f060014;
        public static final int intro_text_title3=0x7f060016;
        public static final int intro_text_title4=0x7f060018;
        public static final int intro_text_title5=0x7f06001a;
        public static final int intro_text_title6=0x7f06001c;
    }
    public static final class styleable {
        public static final int[] Title={
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
            0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007,
            0x7f010008, 0x7f010009
        };
        public static final int Title_title_backText=4;
        public static final int Title_title_backTextColor=5;
        public static final int Title_title_backTextSize=6;
        public static final int Title_title_disableBackButton=3;
        public static final int Title_title_okText=7;
        public static final int Title_title_okTextColor=8;
        public static final int Title_title_okTextSize=9;
        public static final int Title_title_titleColor=1;
        public static final int Title_title_titleSize=2;
        public static final int Title_title_titlex=0;
    }
}
