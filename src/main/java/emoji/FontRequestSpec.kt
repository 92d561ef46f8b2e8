package emoji

import androidx.core.provider.FontRequest

/** (Kept out of a package named "fonts": a fonts/ folder on the class path hides the fonts Robolectric draws with.)
 * A downloadable font request: provider certificates, authority, package and query. */
class FontRequestSpec(
    val certificates: List<List<ByteArray>>,
    val authority: String,
    val packageName: String,
    val query: String,
) {
    fun toFontRequest(): FontRequest = FontRequest(authority, packageName, query, certificates)
}
