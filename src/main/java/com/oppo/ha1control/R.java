package com.oppo.ha1control;

public final class R {

    public static final class attr {
    }

    public static final class color {
        public static final int titlebar_background = 0x7f040000;
        public static final int white_color = 0x7f040001;
        public static final int black_color = 0x7f040002;
        public static final int power_background = 0x7f040003;
        public static final int button_background = 0x7f040004;
        public static final int button_push_background = 0x7f040005;
        public static final int transparent = 0x7f040006;
        public static final int help_background = 0x7f040007;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f050000;
        public static final int activity_vertical_margin = 0x7f050001;
        public static final int view_height = 0x7f050002;
        public static final int middle_view_width = 0x7f050003;
        public static final int text_size = 0x7f050004;
        public static final int padding_top = 0x7f050005;
        public static final int title_bar_height = 0x7f050006;
        public static final int title_bar_textsize = 0x7f050007;
    }

    public static final class drawable {
        public static final int aes = 0x7f020000;
        public static final int back = 0x7f020001;
        public static final int background = 0x7f020002;
        public static final int bt = 0x7f020003;
        public static final int coa = 0x7f020004;
        public static final int dimm = 0x7f020005;
        public static final int ff = 0x7f020006;
        public static final int fw = 0x7f020007;
        public static final int guide_dot_black = 0x7f020008;
        public static final int guide_dot_white = 0x7f020009;
        public static final int guide_round = 0x7f02000a;
        public static final int help = 0x7f02000b;
        public static final int ic_launcher = 0x7f02000c;
        public static final int img_page1 = 0x7f02000d;
        public static final int img_page2 = 0x7f02000e;
        public static final int img_page3 = 0x7f02000f;
        public static final int inset_background = 0x7f020010;
        public static final int inset_power_background = 0x7f020011;
        public static final int inset_speaker_m = 0x7f020012;
        public static final int inset_speaker_p = 0x7f020013;
        public static final int logo = 0x7f020014;
        public static final int mob = 0x7f020015;
        public static final int mute = 0x7f020016;
        public static final int oppo = 0x7f020017;
        public static final int opt = 0x7f020018;
        public static final int play = 0x7f020019;
        public static final int power = 0x7f02001a;
        public static final int progress = 0x7f02001b;
        public static final int rca = 0x7f02001c;
        public static final int rotate_progress = 0x7f02001d;
        public static final int sb_bar = 0x7f02001e;
        public static final int sb_bg = 0x7f02001f;
        public static final int sb_pro = 0x7f020020;
        public static final int sb_thm = 0x7f020021;
        public static final int sb_thumb = 0x7f020022;
        public static final int selector_background = 0x7f020023;
        public static final int selector_power_background = 0x7f020024;
        public static final int selector_speaker_m = 0x7f020025;
        public static final int selector_speaker_p = 0x7f020026;
        public static final int speaker = 0x7f020027;
        public static final int speaker_m = 0x7f020028;
        public static final int speaker_m_pushed = 0x7f020029;
        public static final int speaker_p = 0x7f02002a;
        public static final int speaker_p_pushed = 0x7f02002b;
        public static final int starter = 0x7f02002c;
        public static final int usb = 0x7f02002d;
        public static final int xlr = 0x7f02002e;
    }

    public static final class id {
        public static final int action_settings = 0x7f090032;
        public static final int btn_1 = 0x7f090015;
        public static final int btn_2 = 0x7f090014;
        public static final int btn_3 = 0x7f090016;
        public static final int btn_4 = 0x7f090018;
        public static final int btn_5 = 0x7f090017;
        public static final int btn_6 = 0x7f090019;
        public static final int btn_7 = 0x7f09001b;
        public static final int btn_8 = 0x7f09001a;
        public static final int btn_9 = 0x7f09001c;
        public static final int btn_exit = 0x7f090006;
        public static final int btn_fast_forward = 0x7f090013;
        public static final int btn_fast_rewind = 0x7f090012;
        public static final int btn_help = 0x7f090008;
        public static final int btn_help_login = 0x7f09001f;
        public static final int btn_linear_Layout = 0x7f09001d;
        public static final int btn_mute = 0x7f09000b;
        public static final int btn_play = 0x7f090011;
        public static final int btn_power = 0x7f09000a;
        public static final int btn_volume_down = 0x7f09000e;
        public static final int btn_volume_up = 0x7f09000f;
        public static final int device_address = 0x7f09002f;
        public static final int device_name = 0x7f09002e;
        public static final int dialog_slash = 0x7f09002a;
        public static final int dialog_text = 0x7f09002b;
        public static final int dialog_title = 0x7f090029;
        public static final int dot0 = 0x7f090002;
        public static final int dot1 = 0x7f090003;
        public static final int dot2 = 0x7f090004;
        public static final int dot_layout = 0x7f090001;
        public static final int guide_viewpager = 0x7f090000;
        public static final int imageView1 = 0x7f090030;
        public static final int image_oppo = 0x7f090021;
        public static final int layout_body = 0x7f090020;
        public static final int layout_titlebar = 0x7f090005;
        public static final int layout_volume = 0x7f09000c;
        public static final int paired_devices = 0x7f09002d;
        public static final int progress_bar = 0x7f090024;
        public static final int progress_bar2 = 0x7f090023;
        public static final int relativeLayout = 0x7f090009;
        public static final int seekbar_volume = 0x7f09000d;
        public static final int startButton = 0x7f090031;
        public static final int starter_app_name = 0x7f090026;
        public static final int starter_logo = 0x7f090025;
        public static final int starter_version = 0x7f090027;
        public static final int textViewTitle = 0x7f090028;
        public static final int text_login_state = 0x7f090022;
        public static final int text_title = 0x7f090007;
        public static final int text_title_login = 0x7f09001e;
        public static final int text_volume = 0x7f090010;
        public static final int title_paired_devices = 0x7f09002c;
    }

    public static final class layout {
        public static final int activity_guide = 0x7f030000;
        public static final int activity_home = 0x7f030001;
        public static final int activity_home_linear = 0x7f030002;
        public static final int activity_login = 0x7f030003;
        public static final int activity_start = 0x7f030004;
        public static final int activity_start_pad = 0x7f030005;
        public static final int alert_dialog_title = 0x7f030006;
        public static final int alert_dialog_view = 0x7f030007;
        public static final int device_list = 0x7f030008;
        public static final int device_name = 0x7f030009;
        public static final int guide_page1 = 0x7f03000a;
        public static final int guide_page2 = 0x7f03000b;
        public static final int guide_page3 = 0x7f03000c;
        public static final int guide_page4 = 0x7f03000d;
    }

    public static final class menu {
        public static final int login = 0x7f080000;
    }

    public static final class string {
        public static final int app_name = 0x7f060000;
        public static final int version = 0x7f060001;
        public static final int version_shown = 0x7f060002;
        public static final int login_title = 0x7f060003;
        public static final int login_state = 0x7f060004;
        public static final int action_settings = 0x7f060005;
        public static final int oppo = 0x7f060006;
        public static final int not_available = 0x7f060007;
        public static final int not_connected = 0x7f060008;
        public static final int not_enable = 0x7f060009;
        public static final int not_bonded = 0x7f06000a;
        public static final int power = 0x7f06000b;
        public static final int mute = 0x7f06000c;
        public static final int opt = 0x7f06000d;
        public static final int coa = 0x7f06000e;
        public static final int aes = 0x7f06000f;
        public static final int usb = 0x7f060010;
        public static final int bt = 0x7f060011;
        public static final int mob = 0x7f060012;
        public static final int rca = 0x7f060013;
        public static final int xlr = 0x7f060014;
        public static final int dimm = 0x7f060015;
        public static final int start_btn = 0x7f060016;
        public static final int title_paired_devices = 0x7f060017;
        public static final int none_paired = 0x7f060018;
        public static final int dialog_not_support_title = 0x7f060019;
        public static final int dialog_not_support_content = 0x7f06001a;
        public static final int dialog_not_enable_title = 0x7f06001b;
        public static final int dialog_not_enable_contnet = 0x7f06001c;
        public static final int dialog_not_bonded_title = 0x7f06001d;
        public static final int dialog_not_bonded_contnet = 0x7f06001e;
        public static final int dialog_connect_error_title = 0x7f06001f;
        public static final int dialog_connect_error_contnet = 0x7f060020;
        public static final int dialog_connection_lost_title = 0x7f060021;
        public static final int dialog_connection_lost_contnet = 0x7f060022;
        public static final int dialog_exit_title = 0x7f060023;
        public static final int dialog_exit_content = 0x7f060024;
        public static final int dialog_power_title = 0x7f060025;
        public static final int dialog_power_content = 0x7f060026;
        public static final int dialog_yes_button = 0x7f060027;
        public static final int dialog_ok_button = 0x7f060028;
        public static final int dialog_no_button = 0x7f060029;
        public static final int dialog_check_button = 0x7f06002a;
    }

    public static final class style {
        public static final int AppBaseTheme = 0x7f070000;
        public static final int AppTheme = 0x7f070001;
        public static final int CustomProgressStyle = 0x7f070002;
    }

}
