package jalribex.megpoid.gumi.music.zhangyichen.supervisor.plus;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
    }
    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f0c0000;
    }
}
