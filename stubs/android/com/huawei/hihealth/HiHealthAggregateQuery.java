// Stand-in for Huawei Health Kit's HiHealthAggregateQuery: an aggregated data query to Huawei Health, carried as key/value pairs.
package com.huawei.hihealth;

import java.util.LinkedHashMap;
import java.util.Map;

public class HiHealthAggregateQuery {
    public final Map<String, Object> values = new LinkedHashMap<>();
}
