package com.torbevan.richnotification;

public final class R {
    private R() {
    }

    public static final class id {
        public static final int bg_image = 2131361942;
        public static final int big_icon = 2131361943;
        public static final int notification_main = 2131362946;
        public static final int icon_container = 2131362369;
        public static final int content_text = 2131362096;
        public static final int content_title = 2131362097;
        public static final int button = 2131362041;
        public static final int app_icon = 2131361905;
        public static final int timestamp = 2131363153;

        private id() {
        }
    }

    public static final class layout {
        public static final int notification_with_btn_big = 2131558862;
        public static final int big_notification = 2131558434;
        public static final int my_notification = 2131558839;
        public static final int notification_with_btn = 2131558861;

        private layout() {
        }
    }

    public static final class drawable {
        public static final int emoji = 2131231143;
        public static final int ic_app_small = 2131231281;

        private drawable() {
        }
    }

    public static final class color {
        public static final int default_bg = 2131099765;

        private color() {
        }
    }
}
