// Stand-in for Huawei Health Kit's StartSportParam: the parameters of a workout started through Huawei Health, carried as key/value pairs.
package com.huawei.hihealth;

import java.util.LinkedHashMap;
import java.util.Map;

public class StartSportParam {
    public final Map<String, Object> values = new LinkedHashMap<>();
}
