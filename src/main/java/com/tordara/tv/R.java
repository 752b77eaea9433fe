package com.tordara.tv;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int accent = 0x7f050000;
        public static int bg = 0x7f050003;
        public static int ic_launcher_background = 0x7f050018;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_foreground = 0x7f07006d;
        public static int ic_notification = 0x7f07006e;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0f0001;
        public static int gcm_defaultSenderId = 0x7f0f0067;
        public static int google_api_key = 0x7f0f0068;
        public static int google_app_id = 0x7f0f0069;
        public static int google_crash_reporting_api_key = 0x7f0f006a;
        public static int google_storage_bucket = 0x7f0f006b;
        public static int project_id = 0x7f0f00af;
        public static int push_notification_channel_description = 0x7f0f00b0;
        public static int push_notification_channel_id = 0x7f0f00b1;
        public static int push_notification_channel_name = 0x7f0f00b2;
    }

    public static final class style {
        private style() {}

        public static int Theme_TordaRaTV = 0x7f10002f;
    }
}
