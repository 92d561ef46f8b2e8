/*
 * Int predicate that is true exactly for the code points Character.isISOControl classes as control
 * characters.
 */
package app.route;

import java.util.function.IntPredicate;

public final class ControlCharPredicate implements IntPredicate {
    @Override
    public boolean test(int value) {
        return Character.isISOControl(value);
    }
}
