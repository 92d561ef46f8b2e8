/*
 * Wraps the launcher that u_2.L gets from registerForActivityResult and passes launching,
 * unregistering and the contract lookup straight to it, so screens can launch through the short
 * name a.
 */
package androidx.fragment.app;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.core.app.ActivityOptionsCompat;

/** A fragment's activity result launcher under its shrunk name; a(input) launches. */
@SuppressWarnings({"rawtypes", "unchecked"})
public class r_2 extends ActivityResultLauncher<Object> {
    private final ActivityResultLauncher delegate;

    public r_2(ActivityResultLauncher delegate) {
        this.delegate = delegate;
    }

    // Launches with no options, so it behaves the same as launch(input) on this wrapper.
    public void a(Object input) {
        delegate.launch(input);
    }

    @Override
    public void launch(Object input, ActivityOptionsCompat options) {
        delegate.launch(input, options);
    }

    @Override
    public void unregister() {
        // After this, the delegate can no longer launch.
        delegate.unregister();
    }

    @Override
    public ActivityResultContract<Object, ?> getContract() {
        return delegate.getContract();
    }
}
