package app.ble;

/**
 * Branch numbers by PowerScope ordinal: 1 for total power, 2 for one side or part.
 */
public abstract class ScanModeSwitchMap {
    public static final int[] powerScopeIndex = new int[PowerScope.values().length];

    static {
        powerScopeIndex[PowerScope.TOTAL.ordinal()] = 1;
        powerScopeIndex[PowerScope.PARTIAL_DISTRIBUTED.ordinal()] = 2;
    }
}
