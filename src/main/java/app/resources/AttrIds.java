/*
 * Fixed arrays of attribute resource ids, used as sets of styled attributes. Code that reads
 * values from such a set finds each attribute by its position in the array. Every array keeps its
 * ids in ascending order, as Android attribute lookups expect.
 */
package app.resources;

public abstract class AttrIds {
    public static final int[] layoutAttrs = {16843173, 16843551, 16844359, 2130903086, 2130903659};

    public static final int[] stateAttrs = {
            2130903552,
            2130903553,
            2130903554,
            2130903555,
            2130903556,
            2130903557,
            2130903558
    };

    public static final int[] textAttrs = {
            16844082,
            16844083,
            16844095,
            16844143,
            16844144,
            2130903550,
            2130903559,
            2130903560,
            2130903561,
            2130904278
    };

    public static final int[] paddingAttrs = {
            16843165,
            16843166,
            16843169,
            16843170,
            16843171,
            16843172,
            16843265,
            16843275,
            16844048,
            16844049,
            16844050,
            16844051
    };

    /**
     * Its first id is also the first of layoutAttrs, but positions are counted separately in each
     * array.
     */
    public static final int[] iconAttrs = {16843173, 16844052};
}
