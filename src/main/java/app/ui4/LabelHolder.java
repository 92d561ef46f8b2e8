/*
 * Mutable holder for three labels. text starts empty, while primary and secondary start as null.
 */
package app.ui4;

public final class LabelHolder {
        public String primary;
        public String secondary;
        public String text = "";
    }
