package io.github.solvanor.hiteacher;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_notification = 0x7f04001b;
        public static int widget_bg = 0x7f040029;
        public static int widget_pill = 0x7f04002a;
        public static int widget_pill_next = 0x7f04002b;
        public static int widget_row = 0x7f04002c;

        private drawable() {}
    }

    public static final class id {
        public static int i_names = 0x7f060031;
        public static int i_root = 0x7f060032;
        public static int i_sub = 0x7f060033;
        public static int i_time = 0x7f060034;
        public static int w_count = 0x7f060058;
        public static int w_date = 0x7f060059;
        public static int w_empty = 0x7f06005a;
        public static int w_head = 0x7f06005b;
        public static int w_list = 0x7f06005c;
        public static int w_root = 0x7f06005d;
        public static int w_title = 0x7f06005e;

        private id() {}
    }

    public static final class layout {
        public static int day_widget = 0x7f080001;
        public static int day_widget_item = 0x7f080002;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_foreground = 0x7f090001;

        private mipmap() {}
    }

    public static final class string {
        public static int gcm_defaultSenderId = 0x7f0b001b;
        public static int google_api_key = 0x7f0b001c;
        public static int google_app_id = 0x7f0b001d;
        public static int google_crash_reporting_api_key = 0x7f0b001e;
        public static int google_storage_bucket = 0x7f0b001f;
        public static int project_id = 0x7f0b0020;
        public static int widget_desc = 0x7f0b0022;
        public static int widget_name = 0x7f0b0023;

        private string() {}
    }

    public static final class xml {
        public static int day_widget_info = 0x7f0e0000;
        public static int file_paths = 0x7f0e0001;

        private xml() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0c0000;

        private style() {}
    }

    public static final class color {
        public static int bg = 0x7f020002;
        public static int brand = 0x7f020003;

        private color() {}
    }

    public static final class font {
        public static int poppins_bold = 0x7f050000;
        public static int poppins_semibold = 0x7f050001;

        private font() {}
    }
}
