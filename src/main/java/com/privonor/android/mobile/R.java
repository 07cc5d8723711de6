package com.privonor.android.mobile;

public final class  R {
    private  R() { }

    public static final class anim {
        public static final int slide_bottom_up = 0x7f010021;
        public static final int slide_top_down = 0x7f010022;

        private anim() { }
    }

    public static final class color {
        public static final int privonor_black = 0x7f060190;
        public static final int privonor_custom_twa_background = 0x7f060191;
        public static final int privonor_custom_twa_statusbar = 0x7f060192;
        public static final int privonor_open_url_background = 0x7f060194;
        public static final int privonor_payments_statusbar = 0x7f060195;
        public static final int privonor_payments_tab = 0x7f060196;
        public static final int privonor_white = 0x7f060199;

        private color() { }
    }

    public static final class drawable {
        public static final int square = 0x7f080306;
        public static final int privonor_mobile_twa_logo = 0x7f080366;
        public static final int privonor_mobile_twa_logo_footer = 0x7f080367;
        public static final int privonor_mobile_twa_splash = 0x7f080368;

        private drawable() { }
    }

    public static final class string {
        public static final int privonor_custom_twa_fileprovider_authority = 0x7f120265;

        private string() { }
    }

    public static final class style {
        public static final int FullscreenDialogStyle = 0x7f1300f3;

        private style() { }
    }

    public static final class xml {
        public static final int privonor_custom_twa_filepaths = 0x7f150009;

        private xml() { }
    }
}
