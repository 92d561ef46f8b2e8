/*
 * Records one deferred activity close: owner, activity, token, epoch, link, attempt and an
 * exhausted flag.
 */
package app.device

import com.qualerix.cxr.link.CXRLink

internal data class DeferredActivityClose137(
    val owner: String,
    val activity: String,
    val token: String?,
    val clientEpoch: String,
    val link: CXRLink,
    val closedAttempt: Long,
    var exhausted: Boolean = false,
)
