/*
 * Read-only page of results: the items are exposed through an unmodifiable view, together with the
 * page number, page size and whether more pages follow.
 */
package app.session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** 分页列表包装（items + 分页元数据）。 */
public final class PagedList<T> {

    public final List<T> items;
    public final int page;
    public final int pageSize;
    public final boolean hasMore;

    public PagedList(ArrayList<T> items, int page, int pageSize, boolean hasMore) {
        this.items = Collections.unmodifiableList(items);
        this.page = page;
        this.pageSize = pageSize;
        this.hasMore = hasMore;
    }

}
