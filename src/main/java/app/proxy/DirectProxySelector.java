/*
 * A proxy selector that sends every URI straight to its destination without a proxy and ignores
 * connection failures. A single shared instance is exposed as DEFAULT.
 */
package app.proxy;

import app.di.StorageLocationUtils;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

public final class DirectProxySelector extends ProxySelector {
    public static final DirectProxySelector DEFAULT = new DirectProxySelector();

    @Override
    public final List select(URI uri){
        // A null URI is rejected rather than routed directly.
        if(uri == null){
            throw new IllegalArgumentException("uri must not be null");
        }
        // Proxy.NO_PROXY as the only entry tells callers to open a direct connection.
        return StorageLocationUtils.singletonList2(Proxy.NO_PROXY);
    }

    @Override
    public final void connectFailed(URI uri, SocketAddress socketAddress, IOException iOException){
        // no-op
    }
}
