package app.contract

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.l_2
import app.di.StorageLocationUtils
import com.example.relay_apk.ui.NutritionSaveCallback

public class CreateDocumentContract(val mimeType: String) : StorageLocationUtils() {
    public override fun createIntent(context: l_2, input: String): Intent {
        // input becomes the suggested file name. The MIME type is fixed for this contract
        // instance.
        return Intent(Intent.ACTION_CREATE_DOCUMENT).setType(mimeType).putExtra(Intent.EXTRA_TITLE, input)
    }

    public override fun getSynchronousResult(context: l_2, input: String): NutritionSaveCallback? {
        // Returning null means there is never a shortcut result, so the picker always launches.
        return null
    }

    public override fun onResultReceived(resultCode: Int, intent: Intent?): Uri? {
        // Any result other than RESULT_OK, or a missing intent, yields null.
        val resultIntent = if (resultCode == Activity.RESULT_OK) intent else null
        return resultIntent?.data
    }
}
