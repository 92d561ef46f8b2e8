package com.huawei.hihealthkit.data;

/**
 * User profile values held as health data. Birthday, gender and height are ints and weight is a
 * float. All start at zero and are stored as given, without validation.
 */
public class HiHealthUserInfoDatas extends HiHealthData {
    private int birthday;
    private int gender;
    private int height;
    private float weight;

    public final int getBirthday() {
        return birthday;
    }

    public final int getGender() {
        return gender;
    }

    public final int getHeight() {
        return height;
    }

    public final float getWeight() {
        return weight;
    }

    public final void setBirthday(int value) {
        birthday = value;
    }

    public final void setGender(int value) {
        gender = value;
    }

    public final void setHeight(int value) {
        height = value;
    }

    public final void setWeight(float value) {
        weight = value;
    }
}
