/*
 * Identifies device, ownership epoch and owner for calibration data and hashes them into a stable
 * key.
 */
package app.fieldtest

import java.nio.charset.StandardCharsets
import java.security.MessageDigest

data class CalibrationScope(
    val publicDeviceId: String,
    val ownershipEpoch: Long,
    val ownerUserId: Long,
) {
    fun isValid(): Boolean = publicDeviceId.isNotBlank() &&
        publicDeviceId.length <= 256 &&
        !publicDeviceId.contains('\n') &&
        !publicDeviceId.contains('\r') &&
        ownershipEpoch > 0 &&
        ownerUserId > 0

    fun computeScopeHash(): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // NUL separators keep fields apart: device "d1" with epoch 23 and "d12" with epoch 3 would
        // otherwise hash the same text.
        val input = "$publicDeviceId\u0000$ownershipEpoch\u0000$ownerUserId"
            .toByteArray(StandardCharsets.UTF_8)
        // Keeps 16 of the 32 digest bytes, giving 32 lowercase hex characters.
        return digest.digest(input).take(16).joinToString("") { "%02x".format(it) }
    }

    override fun toString(): String =
        "GarminCalibrationScope(publicDeviceId=$publicDeviceId, ownershipEpoch=$ownershipEpoch, ownerUserId=$ownerUserId)"
}
