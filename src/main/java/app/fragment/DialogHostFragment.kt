package app.fragment

import androidx.fragment.app.Fragment
import app.session.Account

/** A fragment that shows request dialogs; an answer runs only while its account is still the fragment's. */
open class DialogHostFragment : Fragment() {
    var account: Account? = null
    var generation = 0L

    companion object {
        @JvmStatic
        fun runFor(fragment: DialogHostFragment, key: Account, generation: Long, task: Runnable) {
            val activity = fragment.activity ?: return
            activity.runOnUiThread {
                if (fragment.isAdded && fragment.account === key && fragment.generation == generation) task.run()
            }
        }
    }
}
