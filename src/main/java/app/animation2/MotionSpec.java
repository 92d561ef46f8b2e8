/*
 * Turns an inflated animator resource into a description keyed by property name. For each
 * ObjectAnimator it records the property's value holders and a timing record holding delay,
 * duration, interpolator and repeat settings. fromResource inflates the resource and, for a set,
 * passes only its direct children to fromAnimators. Equality and hashing look only at timings, so
 * two specs with equal timings but different values compare equal.
 */
package app.animation2;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;

import androidx.collection.SimpleArrayMap;

public final class MotionSpec {
    public final SimpleArrayMap timings = new SimpleArrayMap(0);
    public final SimpleArrayMap properties = new SimpleArrayMap(0);

    /**
     * Returns null when inflation gives null or throws. Nested sets reach fromAnimators as
     * non-ObjectAnimators, so the IllegalArgumentException raised there is caught here and also
     * becomes null.
     */
    public static MotionSpec fromResource(Context context, int resId) {
        try {
            Animator animator = AnimatorInflater.loadAnimator(context, resId);
            if (animator instanceof AnimatorSet) {
                return fromAnimators(((AnimatorSet) animator).getChildAnimations());
            } else if (animator != null) {
                ArrayList list = new ArrayList();
                list.add(animator);
                return fromAnimators(list);
            } else {
                return null;
            }
        } catch (Exception unused) {
            Integer.toHexString(resId);
            return null;
        }
    }
    /**
     * Every element must be an ObjectAnimator or the whole call throws. If two animators target
     * the same property name, the later one overwrites the earlier entry in both maps.
     */
    public static MotionSpec fromAnimators(ArrayList<Animator> arrayList) {
        TimeInterpolator interpolator;
        MotionSpec motionSpec = new MotionSpec();
        for (int i = 0; i < arrayList.size(); i++) {
            Animator animator = (Animator) arrayList.get(i);
            if (!(animator instanceof ObjectAnimator)) {
                throw new IllegalArgumentException("Animator must be an ObjectAnimator: " + animator);
            }
            ObjectAnimator objectAnimator = (ObjectAnimator) animator;
            motionSpec.properties.put(objectAnimator.getPropertyName(),
                    objectAnimator.getValues());
            String propertyName = objectAnimator.getPropertyName();
            long startDelay = objectAnimator.getStartDelay();
            long duration = objectAnimator.getDuration();
            TimeInterpolator interpolator2 = objectAnimator.getInterpolator();
            // A null interpolator is treated like accelerate-decelerate. Each of the three
            // platform interpolator classes is replaced by its shared CurveInterpolator from
            // InterpolatorUtils, and any other interpolator is kept as is.
            if (((interpolator2 instanceof AccelerateDecelerateInterpolator) ||
                    interpolator2 == null)) {
                interpolator = InterpolatorUtils.accelerateDecelerateInterpolator;
            } else if (interpolator2 instanceof AccelerateInterpolator) {
                interpolator = InterpolatorUtils.accelerateInterpolator;
            } else if (interpolator2 instanceof DecelerateInterpolator) {
                interpolator = InterpolatorUtils.decelerateInterpolator;
            } else {
                interpolator = interpolator2;
            }
            // This timing record is what timings stores under the property name, and it is what
            // equals and hashCode compare.
            BluetoothAction bluetoothAction = new BluetoothAction();
            bluetoothAction.repeatCount = 0;
            bluetoothAction.repeatMode = 1;
            bluetoothAction.delay = startDelay;
            bluetoothAction.duration = duration;
            bluetoothAction.interpolator = interpolator;
            // The animator's own repeat settings replace the 0 and 1 defaults assigned just above.
            bluetoothAction.repeatCount = objectAnimator.getRepeatCount();
            bluetoothAction.repeatMode = objectAnimator.getRepeatMode();
            motionSpec.timings.put(propertyName, bluetoothAction);
        }
        return motionSpec;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Only timings is compared. properties takes no part in equality.
        if (obj instanceof MotionSpec) {
            MotionSpec motionSpec = (MotionSpec) obj;
            return this.timings.equals(motionSpec.timings);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return this.timings.hashCode();
    }

    @Override
    public final String toString() {
        return "\n" + MotionSpec.class.getName() + "{" + Integer.toHexString(System.identityHashCode(this))
                + " timings: " + this.timings + "}\n";
    }
}
