package com.lanlato.obdscanner;

public final class R {
    private R() {}

    public static final class color {
        public static int bg_dark              = 2131034145;
        public static int card_dark            = 2131034163;
        public static int card_elevated        = 2131034164;
        public static int card_border          = 2131034162;
        public static int brand_blue           = 2131034147;
        public static int brand_cyan           = 2131034148;
        public static int brand_green          = 2131034149;
        public static int brand_red            = 2131034151;
        public static int brand_amber          = 2131034146;
        public static int brand_purple         = 2131034150;
        public static int text_secondary       = 2131034909;
        public static int text_muted           = 2131034907;
        public static int text_primary         = 2131034908;
        public static int status_green_bg      = 2131034899;
        public static int status_red_bg        = 2131034900;
        public static int status_amber_bg      = 2131034898;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher          = 2131165353;
        public static int bg_card              = 2131165306;
        public static int bg_gauge_circle      = 2131165307;
        public static int bg_pill              = 2131165308;

        private drawable() {}
    }

    public static final class id {
        public static int tvStatus             = 2131231223;
        public static int tvSpeedValue         = 2131231222;
        public static int tvRpmValue           = 2131231221;
        public static int tvCoolantValue       = 2131231215;
        public static int tvThrottleValue      = 2131231224;
        public static int tvLoadValue          = 2131231219;
        public static int tvFuelValue          = 2131231218;
        public static int tvTurboBoostValue    = 2131231226;
        public static int tvBatteryValue       = 2131231213;
        public static int tvTripDistValue      = 2131231225;
        public static int tvCloudSyncCount     = 2131231214;
        public static int tvDtcList            = 2131231217;
        public static int tvDtcHeader          = 2131231216;
        public static int tvProtocol           = 2131231220;
        public static int progressSpeed        = 2131231088;
        public static int progressRpm          = 2131231087;
        public static int progressTurboBoost   = 2131231089;
        public static int btnConnect           = 2131230821;
        public static int btnScanDtc           = 2131230823;
        public static int btnClearDtc          = 2131230820;
        public static int btnSimulate          = 2131230824;
        public static int btnOpenWebDash       = 2131230822;
        public static int layoutStatusBanner   = 2131230964;
        public static int cardDtc              = 2131230829;
        public static int dotStatus            = 2131230886;

        private id() {}
    }

    public static final class layout {
        public static int activity_main        = 2131427356;

        private layout() {}
    }

    public static final class string {
        public static int app_name                              = 2131689507;
        public static int vehicle_title                         = 2131689675;
        public static int status_connected                      = 2131689671;
        public static int status_connecting                     = 2131689672;
        public static int status_disconnected                   = 2131689673;
        public static int status_simulating                     = 2131689674;
        public static int action_connect                        = 2131689500;
        public static int action_disconnect                     = 2131689501;
        public static int action_dtc_scan                       = 2131689503;
        public static int action_dtc_clear                      = 2131689502;
        public static int action_simulate_start                 = 2131689504;
        public static int action_simulate_stop                  = 2131689505;
        public static int action_cloud_dash                     = 2131689499;
        public static int gcm_defaultSenderId                   = 2131689550;
        public static int google_api_key                        = 2131689551;
        public static int google_app_id                         = 2131689552;
        public static int google_crash_reporting_api_key        = 2131689553;
        public static int google_storage_bucket                 = 2131689554;
        public static int project_id                            = 2131689663;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131689526;

        private string() {}
    }

    public static final class style {
        public static int Theme_FortunerObdScanner             = 2131755559;

        private style() {}
    }
}
