/*
 * Computes one frame of a 90-second showcase from a millisecond tick count. It derives the seconds
 * left and ramped band levels from DialogBuilder.smoothstep. It also derives a segment and blend
 * for the collect phase, glow, wind and sparkle levels, and the stage's title, subtitle, track key
 * and asset key. stageIndex 2 selects the water (rower) texts and Theme.GALAXY the galaxy texts.
 * All results are final fields set once in the constructor.
 */
package app.workout;

import app.journey.TextJoiner;
import app.ui.dialog.DialogBuilder;

public final class ProgressFrame {
        private static final long FINAL_FRAME = 90999L;
        private static final long STORY_TICKS = 90000L;

        /**
         * The value 2 selects the rower/water variants; any other value uses the bike variants.
         */
        public final int stageIndex;
        public final Theme device;
        /**
         * Milliseconds into the run; 90000 marks the completed showcase.
         */
        public final long clockTicks;
        public final int remainingSeconds;
        public final boolean isFullRun;
        public final double seconds;
        public final String trackKey;
        public final String assetKey;
        public final String title;
        public final String subtitle;
        public final double bandA;
        public final double bandB;
        public final double bandC;
        public final double bandD;
        public final double blend;
        public final int segment;
        public final double glow;
        public final double wind;
        public final double sparkle;

        public ProgressFrame(int stageIndex, Theme device, long clockTicks) {
            this.stageIndex = stageIndex;
            this.device = device;
            this.clockTicks = clockTicks;
            // The extra 999 makes this a ceiling of the seconds left. For example, 0 ticks gives
            // 90, 89500 gives 1499/1000 = 1, and 90000 gives 0.
            remainingSeconds = (int) ((FINAL_FRAME - clockTicks) / 1000L);
            // Only the exact tick 90000 counts as complete. Later ticks fall into the elapsed >=
            // 78 finish branch instead.
            isFullRun = clockTicks == STORY_TICKS;
            // Despite its name, this holds the fraction of the run: 45000 ticks gives 0.5.
            seconds = clockTicks / 90000.0;
            double elapsed = clockTicks / 1000.0;
            boolean water = stageIndex == 2;
            boolean galaxy = device == Theme.GALAXY;
            double mechanism = DialogBuilder.smoothstep(elapsed, 10.0, 18.0);
            // Each band is a rising ramp times one minus a later ramp, so the bands overlap in
            // time: monster 7–40s, guide 27–63s, portal 49–85s.
            double monster = DialogBuilder.smoothstep(elapsed, 7.0, 13.0)
                    * (1.0 - DialogBuilder.smoothstep(elapsed, 31.0, 40.0));
            double guide = DialogBuilder.smoothstep(elapsed, 27.0, 35.0)
                    * (1.0 - DialogBuilder.smoothstep(elapsed, 54.0, 63.0));
            double portal = DialogBuilder.smoothstep(elapsed, 49.0, 58.0)
                    * (1.0 - DialogBuilder.smoothstep(elapsed, 77.0, 85.0));
            double finish = DialogBuilder.smoothstep(elapsed, 76.0, 85.0);
            bandA = monster;
            bandB = guide;
            bandC = portal;
            bandD = finish;
            // Elapsed time is clamped to 8..36 s and mapped onto 0..3. For example, 22 s gives
            // (14/28)·3 = 1.5, so segment is 1 and blend is 0.5. From 36 s on, progress is 3,
            // segment is 3 and blend is forced to 1.0.
            double progress = Math.max(0.0, Math.min(1.0, (elapsed - 8.0) / 28.0)) * 3.0;
            int order = (int) Math.floor(progress);
            segment = Math.min(3, order);
            blend = segment == 3 ? 1.0 : progress - segment;
            glow = DialogBuilder.smoothstep(elapsed, 28.0, 59.0);
            wind = DialogBuilder.smoothstep(elapsed, 49.0, 68.0)
                    * (1.0 - DialogBuilder.smoothstep(elapsed, 71.0, 84.0));
            sparkle = DialogBuilder.smoothstep(elapsed, 76.0, 90.0);
            String stage;
            // The branches are tested from the latest stage down (78, 52, 30, 8 s), so each tick
            // lands in exactly one stage.
            if (isFullRun) {
                title = galaxy ? "90秒银河精华体验完成" : "90秒精华体验完成";
                subtitle = galaxy ? "90-second galaxy showcase complete" : "90-second showcase complete";
                trackKey = "finish";
                stage = "complete";
            } else if (elapsed >= 78.0) {
                trackKey = "finish";
                stage = "finish";
                title = galaxy ? "穿过星云，驶向终点光环"
                        : water ? "穿过浪花，向终点进发" : "穿过光带，向终点进发";
                subtitle = galaxy ? "Through the nebula, toward the finish portal"
                        : water ? "Through the spray, toward the finish" : "Through the light, toward the finish";
            } else if (elapsed >= 52.0) {
                trackKey = water ? "rower_wave" : "bike_chase";
                stage = "chase";
                title = galaxy ? water ? "能量浪涌来，沿星河平稳前行" : "星际萌宠加入追逐，穿过流星带"
                        : water ? "浪花来了，保持平稳节奏" : "萌怪跟上来了，稳稳向前";
                subtitle = galaxy
                        ? water ? "Glide along the galaxy energy wave" : "A space companion joins the meteor chase"
                        : water ? "Ride the wave with smooth strokes" : "Keep moving; a little monster is following";
            } else if (elapsed >= 30.0) {
                trackKey = water ? "rower_overtake" : "bike_overtake";
                stage = "overtake";
                title = galaxy ? "追上星际伙伴，并肩穿过行星光环"
                        : water ? "前方有伙伴，平稳并行再超越" : "前方有伙伴，靠近并轻松超越";
                // The non-galaxy overtake subtitle is the same for water and land.
                subtitle = galaxy ? "Pass your companion beneath the planetary rings"
                        : "Catch your companion and glide past";
            } else if (elapsed >= 8.0) {
                trackKey = water ? "rower_buoys" : "bike_collect";
                stage = "collect";
                title = galaxy ? "沿银河航道，收集闪耀的星光补给"
                        : water ? "浮标就在前方，沿河道依次收集" : "补给就在前方，沿林道依次收集";
                subtitle = galaxy ? "Gather the glowing stars along the galaxy lane"
                        : water ? "Follow the river and collect the buoys" : "Follow the trail and gather supplies";
            } else {
                // The launch stage before 8 s reuses the collect track keys but keeps its own
                // stage name for the asset key.
                trackKey = water ? "rower_buoys" : "bike_collect";
                stage = "launch";
                title = galaxy ? "驶入星空，向银河深处出发"
                        : water ? "从宁静河湾出发" : "从森林入口出发";
                subtitle = galaxy ? "Set off beneath the stars, into the galaxy"
                        : water ? "Set off from a quiet river bend" : "Set off along the forest trail";
            }
            // The asset key is assembled from a rower_/bike_ prefix, an optional galaxy_ part and
            // the stage name chosen above.
            assetKey = TextJoiner.join(new StringBuilder().append(water ? "rower_" : "bike_"),
                    galaxy ? "galaxy_" : "", stage);
            double leaf = 0.5 * Math.sin(elapsed * 0.31) + 0.5 * Math.sin(elapsed * 0.09);
            double alphaEnvelope = DialogBuilder.smoothstep(elapsed, 0.0, 6.0)
                    * (1.0 - DialogBuilder.smoothstep(elapsed, 87.0, 90.0));
            long treeRed = Math.round(((water ? 86 : 122) + 12.0 * leaf + 15.0 * wind) * alphaEnvelope);
            long treeGreen = Math.round(((water ? 25 : 76) + (water ? 2 : 4) * leaf) * alphaEnvelope);
        }
    }
