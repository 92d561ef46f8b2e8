package contentinfo;

import android.net.Uri;
import android.os.Bundle;

/** Builds a content info: the link, flags and extras, then build(). */
public interface ContentInfoBuilder {
    void setLinkUri(Uri uri);

    void setFlags(int flags);

    void setExtras(Bundle extras);

    ContentInfoHolder build();
}
