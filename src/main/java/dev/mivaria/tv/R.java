package dev.mivaria.tv;

public final class R {
    private R() {}

    public static final class drawable {
        public static int banner = 2131034112;
        public static int tv_player_choice = 2131034206;
        public static int tv_popup = 2131034207;
        public static int tv_skip_up = 2131034208;
        public static int mivaria = 2131034209;

        private drawable() {}
    }

    public static final class dimen {
        public static int exo_setting_width = 2130968595;
        public static int exo_settings_main_text_size = 2130968598;
        public static int exo_settings_sub_text_size = 2130968600;

        private dimen() {}
    }

    public static final class layout {
        public static int exo_styled_settings_list = 2131296263;
        public static int tv_playback = 2131296273;

        private layout() {}
    }

    public static final class style {
        public static int AppTheme = 2131492864;
        public static int AppTheme_Player = 2131492865;

        private style() {}
    }
}
