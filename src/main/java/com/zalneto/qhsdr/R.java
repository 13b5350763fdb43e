package com.zalneto.qhsdr;

/**
 * Central location for static app resource declarations.
 */
public final class R {
    // Cannot be instantiated
    private R() {}

    public static final class color {
        public static int black                 = 0x7f050034;
        public static int purple_200            = 0x7f0500f7;
        public static int purple_500            = 0x7f0500f8;
        public static int purple_700            = 0x7f0500f9;
        public static int teal_200              = 0x7f050108;
        public static int teal_700              = 0x7f050109;
        public static int white                 = 0x7f050119;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f0700c1;
        public static int ic_launcher_foreground = 0x7f0700c2;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher           = 0x7f0c0000;
        public static int ic_launcher_round     = 0x7f0c0001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name              = 0x7f0f005f;
        public static int asr_slow              = 0x7f0f0061;
        public static int data_exception        = 0x7f0f00a1;
        public static int get_bind_info_error   = 0x7f0f00b4;
        public static int no_network            = 0x7f0f010d;
        public static int unbind_error          = 0x7f0f019b;
        public static int unbind_success        = 0x7f0f019c;
        public static int unknown_error         = 0x7f0f019d;

        private string() {}
    }
}
