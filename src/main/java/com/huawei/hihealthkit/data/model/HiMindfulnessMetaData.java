package com.huawei.hihealthkit.data.model;

/**
 * 冥想课程数据的metadata数据
 */
public class HiMindfulnessMetaData {
    /**
     * 冥想课程ID
     */
    private String lessionId;

    /**
     * 冥想课程名
     */
    private String lessionName;

    /**
     * 冥想时长
     */
    private int trainTime;

    /**
     * 冥想课程对应的心率数据第一次进入深度放松开始
     * 时对应的时间
     */
    private long firstIntoDeepRelaxTime;

    /**
     * 每次冥想过程中进入深度放松的平均时间
     */
    private long avgIntoDeepRelaxTime;

    /**
     * 冥想课程对应的心率数据的最长深度放松时间
     */
    private long maxDeepRelaxTime;

    /**
     * 冥想课程对应的心率数据的总深度放松的平均时间
     */
    private long avgDeepRelaxTime;

    /**
     * 冥想课程对应的心率数据的激烈情绪的占比
     */
    private double activeRate;

    /**
     * 冥想课程对应的心率数据的深度放松的占比
     */
    private double deepRelaxRate;

    /**
     * 冥想课程对应的心率数据的轻微放松的占比
     */
    private double relaxRate;

    /**
     * 心情选择信息
     */
    private int feeling;

    /**
     * 备注（记录相关的感受）
     */
    private String remark;

    /**
     * 获取冥想课程ID
     *
     * @return 冥想课程ID
     */
    public final String getLessionId() {
        // Null until setLessionId is called; the class assigns no default.
        return lessionId;
    }

    /**
     * 获取冥想课程名
     *
     * @return 冥想课程名
     */
    public final String getLessionName() {
        return lessionName;
    }

    /**
     * 获取冥想课程对应的心率数据的激烈情绪的占比
     *
     * @return 冥想课程对应的心率数据的激烈情绪的占比
     */
    public final double getActiveRate() {
        // The three rates are stored as given; nothing here checks their range or that activeRate,
        // deepRelaxRate and relaxRate add up to any total.
        return activeRate;
    }

    /**
     * 获取冥想课程对应的心率数据的平均深度放松时间
     *
     * @return 冥想课程对应的心率数据的平均深度放松时间
     */
    public final long getAvgDeepRelaxTime() {
        return avgDeepRelaxTime;
    }

    /**
     * 获取冥想课程对应的心率数据的每次第一次进入深度放松的平均时间
     *
     * @return 冥想课程对应的心率数据的每次第一次进入深度放松的平均时间
     */
    public final long getAvgIntoDeepRelaxTime() {
        return avgIntoDeepRelaxTime;
    }

    /**
     * 获取冥想课程对应的心率数据的深度放松的占比
     *
     * @return 冥想课程对应的心率数据的深度放松的占比
     */
    public final double getDeepRelaxRate() {
        return deepRelaxRate;
    }

    /**
     * 获取心情选择信息
     *
     * @return 心情选择信息
     */
    public final int getFeeling() {
        // 0 until setFeeling is called; any int is accepted.
        return feeling;
    }

    /**
     * 获取冥想课程对应的心率数据第一次进入深度放松开始
     * 时对应的时间
     *
     * @return 冥想课程对应的心率数据第一次进入深度放松开始
     */
    public final long getFirstIntoDeepRelaxTime() {
        // 0 until set; the class fixes no time unit and converts nothing.
        return firstIntoDeepRelaxTime;
    }

    /**
     * 获取冥想课程对应的心率数据的最长深度放松时间
     *
     * @return 冥想课程对应的心率数据的最长深度放松时间
     */
    public final long getMaxDeepRelaxTime() {
        return maxDeepRelaxTime;
    }

    /**
     * 获取冥想课程对应的心率数据的放松的占比
     *
     * @return 冥想课程对应的心率数据的放松的占比
     */
    public final double getRelaxRate() {
        return relaxRate;
    }

    /**
     * 获取备注信息
     *
     * @return 备注信息
     */
    public final String getRemark() {
        // Null until set; the remark is kept without length or content checks.
        return remark;
    }

    /**
     * 获取冥想的时长
     *
     * @return 冥想的时长
     */
    public final int getTrainTime() {
        // 0 until set; trainTime is an int while the relax times are longs.
        return trainTime;
    }

    /**
     * 设置冥想课程对应的心率数据的激烈情绪的占比
     *
     * @param activeRate 冥想课程对应的心率数据的激烈情绪的占比
     */
    public final void setActiveRate(double activeRate) {
        // No validation: negative values and NaN are kept as given.
        this.activeRate = activeRate;
    }

    /**
     * 设置冥想课程对应的心率数据的平均深度放松时间
     *
     * @param avgDeepRelaxTime 冥想课程对应的心率数据的平均深度放松时间
     */
    public final void setAvgDeepRelaxTime(long avgDeepRelaxTime) {
        this.avgDeepRelaxTime = avgDeepRelaxTime;
    }

    /**
     * 设置冥想课程对应的心率数据的每次第一次进入深度放松的平均时间
     *
     * @param avgIntoDeepRelaxTime 冥想课程对应的心率数据的每次第一次进入深度放松的平均时间
     */
    public final void setAvgIntoDeepRelaxTime(long avgIntoDeepRelaxTime) {
        this.avgIntoDeepRelaxTime = avgIntoDeepRelaxTime;
    }

    /**
     * 设置冥想课程对应的心率数据的深度放松的占比
     *
     * @param deepRelaxRate 冥想课程对应的心率数据的深度放松的占比
     */
    public final void setDeepRelaxRate(double deepRelaxRate) {
        this.deepRelaxRate = deepRelaxRate;
    }

    /**
     * 设置心情选择信息
     *
     * @param feeling 心情选择信息
     */
    public final void setFeeling(int feeling) {
        this.feeling = feeling;
    }

    /**
     * 设置冥想课程对应的心率数据第一次进入深度放松开始
     * 时对应的时间
     *
     * @param firstIntoDeepRelaxTime 冥想课程对应的心率数据第一次进入深度放松开始
     */
    public final void setFirstIntoDeepRelaxTime(long firstIntoDeepRelaxTime) {
        // Stored as given; nothing checks it against maxDeepRelaxTime or avgDeepRelaxTime.
        this.firstIntoDeepRelaxTime = firstIntoDeepRelaxTime;
    }

    /**
     * 设置冥想课程ID
     *
     * @param lessonId 冥想课程ID
     */
    public final void setLessionId(String lessonId) {
        // The parameter is spelled lessonId while the field and accessors keep the lession
        // spelling; renaming the accessors changes the public method names.
        this.lessionId = lessonId;
    }

    /**
     * 设置冥想课程名
     *
     * @param lessonName 冥想课程名
     */
    public final void setLessionName(String lessonName) {
        // Null is accepted and later returned unchanged by getLessionName.
        this.lessionName = lessonName;
    }

    /**
     * 设置冥想课程对应的心率数据的最长深度放松时间
     *
     * @param maxDeepRelaxTime 冥想课程对应的心率数据的最长深度放松时间
     */
    public final void setMaxDeepRelaxTime(long maxDeepRelaxTime) {
        this.maxDeepRelaxTime = maxDeepRelaxTime;
    }

    /**
     * 设置冥想课程对应的心率数据的放松的占比
     *
     * @param relaxRate 冥想课程对应的心率数据的放松的占比
     */
    public final void setRelaxRate(double relaxRate) {
        this.relaxRate = relaxRate;
    }

    /**
     * 设置备注信息
     *
     * @param remark 备注信息
     */
    public final void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * 设置冥想的时长
     *
     * @param trainTime 冥想的时长
     */
    public final void setTrainTime(int trainTime) {
        this.trainTime = trainTime;
    }
}
