/*
 * Lists static ids for sequence data. Sport types sit from 30257 (walk) to 30283 (rope skipping),
 * ECG records from 31001 to 31007, rope skipping raw data at 30029, and health datasets from
 * 700002 to 700011. Unlike HiHealthPointType, the class offers no value-type checks, so it only
 * names ids and leaves their use to other code.
 */
package com.huawei.hihealthkit.data.type;

/**
 * 序列数据点类型
 */
public class HiHealthSequenceType extends HiHealthDataType {
    /**
     * No-argument constructor; instances carry no state of their own, since every member is a
     * static constant.
     */
    public HiHealthSequenceType() {
        // Passes the same 0 as the point, real-time and session type classes, so this argument
        // alone does not set this subclass apart from them.
        super(0);
    }

    /**
     * 骑行
     */
    public static final int SPORT_TYPE_BIKE = 30259;

    /**
     * 登山
     */
    public static final int SPORT_TYPE_CLIMB_HILL = 30260;

    /**
     * 游泳
     */
    public static final int SPORT_TYPE_SWIM = 30262;

    /**
     * 跑步机
     */
    public static final int SPORT_TYPE_TREADMILL = 30264;

    /**
     * 室内骑行
     */
    public static final int SPORT_TYPE_INDOOR_BIKE = 30265;

    /**
     * 开放水域游泳
     */
    public static final int SPORT_TYPE_OPEN_AREA_SWIM = 30266;

    /**
     * 跳绳 类型
     */
    public static final int SPORT_TYPE_ROPE_SKIPPING = 30283;

    /**
     * 跑步
     */
    public static final int SPORT_TYPE_RUN = 30258;

    /**
     * 室内行走
     */
    public static final int SPORT_TYPE_INDOOR_WALKING = 30281;

    /**
     * 行走
     */
    public static final int SPORT_TYPE_WALK = 30257;

    /**
     * 椭圆机
     */
    public static final int SPORT_TYPE_CROSS_TRAINER = 30273;

    /**
     * 划船机
     */
    public static final int SPORT_TYPE_ROW_MACHINE = 30274;

    /**
     * 心电序列数据
     */
    public static final int DATA_SEQUENCE_ECG = 31001;

    /**
     * 心电MetaData数据
     */
    public static final int DATA_SEQUENCE_ECG_META_READ = 31002;

    /**
     * 窦性心律(心电算法结果)
     */
    public static final int DATA_SEQUENCE_ECG_METADATA_SINUS = 31003;

    /**
     * 房颤(心电算法结果)
     */
    public static final int DATA_SEQUENCE_ECG_METADATA_FIBRILLATION = 31004;

    /**
     * 心室数据
     */
    public static final int DATA_SEQUENCE_ECG_METADATA_VENTRICLE = 31005;

    /**
     * 心房数据
     */
    public static final int DATA_SEQUENCE_ECG_METADATA_ATRIUM = 31006;

    /**
     * 其他数据(心电算法结果)
     */
    public static final int DATA_SEQUENCE_ECG_METADATA_OTHERS = 31007;

    /**
     * 跳绳原始数据
     */
    public static final int DATA_SEQUENCE_ROPE_SKIPPING_METADATA = 30029;

    /**
     * RRI数据集，用于识别呼吸道感染疾病风险
     */
    public static final int DATA_RRI_RESP_INFECTION = 700006;

    /**
     * PPG 数据，用于血管健康
     */
    public static final int DATA_SEQUENCE_PPG_OF_VASCULAR_HEALTH = 700002;

    /**
     * ECG 数据，用于血管健康
     */
    public static final int DATA_SEQUENCE_ECG_OF_VASCULAR_HEALTH = 700003;

    /**
     * PPG 数据，用于心律不齐
     */
    public static final int DATA_SEQUENCE_PPG_OF_ARRHYTHMIA = 700004;

    /**
     * 心电原始数据
     */
    public static final int DATA_SEQUENCE_ELECTROCARDIOGRAM = 700009;

    /**
     * 血氧数据集，用于识别呼吸道感染疾病风险
     */
    public static final int DATA_SEQUENCE_SPO2_RESP_INFECTION = 700005;

    /**
     * 体温特征数据集用于识别呼吸道感染疾病风险
     */
    public static final int DATA_SEQUENCE_TEMPERATURE_RESP_INFECTION = 700007;

    /**
     * 睡眠片段数据集用于识别呼吸道感染疾病风险
     */
    public static final int DATA_SEQUENCE_SLEEP_FRAGMENT_RESP_INFECTION = 700008;

    /**
     * 连续血压PPG数据
     */
    public static final int DATA_SEQUENCE_CNTBP_PPG_DATA = 700010;

    /**
     * 冥想数据
     */
    public static final int DATA_SEQUENCE_MINDFULNESS_DATA = 700011;

}
