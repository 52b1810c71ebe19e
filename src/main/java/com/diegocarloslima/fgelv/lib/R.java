package com.diegocarloslima.fgelv.lib;

/**
 * The fgelv library's own R (its AAR ships none): the one id it uses, with the same value as
 * net.dx.lx.R, which aapt gives from values/ids.xml.
 */
public final class R {
    public static final class id {
        public static final int fgelv_tag_changed_visibility = 0x7f050000;
    }
}
