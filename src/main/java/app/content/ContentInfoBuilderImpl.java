/*
 * Acts as both the builder and the record it builds: build() wraps this object, and readers that
 * find no platform ContentInfo read the clip, source, flags, link and extras from its fields.
 */
package app.content;

import android.content.ClipData;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContentInfo;

import contentinfo.ContentInfoBuilder;
import contentinfo.ContentInfoHolder;
import contentinfo.ContentInfoSource;

/**
 * Builds a content info before API 31, where no platform ContentInfo exists: the built info is
 * this builder's clip, source and flags.
 */
public final class ContentInfoBuilderImpl implements ContentInfoBuilder, ContentInfoSource {
    /**
     * Clip and source have no setter here and are assigned to the fields directly.
     */
    public ClipData clip;
    public int source;
    public int flags;
    public Uri linkUri;
    public Bundle extras;

    @Override
    public void setLinkUri(Uri uri) {
        linkUri = uri;
    }

    @Override
    public void setFlags(int flags) {
        this.flags = flags;
    }

    @Override
    public void setExtras(Bundle extras) {
        this.extras = extras;
    }

    @Override
    public ContentInfoHolder build() {
        return new ContentInfoHolder(this);
    }

    @Override
    public ClipData getClip() {
        return clip;
    }

    @Override
    public int getFlags() {
        return flags;
    }

    @Override
    public int getSource() {
        return source;
    }

    @Override
    public ContentInfo getContentInfo() {
        // Null makes ViewCompat.performReceiveContent rebuild the content from this builder's
        // fields.
        return null;
    }
}
