package com.drabevio.main;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int notification=0x7f020001;
        public static final int s_icon=0x7f020002;
        public static final int screen=0x7f020003;
    }
    public static final class integer {
        public static final int google_play_services_version=0x7f040000;
    }
    public static final class string {
        public static final int activity_name=0x7f050010;
        public static final int app_name=0x7f05000e;
        public static final int connection_error_code=0x7f050000;
        public static final int connection_error_disabled=0x7f050001;
        public static final int connection_error_internal=0x7f050002;
        public static final int connection_error_invalid=0x7f050003;
        public static final int connection_error_invalid_account=0x7f050004;
        public static final int connection_error_license_check_failed=0x7f050005;
        public static final int connection_error_message=0x7f050006;
        public static final int connection_error_misconfigured=0x7f050007;
        public static final int connection_error_missing=0x7f050008;
        public static final int connection_error_needs_resolution=0x7f050009;
        public static final int connection_error_network=0x7f05000a;
        public static final int connection_error_outdated=0x7f05000b;
        public static final int connection_error_sign_in_required=0x7f05000c;
        public static final int connection_error_unknown=0x7f05000d;
        public static final int launcher_name=0x7f05000f;
    }
    public static final class xml {
        public static final int config=0x7f030000;
    }
}
