package cn.quarovo.kyOL;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class id {
        public static final int inputcancel=0x7f060002;
        public static final int inputdone=0x7f060001;
        public static final int inputtext=0x7f060000;
        public static final int myedit=0x7f060003;
    }
    public static final class layout {
        public static final int inputmethod=0x7f030000;
        public static final int inputmethodover=0x7f030001;
        public static final int main=0x7f030002;
    }
    public static final class raw {
        public static final int anim=0x7f040000;
        public static final int anim_m1=0x7f040001;
        public static final int anim_m1_avt=0x7f040002;
        public static final int data=0x7f040003;
        public static final int data2=0x7f040004;
        public static final int data_m0=0x7f040005;
        public static final int data_m1=0x7f040006;
        public static final int game0=0x7f040007;
        public static final int game3=0x7f040008;
        public static final int map_dat=0x7f040009;
        public static final int map_img=0x7f04000a;
        public static final int osm=0x7f04000b;
        public static final int script=0x7f04000c;
        public static final int sound=0x7f04000d;
        public static final int sound_m1=0x7f04000e;
        public static final int xstarf2=0x7f04000f;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
    }
}
