/*
 * Runs follow-up work for a DiscoveryFragment after a source load, taking the fragment from the
 * callback's host. Both branches first confirm that the signed-in user still matches sourceName,
 * that the current sport mode still normalizes to expectedLabel, and that the fragment's selection
 * and hotspot tokens equal the captured ones. If any check fails, nothing happens. Otherwise the
 * default branch leaves public mode and reloads local routes, while action 0 shows a localized
 * error in the status text.
 */
package app.ui4;

import android.content.Context;

import app.achievements.AppSupport;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.route.SportType;
import app.workout.CoachHelpers;

import java.util.Objects;

public final class ErrorReportTask implements Runnable {
    public final int action;
    public final SourceLoadCallback owner;
    public final String sourceName;
    public final String expectedLabel;
    public final Context context;
    /**
     * Despite their names, startTime and endTime carry the selection and hotspot tokens captured
     * when the request began.
     */
    public final long startTime;
    public final long endTime;
    public ErrorReportTask(SourceLoadCallback owner, String sourceName, String expectedLabel, Context context, long startTime, long endTime, int action) {
        this.action = action;
        this.owner = owner;
        this.sourceName = sourceName;
        this.expectedLabel = expectedLabel;
        this.context = context;
        this.startTime = startTime;
        this.endTime = endTime;
    }
    @Override
    public void run() {
        switch (action) {
            default:
                SourceLoadCallback cb = owner;
                String sName = sourceName;
                String expectLbl = expectedLabel;
                Context ctx = context;
                long cToken = startTime;
                long eToken = endTime;
                DiscoveryFragment h = cb.host;
                // A failed check means the result belongs to an old request. For example, if the
                // user switched sport since then, the normalized mode differs from expectLbl and
                // the branch does nothing.
                if (!AppSupport.isCurrentUser(h.session, sName) || !Objects.equals(expectLbl, SportType.normalizeSport(CoachHelpers.getCurrentSportMode(ctx))) || h.selectionToken != cToken || h.hotspotToken != eToken) {
                } else {
                  // Leaves public mode before loading local routes, so the local list is loaded
                  // into a view that has already left public mode.
                  h.leavePublicMode();
                  h.loadLocalRoutes();
                }

                return;

            case 0:
                cb = owner;
                sName = sourceName;
                expectLbl = expectedLabel;
                ctx = context;
                cToken = startTime;
                eToken = endTime;
                h = cb.host;
                if (!AppSupport.isCurrentUser(h.session, sName) || !Objects.equals(expectLbl, SportType.normalizeSport(CoachHelpers.getCurrentSportMode(ctx))) || h.selectionToken != cToken || h.hotspotToken != eToken) {
                } else {
                  // Action 0 is the one SourceLoadCallback.onError posts, so this message appears
                  // only for a failed load that is still current.
                  h.statusText.setText(LanguageStrings.localize(LanguageText.app, "\u4e0b\u8f7d\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u6216\u5bfc\u5165\u539f\u59cb\u8def\u7ebf\u6587\u4ef6"));
                }

                return;
        }
    }

}
