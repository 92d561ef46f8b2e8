/*
 * Consumer whose kind decides what happens to each string: kind 0 adds it to the TreeSet held as
 * target, where a repeat has no effect. Any other kind treats target as a DiscoveryFragment and
 * previews the string as a local route. A target of the wrong class throws ClassCastException.
 */
package app.plan;

import java.util.TreeSet;
import java.util.function.Consumer;

import app.ui4.DiscoveryFragment;

/** Consumes a string: adds it to a sorted set, or applies it to a fragment that is still active. */
public final class ValueConsumer implements Consumer {
    public final int kind;
    public final Object target;

    public ValueConsumer(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void accept(Object o) {
        switch (kind) {
            case 0:
                {
                    ((TreeSet) target).add((String) o);
                    return;
                }
            default:
                {
                    String value = (String) o;
                    DiscoveryFragment fragment = (DiscoveryFragment) target;
                    // When the fragment is not active the value is ignored; the three calls run
                    // only for an active fragment.
                    if (fragment.isActiveSession()) {
                        fragment.switchToLocal();
                        fragment.previewLocalRoute(value, false);
                        fragment.sheetBehavior.setState(3);
                    }
                    return;
                }
        }
    }
}
