package br.com.renmelin.assistido;

public final class R {
    private R(){}

    public static final class drawable {
        public static int logo_instalador=0x7f010000, qr_suporte=0x7f010001, suporte_foto=0x7f010002, tv_banner=0x7f010003;
        private drawable(){}
    }

    public static final class raw {
        public static int isrg_root_x1=0x7f020000;
        private raw(){}
    }

    public static final class style {
        public static int AppTheme=0x7f040000;
        private style(){}
    }

    public static final class xml {
        public static int network_security_config=0x7f050000;
        private xml(){}
    }

    public static final class string {
        public static int app_name=0x7f030000;
        private string(){}
    }
}
