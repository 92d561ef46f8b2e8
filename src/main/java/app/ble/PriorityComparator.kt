/*
 * Orders items for one of two sorts, chosen by mode. Mode 0 puts scan candidates whose id matches
 * the profile's address, one of its aliases or its name ahead of all others. Any other mode orders
 * buttons by checked state, then pressed state, then index in the toggle group, with false before
 * true.
 */
package app.ble

import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup

class PriorityComparator(val mode: Int, val target: Any?) : Comparator<Any?> {
    override fun compare(first: Any?, second: Any?): Int = when (mode) {
        0 -> {
            val profile = target as DeviceProfile
            val firstPriority = if (
                (first as ScanCandidate).id == profile.address ||
                first.id in profile.aliases ||
                first.id == profile.name
            ) 0 else 1
            val secondPriority = if (
                (second as ScanCandidate).id == profile.address ||
                second.id in profile.aliases ||
                second.id == profile.name
            ) 0 else 1
            firstPriority.compareTo(secondPriority)
        }
        else -> {
            val firstButton = first as MaterialButton
            val secondButton = second as MaterialButton
            // Example: two unchecked, unpressed buttons at indexes 2 and 0 compare as positive, so
            // index 0 sorts first.
            firstButton.isChecked.compareTo(secondButton.isChecked).takeIf { it != 0 }
                ?: firstButton.isPressed.compareTo(secondButton.isPressed).takeIf { it != 0 }
                ?: (target as MaterialButtonToggleGroup).indexOfChild(firstButton)
                    .compareTo(target.indexOfChild(secondButton))
        }
    }
}
