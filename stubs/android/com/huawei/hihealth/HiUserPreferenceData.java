// Stand-in for Huawei Health Kit's HiUserPreferenceData: a user preference written to Huawei Health, carried as key/value pairs.
package com.huawei.hihealth;

import java.util.LinkedHashMap;
import java.util.Map;

public class HiUserPreferenceData {
    public final Map<String, Object> values = new LinkedHashMap<>();
}
