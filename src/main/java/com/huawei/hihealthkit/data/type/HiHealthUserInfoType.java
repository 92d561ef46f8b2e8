package com.huawei.hihealthkit.data.type;

/**
 * Holds the user-profile data id, and its constructor passes 0 to the superclass.
 */
public class HiHealthUserInfoType extends HiHealthDataType {
    public static final int HEALTH_USER_PROFILE = 101100;

    public HiHealthUserInfoType() {
        super(0);
    }
}
