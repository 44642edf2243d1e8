package com.prilenix.phototransfer;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f090001;
        public static int camera_compatibility_auto = 0x7f090009;
        public static int camera_compatibility_enhanced = 0x7f09000a;
        public static int camera_compatibility_standard = 0x7f09000b;
        public static int camera_compatibility_title = 0x7f09000c;
        public static int field_camera_settings = 0x7f09000d;
        public static int field_close = 0x7f09000e;
        public static int field_connect_retry = 0x7f09000f;
        public static int field_copy_report = 0x7f090010;
        public static int field_diagnostics_subtitle = 0x7f090011;
        public static int field_diagnostics_title = 0x7f090012;
        public static int field_no_usb_device = 0x7f090013;
        public static int field_read_latest = 0x7f090014;
        public static int field_reset_acceptance = 0x7f090015;
        public static int field_runtime_status = 0x7f090016;
        public static int field_share_report = 0x7f090017;
        public static int field_true_device_acceptance = 0x7f090018;
        public static int field_usb_camera = 0x7f090019;
        public static int notification_channel_transfer = 0x7f09001a;
        public static int notification_channel_transfer_desc = 0x7f09001b;
        public static int notification_transfer_connected = 0x7f09001c;
        public static int notification_transfer_idle = 0x7f09001d;
        public static int notification_transfer_pending = 0x7f09001e;
        public static int notification_transfer_reconnecting = 0x7f09001f;
        public static int notification_transfer_title = 0x7f090020;
    }

    public static final class dimen {
        private dimen() {
        }

        public static int transfer_page_padding = 0x7f030016;
        public static int transfer_panel_padding = 0x7f030017;
        public static int transfer_preview_height = 0x7f030018;
        public static int transfer_section_gap = 0x7f030019;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int about_row_bg = 0x7f040000;
        public static int app_bg = 0x7f040001;
        public static int bottom_nav_bg = 0x7f040002;
        public static int button_primary = 0x7f040003;
        public static int button_secondary = 0x7f040004;
        public static int header_bg = 0x7f040005;
        public static int header_mascot = 0x7f040006;
        public static int ic_launcher_background = 0x7f04000d;
        public static int ic_launcher_foreground = 0x7f04000e;
        public static int ic_nav_about = 0x7f04000f;
        public static int ic_nav_log = 0x7f040010;
        public static int ic_nav_settings = 0x7f040011;
        public static int ic_nav_transfer = 0x7f040012;
        public static int input_bg = 0x7f040013;
        public static int nav_item_bg = 0x7f040014;
        public static int panel_bg = 0x7f040022;
        public static int preview_bg = 0x7f040023;
        public static int print_count_button_bg = 0x7f040024;
        public static int print_count_button_normal = 0x7f040025;
        public static int print_count_button_selected = 0x7f040026;
        public static int print_count_button_zero = 0x7f040027;
        public static int wechat_qr = 0x7f040028;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_foreground = 0x7f080001;
        public static int ic_launcher_round = 0x7f080002;
    }

    public static final class xml {
        private xml() {
        }

        public static int device_filter = 0x7f0c0000;
        public static int network_security_config = 0x7f0c0001;
        public static int update_file_paths = 0x7f0c0002;
    }

    public static final class color {
        private color() {
        }

        public static int border = 0x7f020002;
        public static int brand_blue = 0x7f020003;
        public static int brand_blue_dark = 0x7f020004;
        public static int brand_orange = 0x7f020005;
        public static int brand_orange_dark = 0x7f020006;
        public static int field_fail = 0x7f020009;
        public static int field_pass = 0x7f02000a;
        public static int nav_item_color = 0x7f02000b;
        public static int page_bg = 0x7f02000e;
        public static int panel_bg = 0x7f02000f;
        public static int tech_glow = 0x7f020010;
        public static int tech_panel_dark = 0x7f020011;
        public static int text_primary = 0x7f020012;
        public static int text_secondary = 0x7f020013;
    }

    public static final class id {
        private id() {
        }

        public static int headerBar = 0x7f05004f;
        public static int titleText = 0x7f0500a7;
        public static int cameraStatusText = 0x7f05002f;
        public static int networkStatusText = 0x7f050063;
        public static int rootLayout = 0x7f050081;
        public static int landscapePreviewButton = 0x7f050056;
        public static int computerConnectionText = 0x7f050037;
        public static int networkLatencyText = 0x7f050062;
        public static int logText = 0x7f05005b;
        public static int startMainButton = 0x7f050090;
        public static int receiveQualityGroup = 0x7f05007b;
        public static int receiveMediumRadio = 0x7f050079;
        public static int receiveHighRadio = 0x7f050078;
        public static int receiveOriginalRadio = 0x7f05007a;
        public static int previewQualityGroup = 0x7f050071;
        public static int previewLowRadio = 0x7f05006f;
        public static int previewMediumRadio = 0x7f050070;
        public static int previewHighRadio = 0x7f05006d;
        public static int compressSwitch = 0x7f050036;
        public static int autoUploadCheck = 0x7f05002a;
        public static int serverAddressText = 0x7f050086;
        public static int tokenEdit = 0x7f0500a8;
        public static int ftpInfoText = 0x7f05004d;
        public static int testButton = 0x7f0500a2;
        public static int autoScanServerButton = 0x7f050028;
        public static int autoSearchIpSwitch = 0x7f050029;
        public static int fullAutoSwitch = 0x7f05004e;
        public static int printCountRow1 = 0x7f050073;
        public static int printCountRow2 = 0x7f050074;
        public static int printCountRow3 = 0x7f050075;
        public static int printCountRow4 = 0x7f050076;
        public static int printCountRow5 = 0x7f050077;
        public static int showSkipPhotosButton = 0x7f050088;
        public static int fieldDiagnosticsRoot = 0x7f050042;
        public static int fieldRuntimeText = 0x7f050046;
        public static int retryPendingUploadsButton = 0x7f05007e;
        public static int aboutFooterText = 0x7f050000;
        public static int autoWatchCheck = 0x7f05002b;
        public static int bottomNav = 0x7f05002d;
        public static int cameraShortStatusText = 0x7f05002e;
        public static int cancelPendingUploadsButton = 0x7f050030;
        public static int checkUpdateButton = 0x7f050031;
        public static int clearCacheButton = 0x7f050033;
        public static int clearOldLogButton = 0x7f050034;
        public static int clearTransferCacheButton = 0x7f050035;
        public static int connectCameraButton = 0x7f050038;
        public static int decrementSkipPhotoCopiesButton = 0x7f050039;
        public static int fieldBurstCheckButton = 0x7f05003c;
        public static int fieldCameraGuideText = 0x7f05003d;
        public static int fieldCloseButton = 0x7f05003e;
        public static int fieldConnectButton = 0x7f05003f;
        public static int fieldCopyReportButton = 0x7f050040;
        public static int fieldDeviceSummaryText = 0x7f050041;
        public static int fieldReadLatestButton = 0x7f050043;
        public static int fieldReconnectCheckButton = 0x7f050044;
        public static int fieldResetButton = 0x7f050045;
        public static int fieldShareReportButton = 0x7f050047;
        public static int fieldShutterCheckButton = 0x7f050048;
        public static int fieldSingleCheckButton = 0x7f050049;
        public static int fieldUploadCheckButton = 0x7f05004a;
        public static int fieldUsbDetailsText = 0x7f05004b;
        public static int incrementSkipPhotoCopiesButton = 0x7f050053;
        public static int latestImage = 0x7f050057;
        public static int latestPhotoText = 0x7f050058;
        public static int moreActionsButton = 0x7f05005c;
        public static int morePrintCountsButton = 0x7f05005d;
        public static int navAbout = 0x7f05005e;
        public static int navLog = 0x7f05005f;
        public static int navSettings = 0x7f050060;
        public static int navTransfer = 0x7f050061;
        public static int nikonCompatibilitySpinner = 0x7f050064;
        public static int pageAbout = 0x7f050069;
        public static int pageLog = 0x7f05006a;
        public static int pageSettings = 0x7f05006b;
        public static int pageTransfer = 0x7f05006c;
        public static int previewImage = 0x7f05006e;
        public static int previewTitleText = 0x7f050072;
        public static int resendAllSkipPhotosButton = 0x7f05007c;
        public static int resendSkipPhotoButton = 0x7f05007d;
        public static int saveToPhoneButton = 0x7f050082;
        public static int scanLatestButton = 0x7f050083;
        public static int selectButton = 0x7f050084;
        public static int selectedText = 0x7f050085;
        public static int serverUrlEdit = 0x7f050087;
        public static int skipPhotoButton = 0x7f050089;
        public static int skipPhotoCopiesText = 0x7f05008a;
        public static int skipPhotoListView = 0x7f05008b;
        public static int skipPhotoNameText = 0x7f05008c;
        public static int skipPhotoSummaryText = 0x7f05008d;
        public static int skipPhotoThumb = 0x7f05008e;
        public static int skipPhotoTimeText = 0x7f05008f;
        public static int statusText = 0x7f050091;
        public static int submitLogButton = 0x7f050092;
        public static int transferCameraStatusText = 0x7f0500a9;
        public static int transferComputerStatusText = 0x7f0500aa;
        public static int uploadQueueStatusText = 0x7f0500ab;
        public static int uploadTimeoutPicker = 0x7f0500ac;
        public static int websiteRow = 0x7f0500af;
        public static int wechatRow = 0x7f0500b0;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 0x7f070000;
        public static int activity_preview = 0x7f070001;
        public static int activity_resend_skip_photos = 0x7f070002;
        public static int dialog_field_diagnostics = 0x7f070004;
        public static int dialog_transfer_more_actions = 0x7f070005;
        public static int dialog_wechat_qr = 0x7f070006;
        public static int item_skip_photo = 0x7f070009;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 0x7f0a0000;
    }

}
