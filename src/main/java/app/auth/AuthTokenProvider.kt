package app.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

/** Hands out this installation's id: made once and kept for the provider's life. */
class AuthTokenProvider {
    private var id: String? = null

    fun fetchId(): Task<String> = synchronized(lock) {
        Tasks.forResult(id ?: UUID.randomUUID().toString().also { id = it })
    }

    companion object {
        @JvmField
        val lock = Any()
    }
}
