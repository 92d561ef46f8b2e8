/*
 * Creates daemon threads whose names depend on kind, so these threads do not keep the process
 * alive.
 */
package app.map;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
            public final int kind;

            public NamedThreadFactory(int kind) {
                this.kind = kind;
            }

            @Override
            public final Thread newThread(Runnable task) {
                // Kinds 0, 1 and 2 have their own names; any other value gets the poster name.
                switch (kind) {
                    case 0:
                        Thread requestThread = new Thread(task, "tianditu-http-permission");
                        requestThread.setDaemon(true);
                        return requestThread;
                    case 1:
                        Thread cityThread = new Thread(task, "current-city-lookup");
                        cityThread.setDaemon(true);
                        return cityThread;
                    case 2:
                        Thread prefetchThread = new Thread(task, "public-route-prefetch");
                        prefetchThread.setDaemon(true);
                        return prefetchThread;
                    default:
                        Thread posterThread = new Thread(task, "tianditu-poster");
                        posterThread.setDaemon(true);
                        return posterThread;
                }
            }
        }
