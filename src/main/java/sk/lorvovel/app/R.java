package sk.lorvovel.app;

public final class R {
    private R() {}

    public static final class id {
        private id() {}

        public static int batteryStripControls = 2131230803;
        public static int batteryStripMap = 2131230804;
        public static int batteryStripSettings = 2131230805;
        public static int btnCenter = 2131230811;
        public static int btnCloseHistory = 2131230812;
        public static int btnDeleteMap = 2131230813;
        public static int btnDownloadMap = 2131230814;
        public static int btnHudRecord = 2131230815;
        public static int btnItemDelete = 2131230816;
        public static int btnItemShare = 2131230817;
        public static int btnItemShowOnMap = 2131230818;
        public static int btnPauseResume = 2131230819;
        public static int btnRecoverTripsSettings = 2131230820;
        public static int btnResetInterval = 2131230821;
        public static int btnScreenWakeSettings = 2131230822;
        public static int btnStartRecord = 2131230823;
        public static int btnStopSave = 2131230824;
        public static int btnViewTripsSettings = 2131230825;
        public static int btnZoomIn = 2131230826;
        public static int btnZoomOut = 2131230827;
        public static int dotCardA = 2131230882;
        public static int dotCardB = 2131230883;
        public static int dotCardBlank = 2131230884;
        public static int dotCardC = 2131230885;
        public static int layoutBottomHud = 2131230951;
        public static int layoutCardBlankRoot = 2131230952;
        public static int layoutCardDistanceRoot = 2131230953;
        public static int layoutIntervalDistanceTapZone = 2131230954;
        public static int layoutRecordingControls = 2131230955;
        public static int layoutSettingsRecordingContainer = 2131230956;
        public static int lvTrips = 2131230965;
        public static int mapView = 2131230967;
        public static int pagerTelemetry = 2131231045;
        public static int progressBarMapDownload = 2131231060;
        public static int tvAppVersion = 2131231188;
        public static int tvCardAccuracy = 2131231189;
        public static int tvCardAltitude = 2131231190;
        public static int tvCardAscent = 2131231191;
        public static int tvCardAvgSpeed = 2131231192;
        public static int tvCardBattery = 2131231193;
        public static int tvCardClock = 2131231194;
        public static int tvCardDescent = 2131231195;
        public static int tvCardIntervalDist = 2131231196;
        public static int tvCardMaxSpeed = 2131231197;
        public static int tvCardSpeed = 2131231198;
        public static int tvCardTotalDist = 2131231199;
        public static int tvCardTripTime = 2131231200;
        public static int tvHudSatellites = 2131231201;
        public static int tvHudSpeed = 2131231202;
        public static int tvItemDistance = 2131231203;
        public static int tvItemStats = 2131231204;
        public static int tvItemTerrain = 2131231205;
        public static int tvItemTitle = 2131231206;
        public static int tvMapDownloadStatus = 2131231207;
        public static int tvMapStorageInfo = 2131231208;
        public static int viewScreenControls = 2131231214;
        public static int viewScreenMap = 2131231215;
        public static int viewScreenSettings = 2131231216;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
        public static int card_altitude = 2131427358;
        public static int card_blank = 2131427359;
        public static int card_distance = 2131427360;
        public static int card_speed = 2131427361;
        public static int dialog_trip_history = 2131427378;
        public static int item_trip = 2131427379;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_hud_record_active = 2131165305;
        public static int bg_hud_record_btn = 2131165306;
        public static int bg_hud_record_idle = 2131165307;
        public static int ic_hud_record_dot = 2131165327;
        public static int ic_hud_record_dot_red = 2131165328;
        public static int ic_hud_stop_bars = 2131165329;
        public static int ic_hud_triangle_red = 2131165330;
        public static int ic_pin_north_green = 2131165343;
        public static int ic_pin_north_red = 2131165344;
        public static int ic_pin_oriented_green = 2131165345;
        public static int ic_pin_oriented_red = 2131165346;
        public static int logo_lorvovel = 2131165348;
    }

    public static final class color {
        private color() {}

        public static int accent_blue = 2131034137;
        public static int accent_green = 2131034138;
        public static int accent_orange = 2131034141;
        public static int accent_red = 2131034142;
        public static int bg_black = 2131034149;
        public static int bg_card = 2131034150;
        public static int text_dim = 2131034856;
        public static int text_white = 2131034857;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 2131886080;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131689502;
    }
}
