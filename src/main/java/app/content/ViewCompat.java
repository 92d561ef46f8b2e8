package app.content;

import android.view.View;

import androidx.core.view.ContentInfoCompat;

import contentinfo.ContentInfoHolder;
import contentinfo.ContentInfoSource;

/** Hands received content to a view through the served ViewCompat. */
public final class ViewCompat {
    private ViewCompat() {
    }

    /** The content the view did not take, or null when it took all of it. */
    public static ContentInfoCompat performReceiveContent(View view, ContentInfoHolder payload) {
        ContentInfoSource info = payload.source;
        ContentInfoCompat content;
        if (info.getContentInfo() != null) {
            content = ContentInfoCompat.toContentInfoCompat(info.getContentInfo());
        } else {
            // Before API 31 the payload is the builder's own record.
            ContentInfoBuilderImpl built = (ContentInfoBuilderImpl) info;
            content = new ContentInfoCompat.Builder(built.clip, built.source).setFlags(built.flags)
                    .setLinkUri(built.linkUri).setExtras(built.extras).build();
        }
        return androidx.core.view.ViewCompat.performReceiveContent(view, content);
    }
}
