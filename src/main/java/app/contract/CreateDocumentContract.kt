/*
 * Opens the system create-document screen with the configured MIME type and the input as the
 * suggested title, then returns the new document's Uri.
 */
package app.contract

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContract

public class CreateDocumentContract(val mimeType: String) : ActivityResultContract<String, Uri?>() {
    public override fun createIntent(context: Context, input: String): Intent {
        return Intent(Intent.ACTION_CREATE_DOCUMENT).setType(mimeType).putExtra(Intent.EXTRA_TITLE, input)
    }

    public override fun getSynchronousResult(context: Context, input: String): SynchronousResult<Uri?>? {
        return null
    }

    public override fun parseResult(resultCode: Int, intent: Intent?): Uri? {
        // A cancelled or failed result gives null, even if an intent came back.
        val resultIntent = if (resultCode == Activity.RESULT_OK) intent else null
        return resultIntent?.data
    }
}
