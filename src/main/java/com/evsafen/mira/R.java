package com.evsafen.mira;

public final class R {
    public static final class drawable {
        public static final int fundo_janela = 0x7f010000;
        public static final int ic_fundo = 0x7f010001;
        public static final int ic_mira_frente = 0x7f010002;
        public static final int ic_mira_mono = 0x7f010003;
    }
    public static final class mipmap { public static final int ic_launcher = 0x7f020000; }
    public static final class string { public static final int app_name = 0x7f030000; }
    public static final class style { public static final int Tema = 0x7f040000; }
}
