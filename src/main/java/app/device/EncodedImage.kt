/*
 * Carries an encoded image string, its lookup key, and whether the image shows a current position
 * marker.
 */
package app.device

internal data class EncodedImage(
    val base64: String,
    val key: String,
    val containsPosition: Boolean
) {
    override fun toString(): String = "Image(base64=$base64, key=$key, containsPosition=$containsPosition)"
}
