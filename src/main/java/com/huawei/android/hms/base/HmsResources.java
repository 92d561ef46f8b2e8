/*
 * Holds integer resource identifiers grouped by kind (colors, a view id, a layout, strings and a
 * style) in nested holders that cannot be instantiated. The fields are public and not final, so
 * their values can be reassigned at run time.
 */
package com.huawei.android.hms.base;

public final class HmsResources {
    /**
     * Private constructors here and in each nested holder keep these classes as static-only
     * namespaces.
     */
    private HmsResources() {
    }

    public static final class color {
        public static int emui_color_gray_1 = 2131034218;
        public static int emui_color_gray_10 = 2131034219;
        public static int emui_color_gray_7 = 2131034220;
        private color() {
        }
    }

    public static final class id {
        public static int enable_service_text = 2131231014;
        private id() {
        }
    }

    public static final class layout {
        public static int activity_endisable_service = 2131427360;
        private layout() {
        }
    }

    public static final class string {
        public static int hms_apk_not_installed_hints = 2131820864;
        public static int hms_bindfaildlg_message = 2131820865;
        public static int hms_bindfaildlg_title = 2131820866;
        public static int hms_confirm = 2131820867;
        public static int hms_is_spoof = 2131820868;
        public static int hms_spoof_hints = 2131820869;
        private string() {
        }
    }

    public static final class style {
        public static int Base_Translucent = 2131886367;
        private style() {
        }
    }
}
