package net.dx.frameworks.libimagecache;

public final class R {
    public static final class array {
        public static final int array_file_type = 0x7f060000;
        public static final int app_filter = 0x7f060001;
        public static final int audio_filter = 0x7f060002;
        public static final int video_filter = 0x7f060003;
        public static final int photo_filter = 0x7f060004;
        public static final int document_filter = 0x7f060005;
        public static final int document_txt_filter = 0x7f060006;
        public static final int document_word_filter = 0x7f060007;
        public static final int document_excel_filter = 0x7f060008;
        public static final int document_ppt_filter = 0x7f060009;
        public static final int document_pdf_filter = 0x7f06000a;
        public static final int zip_filter = 0x7f06000b;
    }

    public static final class dimen {
        public static final int cache_icon = 0x7f070000;
    }

    public static final class drawable {
        public static final int ic_launcher=0x7f020075;
    }

    public static final class string {
        public static final int app_name = 0x7f080000;
    }

    public static final class style {
        public static final int AppBaseTheme=0x7f090000;
        public static final int AppTheme=0x7f090001;
    }
}
