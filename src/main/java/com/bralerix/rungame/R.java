package com.bralerix.rungame;

public final class R {
    private R() {}
    public static final class drawable {
        public static final int ic_launcher_background=0x7f010001;
        public static final int ic_launcher_foreground=0x7f010002;
        private drawable() {}
    }
    public static final class id {
        public static final int unitySurfaceView=0x7f020000;
        private id() {}
    }
    public static final class integer {
        public static final int google_play_services_version=0x7f030000;
        private integer() {}
    }
    public static final class layout {
        public static final int activity_main=0x7f040000;
        private layout() {}
    }
    public static final class mipmap {
        public static final int app_icon=0x7f050000;
        public static final int app_icon_round=0x7f050001;
        public static final int ic_launcher=0x7f050002;
        public static final int ic_launcher_round=0x7f050003;
        private mipmap() {}
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int common_google_play_services_unknown_issue=0x7f060001;
        public static final int game_view_content_description=0x7f060002;
        private string() {}
    }
    public static final class style {
        public static final int BaseUnityTheme=0x7f070000;
        public static final int UnityThemeSelector=0x7f070001;
        public static final int UnityThemeSelector_Translucent=0x7f070002;
        private style() {}
    }
    public static final class xml {
        public static final int device_owner_receiver=0x7f080000;
        private xml() {}
    }
}
