package fonts

import androidx.core.provider.FontRequest

/** A downloadable font request: provider certificates, authority, package and query. */
class FontRequestSpec(
    val certificates: List<List<ByteArray>>,
    val authority: String,
    val packageName: String,
    val query: String,
) {
    fun toFontRequest(): FontRequest = FontRequest(authority, packageName, query, certificates)
}
