package contentinfo;

import android.content.ClipData;
import android.view.ContentInfo;

/** What a content info tells: its clip, flags, source and the platform object. */
public interface ContentInfoSource {
    ClipData getClip();

    int getFlags();

    int getSource();

    ContentInfo getContentInfo();
}
