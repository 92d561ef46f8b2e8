/*
 * Caches route details for five minutes and starts background loads through SwitchTask, sharing
 * one pending future per route key so that repeat callers wait on the same load. All map access
 * happens under the instance's monitor.
 */
package app.session;

import com.example.relay_apk.ui.CallbackAdapter;

import app.map.NamedThreadFactory;
import app.task.SwitchTask;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Preloads public route details on a small thread pool and caches the results.
 */
public final class RoutePreloader {
    /**
     * Process-wide preloader that runs loads on a fixed pool of two threads.
     */
    public static final RoutePreloader INSTANCE = new RoutePreloader(
        new CallbackAdapter(4),
        new CallbackAdapter(5),
        Executors.newFixedThreadPool(2, new NamedThreadFactory(2)));

    /**
     * Access-ordered cache of loaded routes and the preloads still running, both keyed by route key.
     */
    public final LinkedHashMap<String, CacheEntry> cache = new LinkedHashMap<>(4, 0.75f, true);
    /**
     * Futures for loads that have been started, at most four at a time.
     */
    public final LinkedHashMap<String, CompletableFuture<RouteDetail>> pending = new LinkedHashMap<>();
    public final CallbackAdapter validityPolicy;
    public final CallbackAdapter preloadPolicy;
    public final ExecutorService executor;

    public RoutePreloader(CallbackAdapter validityPolicy, CallbackAdapter preloadPolicy, ExecutorService executor) {
        this.validityPolicy = validityPolicy;
        this.preloadPolicy = preloadPolicy;
        this.executor = executor;
    }

    /**
     * Joins the three key parts with newlines, so city "Oslo", sport "run" and grid 100 give
     * "Oslo\nrun\n100".
     */
    public static String key(app.cache.RouteCacheKey route) {
        return route.city + "\n" + route.sport + "\n" + route.gridMeters;
    }

    /** Returns the cached detail, dropping entries older than five minutes. */
    public final synchronized RouteDetail lookup(app.cache.RouteCacheKey route) {
        var entry = cache.get(key(route));
        // Ages use System.nanoTime, so wall-clock changes do not expire entries; a negative age is
        // clamped to 0 and counts as fresh.
        long monotonicMillis = System.nanoTime() / 1_000_000L;
        if (entry != null && Math.max(0, monotonicMillis - entry.timestamp) <= 300_000L)
            return entry.detail;
        cache.remove(key(route));
        return null;
    }

    public final CompletableFuture<RouteDetail> preload(app.cache.RouteCacheKey route, boolean force) {
        String key;
        synchronized (this) {
            key = key(route);
            var running = pending.get(key);
            // A running load is returned before the cache is consulted, even when force is true.
            if (running != null) return running;
            RouteDetail cached = lookup(route);
            if (!force && cached != null) {
                boolean fresh;
                synchronized (this) {
                    var entry = cache.get(key(route));
                    // Freshness here is stricter than in lookup: an entry stored 30 s ago is
                    // returned directly, while one stored 90 s ago is still returned by lookup but
                    // is reloaded.
                    fresh = entry != null && Math.max(0, System.nanoTime() / 1_000_000L - entry.timestamp) < 60_000L;
                }
                // Details loaded within the last minute are returned without reloading.
                if (fresh) return CompletableFuture.completedFuture(cached);
            }
            var future = new CompletableFuture<RouteDetail>();
            // A fifth concurrent route fails at once with an IOException instead of waiting in a
            // queue.
            if (pending.size() >= 4) {
                future.completeExceptionally(new IOException("Public route preload budget reached"));
                return future;
            }
            // The future is registered before execution so concurrent callers find it; if the
            // executor rejects the task, the entry is removed and the future fails with that
            // exception.
            pending.put(key, future);
            try {
                executor.execute(new SwitchTask(this, route, key, future, 8));
            } catch (RuntimeException exception) {
                pending.remove(key);
                future.completeExceptionally(exception);
            }
            return future;
        }
    }

}
