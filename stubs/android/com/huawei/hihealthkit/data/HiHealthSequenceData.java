// Stand-in for Huawei Health Kit's HiHealthSequenceData: a record whose detail is a sequence in text form.
package com.huawei.hihealthkit.data;

public class HiHealthSequenceData extends HiHealthData {
    public String getSequenceData() {
        return getValueHolder().getAsString("sequence_data");
    }

    public void setSequenceData(String data) {
        getValueHolder().put("sequence_data", data);
    }
}
