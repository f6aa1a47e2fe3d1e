package com.lorrerel.java_memory_leak_fixer_android_extension;

public final class R {
    private R() {}
    
    public static final class drawable {
        public static final int ic_launcher_background = 2131233136;
        public static final int ic_launcher_foreground = 2131233138;
        
        private drawable() {}
    }
    
    public static final class mipmap {
        public static final int ic_launcher = 2131623936;
        public static final int ic_launcher_round = 2131623938;
        
        private mipmap() {}
    }
    
    public static final class color {
        public static final int colorPrimary = 2131099701;
        public static final int colorPrimaryDark = 2131099702;
        public static final int colorAccent = 2131099700;
        
        private color() {}
    }
    
    public static final class string {
        public static final int app_name = 2131820589;
        
        private string() {}
    }
    
    public static final class style {
        public static final int AppTheme = 2131886091;
        
        private style() {}
    }
}
