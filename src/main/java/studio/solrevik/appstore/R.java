package studio.solrevik.appstore;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f050038;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f070060;
        public static int ic_launcher_foreground = 0x7f070061;
        public static int ic_stat_icon = 0x7f070062;
        public static int splash = 0x7f070071;
        public static int widget_background = 0x7f070075;
        public static int widget_badge_background = 0x7f070076;
        public static int widget_button_background = 0x7f070077;
    }
    public static final class id {
        private id() {}
        public static int widget_alerts = 0x7f0800c3;
        public static int widget_app_meter = 0x7f0800c4;
        public static int widget_app_value = 0x7f0800c5;
        public static int widget_array_meter = 0x7f0800c6;
        public static int widget_array_value = 0x7f0800c7;
        public static int widget_badge = 0x7f0800c8;
        public static int widget_cache_meter = 0x7f0800c9;
        public static int widget_cache_value = 0x7f0800ca;
        public static int widget_container_meter = 0x7f0800cb;
        public static int widget_container_value = 0x7f0800cc;
        public static int widget_docker_meter = 0x7f0800cd;
        public static int widget_docker_value = 0x7f0800ce;
        public static int widget_meter_grid = 0x7f0800cf;
        public static int widget_open_alerts = 0x7f0800d0;
        public static int widget_open_apps = 0x7f0800d1;
        public static int widget_open_chat = 0x7f0800d2;
        public static int widget_open_control = 0x7f0800d3;
        public static int widget_open_downloads = 0x7f0800d4;
        public static int widget_open_requests = 0x7f0800d5;
        public static int widget_open_update = 0x7f0800d6;
        public static int widget_qbit_meter = 0x7f0800d7;
        public static int widget_qbit_value = 0x7f0800d8;
        public static int widget_refresh = 0x7f0800d9;
        public static int widget_root = 0x7f0800da;
        public static int widget_speed_meter = 0x7f0800db;
        public static int widget_speed_value = 0x7f0800dc;
        public static int widget_status = 0x7f0800dd;
        public static int widget_title = 0x7f0800de;
        public static int widget_updated = 0x7f0800df;
        public static int widget_user_meter = 0x7f0800e0;
        public static int widget_user_value = 0x7f0800e1;
    }
    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
        public static int widget_itsz_portal = 0x7f0b002d;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;
    }
    public static final class string {
        private string() {}
        public static int app_name = 0x7f0d001c;
        public static int custom_url_scheme = 0x7f0d0024;
        public static int package_name = 0x7f0d0026;
        public static int shortcut_apps_long = 0x7f0d0028;
        public static int shortcut_apps_short = 0x7f0d0029;
        public static int shortcut_control_long = 0x7f0d002a;
        public static int shortcut_control_short = 0x7f0d002b;
        public static int shortcut_scribe_long = 0x7f0d002c;
        public static int shortcut_scribe_short = 0x7f0d002d;
        public static int shortcut_tasks_long = 0x7f0d002e;
        public static int shortcut_tasks_short = 0x7f0d002f;
        public static int title_activity_main = 0x7f0d0031;
        public static int widget_alerts_loading = 0x7f0d0032;
        public static int widget_itsz_badge = 0x7f0d0033;
        public static int widget_itsz_description = 0x7f0d0034;
        public static int widget_itsz_status = 0x7f0d0035;
        public static int widget_itsz_title = 0x7f0d0036;
        public static int widget_meter_app = 0x7f0d0037;
        public static int widget_meter_array = 0x7f0d0038;
        public static int widget_meter_cache = 0x7f0d0039;
        public static int widget_meter_containers = 0x7f0d003a;
        public static int widget_meter_docker = 0x7f0d003b;
        public static int widget_meter_qbit = 0x7f0d003c;
        public static int widget_meter_speed = 0x7f0d003d;
        public static int widget_meter_user = 0x7f0d003e;
        public static int widget_open_alerts = 0x7f0d003f;
        public static int widget_open_apps = 0x7f0d0040;
        public static int widget_open_chat = 0x7f0d0041;
        public static int widget_open_control = 0x7f0d0042;
        public static int widget_open_downloads = 0x7f0d0043;
        public static int widget_open_portal = 0x7f0d0044;
        public static int widget_open_requests = 0x7f0d0045;
        public static int widget_open_update = 0x7f0d0046;
        public static int widget_refresh = 0x7f0d0047;
        public static int widget_stat_app = 0x7f0d0048;
        public static int widget_stat_downloads = 0x7f0d0049;
        public static int widget_stat_placeholder = 0x7f0d004a;
        public static int widget_stat_server = 0x7f0d004b;
        public static int widget_stat_storage = 0x7f0d004c;
        public static int widget_updated_loading = 0x7f0d004d;
    }
    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0e0005;
        public static int AppTheme_NoActionBar = 0x7f0e0006;
        public static int AppTheme_NoActionBarLaunch = 0x7f0e0007;
        public static int ItszWidgetButton = 0x7f0e00ab;
        public static int ItszWidgetMeterBar = 0x7f0e00ac;
        public static int ItszWidgetMeterBlock = 0x7f0e00ad;
        public static int ItszWidgetMeterLabel = 0x7f0e00ae;
        public static int ItszWidgetMeterTop = 0x7f0e00af;
        public static int ItszWidgetMeterValue = 0x7f0e00b0;
        public static int ItszWidgetStatBlock = 0x7f0e00b1;
        public static int ItszWidgetStatLabel = 0x7f0e00b2;
        public static int ItszWidgetStatValue = 0x7f0e00b3;
    }
    public static final class xml {
        private xml() {}
        public static int config = 0x7f100000;
        public static int file_paths = 0x7f100001;
        public static int itsz_portal_widget_info = 0x7f100002;
        public static int shortcuts = 0x7f100003;
    }
}
