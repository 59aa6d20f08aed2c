package fr.pelnonix.gapeau;

public final class R {
    private R() {}
    public static final class color {
        public static int fond_icone = 0x7f030002;
        private color() {}
    }
    public static final class drawable {
        public static int ic_fg = 0x7f050000;
        public static int ic_notif = 0x7f050001;
        public static int logo_pelnonix = 0x7f050002;
        private drawable() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;
        private mipmap() {}
    }
}
