package com.mirovan.yumithepuzzle.resources;

public final class R {
    private R() {}
    public static final class xml {
        private xml(){}
        public static final int network_security_config = 2131951618;
    }
    public static final class string {
        private string(){}
        public static final int app_name = 2131755035;
    }
    public static final class mipmap {
        private mipmap() {}
        public static final int notify_icon_big = 2131623938;
        public static final int notify_icon_small = 2131623939;
    }
    public static final class drawable {
        private drawable() {}
        public static final int notify_icon_big = 2131230979;
        public static final int notify_icon_small = 2131230980;
    }
    public static final class array {
        private array() {}
        public static final int trident_modules = 2130903041;
        public static final int trident_deps = 2130903040;
    }
}
