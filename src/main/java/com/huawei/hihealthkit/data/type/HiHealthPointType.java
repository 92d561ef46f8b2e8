/*
 * Catalogues integer ids for single-value health and activity data points and offers two static
 * checks that tell a caller which value accessor fits an id. isGetDoubleValueType names four ids
 * read as double and isGetStringValueType names one read as string; any other id here matches
 * neither. Related ids sit in numeric bands, several marked by a *_MIN constant: sleep from 44000,
 * core sleep from 44100, health from 2000, extension data from 101000, devices from 101200, heart
 * rate from 46015 and oxygen from 47200.
 */
package com.huawei.hihealthkit.data.type;

/**
 * 健康运动数据点类型
 */
public class HiHealthPointType extends HiHealthDataType {
    /**
     * Takes no arguments and keeps no state of its own; every id and both checks are static, so no
     * instance is needed to use them.
     */
    public HiHealthPointType() {
        // The point, real-time, sequence and session type classes all pass this same 0, so the
        // argument alone does not tell the subclasses apart.
        super(0);
    }

    /**
     * 判断该数据类型的值是否按double读取
     *
     * @param dataType 枚举id
     * @return 是否按double读取
     */
    public static boolean isGetDoubleValueType(int dataType) {
        // Matches by exact equality against four ids: 2104, 400011975, 2103 and 2109. Both the
        // deprecated thermometer id and its replacement return true, so readings under either id
        // are flagged as double. Example: 2103 gives true, while 2002 (heart rate), 2 (steps) and
        // statistic ids such as 47203 (average oxygen) give false.
        return (dataType == DATA_POINT_BODY_THERMOMETER || dataType == DATA_POINT_NEW_BODY_THERMOMETER
                || dataType == DATA_POINT_OXYGEN_SATURATION || dataType == DATA_POINT_URIC_ACID);
    }

    /**
     * 判断该数据类型的值是否按字符串读取
     *
     * @param dataType 枚举id
     * @return 是否按字符串读取
     */
    public static boolean isGetStringValueType(int dataType) {
        // Only one id, 500002656, takes the string path; it is not among the four double ids.
        if (dataType == DATA_POINT_OSA_DETAIL_HALF_HOUR) {
            // Example: 500002656 returns true here and false from isGetDoubleValueType, so no id
            // in the class passes both checks.
            return true;
        }
        // Any other id ends here with false, including the neighbouring sleep apnea ids 500002847
        // (level) and 500002395 (average count per hour).
        return false;
    }

    /**
     * 数据点类型，步数
     */
    public static final int DATA_POINT_STEP = 2;

    /**
     * 日睡眠统计数据的最小值
     */
    public static final int STAT_DAY_SLEEP_MIN = 44000;

    /**
     * 总睡眠时长
     */
    public static final int DATA_POINT_SLEEP_DURATION_SUM = 44004;

    /**
     * 深度睡眠时长
     */
    public static final int DATA_POINT_SLEEP_DEEP_DURATION = 44001;

    /**
     * 浅睡时长
     */
    public static final int DATA_POINT_SLEEP_SHALLOW_DURATION = 44002;
    /**
     * 醒来时长
     */
    public static final int DATA_POINT_SLEEP_WAKE_DURATION = 44003;

    /**
     * 醒来次数
     */
    public static final int DATA_POINT_SLEEP_WAKE_COUNT = 44005;

    /**
     * 睡眠开始时间
     */
    public static final int DATA_POINT_SLEEP_START_TIME = 44006;

    /**
     * 睡眠结束时间
     */
    public static final int DATA_POINT_SLEEP_END_TIME = 44007;

    /**
     * 睡眠记录分数
     */
    public static final int DATA_POINT_SLEEP_RECORD_SCORE = 500005569;

    /**
     * 你的醒来次数
     */
    public static final int DATA_POINT_CONTENT_SLEEP_AWAKE_TIMES = 44107;

    /**
     * 你的REM数据
     */
    public static final int DATA_POINT_CONTENT_SLEEP_REM = 44101;

    /**
     * 你的深睡数据
     */
    public static final int DATA_POINT_CONTENT_SLEEP_DEEP = 44102;

    /**
     * 你的浅睡数据
     */
    public static final int DATA_POINT_CONTENT_SLEEP_LIGHT = 44103;

    /**
     * 你的总睡眠时长
     */
    public static final int DATA_POINT_CONTENT_SLEEP_WHOLE_DAY_AMOUNT = 44105;

    /**
     * 你的最长深睡时间
     */
    public static final int DATA_POINT_CONTENT_SLEEP_DEEP_CONTINUITY = 44106;

    /**
     * 你的上床时间
     */
    public static final int DATA_POINT_CONTENT_SLEEP_BED_TIME = 44201;

    /**
     * 你的起床时间
     */
    public static final int DATA_POINT_CONTENT_SLEEP_RISE_TIME = 44202;

    /**
     * 你的夜间睡眠时长
     */
    public static final int DATA_POINT_CONTENT_SLEEP_NIGHT_SLEEP_AMOUNT = 44209;

    /**
     * 睡眠分数
     */
    public static final int DATA_POINT_CONTENT_SLEEP_SCORE = 44203;

    /**
     * 睡眠核心数据最小值
     */
    public static final int CORE_SLEEP_MIN = 44100;

    /**
     * 健康数据点类型的最小值
     */
    public static final int DATA_POINT_HEALTH_MIN = 2000;

    /**
     * 血压类型
     * 收缩压
     */
    public static final int DATA_POINT_BLOODPRESSURE_SYSTOLIC = 2006;

    /**
     * 血压类型
     * 舒张压
     */
    public static final int DATA_POINT_BLOODPRESSURE_DIASTOLIC = 2007;

    /**
     * 早餐前血糖
     */
    public static final int DATA_POINT_BLOODSUGAR_BF_BEFORE = 2008;

    /**
     * 早餐后血糖
     */
    public static final int DATA_POINT_BLOODSUGAR_BF_AFTER = 2009;

    /**
     * 午餐前血糖
     */
    public static final int DATA_POINT_BLOODSUGAR_LC_BEFORE = 2010;

    /**
     * 午餐后血糖
     */
    public static final int DATA_POINT_BLOODSUGAR_LC_AFTER = 2011;

    /**
     * 晚餐前血糖
     */
    public static final int DATA_POINT_BLOODSUGAR_DN_BEFORE = 2012;

    /**
     * 晚餐后血糖
     */
    public static final int DATA_POINT_BLOODSUGAR_DN_AFTER = 2013;

    /**
     * 睡前血糖
     */
    public static final int DATA_POINT_BLOODSUGAR_SL_BEFORE = 2014;

    /**
     * 凌晨血糖
     */
    public static final int DATA_POINT_BLOODSUGAR_BEFORE_DAWN = 2015;

    /**
     * 随机血糖
     */
    public static final int DATA_POINT_BLOODSUGAR_RANDOM = 2106;

    /**
     * 静息心率
     */
    public static final int DATA_POINT_REST_HEARTRATE = 2018;

    /**
     * 压力状态
     */
    public static final int DATA_POINT_STRESS = 2034;

    /**
     * 体温，已弃用，请使用 {@link #DATA_POINT_NEW_BODY_THERMOMETER}
     */
    @Deprecated
    public static final int DATA_POINT_BODY_THERMOMETER = 2104;

    /**
     * 体温
     */
    public static final int DATA_POINT_NEW_BODY_THERMOMETER = 400011975;

    /**
     * 血氧饱和度
     */
    public static final int DATA_POINT_OXYGEN_SATURATION = 2103;

    /**
     * 无创连续血压
     */
    public static final int DATA_POINT_BLOODPRESSURE_SPHYGMUS = 10002537;

    /**
     * 异常血压提示
     */
    public static final int DATA_POINT_BLOODPRESSURE_ABNORMAL = 10002789;

    /**
     * 心率
     */
    public static final int DATA_POINT_HEART_RATE = 2002;

    /**
     * 数据点类型，体重
     */
    public static final int DATA_POINT_WEIGHT = 2004;

    /**
     * BMI
     */
    public static final int DATA_POINT_WEIGHT_BMI = 2022;

    /**
     * 肌肉量
     */
    public static final int DATA_POINT_WEIGHT_MUSCLES = 2023;

    /**
     * 基础代谢
     */
    public static final int DATA_POINT_WEIGHT_BMR = 2024;

    /**
     * 水分
     */
    public static final int DATA_POINT_WEIGHT_MOISTURE = 2025;

    /**
     * 体脂等级
     */
    public static final int DATA_POINT_WEIGHT_FATLEVEL = 2026;

    /**
     * 骨矿质
     */
    public static final int DATA_POINT_WEIGHT_BONE_MINERAL = 2027;

    /**
     * 蛋白质
     */
    public static final int DATA_POINT_WEIGHT_PROTEIN = 2028;

    /**
     * 身体得分
     */
    public static final int DATA_POINT_WEIGHT_BODYSCORE = 2029;

    /**
     * body_age
     */
    public static final int DATA_POINT_WEIGHT_BODYAGE = 2030;

    /**
     * 体脂含量
     */
    public static final int DATA_POINT_WEIGHT_BODYFAT = 2031;

    /**
     * 阻抗
     */
    public static final int DATA_POINT_WEIGHT_IMPEDANCE = 2032;

    /**
     * 含水率
     */
    public static final int DATA_POINT_WEIGHT_MOISTURERATE = 2033;

    /**
     * 骨骼肌质量
     */
    public static final int DATA_POINT_WEIGHT_SKELETAL_MUSCLE_MASS = 2053;

    /**
     * Value 2077, one above DATA_POINT_WEIGHT_LHRHIMPEDANCE (2076, declared below); together the
     * six plain impedance ids in this run fill 2076 to 2081.
     */
    public static final int DATA_POINT_WEIGHT_LHLFIMPEDANCE = 2077;

    /**
     * Value 2078; its HF counterpart DATA_POINT_WEIGHT_LHRFHFIMPEDANCE is 2085, seven higher, the
     * same offset that every pairing in this run keeps.
     */
    public static final int DATA_POINT_WEIGHT_LHRFIMPEDANCE = 2078;

    /**
     * Value 2079; like the other ids in this weight run it is not listed in isGetDoubleValueType,
     * so that check returns false for it.
     */
    public static final int DATA_POINT_WEIGHT_RHLFIMPEDANCE = 2079;

    /**
     * Value 2080, a distinct id from the general DATA_POINT_WEIGHT_IMPEDANCE (2032); the two never
     * compare equal, so code matching one will not match the other.
     */
    public static final int DATA_POINT_WEIGHT_RHRFIMPEDANCE = 2080;

    /**
     * Value 2081, the highest of the six plain impedance ids; 2082 is not defined in this class,
     * and the HF ids start again at 2083.
     */
    public static final int DATA_POINT_WEIGHT_LFRFIMPEDANCE = 2081;

    /**
     * Value 2076, the lowest of this impedance run even though it is declared after the other five
     * plain ids; values cannot be inferred from declaration order.
     */
    public static final int DATA_POINT_WEIGHT_LHRHIMPEDANCE = 2076;

    /**
     * Value 2083 = 2076 + 7, the HF counterpart of DATA_POINT_WEIGHT_LHRHIMPEDANCE and the first
     * of six HF ids spanning 2083 to 2088.
     */
    public static final int DATA_POINT_WEIGHT_LHRHHFIMPEDANCE = 2083;

    /**
     * Value 2084 = 2077 + 7, pairing with DATA_POINT_WEIGHT_LHLFIMPEDANCE; the HF ids follow the
     * same pairing order as the plain ids' values.
     */
    public static final int DATA_POINT_WEIGHT_LHLFHFIMPEDANCE = 2084;

    /**
     * Value 2085 = 2078 + 7. The pairing rule as a worked check: add 7 to any plain id from 2076
     * to 2081 and the result is its HF counterpart here.
     */
    public static final int DATA_POINT_WEIGHT_LHRFHFIMPEDANCE = 2085;

    /**
     * Value 2086 = 2079 + 7; like every id in this run it lies above DATA_POINT_HEALTH_MIN (2000).
     */
    public static final int DATA_POINT_WEIGHT_RHLFHFIMPEDANCE = 2086;

    /**
     * Value 2087 = 2080 + 7, pairing with DATA_POINT_WEIGHT_RHRFIMPEDANCE.
     */
    public static final int DATA_POINT_WEIGHT_RHRFHFIMPEDANCE = 2087;

    /**
     * Value 2088 = 2081 + 7, the last HF id; 2089 is not defined in this class, and the next
     * weight id is 2090.
     */
    public static final int DATA_POINT_WEIGHT_LFRFHFIMPEDANCE = 2088;

    /**
     * Value 2090, a separate id from DATA_POINT_WEIGHT_PROTEIN (2028); the two never compare
     * equal, so choose by constant rather than by name.
     */
    public static final int DATA_POINT_WEIGHT_PROTEIN_VALUE = 2090;

    /**
     * 尿酸
     */
    public static final int DATA_POINT_URIC_ACID = 2109;

    /**
     * 扩展数据的最小值
     */
    public static final int HEALTH_KIT_NEW_DATA_TYPE_MIN = 101000;

    /**
     * 用户基础信息枚举值
     */
    public static final int HEALTH_KIT_NEW_DATA_TYPE_USER_PROFILE_BASIC_INFORMATION = 101001;

    /**
     * 用户基础特征信息枚举值
     */
    public static final int HEALTH_KIT_NEW_DATA_TYPE_USER_PROFILE_BASIC_FEATURE = 101002;

    /**
     * 实时运动数据
     */
    public static final int HEALTH_KIT_NEW_DATA_TYPE_REAL_TIME_SPORT_DATA = 101003;

    /**
     * 设备管理信息的最小值
     */
    public static final int HEALTH_KIT_NEW_DATA_TYPE_DEVICE_MIN = 101200;

    /**
     * 用户设备信息，枚举值
     */
    public static final int HEALTH_KIT_NEW_DATA_TYPE_DEVICE_INFORMATION = 101201;

    /**
     * 用户设备数据，枚举值
     */
    public static final int HEALTH_KIT_NEW_DATA_TYPE_DEVICE_DATA = 101202;

    /**
     * 用户设备基础控制服务，枚举值
     */
    public static final int HEALTH_KIT_NEW_DATA_TYPE_DEVICE_BASIC_CONTROL = 101203;

    /**
     * 用户设备高级控制服务，枚举值
     */
    public static final int HEALTH_KIT_NEW_DATA_TYPE_DEVICE_ADVANCED_CONTROL = 101204;

    /**
     * 连续最大心率
     */
    public static final int DATA_POINT_CONTENT_HEART_RATE_MAX = 46016;

    /**
     * 心率最小值
     */
    public static final int HEARTRATE_MIN = 46015;

    /**
     * 连续最小心率
     */
    public static final int DATA_POINT_CONTENT_HEART_RATE_MIN = 46017;

    /**
     * 连续静息心率
     */
    public static final int DATA_POINT_CONTENT_HEART_RATE_REST = 46018;

    /**
     * 血氧最小值
     */
    public static final int OXYGEN_SATURATION_MIN = 47200;

    /**
     * 血氧平均值
     */
    public static final int DATA_POINT_AVG_OXYGEN_SATURATION = 47203;

    /**
     * 最近一次血氧
     */
    public static final int DATA_POINT_LAST_OXYGEN_SATURATION = 47204;

    /**
     * 最大血氧
     */
    public static final int DATA_POINT_MAX_OXYGEN_SATURATION = 47201;

    /**
     * 最小血氧
     */
    public static final int DATA_POINT_MIN_OXYGEN_SATURATION = 47202;

    /**
     * 步数统计
     */
    public static final int DATA_POINT_STEP_SUM = 40002;

    /**
     * 里程
     * 统计数据点，里程累加和
     */
    public static final int DATA_POINT_DISTANCE_SUM = 40004;

    /**
     * 升降
     * 统计数据点，海拔升降累加和
     */
    public static final int DATA_POINT_ALTITUDE_OFFSET_SUM = 40005;

    /**
     * 卡路里累加和
     */
    public static final int DATA_POINT_CALORIES_SUM = 40003;

    /**
     * 日常活动数据
     */
    public static final int DATA_POINT_ACTIVITY_RECORD = 400017423;

    /**
     * 血压脉波传播速度 - 统计
     */
    public static final int DATA_POINT_PULSE_WAVE_VELOCITY = 400017238;
    /**
     * 血管弹性 统计
     */
    public static final int DATA_POINT_ARTERIAL_ELASTICITY = 400017498;
    /**
     * 血管脉搏 统计
     */
    public static final int DATA_POINT_VASCULAR_PULSE = 400017567;

    /**
     * 运动强度
     */
    public static final int DATA_POINT_EXERCISE_INTENSITY = 47101;

    // 心律不齐PPG不规则结果
    public static final int DATA_POINT_ARRHYTHMIA_RESULT_PPG_IRREGULAR = 2200;
    /**
     * 心电与运动联动的业务值，用于联合查询
     */
    public static final int DATA_POINT_ECG_BUSINESS_VALUE = 2201;
    /**
     * 心电和运动的标志
     */
    public static final int DATA_POINT_ECG_BUSINESS_RELATIONTYPE = 2202;

    /**
     * 心电检测业务id
     */
    public static final int DATA_POINT_ECG_BUSSINESS_DATAID = 2203;

    /**
     * 数据来源
     */
    public static final int DATA_POINT_ECG_BUSSINESS_DATASOURCE = 2204;

    /**
     * 数据点类型，女性生理周期相关数据
     */
    public static final int DATA_SET_PHYSIOLOGICAL_CYCLE_BUSINESS = 400019462;

    /**
     * 生理周期备注(单点数据)
     */
    public static final int DATA_SET_PHYSIOLOGICAL_CYCLE_REMARK = 400018283;

    /**
     * 体型分析下的腰臀比
     */
    public static final int DATA_POINT_BODY_SHAPE_WAIST_HIP_RATIO = 400020652;

    /**
     * 体型分析下的胸围
     */
    public static final int DATA_POINT_BODY_SHAPE_BUST_GIRTH = 400020224;

    /**
     * 体型分析下的肩宽
     */
    public static final int DATA_POINT_BODY_SHAPE_SHOULDER_WIDTH = 400020550;

    /**
     * 体型分析下的大腿围
     */
    public static final int DATA_POINT_BODY_SHAPE_THIGH_GIRTH = 400020146;

    /**
     * 体型分析下的臂长
     */
    public static final int DATA_POINT_BODY_SHAPE_ARM_LENGTH = 400020010;

    /**
     * 体型分析下的小腿围
     */
    public static final int DATA_POINT_BODY_SHAPE_CALVES = 400020738;

    /**
     * 体型分析下的臀围
     */
    public static final int DATA_POINT_BODY_SHAPE_HIPLINE = 400020363;

    /**
     * 体型分析下的头围
     */
    public static final int DATA_POINT_BODY_SHAPE_HEAD_CIRCUMFERENCE = 400020135;

    /**
     * 体型分析下的腿长
     */
    public static final int DATA_POINT_BODY_SHAPE_LEG_LENGTH = 400020732;

    /**
     * 体型分析下的腰围
     */
    public static final int DATA_POINT_BODY_SHAPE_WAIST_GIRTH = 400020916;

    /**
     * 体型分析下的臂围
     */
    public static final int DATA_POINT_BODY_SHAPE_ARM_CIRCUMFERENCE = 400020525;

    /**
     * 体型分析下的体型信息
     */
    public static final int DATA_POINT_BODY_SHAPE_BODY_FORM = 400020598;

    /**
     * 睡眠呼吸暂停平均每小时次数
     */
    public static final int DATA_POINT_OSA_AVG_CNT_PER_HOUR = 500002395;

    /**
     * 睡眠呼吸暂停评估等级
     */
    public static final int DATA_POINT_OSA_LEVEL = 500002847;


    /**
     * 睡眠呼吸暂停详情(30分钟)
     */
    public static final int DATA_POINT_OSA_DETAIL_HALF_HOUR = 500002656;

    /**
     * 心律不齐测量类型
     */
    public static final int DATA_POINT_ARRHYTHMIA_RESULT_MEASURE_TYPE = 500007088;

    /**
     * Value 500007278, near DATA_POINT_ARRHYTHMIA_RESULT_MEASURE_TYPE (500007088) in the
     * 500-million band; it passes neither accessor check, so neither the double flag nor the
     * string flag is set for it.
     */
    public static final int DATA_POINT_ARRHYTHMIA_RESULT_SAVE_TIME = 500007278;

    /**
     * 上下床记录
     * 入睡时刻
     */
    public static final int SLEEP_ON_OFF_BED_RECORD_FALL_ASLEEP_TIME = 500010432;

    /**
     * 上下床记录
     * 醒来时刻
     */
    public static final int SLEEP_ON_OFF_BED_RECORD_WAKEUP_TIME = 500010563;

    /**
     * 上下床记录
     * 上床时刻
     */
    public static final int SLEEP_ON_OFF_BED_RECORD_BED_TIME = 500010278;

    /**
     * 上下床记录
     * 起床时刻
     */
    public static final int SLEEP_ON_OFF_BED_RECORD_RISING_TIME = 500010313;
}
