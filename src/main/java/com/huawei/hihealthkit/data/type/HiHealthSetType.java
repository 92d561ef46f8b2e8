/*
 * Integer ids for set-type health data and read-only label maps for the content ids inside those
 * sets. Each private HashMap is wrapped in an unmodifiable view before the static block fills it.
 * The views read through to the backing map, so the public *_CONTENT maps show the entries once
 * class initialization ends. Keys in CORE_SLEEP_CONTENT and HEART_CONTENT match the
 * CONTENT_SLEEP_* and CONTENT_HEART_RATE_* constants, while STAT_DAY_SLEEP_MIN has no label. The
 * constructor only passes 0 to the superclass, so the class is used for its constants.
 */
package com.huawei.hihealthkit.data.type;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import app.text.StringFormat;

public class HiHealthSetType extends HiHealthDataType {
    public static final int DATA_SET_HEART = 10008;
    public static final int DATA_OSA_SET = 500002;
    public static final int DATA_SET_CORE_SLEEP = 10007;

    public static final int DATA_SET_BLOOD_PRESSURE = 10002;
    public static final int DATA_SET_BLOOD_SUGAR = 10001;
    public static final int DATA_SET_DRINK_WATER = 200004;
    public static final int DATA_SET_WEIGHT_EX = 10006;
    /**
     * The number passed to each HashMap is an initial capacity hint and does not cap how many
     * entries the map takes.
     */
    private static final HashMap<Integer, String> BLOOD_PRESSURE_LABELS = new HashMap(3);
    /**
     * Callers get this read-only view, so only the static block below can change its content.
     */
    public static final Map<Integer, String> BLOOD_PRESSURE_CONTENT = Collections.unmodifiableMap(BLOOD_PRESSURE_LABELS);
    private static final HashMap<Integer, String> BLOOD_SUGAR_LABELS = new HashMap(8);
    public static final Map<Integer, String> BLOOD_SUGAR_CONTENT = Collections.unmodifiableMap(BLOOD_SUGAR_LABELS);
    private static final HashMap<Integer, String> WEIGHT_EX_LABELS = new HashMap(14);
    public static final Map<Integer, String> WEIGHT_EX_CONTENT = Collections.unmodifiableMap(WEIGHT_EX_LABELS);
    public static final int DATA_SET_WALK_METADATA = 30005;
    public static final int DATA_SET_RUN_METADATA = 30006;
    public static final int DATA_SET_RIDE_METADATA = 30007;
    public static final int DATA_SET_ECG_ACTIVATE_STATUS = 10065;
    public static final int DATA_SET_ECGCE_ACTIVATE_STATUS = 10067;
    public static final int DATA_SET_PPG_ACTIVATE_STATUS = 10068;
    public static final int DATA_SET_ARRHYTHMIA_RESULT = 500007;
    public static final int DATA_VASCULAR_HEALTH = 400017;
    public static final int DATA_SET_VASCULAR_HEALTH_ACTIVATE_STATUS = 10069;
    public static final int DATA_SET_PHYSIOLOGICAL_CYCLE = 400018;

    public static final int DATA_SET_SLEEP_ON_OFF_BED_RECORD = 500010;

    public static final int DATA_SET_BODY_SHAPE = 400020;

    public static final int CONTENT_SLEEP_REM = 44101;
    public static final int CONTENT_SLEEP_DEEP = 44102;
    public static final int CONTENT_SLEEP_LIGHT = 44103;
    public static final int CONTENT_SLEEP_NIGHT_SLEEP_AMOUNT = 44105;
    public static final int CONTENT_SLEEP_DEEP_CONTINUITY = 44106;
    public static final int CONTENT_SLEEP_AWAKE_TIMES = 44107;
    public static final int CONTENT_SLEEP_WHOLE_DAY_AMOUNT = 44209;
    public static final int CONTENT_SLEEP_BED_TIME = 44201;
    public static final int CONTENT_SLEEP_RISE_TIME = 44202;
    public static final int CONTENT_SLEEP_SCORE = 44203;
    public static final int STAT_DAY_SLEEP_MIN = 44000;
    private static final HashMap<Integer, String> CORE_SLEEP_LABELS = new HashMap(10);
    /**
     * This is final but left unassigned here, so the static block must assign it exactly once.
     */
    public static final Map<Integer, String> CORE_SLEEP_CONTENT;
    public static final int CONTENT_HEART_RATE_MAX = 46016;
    public static final int CONTENT_HEART_RATE_MIN = 46017;
    public static final int CONTENT_HEART_RATE_REST = 46018;
    /**
     * This map is created inside the static block, which runs after the earlier field initializers
     * in textual order.
     */
    private static final HashMap<Integer, String> HEART_LABELS;
    public static final Map<Integer, String> HEART_CONTENT;

    static {
        CORE_SLEEP_CONTENT = Collections.unmodifiableMap(CORE_SLEEP_LABELS);
        HEART_LABELS = new HashMap(3);
        HEART_CONTENT = Collections.unmodifiableMap(HEART_LABELS);
        // Labels of the content ids, keyed by id
        StringFormat.putPair(2006, BLOOD_PRESSURE_LABELS, "Systolic", 2007, "Diastolic");
        BLOOD_PRESSURE_LABELS.put(2018, "Pulse");
        BLOOD_SUGAR_LABELS.put(2008, "Before breakfast");
        BLOOD_SUGAR_LABELS.put(2009, "After breakfast");
        StringFormat.putPair(2010, BLOOD_SUGAR_LABELS, "Before lunch", 2011, "After lunch");
        StringFormat.putPair(2012, BLOOD_SUGAR_LABELS, "Before dinner", 2013, "After dinner");
        StringFormat.putPair(2014, BLOOD_SUGAR_LABELS, "Before bedtime", 2015, "Early morning");
        StringFormat.putPair(2004, WEIGHT_EX_LABELS, "Weight", 2022, "BMI");
        StringFormat.putPair(2023, WEIGHT_EX_LABELS, "Muscle mass", 2024, "Basal metabolic rate");
        StringFormat.putPair(2025, WEIGHT_EX_LABELS, "Water content", 2026, "Visceral fat");
        StringFormat.putPair(2027, WEIGHT_EX_LABELS, "Bone mineral content", 2028, "Protein");
        StringFormat.putPair(2029, WEIGHT_EX_LABELS, "Score", 2030, "Body age");
        StringFormat.putPair(2031, WEIGHT_EX_LABELS, "Body fat rate", 2032, "Impedance");
        StringFormat.putPair(2033, WEIGHT_EX_LABELS, "Body water", 2053, "Skeletal muscle mass");
        // The same label text can appear in different maps, such as "Score" under 2029 and 44203,
        // because each map is looked up by its own ids.
        StringFormat.putPair(44101, CORE_SLEEP_LABELS, "REM sleep", 44102, "Deep sleep");
        StringFormat.putPair(44103, CORE_SLEEP_LABELS, "Light sleep", 44209, "Whole day sleep amount");
        StringFormat.putPair(44106, CORE_SLEEP_LABELS, "Deep sleep continuity", 44107, "Awake times");
        StringFormat.putPair(44201, CORE_SLEEP_LABELS, "Bed time", 44202, "Rise time");
        StringFormat.putPair(44203, CORE_SLEEP_LABELS, "Score", 44105, "Night sleep amount");
        StringFormat.putPair(46016, HEART_LABELS, "Daily maximum heart rate", 46017, "Daily minimum heart rates");
        HEART_LABELS.put(46018, "Daily Resting heart rate");
    }

    public HiHealthSetType() {
        super(0);
    }
}
