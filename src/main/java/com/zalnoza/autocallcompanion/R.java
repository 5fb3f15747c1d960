package com.zalnoza.autocallcompanion;

/**
 * Auto-generated Android resource identifiers.
 */
public final class R {
    private R() {}

    public static final class color {
        public static int accent = 0x7f050019;
        public static int bg_dark = 0x7f050022;
        public static int hangup = 0x7f05005f;
        public static int text_main = 0x7f050306;
        private color() {}
    }

    public static final class drawable {
        public static int btn_circle_dark = 0x7f07007d;
        public static int ic_phone = 0x7f070098;
        private drawable() {}
    }

    public static final class id {
        public static int btn_answer = 0x7f080058;
        public static int btn_default_dialer = 0x7f080059;
        public static int btn_dial = 0x7f08005a;
        public static int btn_hangup = 0x7f08005b;
        public static int btn_keypad = 0x7f08005c;
        public static int btn_mute = 0x7f08005d;
        public static int btn_perms = 0x7f08005e;
        public static int btn_reject = 0x7f08005f;
        public static int btn_save_cfg = 0x7f080060;
        public static int btn_settings = 0x7f080061;
        public static int btn_speaker = 0x7f080062;
        public static int btn_test_ment = 0x7f080063;
        public static int btn_usb = 0x7f080064;
        public static int cb_ment_enabled = 0x7f080067;
        public static int et_agent_id = 0x7f0800ab;
        public static int et_number = 0x7f0800ac;
        public static int et_server = 0x7f0800ad;
        public static int k_0 = 0x7f0800dc;
        public static int k_1 = 0x7f0800dd;
        public static int k_2 = 0x7f0800de;
        public static int k_3 = 0x7f0800df;
        public static int k_4 = 0x7f0800e0;
        public static int k_5 = 0x7f0800e1;
        public static int k_6 = 0x7f0800e2;
        public static int k_7 = 0x7f0800e3;
        public static int k_8 = 0x7f0800e4;
        public static int k_9 = 0x7f0800e5;
        public static int k_hash = 0x7f0800e6;
        public static int k_star = 0x7f0800e7;
        public static int keypad_group = 0x7f0800e8;
        public static int status = 0x7f08019d;
        public static int title = 0x7f0801c1;
        public static int tv_duration = 0x7f0801d3;
        public static int tv_number = 0x7f0801d4;
        public static int tv_status = 0x7f0801d5;
        private id() {}
    }

    public static final class layout {
        public static int activity_in_call = 0x7f0b001c;
        public static int activity_main = 0x7f0b001d;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        private mipmap() {}
    }

    public static final class raw {
        public static int greet_15s = 0x7f0f0000;
        private raw() {}
    }

    public static final class string {
        public static int app_name = 0x7f10001c;
        private string() {}
    }

    public static final class style {
        public static int DialpadKey = 0x7f110122;
        public static int DialpadRow = 0x7f110123;
        public static int Theme_AutocallCompanion = 0x7f110223;
        public static int Theme_AutocallCompanion_InCall = 0x7f110224;
        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f130000;
        private xml() {}
    }
}
