/*
 * On a swipe refresh, treats the stored fragment as a SportHomeFragment, refreshes it with true
 * and reloads the route map. It then posts a RefreshStopTask with mode 3 on the refresh layout to
 * run after 1500 ms.
 */
package app.ui4;

import androidx.fragment.app.u_2;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public final class RefreshListener implements SwipeRefreshLayout.OnRefreshListener
{
    public final u_2 fragment;
    public final Object refreshLayout;

    public RefreshListener(u_2 fragment, Object refreshLayout)
    {
        this.fragment = fragment;
        this.refreshLayout = refreshLayout;
    }

    @Override public void onRefresh()
    {
        SportHomeFragment f = (SportHomeFragment)this.fragment;

        f.refresh(true);
        f.loadRouteMap();

        SwipeRefreshLayout swipe = (SwipeRefreshLayout)this.refreshLayout;
        Runnable srl = new RefreshStopTask(swipe, 3);

        swipe.postDelayed(srl, 1500L);
    }
}
