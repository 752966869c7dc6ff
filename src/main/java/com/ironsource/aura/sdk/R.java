package com.ironsource.aura.sdk;

@SuppressWarnings("all")
public final class R {

    public static final class drawable {
        public static final int notification_small_icon_check_mark = 0x7f020096;
    }

    public static final class id {
        public static final int googlePlayAppShortcut_appIconIV = 0x7f0d00da;
        public static final int googlePlayAppShortcut_progressBar = 0x7f0d00dc;
    }

    public static final class layout {
        public static final int google_play_app_shortcut = 0x7f03003d;
    }

    public static final class string {
        public static final int app_name = 0x7f060088;
    }

    public static final class color {
        public static final int googlePlayShortcut_background = 0x7f0b0040;
        public static final int text_dark_primary = 0x7f0b006b;
    }
}
