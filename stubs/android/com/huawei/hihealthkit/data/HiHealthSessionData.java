// Stand-in for Huawei Health Kit's HiHealthSessionData: a record of one session (its time span and values).
package com.huawei.hihealthkit.data;

public class HiHealthSessionData extends HiHealthData {
}
