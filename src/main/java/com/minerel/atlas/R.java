package com.minerel.atlas;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int atlas_bg = 0x7f05001f;
        public static int atlas_bg_alt = 0x7f050020;
        public static int atlas_surface = 0x7f050025;
        public static int atlas_surface_alt = 0x7f050026;
        public static int atlas_surface_soft = 0x7f050027;
        public static int atlas_stroke = 0x7f050023;
        public static int atlas_primary = 0x7f050022;
        public static int atlas_accent = 0x7f05001d;
        public static int atlas_accent_soft = 0x7f05001e;
        public static int atlas_success = 0x7f050024;
        public static int atlas_warning = 0x7f05002a;
        public static int atlas_text = 0x7f050028;
        public static int atlas_text_muted = 0x7f050029;
        public static int atlas_white = 0x7f05002b;
        public static int atlas_black = 0x7f050021;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int atlas_hero_bg = 0x7f070078;
        public static int atlas_panel_bg = 0x7f07007b;
        public static int atlas_input_bg = 0x7f070079;
        public static int atlas_badge_bg = 0x7f070077;
        public static int atlas_metric_bg = 0x7f07007a;
    }

    public static final class id {
        private id() {
        }

        public static int contentRoot = 0x7f08008a;
        public static int headerMetaText = 0x7f0800e2;
        public static int adminPanel = 0x7f08004b;
        public static int logoutButton = 0x7f08010c;
        public static int loginStatusText = 0x7f08010b;
        public static int statusPillText = 0x7f0801ca;
        public static int generatedAtText = 0x7f0800d9;
        public static int activityLogText = 0x7f080046;
        public static int changelogText = 0x7f080076;
        public static int versionText = 0x7f08020d;
        public static int dashboardPanel = 0x7f080096;
        public static int usernameInput = 0x7f08020c;
        public static int passwordInput = 0x7f080176;
        public static int refreshButton = 0x7f080186;
        public static int loginButton = 0x7f080109;
        public static int loginPanel = 0x7f08010a;
        public static int heroSubtitleText = 0x7f0800e4;
        public static int refreshUsersButton = 0x7f080187;
        public static int adminUsersText = 0x7f08004d;
        public static int checkUpdateButton = 0x7f080077;
        public static int adminStatusText = 0x7f08004c;
        public static int manageUsersButton = 0x7f08010e;
        public static int dashboardTab = 0x7f080097;
        public static int refreshActivityButton = 0x7f080185;
        public static int clearActivityButton = 0x7f08007c;
        public static int accountSummaryText = 0x7f080030;
        public static int sendInviteButton = 0x7f0801a7;
        public static int swipeRefresh = 0x7f0801d1;
        public static int inviteUsernameInput = 0x7f0800f8;
        public static int tabAdminButton = 0x7f0801d2;
        public static int tabBar = 0x7f0801d3;
        public static int tabDashboardButton = 0x7f0801d4;
        public static int tabSettingsButton = 0x7f0801d6;
        public static int inviteEmailInput = 0x7f0800f7;
        public static int statusText = 0x7f0801cb;
        public static int clientsCountText = 0x7f08007e;
        public static int downCountText = 0x7f0800ad;
        public static int settingsTab = 0x7f0801a8;
        public static int downClientsText = 0x7f0800ac;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 0x7f0b001c;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f0f001c;
        public static int login = 0x7f0f004f;
        public static int logout = 0x7f0f0050;
        public static int refresh = 0x7f0f00bb;
        public static int gcm_defaultSenderId = 0x7f0f0047;
        public static int google_storage_bucket = 0x7f0f004b;
        public static int project_id = 0x7f0f00ba;
        public static int google_api_key = 0x7f0f0048;
        public static int google_crash_reporting_api_key = 0x7f0f004a;
        public static int google_app_id = 0x7f0f0049;
        public static int status_error = 0x7f0f00c3;
        public static int status_loading = 0x7f0f00c4;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_AtlasPhoneTic = 0x7f100221;
        public static int Widget_Atlas_Card = 0x7f100332;
        public static int Widget_Atlas_Button_Primary = 0x7f100330;
        public static int Widget_Atlas_Button_Secondary = 0x7f100331;
    }
}
