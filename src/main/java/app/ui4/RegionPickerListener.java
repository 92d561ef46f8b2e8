/*
 * Handles a tap in a two-step region picker for the leaderboard. Kind 0 lists the provinces of a
 * RegionCatalog, and a pick either applies a province scope at once or opens a city list served by
 * a kind 1 instance of this class. Kind 1 turns the picked row into a RegionLabel and either asks
 * the host to confirm it or applies it as a city scope. Both kinds ignore the tap if the host no
 * longer matches the account and epoch captured when the dialog was built.
 */
package app.ui4;

import android.content.DialogInterface;

import androidx.appcompat.app.e_2;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.journey.TextJoiner;
import app.ranking.RankFetcher;
import app.region.RegionCatalog;
import app.route.City;
import app.route.Region;
import app.ble.RegionLabel;
import app.session.Account;
import app.ui.dialog.DialogBuilder;

import java.util.ArrayList;

public final class RegionPickerListener implements DialogInterface.OnClickListener {
    /**
     * Records which constructor ran, and so how choices and scopeOrProvince must be cast: 0 or 1.
     */
    public final int kind;

    public final LeaderboardFragment host;
    public final Account session;
    public final int epoch;
    /**
     * When true, the city list gets an extra first row for the province-level board, which shifts
     * each city one row down, and kind 1 then goes through confirmRegionChange.
     */
    public final boolean allowProvince;

    // kind 0：RegionCatalog；kind 1：省内可选城市列表
    public final Object choices;
    // kind 0：当前榜单范围；kind 1：所选省份
    public final Object scopeOrProvince;


    public RegionPickerListener(LeaderboardFragment host, Account session, int epoch,
                                RegionCatalog catalog, boolean allowProvince, String scope) {
        kind = 0;
        this.host = host;
        this.session = session;
        this.epoch = epoch;
        this.choices = catalog;
        this.allowProvince = allowProvince;
        this.scopeOrProvince = scope;
    }

    public RegionPickerListener(LeaderboardFragment host, Account session, int epoch,
                                boolean allowProvince, ArrayList<City> cities, Region province) {
        kind = 1;
        this.host = host;
        this.session = session;
        this.epoch = epoch;
        this.allowProvince = allowProvince;
        this.choices = cities;
        this.scopeOrProvince = province;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // 点击时先确认账号与轮次仍是创建对话框时的那一个
        switch (kind) {
            case 0:
                if (!host.isCurrent(session, epoch)) return;
                RegionCatalog catalog = (RegionCatalog) choices;
                String scope = (String) scopeOrProvince;
                Region p = catalog.provinces.get(which);
                // The province is applied directly only when province rows are not allowed and the
                // current scope is already "province"; every other case builds a city list.
                if (allowProvince || !"province".equals(scope)) {
                    ArrayList<City> cs = new ArrayList<>();
                    ArrayList<String> lb = new ArrayList<>();
                    if (allowProvince) lb.add("仅参加" + p.name + "省级榜");
                    for (City c : p.cities) {
                        // Province-scoped entries never reach cs, and cs and lb grow together, so
                        // lb runs one ahead of cs exactly when the province row was added.
                        if ("province".equals(c.scope)) continue;
                        cs.add(c); lb.add(c.name);
                    }
                    // lb can only be empty when allowProvince is false and every city in the
                    // province is province-scoped, because otherwise the province row is in it.
                    if (lb.isEmpty()) {
                        DialogBuilder builder = new DialogBuilder(host.O());
                        ((e_2) builder.params).d = LanguageStrings.localize(LanguageText.app, "暂无城市级列表");
                        ((e_2) builder.params).f = LanguageStrings.localize(LanguageText.app, "可返回选择省榜查看；不会把省级范围当成城市。");
                        builder.setPositiveButton(LanguageStrings.localize(LanguageText.app, "知道了"), null);
                        host.showDialog(builder.create());
                    } else {
                        DialogBuilder builder = new DialogBuilder(host.O());
                        ((e_2) builder.params).d = TextJoiner.appendLocalized(LanguageText.app, " · 选择城市", new StringBuilder().append(p.name));
                        builder.setItems((CharSequence[]) lb.toArray(new String[0]),
                                new RegionPickerListener(host, session, epoch, allowProvince, cs, p));
                        builder.setNegativeButton(LanguageStrings.localize(LanguageText.app, "取消"), null);
                        host.showDialog(builder.create());
                    }
                } else {
                    RankFetcher current = host.filter;
                    // The new filter keeps the current owner and period but pins the scope, with a
                    // label that carries the province and no city; the tabs are redrawn before the
                    // reload.
                    host.filter = new RankFetcher((String) current.owner, current.period, scope, new RegionLabel(p, null));
                    host.renderScopeTabs();
                    host.reloadRanking();
                }
                break;
            default: // 1
                if (!host.isCurrent(session, epoch)) return;
                // With allowProvince, row 0 is the province row and maps to a null city, and row
                // 3, for example, reads cities index 2; without it, which indexes cities directly.
                City c = (allowProvince && which == 0) ? null
                        : ((ArrayList<City>) choices).get((allowProvince ? which - 1 : which));
                RegionLabel chosen = new RegionLabel((Region) scopeOrProvince, c);
                if (allowProvince) {
                    host.confirmRegionChange(chosen);
                } else {
                    RankFetcher current = host.filter;
                    host.filter = new RankFetcher((String) current.owner, current.period, "city", chosen);
                    host.renderScopeTabs();
                    host.reloadRanking();
                }
                break;
        }
    }
}
