/*
 * Keeps one flag, false until setConfirmed changes it, and toString renders it as a JSON object
 * string keyed mIsConfirmed.
 */
package com.huawei.hihealthkit.data.model;

import org.json.JSONException;
import org.json.JSONObject;

public class HiBloodSugarMetaData {
    /**
     * 表示是否确认血糖数据对应的摄入状态
     */
    private boolean confirmed = false;

    /**
     * 是否确认了饮食情况
     *
     * @param confirmed 是否确认后，true为确认，否则为没有确认或否认
     */
    public final void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    /**
     * 获取实例对应的JSON字符串
     *
     * @return JSON字符串
     */
    @Override
    public final String toString() {
        JSONObject result = new JSONObject();
        try {
            result.put("mIsConfirmed", confirmed);
        } catch (JSONException e) {
            // Ignore exception
        }

        // After setConfirmed(true) this yields {"mIsConfirmed":true}; a new instance yields
        // {"mIsConfirmed":false}.
        return result.toString();
    }
}
