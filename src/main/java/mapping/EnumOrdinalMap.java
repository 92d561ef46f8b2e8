/*
 * Builds a fixed table that maps the ordinals 0 to 8 to case numbers 1 to 9 in a permuted order;
 * for example, ordinal 6 maps to 3. Slots 0 to 8 are written, so the array from
 * TextJoiner.createSlots(9) must have at least nine elements. Any extra slots stay 0.
 */
package mapping;

import support.TextJoiner;

/**
 * Maps enum ordinals to switch case indices.
 */
public abstract class EnumOrdinalMap {
    public static final int[] ORDINAL_MAP;

    static {
        int[] slots = new int[TextJoiner.createSlots(9).length];
        try {
            slots[0] = 1;
        } catch (NoSuchFieldError e) {
        }

        try {
            slots[1] = 2;
        } catch (NoSuchFieldError e) {
        }

        try {
            slots[6] = 3;
        } catch (NoSuchFieldError e) {
        }

        try {
            slots[2] = 4;
        } catch (NoSuchFieldError e) {
        }

        try {
            slots[3] = 5;
        } catch (NoSuchFieldError e) {
        }

        try {
            slots[4] = 6;
        } catch (NoSuchFieldError e) {
        }

        try {
            slots[5] = 7;
        } catch (NoSuchFieldError e) {
        }

        try {
            slots[7] = 8;
        } catch (NoSuchFieldError e) {
        }

        try {
            slots[8] = 9;
        } catch (NoSuchFieldError e) {
        }
        ORDINAL_MAP = slots;
    }
}
