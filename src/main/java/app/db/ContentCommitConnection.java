/*
 * Passes content that an input method commits, as an InputContentInfo, on to the owner's view as a
 * ContentInfo. The ContentInfo is built from a ClipData of the content's description and URI, its
 * link URI and an extras bundle. The commit goes to performReceiveContent before the wrapped
 * connection ever sees it.
 */
package app.db;

import app.runtime.stopRunnable.ActivityResultCallback;
import contentinfo.ContentInfoBuilder;
import contentinfo.ContentInfoHolder;
import app.content.ContentInfoBuilderImpl;
import app.content.ViewCompat;
import app.compat.ContentInfoCompat;

import android.content.ClipData;
import android.os.Build;
import android.os.Bundle;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;

import androidx.appcompat.widget.w_2;

public final class ContentCommitConnection extends InputConnectionWrapper {
    public final ActivityResultCallback owner;

    /**
     * Passing false makes the wrapper non-mutable, so setTarget cannot later swap the wrapped
     * connection.
     */
    public ContentCommitConnection(InputConnection inputConnection, ActivityResultCallback activityResultCallback) {
        super(inputConnection, false);
        this.owner = activityResultCallback;
    }

    @Override // android.view.inputmethod.InputConnectionWrapper, android.view.inputmethod.InputConnection
    public final boolean commitContent(InputContentInfo inputContentInfo, int n, Bundle bundle) {
        // The InputContentInfo is wrapped twice, and each use below unwraps it with two getTarget
        // calls.
        ContentInfoCompat contentInfoCompat = inputContentInfo == null ? null : new ContentInfoCompat(8, new ContentInfoCompat(7, inputContentInfo));
        ActivityResultCallback activityResultCallback = this.owner;
        Bundle bundle2;
        // Bit 1 of the flags is InputConnection.INPUT_CONTENT_GRANT_READ_URI_PERMISSION; read
        // access is requested only when it is set.
        if ((n & 1) != 0) {
            try {
                ((InputContentInfo) ((ContentInfoCompat) contentInfoCompat.getTarget()).getTarget()).requestPermission();
            }
            catch (Exception exception) {
                // If the permission request throws, the original arguments go unchanged to the
                // wrapped connection.
                return super.commitContent(inputContentInfo, n, bundle);
            }
            InputContentInfo permittedInfo = (InputContentInfo) ((ContentInfoCompat) contentInfoCompat.getTarget()).getTarget();
            // The caller's bundle is copied rather than changed, so the added extra reaches only
            // the receiving view.
            bundle2 = bundle == null ? new Bundle() : new Bundle(bundle);
            bundle2.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", permittedInfo);
        } else {
            bundle2 = bundle;
        }
        ClipData clipData = new ClipData(((InputContentInfo)((ContentInfoCompat)contentInfoCompat.getTarget()).getTarget()).getDescription(), new ClipData.Item(((InputContentInfo)((ContentInfoCompat)contentInfoCompat.getTarget()).getTarget()).getContentUri()));
        ContentInfoBuilder contentInfoBuilder;
        // API 31 and later build through ContentInfoCompat; older levels set a
        // ContentInfoBuilderImpl's fields directly, with the same clip and source value.
        if (Build.VERSION.SDK_INT >= 31) {
            contentInfoBuilder = new ContentInfoCompat(clipData, 2);
        } else {
            ContentInfoBuilderImpl builderImpl = new ContentInfoBuilderImpl();
            contentInfoBuilder = builderImpl;
            builderImpl.clip = clipData;
            builderImpl.source = 2;
        }
        contentInfoBuilder.setLinkUri(((InputContentInfo)((ContentInfoCompat)contentInfoCompat.getTarget()).getTarget()).getLinkUri());
        contentInfoBuilder.setExtras(bundle2);
        ContentInfoHolder contentInfo = contentInfoBuilder.build();
        // A non-null result sends the original call on to the wrapped connection; null counts as
        // handled and the method returns true.
        if (ViewCompat.performReceiveContent((w_2)activityResultCallback.view, contentInfo) != null) return super.commitContent(inputContentInfo, n, bundle);
        return true;
    }
}
