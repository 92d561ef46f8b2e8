/*
 * Holds a fixed catalog of activity types as static entries and lists for running, riding,
 * hiking-style outings and indoor rowing, and answers lookups by key. findActivity searches the
 * rowing entry, then the ride, hiking and running lists, and falls back to a placeholder entry.
 * describe and iconOf build on that search. toActivityKey maps a training-plan session's sport and
 * kind onto one of these keys, and speedKmh converts distance and time to speed.
 */
package app.workout;

import app.plan.PlanSession;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 运动种类目录：跑步、骑行、划船、徒步等种类及其查询。
 */
public abstract class ActivityCatalog {

    public static String nameOf(String key) {
        return ActivityTypes.fromFreeKey(key);
    }

    /**
     * Converts metres per second to km/h by multiplying by 3.6. For example, 1000 m in 300 s gives
     * 3600 / 300 = 12.0. Non-finite or negative distance, or zero or negative elapsed time, yields
     * 0 instead of infinity or NaN.
     */
    public static double speedKmh(double meters, long elapsedSeconds) {
        if (!Double.isFinite(meters) || meters < 0 || elapsedSeconds <= 0) return 0;
        return (meters * 3.6) / elapsedSeconds;
    }

    /** 跑步种类。 */
    public static final ArrayList<ActivityType> allActivities = new ArrayList<>(Arrays.asList(
            new ActivityType("free", "自由跑", "随便跑跑 · 无目标", "🏃", false,
                    "想跑就跑、想停就停，没有配速和距离目标。适合放松、找状态，或者只是想出去动一动的日子。"),
            new ActivityType("lsd", "LSD 长距离", "长距离慢跑 · HR Z2", "🛣️", false,
                    "Long Slow Distance：用很慢的配速跑较长的距离，心率压在 Z2。\n\n打有氧基础、提升耐力和脂肪利用率，是马拉松备赛的核心训练。配速宁可慢、距离慢慢加，别图快。"),
            new ActivityType("easy", "轻松跑", "能聊天的配速 · HR Z2", "😌", false,
                    "能边跑边轻松聊天的配速，心率 Z2。\n\n日常最常做的一种跑法：既能积累跑量，又不会太累，还能促进恢复。如果跑到喘不上气，说明太快了，放慢。"),
            new ActivityType("fartlek", "法特莱克", "自由变速 · 凭感觉穿插快慢", "🎢", false,
                    "法特莱克（Fartlek，瑞典语「速度游戏」）：一种自由变速跑——不按精确的间歇结构，而是凭感觉和地形随意穿插快慢。\n\n比如「看到前面那棵树就加速冲，到下个路口再慢下来恢复」。比间歇跑随意、比轻松跑有刺激，能提升速度耐力又不枯燥。适合想变快、但不想严格按表的人。"),
            new ActivityType("interval", "间歇跑", "高强度交替 · HR Z4-5", "⚡", false,
                    "高强度跑一段 + 慢跑或走着恢复，反复交替（例如「快跑 1 分钟 + 慢跑 2 分钟」做几组）。\n\n提升最大摄氧量和速度，是变快的关键。强度高，每周 1 次就够，跑前务必热身、量力而行。"),
            new ActivityType("slow_jog", "超慢跑", "步频 180 · 看时长，不看配速", "🌿", true,
                    "超慢跑（Niko Niko）：日语「にこにこ」就是「微笑」的意思 —— 比走路快一点点的超慢节奏，全程能笑着聊天。只看两件事：「步频」（约 180/分）和「持续时间」，不看配速、也不看距离。\n\n原地或小范围就能跑，心率 Z1-2、全程能轻松说笑。特别适合初跑者、恢复日和室内训练。")
    ));

    /**
     * This entry belongs to no searched list and reuses the key "easy", so findActivity("easy")
     * returns the easy-run entry from allActivities rather than this one.
     */
    public static final ActivityType treadmill = new ActivityType("easy", "跑步机跑", "跑步机 · 速度 / 坡度可调", "🏃‍♂️", false,
            "跑步机跑:在跑步机上的室内跑步。没有 GPS,用手动「速度」和「坡度」来控制强度。\n\n下雨、天太热或太冷、夜跑不方便时的稳定选择。配速由跑步机决定,跟着设定的速度匀速跑就好;想加点强度可以适当抬高坡度。");

    /**
     * A null or unmatched key gets unknownActivity, so callers receive an entry rather than null.
     */
    public static ActivityType findActivity(String key) {
        if (indoorRow.key.equals(key)) return indoorRow;
        for (ActivityType a : rideActivities) if (a.key.equals(key)) return a;
        for (ActivityType a : hikingActivities) if (a.key.equals(key)) return a;
        for (ActivityType a : allActivities) if (a.key.equals(key)) return a;
        return unknownActivity;
    }

    /**
     * Indoor labels apply only to keys recognised as rides or running. An indoor "easy_ride" gets
     * the indoor-trainer prefix plus its label, and indoor slow_jog gets its own fixed label
     * instead of the treadmill prefix. Other keys, and any key when indoor is false, return the
     * plain label.
     */
    public static String describe(String key, boolean indoor) {
        ActivityType a = findActivity(key);
        if (indoor && isRideActivity(a.key)) return "室内骑行台 · " + a.label;
        if (indoor && isRunning(a.key)) return "slow_jog".equals(a.key) ? "室内超慢跑" : "跑步机 · " + a.label;
        return a.label;
    }

    /** 把训练计划课次映射为运动种类 key，无法映射时返回 null。 */
    public static String toActivityKey(PlanSession plan) {
        if (plan == null) return null;
        // PlanJson.parseSession keeps the session's sport type in summary.
        String h = plan.summary;
        // Hiking and trail-running sessions map only when the kind is the matching free key. For
        // example, summary "hiking" with kind "free_trail" gives null.
        if ("hiking".equals(h)) return "free_hike".equals(plan.kind) ? "free_hike" : null;
        if ("trail_running".equals(h)) return "free_trail".equals(plan.kind) ? "free_trail" : null;
        // Those two free kinds under any other sport are rejected before the cycling and running
        // rules run.
        if ("free_hike".equals(plan.kind) || "free_trail".equals(plan.kind)) return null;
        if ("cycling".equals(h)) {
            if ("recovery".equals(plan.kind)) return "recovery_ride";
            // Any other cycling kind, null included, becomes easy_ride.
            return "free".equals(plan.kind) ? "free_ride" : "easy_ride";
        }
        // Only running sessions with a non-null kind reach the switch, which would throw on a null
        // String. Other sports, such as citywalk or mountaineering, end here as null.
        if (!"running".equals(h) || plan.kind == null) return null;
        // Several plan kinds collapse onto one catalog key: recovery and steady run as easy, tempo
        // as interval, and long as lsd. Rest and unlisted kinds give null.
        switch (plan.kind) {
            case "free": return "free";
            case "rest": return null;
            case "recovery":
            case "steady":
            case "easy": return "easy";
            case "tempo":
            case "interval": return "interval";
            case "long": return "lsd";
            case "slow_jog": return "slow_jog";
            default: return null;
        }
    }

    public static final ActivityType freeRide = new ActivityType("free_ride", "自由骑", "户外记录 · 距离 / 均速 / 心率", "🚴", false,
            "自由选择路线和时长，记录 GPS 轨迹、距离、平均速度与已连接设备的心率。\n\n以路况和交通安全为先；没有踏频或功率传感器时，不估算这些数据。");

    /** 骑行种类。 */
    public static final List<ActivityType> rideActivities = Collections.unmodifiableList(Arrays.asList(
            freeRide,
            new ActivityType("easy_ride", "轻松耐力骑", "轻松可交谈 · 自选时长 · 基础指导", "🚴", false,
                    "选择熟悉、平缓的路线，以能完整说话的轻松强度骑行，先缓慢热身，结束前逐渐放松。\n\n时长由你按近期状态决定，不追速度或功率。当前提供记录与基础提示，没有自动执行的阶段计划，也不按跑步心率区间给出骑行强度结论。"),
            new ActivityType("recovery_ride", "恢复骑", "低负担活动 · 自选时长 · 基础指导", "🍃", false,
                    "以低阻力、能轻松交谈的强度活动，选择平路并随时结束；明显疲劳时休息也是合适选择。\n\n当前提供记录与基础提示，没有自动阶段或功率目标。若感到不适，请减速并在安全位置停下。")));
    public static final ActivityType indoorRow = new ActivityType("indoor_row", "室内划船", "蓝牙划船机 · 划频 / 500 米配速 / 功率", "🚣", false,
            ActivityTypes.tipFor("rowing"));
    public static final List<ActivityType> hikingActivities = Collections.unmodifiableList(Arrays.asList(
            new ActivityType("free_hike", "徒步", "户外路径 · 距离 / 活动时间", "🥾", false,
                    ActivityTypes.tipFor("hiking")),
            new ActivityType("free_mountaineering", "登山", "山地行程 · 路径 / 海拔来源", "⛰", false,
                    ActivityTypes.tipFor("mountaineering")),
            new ActivityType("free_trail", "越野跑", "按地形控制节奏 · 路径 / 配速", "🏔", false,
                    ActivityTypes.tipFor("trail_running"))
            , new ActivityType("free_citywalk", "Citywalk", "城市漫步 · 路径 / 活动时间", "🚶", false, ActivityTypes.tipFor("citywalk"))));

    public static final ActivityType unknownActivity = new ActivityType("unknown", "未分类运动", "无法识别的运动类型", "", false,
            "请重新选择运动类型，已有未知类型记录会保留。");

    /** 判断是否骑行类。 */
    public static boolean isRideActivity(String key) {
        for (ActivityType a : rideActivities) if (a.key.equals(key)) return true;
        return false;
    }

    /** 是否室内划船。 */
    public static boolean isIndoorRow(String key) {
        return indoorRow.key.equals(key);
    }

    public static boolean isRunningOrTrail(String key) {
        String normalized = ActivityTypes.fromFreeKey(key);
        return "running".equals(normalized) || "trail_running".equals(normalized);
    }

    /** 是否属于跑步类。 */
    public static boolean isRunning(String key) {
        return "running".equals(ActivityTypes.fromFreeKey(key));
    }

    public static boolean isCountedActivity(String key) {
        return ActivityTypes.isRunningType(ActivityTypes.fromFreeKey(key));
    }

    /** 运动种类的 key；骑行类统一归为自由骑。 */
    public static String iconOf(String key) {
        // Every ride key collapses to free_ride's key, and an unrecognised key returns "unknown".
        // For example, "recovery_ride" gives "free_ride" and "lsd" stays "lsd".
        ActivityType a = isRideActivity(key) ? freeRide : findActivity(key);
        return a.key;
    }
}
