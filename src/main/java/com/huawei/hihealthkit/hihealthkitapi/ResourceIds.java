package com.huawei.hihealthkit.hihealthkitapi;

/**
 * A final class with a private constructor, so it has no instances and no members.
 */
public final class ResourceIds {

    private ResourceIds() {
    }
}
