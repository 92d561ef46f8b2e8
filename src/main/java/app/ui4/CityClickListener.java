/*
 * Handles taps on a leaderboard scope or city button by replacing LeaderboardFragment.filter with
 * a new RankFetcher and reloading the ranking, and mode 0 versus every other mode decides which
 * RankFetcher fields change. Neither branch does anything while fragment.isReady() is false. Both
 * branches build a new filter instead of editing the old one, and both copy period from it.
 */
package app.ui4;

import app.ranking.RankFetcher;

public final class CityClickListener implements android.view.View.OnClickListener {
    public final int mode;
    public final LeaderboardFragment fragment;
    public final String cityCode;

    @Override
    public final void onClick(android.view.View view) {
        switch (mode) {
            case 0: {
                LeaderboardFragment fragment = this.fragment;
                if (fragment.isReady()) {
                    String cityCode = this.cityCode;
                    // Any code other than "national" opens the province picker instead of changing
                    // the filter, so only "national" is applied directly here.
                    if (!"national".equals(cityCode)) {
                        fragment.showProvincePicker(cityCode, false);
                    } else {
                        RankFetcher rankFetcher = fragment.filter;
                        String str = (String) rankFetcher.owner;
                        int i = rankFetcher.period;
                        // Keeps owner and period and puts cityCode in the slot the default branch
                        // fills from filter. It passes null where that branch passes region, so a
                        // national scope carries no region.
                        fragment.filter = new RankFetcher(str, i, cityCode, null);
                        fragment.renderScopeTabs();
                        fragment.reloadRanking();
                    }
                }
                break;
            }
            default: {
                LeaderboardFragment fragment = this.fragment;
                if (fragment.isReady()) {
                    String str = (String) fragment.filter.owner;
                    String cityCode = this.cityCode;
                    // A tap on the value already held in owner is ignored, so repeated taps on the
                    // same button cause no reload.
                    if (!str.equals(cityCode)) {
                        RankFetcher rankFetcher = fragment.filter;
                        String str2 = (String) rankFetcher.filter;
                        app.ble.RegionLabel regionLabel = (app.ble.RegionLabel) rankFetcher.region;
                        int i = rankFetcher.period;
                        // Only the first slot changes, and filter, region and period are copied
                        // from the old fetcher.
                        fragment.filter = new RankFetcher(cityCode, i, str2, regionLabel);
                        fragment.renderSportTabs();
                        fragment.reloadRanking();
                    }
                }
                break;
            }
        }
    }

    public CityClickListener(LeaderboardFragment fragment, String cityCode, int mode) {
        this.mode = mode;
        this.fragment = fragment;
        this.cityCode = cityCode;
    }
}
