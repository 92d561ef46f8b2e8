/*
 * Read-only list view over an array of ByteString options. Size and element access come straight
 * from the segments array.
 */
package okio.bytes;

import okio.ByteString;

import kotlin.collections.AbstractList;

import java.util.RandomAccess;

public final class ByteStringList extends AbstractList implements RandomAccess {

    public final ByteString[] segments;

    public final int[] directory;

    public ByteStringList(ByteString[] segments, int[] directory) {
        this.segments = segments;
        this.directory = directory;
    }

    @Override
    public final int getSize() {
        return this.segments.length;
    }

    /**
     * contains, indexOf and lastIndexOf answer false or -1 for non-ByteString arguments before
     * delegating to the AbstractList search.
     */
    @Override
    public final boolean contains(Object obj) {
        if (!(obj instanceof ByteString)) {
            return false;
        }
        return super.contains((ByteString) obj);
    }

    @Override
    public final Object get(int i) {
        // An index outside the array throws ArrayIndexOutOfBoundsException.
        return this.segments[i];
    }

    @Override
    public final int indexOf(Object obj) {
        if (!(obj instanceof ByteString)) {
            return -1;
        }
        return super.indexOf((ByteString) obj);
    }

    @Override
    public final int lastIndexOf(Object obj) {
        if (!(obj instanceof ByteString)) {
            return -1;
        }
        return super.lastIndexOf((ByteString) obj);
    }
}
