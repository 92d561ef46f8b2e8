// Stand-in for AppGallery Connect's Service: one SDK service an app registers, by interface and implementation.
package com.huawei.agconnect.core;

/**
 * Only stores and returns its six constructor values; it never creates or shares an instance
 * itself.
 */
public class Service {
    private final Class<?> interfaceType;
    private final Class<?> type;
    private final Object instance;
    private final boolean singleton;
    private final boolean sharedInstance;
    private final boolean autoCreated;

    public Service(Class<?> interfaceType, Class<?> type, Object instance, boolean singleton, boolean sharedInstance, boolean autoCreated) {
        this.interfaceType = interfaceType;
        this.type = type;
        this.instance = instance;
        this.singleton = singleton;
        this.sharedInstance = sharedInstance;
        this.autoCreated = autoCreated;
    }

    public Class<?> getInterface() { return interfaceType; }
    public Class<?> getType() { return type; }
    public Object getInstance() { return instance; }
    public boolean isSingleton() { return singleton; }
    public boolean isSharedInstance() { return sharedInstance; }
    public boolean isAutoCreated() { return autoCreated; }
}
