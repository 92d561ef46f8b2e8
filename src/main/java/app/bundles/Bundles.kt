package app.bundles

import android.os.Bundle
import androidx.activity.result.ActivityResult
import androidx.core.os.BundleCompat

/** The ActivityResult stored in this bundle under key, or null. */
fun Bundle.getActivityResult(key: String): ActivityResult? =
    BundleCompat.getParcelable(this, key, ActivityResult::class.java)
