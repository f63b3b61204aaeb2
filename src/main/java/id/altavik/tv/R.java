package id.altavik.tv;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int banner = 0x7f040000;
        public static int ic_launcher = 0x7f040001;
        public static int logo = 0x7f040002;
        public static int preloader = 0x7f040003;
        public static int splash_window = 0x7f040004;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f020000;
        public static int menu_title = 0x7f02000a;
        public static int menu_refresh = 0x7f020008;
        public static int menu_restart = 0x7f020009;
        public static int menu_version = 0x7f02000d;
        public static int menu_close = 0x7f020006;
        public static int menu_autostart = 0x7f020005;
        public static int menu_hint = 0x7f020007;
        public static int refreshing = 0x7f020025;
        public static int server_title = 0x7f020027;
        public static int server_body = 0x7f020026;
        public static int overlay_unavailable = 0x7f020010;
        public static int permission_title = 0x7f020023;
        public static int permission_title_noname = 0x7f020024;
        public static int permission_body = 0x7f020020;
        public static int permission_open = 0x7f020021;
        public static int permission_skip = 0x7f020022;
        public static int update_prompt_title = 0x7f020045;
        public static int update_prompt_body = 0x7f020042;
        public static int update_prompt_yes = 0x7f020046;
        public static int update_prompt_later = 0x7f020043;
        public static int update_downloading = 0x7f02003f;
        public static int update_failed = 0x7f020040;
        public static int update_needs_permission = 0x7f020041;
        public static int update_prompt_note_confirm = 0x7f020044;
        public static int menu_update = 0x7f02000c;
        public static int menu_unpair = 0x7f02000b;
        public static int connecting_title = 0x7f020002;
        public static int connecting_body = 0x7f020001;
        public static int offline_title = 0x7f02000f;
        public static int offline_body = 0x7f02000e;
        public static int pairing_title = 0x7f02001a;
        public static int pairing_subtitle = 0x7f020019;
        public static int pairing_code_label = 0x7f020011;
        public static int pairing_step1 = 0x7f020016;
        public static int pairing_step2 = 0x7f020017;
        public static int pairing_step3 = 0x7f020018;
        public static int pairing_waiting = 0x7f02001b;
        public static int pairing_expiry = 0x7f020012;
        public static int pairing_qr_caption = 0x7f020014;
        public static int pairing_server = 0x7f020015;
        public static int pairing_offline = 0x7f020013;
        public static int perm_prompt_title = 0x7f02001e;
        public static int perm_prompt_yes = 0x7f02001f;
        public static int perm_item_overlay = 0x7f02001d;
        public static int perm_item_install = 0x7f02001c;
        public static int unpair_title = 0x7f02003d;
        public static int unpair_body = 0x7f02003b;
        public static int unpair_yes = 0x7f02003e;
        public static int unpair_no = 0x7f02003c;
        public static int install_title = 0x7f020004;
        public static int install_body = 0x7f020003;
        public static int status_title = 0x7f020035;
        public static int status_device = 0x7f02002b;
        public static int status_version = 0x7f02003a;
        public static int status_assets = 0x7f020028;
        public static int status_assets_none = 0x7f020029;
        public static int status_update_auto = 0x7f020036;
        public static int status_update_manual = 0x7f020038;
        public static int status_update_none = 0x7f020039;
        public static int status_update_available = 0x7f020037;
        public static int status_permission_on = 0x7f020032;
        public static int status_permission_off = 0x7f020031;
        public static int status_permission_not_needed = 0x7f020030;
        public static int status_install_on = 0x7f02002d;
        public static int status_install_off = 0x7f02002c;
        public static int status_notes_title = 0x7f02002f;
        public static int status_notes_empty = 0x7f02002e;
        public static int status_set_overlay = 0x7f020034;
        public static int status_set_install = 0x7f020033;
        public static int status_close = 0x7f02002a;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f030000;
    }
}
