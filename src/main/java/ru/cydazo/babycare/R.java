package ru.cydazo.babycare;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 2131099705;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2131230818;
        public static int ic_launcher_foreground = 2131230819;
        public static int ic_stat_notify = 2131230820;
        public static int splash = 2131230836;
        public static int wbtn_feed = 2131230840;
        public static int wbtn_pee = 2131230841;
        public static int wbtn_poop = 2131230842;
        public static int wbtn_sleep = 2131230843;
        public static int widget_card = 2131230844;
    }

    public static final class id {
        private id() {}

        public static int w_root = 2131296454;
        public static int wa_feed = 2131296455;
        public static int wa_pee = 2131296456;
        public static int wa_poop = 2131296457;
        public static int wa_sleep = 2131296458;
        public static int wa_sleep_label = 2131296459;
        public static int wt_feed = 2131296463;
        public static int wt_footer = 2131296464;
        public static int wt_pee = 2131296465;
        public static int wt_poop = 2131296466;
        public static int wt_sleep = 2131296467;
        public static int wt_title = 2131296468;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131492892;
        public static int widget_actions = 2131492911;
        public static int widget_hybrid = 2131492912;
        public static int widget_stats = 2131492913;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_background = 2131558401;
        public static int ic_launcher_foreground = 2131558402;
        public static int ic_launcher_round = 2131558403;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131623964;
        public static int custom_url_scheme = 2131623974;
        public static int package_name = 2131623988;
        public static int sc_feed = 2131623989;
        public static int sc_pee = 2131623990;
        public static int sc_poop = 2131623991;
        public static int title_activity_main = 2131623994;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131689477;
        public static int AppTheme_NoActionBar = 2131689478;
        public static int AppTheme_NoActionBarLaunch = 2131689479;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131820544;
        public static int config = 2131820545;
        public static int data_extraction_rules = 2131820546;
        public static int file_paths = 2131820547;
        public static int shortcuts = 2131820548;
        public static int widget_actions_info = 2131820549;
        public static int widget_hybrid_info = 2131820550;
        public static int widget_stats_info = 2131820551;
    }
}
