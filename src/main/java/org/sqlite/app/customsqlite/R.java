package org.sqlite.app.customsqlite;

public final class R {
    public static final class drawable {
        public static final int ic_launcher=0x7f02007c;
    }
    public static final class id {
        public static final int tv_widget=0x7f0e014e;
    }
    public static final class layout {
        public static final int main=0x7f03004e;
    }
    public static final class string {
        public static final int app_name=0x7f080000;
    }
}
