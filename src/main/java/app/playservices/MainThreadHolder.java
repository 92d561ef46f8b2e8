/*
 * Holds one process-wide instance, created when the class loads, whose executor is a ProtocolUtils
 * built with argument 6; the main Looper is fetched at that time too.
 */
package app.playservices;

import android.os.Looper;

import app.net.ProtocolUtils;

public final class MainThreadHolder {
    public static final MainThreadHolder INSTANCE;
    public final ProtocolUtils executor;

    static {
        ProtocolUtils protocolUtils = new ProtocolUtils(6);
        Looper looper = Looper.getMainLooper();
        INSTANCE = new MainThreadHolder(protocolUtils, looper);
    }

    public MainThreadHolder(ProtocolUtils protocolUtils, Looper looper) {
        this.executor = protocolUtils;
    }
}
