/*
 * Receives the result and any error of a route-detail load and hands them, with the
 * DiscoveryFragment's captured request details, to a RouteRefreshTask run through runOnUi.
 */
package app.ui4;

import app.session.RouteDetail;
import app.session.RoutePreloader;

import java.util.function.BiConsumer;

public final class RouteSaveConsumer implements BiConsumer<RouteDetail, Throwable> {
        public final DiscoveryFragment owner;
        public final RoutePreloader request;
        public final app.cache.RouteCacheKey source;
        public final String label;
        public final String code;
        public final Long count;
        public final String name;
        public final long startTime;
        public final String note;
        public final boolean flag;
        /**
         * The parameter names differ from the fields: plan becomes name, completion label, detail
         * code, popup request, segments source, end note, metadata count and done flag.
         */
        public RouteSaveConsumer(DiscoveryFragment outer, long startTime,
                          String plan, String completion, String detail,
                          RoutePreloader popup,
                          app.cache.RouteCacheKey segments, String end, Long metadata, boolean done) {
            this.owner = outer;
            this.startTime = startTime;
            this.name = plan;
            this.label = completion;
            this.code = detail;
            this.request = popup;
            this.source = segments;
            this.note = end;
            this.count = metadata;
            this.flag = done;
        }
        @Override public final void accept(RouteDetail routeDetail, Throwable err) {
            // Only err is passed on, together with every captured field, so the refresh task
            // decides how to handle it.
            owner.runOnUi(new RouteRefreshTask(owner, startTime,
                    name, label, code, err, request, source, note, count, flag));
        }
    }
