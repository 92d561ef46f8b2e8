/*
 * Produces the user-visible text for activities, sport types, API errors and warmup or stretch
 * guides, and builds the bottom-sheet dialog for the virtual pacer settings. Each text method
 * first asks isNonChineseLocale: when the app language resolves to "zh" it returns text held by
 * the catalog or coach objects, and otherwise it maps the key to an R.string id and reads that id
 * through a Context wrapped with the app locale. Warmup and stretch are checked first through
 * getFixedGuide, and only other keys reach ActivityCatalog. showVirtualPacerDialog loads the saved
 * pacer config, pre-checks options through addRadioOption, and hands the chosen views to
 * PacerSettingsSaveListener when Save is pressed.
 */
package com.example.relay_apk.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.example.relay_apk.R;

import compat.ColorResolver;
import guide.RequestBuilder;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.i18n.LocalizedText;
import app.journey.TextJoiner;
import app.workout.ActivityCatalog;
import app.workout.ActivityType;
import app.workout.ActivityTypes;
import app.workout.CoachHelpers;
import app.workout.PacingConfig;
import app.workout.WorkoutAppointments;

import java.util.Locale;

/*
 * 文案、错误映射、运动标签与辅助 UI 构造。
 * 统一把接口错误、引导文案、配速设置中的用户可见文字交给当前语言。
 */
public abstract class LabelFormatter {

    /** 构造虚拟伴练弹窗的一个单选项，避免重复样板代码。 */
    public static RadioButton addRadioOption(Activity activity, RadioGroup group, String text, boolean checked) {
        // 虚拟伴练弹窗的单选项共用样式，避免每一行重复设置文字和颜色。
        RadioButton button = new RadioButton(activity);
        // 给 RadioGroup 一个稳定 id，后续保存时通过 checked id 判断用户选择。
        button.setId(View.generateViewId());
        // Every caller's text goes through LanguageStrings.localize for the app language,
        // including the off option, whose text was already read from a string resource.
        button.setText(LanguageStrings.localize(LanguageText.app, text));
        button.setTextColor(ColorResolver.getColor(activity, R.color.pm_text_primary));
        // The button must already be a child of the group before check() runs, because RadioGroup
        // finds the button by its id among its children.
        group.addView(button);
        // 显式指定默认选中项，保证历史配置可以正确回显。
        if (checked) {
            // RadioGroup keeps only one checked button, so if two options of one group are passed
            // checked=true the later one wins. If none is, the group stays unchecked and the
            // dialog picks a default afterwards.
            group.check(button.getId());
        }
        // The button is returned so the caller can keep a reference and later compare its id with
        // the group's checked id when saving.
        return button;
    }

    // 中文界面直接使用内置中文文案，其他语言走字符串资源。
    public static boolean isNonChineseLocale() {
        // Reads the language from LanguageText.app rather than from any caller's Context, so the
        // Context arguments elsewhere only choose the locale that resources resolve in. Any result
        // other than exactly "zh", including null, counts as non-Chinese.
        return !"zh".equals(LanguageText.resolveLanguage(LanguageText.app));
    }

    /**
     * Turns a raw error string into a message for the screen. In Chinese the raw text is shown as
     * is; in other languages only known codes are recognised, and everything else becomes one
     * generic message.
     */
    public static String getErrorMessage(Context context, String error) {
        // Wrapping the context makes getString resolve in the app's chosen language rather than
        // the device language.
        Context localized = LanguageText.withAppLocale(context);
        if (!isNonChineseLocale()) {
            // Chinese path: a null or empty error becomes err_unknown, and any other error string
            // is returned unchanged.
            return error == null || error.isEmpty() ? localized.getString(R.string.err_unknown) : error;
        }
        // Null is turned into an empty string so the startsWith checks below cannot throw; an
        // empty string matches none of them and ends at err_unknown.
        String safe = error == null ? "" : error;
        // Accepts both the bare status "HTTP 401" and "HTTP 401:" followed by details. Requiring
        // the colon keeps, for example, "HTTP 4010" from matching. "HTTP 401: token expired"
        // therefore maps to err_http_401.
        if (safe.startsWith("HTTP 401:") || safe.equals("HTTP 401")) return localized.getString(R.string.err_http_401);
        if (safe.startsWith("HTTP 403:") || safe.equals("HTTP 403")) return localized.getString(R.string.err_http_403);
        // Statuses 404 and 410 share the err_http_404 message.
        if (safe.startsWith("HTTP 404:") || safe.equals("HTTP 404")
                || safe.startsWith("HTTP 410:") || safe.equals("HTTP 410")) {
            return localized.getString(R.string.err_http_404);
        }
        // "HTTP 409" with or without details maps to err_http_409.
        if (safe.startsWith("HTTP 409:") || safe.equals("HTTP 409")) return localized.getString(R.string.err_http_409);
        // Any error prefixed "network:" or "timeout:" gets the same network message, whatever
        // follows the prefix.
        if (safe.startsWith("network:") || safe.startsWith("timeout:")) return localized.getString(R.string.err_network);
        // These two codes match only exactly; a prefix or extra text falls through to err_unknown.
        if (safe.equals("owner_changed") || safe.equals("session_changed")) {
            return localized.getString(R.string.err_owner_changed);
        }
        // Every unrecognised error, for example "HTTP 500", ends here, so non-Chinese users never
        // see the raw text.
        return localized.getString(R.string.err_unknown);
    }

    /**
     * Only "warmup" and "stretch" have fixed stages, returned as the CoachHelpers constants
     * themselves; any other key, including null, gives null. Callers treat a non-null result as
     * the signal to use the fixed-stage text instead of the activity catalog.
     */
    public static RequestBuilder getFixedGuide(String activityKey) {
        if ("warmup".equals(activityKey)) return CoachHelpers.WARMUP_STAGE;
        if ("stretch".equals(activityKey)) return CoachHelpers.STRETCH_STAGE;
        return null;
    }

    /**
     * Builds the long guide text for an activity. withIntensity asks for the treadmill guide,
     * which is used only for running activities other than slow_jog.
     */
    public static String getGuideText(Context context, String activityKey, boolean withIntensity) {
        Context localized = LanguageText.withAppLocale(context);
        RequestBuilder fixed = getFixedGuide(activityKey);
        if (fixed != null) {
            // Chinese path for warmup or stretch: the stage's guideText field, cast to String.
            if (!isNonChineseLocale()) return (String) fixed.guideText;
            // The language here comes from the wrapped Context, while isNonChineseLocale reads
            // LanguageText.app; localizedGuideText then normalises this value before choosing a
            // text.
            String language = LanguageText.resolveLanguage(localized);
            boolean warmup = "warmup".equals(activityKey);
            if (!warmup && !"stretch".equals(activityKey)) {
                throw new IllegalArgumentException("unknown_fixed_guide");
            }
            // The warmup flag selects one of the two texts written for each supported language.
            return localizedGuideText(language, warmup);
        }
        // The treadmill guide needs all three conditions. For example, ("interval", true) takes
        // the treadmill guide, while ("slow_jog", true) and ("interval", false) keep the
        // activity's own guide.
        boolean treadmillSuffix = withIntensity && ActivityCatalog.isRunning(activityKey)
                && !"slow_jog".equals(activityKey);
        if (!isNonChineseLocale()) {
            // Chinese path: the description of either the catalog's treadmill entry or the entry
            // that findActivity returns for the key.
            return (treadmillSuffix ? ActivityCatalog.treadmill : ActivityCatalog.findActivity(activityKey)).description;
        }
        int resId;
        if (treadmillSuffix) {
            // One treadmill guide serves every running activity that qualifies, so the key itself
            // no longer matters on this branch.
            resId = R.string.activity_guide_treadmill;
        } else {
            // Keys not listed here, such as a new activity, fall to activity_guide_default instead
            // of failing.
            switch (activityKey) {
                case "slow_jog": resId = R.string.activity_guide_slow_jog; break;
                case "interval": resId = R.string.activity_guide_interval; break;
                case "fartlek": resId = R.string.activity_guide_fartlek; break;
                case "lsd": resId = R.string.activity_guide_lsd; break;
                case "easy": resId = R.string.activity_guide_easy; break;
                case "easy_ride": resId = R.string.activity_guide_easy_ride; break;
                case "free_ride": resId = R.string.activity_guide_free_ride; break;
                case "recovery_ride": resId = R.string.activity_guide_recovery_ride; break;
                case "free_mountaineering": resId = R.string.activity_guide_free_mountaineering; break;
                case "free_hike": resId = R.string.activity_guide_free_hike; break;
                case "free_trail": resId = R.string.activity_guide_free_trail; break;
                case "free_citywalk": resId = R.string.activity_guide_free_citywalk; break;
                case "indoor_row": resId = R.string.activity_guide_indoor_row; break;
                case "free": resId = R.string.activity_guide_free; break;
                default: resId = R.string.activity_guide_default; break;
            }
        }
        // The resource is read through the locale-wrapped context so it matches the app language.
        return localized.getString(resId);
    }

    /**
     * Returns the hard-coded warmup or stretch guide for one of four normalised language codes:
     * "zh", "en", "ja" and "fr". Any other code throws, so the set of branches here must cover
     * every language the app can resolve to.
     */
    private static String localizedGuideText(String language, boolean warmup) {
        String lang = LocalizedText.normalizeLanguage(language);
        if ("zh".equals(lang)) {
            return warmup
                    ? "\u4e3a\u4ec0\u4e48\u8981\u70ed\u8eab:\u51b7\u542f\u52a8\u76f4\u63a5\u8dd1,\u808c\u8089\u3001\u5173\u8282\u3001\u5fc3\u80ba\u90fd\u8fd8\u6ca1\"\u5f00\u673a\"\u3002\u9acb\u819d\u8e1d\u7684\u6ed1\u6db2\u4e0d\u591f,\u97e7\u5e26\u5f39\u6027\u4f4e \u2014\u2014 \u8fd9\u662f\u7edd\u5927\u591a\u6570\u8dd1\u6b65\u4f24\u7684\u6765\u6e90(\u819d\u76d6\u75db\u3001\u8ddf\u8171\u708e\u3001\u9ac2\u80eb\u675f)\u3002\u70ed\u8eab\u8ba9\u5fc3\u7387\u4ece\u9759\u606f\u5e73\u6ed1\u722c\u5230\u8fd0\u52a8\u533a\u95f4,\u4f53\u6e29\u5347 1\u00b0C \u5de6\u53f3,\u808c\u8089\u7c98\u6ede\u6027\u4e0b\u964d 30%,\u795e\u7ecf\u52df\u96c6\u5feb\u5f97\u591a\u3002\n\n\u63a8\u8350 5 \u5206\u949f\u6d41\u7a0b(\u6bcf\u4e2a\u52a8\u4f5c 30 \u79d2):\n\n1. \u539f\u5730\u6162\u8dd1(60 \u79d2) \u2014\u2014 \u4e0d\u5feb,\u521a\u597d\u5fc3\u7387\u4e0a\u6765,\u80a9\u8180\u677e\n2. \u9ad8\u62ac\u817f(30 \u79d2) \u2014\u2014 \u6162\u8282\u594f,\u819d\u76d6\u62ac\u5230\u9acb\u90e8,\u6fc0\u6d3b\u9ac2\u8170\u808c\n3. \u540e\u8e22\u817f(30 \u79d2) \u2014\u2014 \u811a\u8ddf\u8e22\u5c41\u80a1,\u542f\u52a8\u80a1\u56db\u5934\u4e0e\u8158\u7ef3\u808c\n4. \u5f13\u6b65\u8d70(8 \u6b65) \u2014\u2014 \u5927\u8de8\u6b65,\u540e\u817f\u819d\u76d6\u8fd1\u5730,\u62c9\u5f00\u9acb\u5c48\u808c\n5. \u4fa7\u5411\u8e72\u6b65(8 \u6b65) \u2014\u2014 \u6a2a\u5411\u79fb\u52a8,\u6fc0\u6d3b\u81c0\u4e2d\u808c(\u9632\u819d\u76d6\u5185\u6263)\n6. \u6446\u81c2\u8f6c\u9acb(30 \u79d2) \u2014\u2014 \u624b\u81c2\u5212\u5927\u5708 + \u9acb\u90e8 8 \u5b57\u8f6c\u52a8\n7. \u52a8\u6001\u538b\u817f(\u6bcf\u4fa7 5 \u6b21) \u2014\u2014 \u5355\u817f\u4e0b\u8e72 + \u76f4\u817f\u6446\n\n\u539f\u5219:\n\u2022 \u52a8\u6001\u62c9\u4f38,\u4e0d\u9759\u6001(\u8dd1\u524d\u9759\u6001\u62c9\u4f38\u53cd\u800c\u964d\u4f4e 5-10% \u7206\u53d1\u529b)\n\u2022 \u5fae\u5fae\u51fa\u6c57\u3001\u5fc3\u7387\u5230 100-110 \u5373\u53ef,\u4e0d\u8981\u628a\u70ed\u8eab\u8dd1\u6210\u8bad\u7ec3\n\u2022 \u51ac\u5929/\u65e9\u6668\u591a 2-3 \u5206\u949f,\u8eab\u4f53\u6ca1\u9192\u900f\u522b\u5f00\u8dd1\n\u2022 \u5ba4\u5185\u8dd1\u6b65\u673a\u53ef\u4ee5\u5148 1-2 \u5206\u949f\u5feb\u8d70 + \u4e0a\u9762\u8fd9\u5957\u6838\u5fc3\u52a8\u4f5c 3 \u9009 2"
                    : "\u4e3a\u4ec0\u4e48\u8981\u62c9\u4f38:\u8dd1\u6b65\u662f\u4e0d\u505c\u7684\u79bb\u5fc3\u6536\u7f29(downhill \u66f4\u751a),\u808c\u8089\u7ea4\u7ef4\u6709\u5fae\u6495\u88c2\u3001\u4ee3\u8c22\u5e9f\u7269\u5806\u79ef\u3002\u8dd1\u5b8c\u4e0d\u62c9\u4f38,\u808c\u8089\u4f1a\u4ee5\u7f29\u77ed\u72b6\u6001\u6108\u5408 \u2014\u2014 \u4f60\u8d8a\u7ec3\u8d8a\u50f5,\u6b65\u5e45\u53d8\u5c0f\u3001\u9acb\u65e0\u6cd5\u5145\u5206\u4f38\u5c55\u3001\u819d\u76d6\u4ee3\u507f\u5403\u529b\u3002\n\n8 \u5206\u949f\u57fa\u7840\u62c9\u4f38(\u6bcf\u4e2a\u52a8\u4f5c 30 \u79d2,\u53cc\u4fa7\u5404\u505a\u4e00\u6b21):\n\n1. \u5c0f\u817f\u62c9\u4f38(\u5899) \u2014\u2014 \u5f13\u6b65\u524d\u811a\u8e29\u5899,\u540e\u817f\u8e6c\u76f4,30 \u79d2 \u00d7 \u53cc\u4fa7\n2. \u80a1\u56db\u5934\u808c\u62c9\u4f38 \u2014\u2014 \u5355\u817f\u7ad9,\u624b\u6293\u540c\u4fa7\u811a\u8e1d\u62c9\u5411\u81c0\u90e8\n3. \u8158\u7ef3\u808c\u62c9\u4f38 \u2014\u2014 \u5750\u5730\u5355\u817f\u4f38\u76f4,\u8eab\u4f53\u524d\u503e\u591f\u811a\u5c16(\u819d\u53ef\u5fae\u5f2f)\n4. \u9acb\u5c48\u808c(\u5f13\u6b65\u538b\u9acb) \u2014\u2014 \u540e\u817f\u819d\u76d6\u8dea\u5730,\u524d\u817f\u5c48\u819d 90\u00b0,\u9acb\u5411\u524d\u63a8\n5. \u81c0\u5927\u808c(4 \u5b57) \u2014\u2014 \u5e73\u8eba,\u4e00\u811a\u8e1d\u653e\u53e6\u4e00\u817f\u819d\u76d6,\u53cc\u624b\u62b1\u540e\u817f\u62c9\u5411\u80f8\n6. \u9ac2\u80eb\u675f \u2014\u2014 \u7ad9\u7acb\u4ea4\u53c9\u817f,\u8eab\u4f53\u5411\u4ea4\u53c9\u811a\u7684\u53cd\u65b9\u5411\u4fa7\u5f2f\n7. \u68a8\u72b6\u808c(\u5e73\u8eba\u626d\u8f6c) \u2014\u2014 \u5e73\u8eba\u5355\u817f\u5f2f\u66f2\u626d\u5230\u5bf9\u4fa7\u5730\u9762\n8. \u732b\u5f0f + \u5a74\u513f\u5f0f \u2014\u2014 \u6536\u5c3e\u653e\u677e\u8170\u80cc,\u547c\u5438 5 \u6b21\u6df1\u547c\u5438\n\n\u539f\u5219:\n\u2022 \u9759\u6001\u62c9\u4f38,\u6bcf\u4e2a\u59ff\u52bf\u4fdd\u6301 30 \u79d2(\u77ed\u4e86\u65e0\u6548),\u4e0d\u8981\u5f39\u9707\n\u2022 \u62c9\u5230\"\u8f7b\u5fae\u7d27\u7ef7\"\u5373\u53ef,\u4e0d\u8981\u75db \u2014\u2014 \u75db\u4e86\u8bf4\u660e\u62c9\u4f24\u800c\u4e0d\u662f\u62c9\u677e\n\u2022 \u8d81\u8fd8\u70ed\u4e4e\u62c9\u6548\u679c\u6700\u597d(\u8dd1\u5b8c 5 \u5206\u949f\u5185\u5f00\u59cb),\u51c9\u900f\u4e86\u518d\u62c9\u6548\u679c\u5dee\n\u2022 \u957f\u8ddd\u79bb/\u95f4\u6b47\u540e\u591a\u82b1 3-5 \u5206\u949f,\u65e5\u5e38 LSD 8 \u5206\u949f\u591f\n\u2022 \u5ba4\u5185\u8dd1\u6b65\u673a\u8dd1\u5b8c\u539f\u5730\u5c31\u53ef\u4ee5\u62c9,\u4e0d\u7528\u6362\u5730\u65b9";
        }
        // English texts are stored as plain literals.
        if ("en".equals(lang)) {
            return warmup
                    ? "Why warm up: if you start running from cold, your muscles, joints, heart and lungs have not yet ‘switched on’. There is not enough synovial fluid around the hips, knees and ankles, and ligaments are less elastic—this is the source of most running injuries, such as knee pain, Achilles tendinitis and iliotibial-band problems. Warming up raises heart rate smoothly from rest into the exercise range, increases body temperature by about 1°C, reduces muscle viscosity by 30% and speeds up neural recruitment.\n\nSuggested 5-minute routine (30 seconds per movement):\n\n1. Jog on the spot (60 seconds)—keep it slow, just raise your heart rate, with relaxed shoulders.\n2. High knees (30 seconds)—at a slow rhythm, lift knees to hip height to activate the iliopsoas.\n3. Butt kicks (30 seconds)—bring heels towards the buttocks to activate the quadriceps and hamstrings.\n4. Walking lunges (8 steps)—take long steps with the rear knee near the ground to open the hip flexors.\n5. Side squat steps (8 steps)—move sideways to activate the gluteus medius and help prevent knees collapsing inward.\n6. Arm swings and hip rotations (30 seconds)—make large arm circles and figure-8 hip movements.\n7. Dynamic leg stretches (5 per side)—single-leg squats and straight-leg swings.\n\nPrinciples:\n• Use dynamic rather than static stretching: static stretching before a run reduces explosive power by 5–10%.\n• A slight sweat and a heart rate of 100–110 are enough; do not turn the warm-up into a workout.\n• Add 2–3 minutes in winter or in the morning; do not start running before your body has fully woken up.\n• On an indoor treadmill, start with 1–2 minutes of brisk walking, then choose 2 of the core movements above out of 3."
                    : "Why stretch: running involves repeated eccentric contractions, especially downhill, creating small muscle-fibre tears and a build-up of metabolic waste. Without stretching after a run, muscles heal in a shortened state: training makes you stiffer, your stride gets shorter, your hips cannot extend fully and your knees have to compensate.\n\nBasic 8-minute stretching routine (30 seconds for each movement, once on each side):\n\n1. Calf stretch at a wall—take a lunge stance, place the front foot against the wall and straighten the rear leg; 30 seconds on each side.\n2. Quadriceps stretch—stand on one leg, hold the ankle on the same side and bring it towards the buttocks.\n3. Hamstring stretch—sit with one leg straight and lean towards the toes; a slight knee bend is allowed.\n4. Hip-flexor stretch in a lunge—kneel on the rear knee, bend the front knee to 90° and push the hips forward.\n5. Gluteus maximus figure-4 stretch—lie on your back, place one ankle on the opposite knee, clasp the rear thigh and pull it towards the chest.\n6. Iliotibial-band stretch—stand with legs crossed and bend sideways away from the crossed foot.\n7. Piriformis lying twist—lie on your back, bend one leg and rotate it towards the floor on the opposite side.\n8. Cat pose and child’s pose—finish by relaxing the lower back and taking 5 deep breaths.\n\nPrinciples:\n• Stretch statically, holding each position for 30 seconds; a shorter hold is ineffective. Do not bounce.\n• Stretch only to a mild feeling of tension, never pain—pain means strain rather than release.\n• Stretch while still warm, starting within 5 minutes after the run; stretching after cooling fully is less effective.\n• Add 3–5 minutes after a long or interval run; 8 minutes is enough after a regular LSD session.\n• After an indoor treadmill run, stretch where you are; there is no need to move elsewhere.";
        }
        if ("ja".equals(lang)) {
            return warmup
                    ? "\u30a6\u30a9\u30fc\u30e0\u30a2\u30c3\u30d7\u306e\u7406\u7531\uff1a\u4f53\u304c\u51b7\u3048\u305f\u307e\u307e\u8d70\u308a\u59cb\u3081\u308b\u3068\u3001\u7b4b\u8089\u30fb\u95a2\u7bc0\u30fb\u5fc3\u80ba\u306f\u307e\u3060\u300c\u8d77\u52d5\u300d\u3057\u3066\u3044\u307e\u305b\u3093\u3002\u80a1\u95a2\u7bc0\u30fb\u819d\u30fb\u8db3\u9996\u306e\u6ed1\u6db2\u304c\u5341\u5206\u3067\u306a\u304f\u3001\u9771\u5e2f\u306e\u5f3e\u529b\u6027\u3082\u4f4e\u3044\u72b6\u614b\u3067\u3059\u3002\u3053\u308c\u304c\u3001\u819d\u306e\u75db\u307f\u3001\u30a2\u30ad\u30ec\u30b9\u8171\u708e\u3001\u8178\u811b\u9771\u5e2f\u306e\u554f\u984c\u306a\u3069\u3001\u591a\u304f\u306e\u30e9\u30f3\u30cb\u30f3\u30b0\u969c\u5bb3\u306e\u539f\u56e0\u306b\u306a\u308a\u307e\u3059\u3002\u30a6\u30a9\u30fc\u30e0\u30a2\u30c3\u30d7\u3067\u306f\u5fc3\u62cd\u6570\u3092\u5b89\u9759\u6642\u304b\u3089\u904b\u52d5\u57df\u3078\u6ed1\u3089\u304b\u306b\u4e0a\u3052\u3001\u4f53\u6e29\u3092\u7d041\u00b0C\u9ad8\u3081\u3001\u7b4b\u8089\u306e\u7c98\u6027\u309230%\u4e0b\u3052\u3001\u795e\u7d4c\u306e\u52d5\u54e1\u3092\u901f\u3081\u307e\u3059\u3002\n\n\u304a\u3059\u3059\u3081\u306e5\u5206\u9593\u306e\u6d41\u308c\uff08\u5404\u52d5\u4f5c30\u79d2\uff09\uff1a\n\n1. \u305d\u306e\u5834\u3067\u3086\u3063\u304f\u308a\u30b8\u30e7\u30ae\u30f3\u30b0\uff0860\u79d2\uff09\u2014\u901f\u304f\u305b\u305a\u3001\u5fc3\u62cd\u6570\u304c\u4e0a\u304c\u308b\u7a0b\u5ea6\u306b\u3002\u80a9\u306f\u30ea\u30e9\u30c3\u30af\u30b9\u3057\u307e\u3059\u3002\n2. \u3082\u3082\u4e0a\u3052\uff0830\u79d2\uff09\u2014\u3086\u3063\u304f\u308a\u3068\u819d\u3092\u8170\u306e\u9ad8\u3055\u307e\u3067\u4e0a\u3052\u3001\u8178\u8170\u7b4b\u3092\u52d5\u304b\u3057\u307e\u3059\u3002\n3. \u304a\u5c3b\u3078\u306e\u304b\u304b\u3068\u4e0a\u3052\uff0830\u79d2\uff09\u2014\u304b\u304b\u3068\u3092\u304a\u5c3b\u306b\u8fd1\u3065\u3051\u3001\u5927\u817f\u56db\u982d\u7b4b\u3068\u30cf\u30e0\u30b9\u30c8\u30ea\u30f3\u30b0\u30b9\u3092\u52d5\u304b\u3057\u307e\u3059\u3002\n4. \u30a6\u30a9\u30fc\u30ad\u30f3\u30b0\u30e9\u30f3\u30b8\uff088\u6b69\uff09\u2014\u5927\u304d\u304f\u8e0f\u307f\u51fa\u3057\u3001\u5f8c\u308d\u306e\u819d\u3092\u5730\u9762\u306b\u8fd1\u3065\u3051\u3066\u80a1\u95a2\u7bc0\u5c48\u7b4b\u3092\u4f38\u3070\u3057\u307e\u3059\u3002\n5. \u30b5\u30a4\u30c9\u30b9\u30af\u30ef\u30c3\u30c8\u6b69\u884c\uff088\u6b69\uff09\u2014\u6a2a\u306b\u79fb\u52d5\u3057\u3066\u4e2d\u6bbf\u7b4b\u3092\u52d5\u304b\u3057\u3001\u819d\u306e\u5185\u5012\u308c\u3092\u9632\u304e\u307e\u3059\u3002\n6. \u8155\u56de\u3057\u3068\u8170\u56de\u3057\uff0830\u79d2\uff09\u2014\u8155\u3067\u5927\u304d\u306a\u5186\u3092\u63cf\u304d\u3001\u8170\u30928\u306e\u5b57\u306b\u56de\u3057\u307e\u3059\u3002\n7. \u52d5\u7684\u306a\u811a\u306e\u30b9\u30c8\u30ec\u30c3\u30c1\uff08\u5de6\u53f3\u54045\u56de\uff09\u2014\u7247\u811a\u30b9\u30af\u30ef\u30c3\u30c8\u3068\u3001\u819d\u3092\u4f38\u3070\u3057\u305f\u811a\u632f\u308a\u3092\u884c\u3044\u307e\u3059\u3002\n\n\u57fa\u672c\uff1a\n\u2022 \u9759\u7684\u3067\u306f\u306a\u304f\u52d5\u7684\u30b9\u30c8\u30ec\u30c3\u30c1\u3092\u884c\u3044\u307e\u3059\u3002\u8d70\u308b\u524d\u306e\u9759\u7684\u30b9\u30c8\u30ec\u30c3\u30c1\u306f\u77ac\u767a\u529b\u30925\u201310%\u4f4e\u4e0b\u3055\u305b\u307e\u3059\u3002\n\u2022 \u8efd\u304f\u6c57\u3092\u304b\u304d\u3001\u5fc3\u62cd\u6570\u304c100\u2013110\u306b\u306a\u308c\u3070\u5341\u5206\u3067\u3059\u3002\u30a6\u30a9\u30fc\u30e0\u30a2\u30c3\u30d7\u81ea\u4f53\u3092\u30c8\u30ec\u30fc\u30cb\u30f3\u30b0\u306b\u3057\u306a\u3044\u3067\u304f\u3060\u3055\u3044\u3002\n\u2022 \u51ac\u3084\u671d\u306f2\u20133\u5206\u8ffd\u52a0\u3057\u3001\u4f53\u304c\u5341\u5206\u306b\u76ee\u899a\u3081\u308b\u524d\u306b\u8d70\u308a\u59cb\u3081\u306a\u3044\u3088\u3046\u306b\u3057\u307e\u3059\u3002\n\u2022 \u5ba4\u5185\u306e\u30c8\u30ec\u30c3\u30c9\u30df\u30eb\u3067\u306f\u3001\u307e\u305a1\u20132\u5206\u901f\u6b69\u304d\u3057\u3001\u305d\u306e\u5f8c\u306f\u4e0a\u8a18\u306e\u4e3b\u8981\u52d5\u4f5c\u30923\u3064\u306e\u3046\u30612\u3064\u9078\u3093\u3067\u884c\u3048\u307e\u3059\u3002"
                    : "\u30b9\u30c8\u30ec\u30c3\u30c1\u306e\u7406\u7531\uff1a\u30e9\u30f3\u30cb\u30f3\u30b0\u3067\u306f\u4f38\u5f35\u6027\u53ce\u7e2e\u3092\u7e70\u308a\u8fd4\u3057\u3001\u7279\u306b\u4e0b\u308a\u3067\u306f\u305d\u306e\u8ca0\u62c5\u304c\u5927\u304d\u304f\u306a\u308a\u307e\u3059\u3002\u7b4b\u7dda\u7dad\u306b\u306f\u5c0f\u3055\u306a\u640d\u50b7\u304c\u751f\u3058\u3001\u4ee3\u8b1d\u306e\u8001\u5ec3\u7269\u304c\u84c4\u7a4d\u3057\u307e\u3059\u3002\u8d70\u3063\u305f\u5f8c\u306b\u30b9\u30c8\u30ec\u30c3\u30c1\u3092\u3057\u306a\u3044\u3068\u7b4b\u8089\u304c\u7e2e\u3093\u3060\u72b6\u614b\u3067\u4fee\u5fa9\u3055\u308c\u3001\u7df4\u7fd2\u3059\u308b\u307b\u3069\u786c\u304f\u306a\u308a\u3001\u6b69\u5e45\u304c\u5c0f\u3055\u304f\u306a\u308a\u3001\u80a1\u95a2\u7bc0\u3092\u5341\u5206\u306b\u4f38\u3070\u305b\u305a\u3001\u819d\u306b\u4ee3\u511f\u7684\u306a\u8ca0\u62c5\u304c\u304b\u304b\u308a\u307e\u3059\u3002\n\n\u57fa\u672c\u306e8\u5206\u9593\u30b9\u30c8\u30ec\u30c3\u30c1\uff08\u5404\u52d5\u4f5c30\u79d2\u3001\u5de6\u53f3\u305d\u308c\u305e\u308c\uff09\uff1a\n\n1. \u58c1\u3092\u4f7f\u3063\u305f\u3075\u304f\u3089\u306f\u304e\u306e\u30b9\u30c8\u30ec\u30c3\u30c1\u2014\u30e9\u30f3\u30b8\u306e\u59ff\u52e2\u3067\u524d\u8db3\u3092\u58c1\u306b\u5f53\u3066\u3001\u5f8c\u308d\u811a\u3092\u4f38\u3070\u3057\u307e\u3059\u3002\u5de6\u53f3\u540430\u79d2\u3002\n2. \u5927\u817f\u56db\u982d\u7b4b\u306e\u30b9\u30c8\u30ec\u30c3\u30c1\u2014\u7247\u811a\u3067\u7acb\u3061\u3001\u540c\u3058\u5074\u306e\u8db3\u9996\u3092\u6301\u3063\u3066\u304a\u5c3b\u306b\u8fd1\u3065\u3051\u307e\u3059\u3002\n3. \u30cf\u30e0\u30b9\u30c8\u30ea\u30f3\u30b0\u30b9\u306e\u30b9\u30c8\u30ec\u30c3\u30c1\u2014\u5e8a\u306b\u5ea7\u3063\u3066\u7247\u811a\u3092\u4f38\u3070\u3057\u3001\u3064\u307e\u5148\u306b\u5411\u304b\u3063\u3066\u4e0a\u4f53\u3092\u5012\u3057\u307e\u3059\u3002\u819d\u306f\u8efd\u304f\u66f2\u3052\u3066\u3082\u69cb\u3044\u307e\u305b\u3093\u3002\n4. \u80a1\u95a2\u7bc0\u5c48\u7b4b\u306e\u30b9\u30c8\u30ec\u30c3\u30c1\uff08\u30e9\u30f3\u30b8\uff09\u2014\u5f8c\u308d\u306e\u819d\u3092\u5e8a\u306b\u3064\u304d\u3001\u524d\u306e\u819d\u309290\u00b0\u306b\u66f2\u3052\u3001\u8170\u3092\u524d\u3078\u62bc\u3057\u307e\u3059\u3002\n5. \u5927\u6bbf\u7b4b\u306e4\u306e\u5b57\u30b9\u30c8\u30ec\u30c3\u30c1\u2014\u4ef0\u5411\u3051\u3067\u7247\u65b9\u306e\u8db3\u9996\u3092\u53cd\u5bfe\u306e\u819d\u306b\u4e57\u305b\u3001\u5f8c\u308d\u5074\u306e\u592a\u3082\u3082\u3092\u4e21\u624b\u3067\u62b1\u3048\u3066\u80f8\u306b\u8fd1\u3065\u3051\u307e\u3059\u3002\n6. \u8178\u811b\u9771\u5e2f\u306e\u30b9\u30c8\u30ec\u30c3\u30c1\u2014\u7acb\u3063\u3066\u811a\u3092\u4ea4\u5dee\u3055\u305b\u3001\u4ea4\u5dee\u3057\u305f\u8db3\u3068\u53cd\u5bfe\u5074\u3078\u4f53\u3092\u5012\u3057\u307e\u3059\u3002\n7. \u68a8\u72b6\u7b4b\u306e\u30b9\u30c8\u30ec\u30c3\u30c1\uff08\u4ef0\u5411\u3051\u306e\u3072\u306d\u308a\uff09\u2014\u4ef0\u5411\u3051\u3067\u7247\u811a\u3092\u66f2\u3052\u3001\u53cd\u5bfe\u5074\u306e\u5e8a\u3078\u3072\u306d\u308a\u307e\u3059\u3002\n8. \u732b\u306e\u30dd\u30fc\u30ba\u3068\u30c1\u30e3\u30a4\u30eb\u30c9\u30dd\u30fc\u30ba\u2014\u6700\u5f8c\u306b\u8170\u3068\u80cc\u4e2d\u3092\u7de9\u3081\u30015\u56de\u6df1\u547c\u5438\u3057\u307e\u3059\u3002\n\n\u57fa\u672c\uff1a\n\u2022 \u9759\u7684\u306b\u4f38\u3070\u3057\u3001\u5404\u59ff\u52e2\u309230\u79d2\u4fdd\u6301\u3057\u307e\u3059\u3002\u77ed\u3059\u304e\u308b\u3068\u52b9\u679c\u304c\u3042\u308a\u307e\u305b\u3093\u3002\u53cd\u52d5\u306f\u3064\u3051\u306a\u3044\u3067\u304f\u3060\u3055\u3044\u3002\n\u2022 \u8efd\u3044\u5f35\u308a\u3092\u611f\u3058\u308b\u7a0b\u5ea6\u306b\u3068\u3069\u3081\u3001\u75db\u307f\u3092\u51fa\u3055\u306a\u3044\u3067\u304f\u3060\u3055\u3044\u3002\u75db\u307f\u306f\u3001\u307b\u3050\u308c\u3066\u3044\u308b\u306e\u3067\u306f\u306a\u304f\u50b7\u3081\u3066\u3044\u308b\u30b5\u30a4\u30f3\u3067\u3059\u3002\n\u2022 \u6e29\u304b\u3044\u3046\u3061\u304c\u6700\u3082\u52b9\u679c\u7684\u3067\u3059\u3002\u8d70\u308a\u7d42\u3048\u30665\u5206\u4ee5\u5185\u306b\u59cb\u3081\u3001\u5b8c\u5168\u306b\u51b7\u3048\u3066\u304b\u3089\u3067\u306f\u52b9\u679c\u304c\u4e0b\u304c\u308a\u307e\u3059\u3002\n\u2022 \u9577\u8ddd\u96e2\u3084\u30a4\u30f3\u30bf\u30fc\u30d0\u30eb\u8d70\u306e\u5f8c\u306f3\u20135\u5206\u8ffd\u52a0\u3057\u307e\u3059\u3002\u666e\u6bb5\u306eLSD\u306a\u30898\u5206\u3067\u5341\u5206\u3067\u3059\u3002\n\u2022 \u5ba4\u5185\u306e\u30c8\u30ec\u30c3\u30c9\u30df\u30eb\u3092\u7d42\u3048\u305f\u5f8c\u306f\u3001\u305d\u306e\u5834\u3067\u4f38\u3070\u305b\u307e\u3059\u3002\u5834\u6240\u3092\u5909\u3048\u308b\u5fc5\u8981\u306f\u3042\u308a\u307e\u305b\u3093\u3002";
        }
        // French texts are stored as plain literals.
        if ("fr".equals(lang)) {
            return warmup
                    ? "Pourquoi s’échauffer : si vous commencez à courir à froid, les muscles, les articulations et le système cardiorespiratoire ne sont pas encore « démarrés ». Le liquide synovial autour des hanches, genoux et chevilles est insuffisant et les ligaments sont moins élastiques : c’est l’origine de la majorité des blessures de course, comme les douleurs au genou, la tendinite d’Achille ou les problèmes de bandelette ilio-tibiale. L’échauffement fait monter progressivement la fréquence cardiaque du repos à la zone d’exercice, augmente la température corporelle d’environ 1°C, réduit la viscosité musculaire de 30% et accélère le recrutement nerveux.\n\nRoutine conseillée de 5 minutes (30 secondes par mouvement) :\n\n1. Petit jogging sur place (60 secondes) — allez doucement, juste pour faire monter le cœur, épaules détendues.\n2. Montées de genoux (30 secondes) — à rythme lent, montez les genoux jusqu’aux hanches pour activer l’ilio-psoas.\n3. Talons-fesses (30 secondes) — rapprochez les talons des fesses pour activer quadriceps et ischio-jambiers.\n4. Fentes marchées (8 pas) — faites de grands pas, le genou arrière près du sol, pour ouvrir les fléchisseurs de hanche.\n5. Pas latéraux en squat (8 pas) — déplacez-vous de côté pour activer le moyen fessier et éviter que les genoux rentrent vers l’intérieur.\n6. Cercles de bras et rotations des hanches (30 secondes) — grands cercles avec les bras et mouvements en 8 avec les hanches.\n7. Étirements dynamiques des jambes (5 de chaque côté) — squats sur une jambe et balancements de jambe tendue.\n\nPrincipes :\n• Faites des étirements dynamiques, pas statiques : les étirements statiques avant la course réduisent la puissance explosive de 5–10%.\n• Une légère transpiration et une fréquence cardiaque de 100–110 suffisent ; ne transformez pas l’échauffement en séance d’entraînement.\n• Ajoutez 2–3 minutes en hiver ou le matin ; ne partez pas avant que le corps soit bien réveillé.\n• Sur tapis en intérieur, commencez par 1–2 minutes de marche rapide, puis choisissez 2 des 3 mouvements principaux ci-dessus."
                    : "Pourquoi s’étirer : la course répète les contractions excentriques, surtout en descente, ce qui crée des microlésions des fibres musculaires et une accumulation de déchets métaboliques. Sans étirements après la course, les muscles cicatrisent en position raccourcie : l’entraînement vous raidit, la foulée raccourcit, les hanches ne s’étendent plus complètement et les genoux doivent compenser.\n\nRoutine de base de 8 minutes (30 secondes par mouvement, une fois de chaque côté) :\n\n1. Étirement du mollet contre un mur — en fente, placez le pied avant contre le mur et tendez la jambe arrière ; 30 secondes de chaque côté.\n2. Étirement du quadriceps — en équilibre sur une jambe, saisissez la cheville du même côté et rapprochez-la des fesses.\n3. Étirement des ischio-jambiers — assis, une jambe tendue, penchez le buste vers les orteils ; le genou peut rester légèrement fléchi.\n4. Fléchisseurs de hanche en fente — posez le genou arrière au sol, pliez le genou avant à 90° et poussez les hanches vers l’avant.\n5. Grand fessier en « 4 » — allongé sur le dos, posez une cheville sur le genou opposé, saisissez la cuisse arrière et ramenez-la vers la poitrine.\n6. Bandelette ilio-tibiale — debout, croisez les jambes et inclinez le buste du côté opposé au pied croisé.\n7. Piriforme en torsion allongée — sur le dos, pliez une jambe et faites-la pivoter vers le sol du côté opposé.\n8. Posture du chat et posture de l’enfant — terminez en relâchant le bas du dos et en prenant 5 respirations profondes.\n\nPrincipes :\n• Faites des étirements statiques en tenant chaque position 30 secondes ; moins longtemps, ils sont inefficaces. Ne rebondissez pas.\n• Allez seulement jusqu’à une légère tension, sans douleur : la douleur signale une lésion plutôt qu’un relâchement.\n• Étirez-vous encore chaud, en commençant dans les 5 minutes après la course ; une fois totalement refroidi, l’effet est moindre.\n• Ajoutez 3–5 minutes après une sortie longue ou une séance d’intervalles ; 8 minutes suffisent après une séance LSD habituelle.\n• Après une course sur tapis en intérieur, vous pouvez vous étirer sur place, sans changer d’endroit.";
        }
        // An unsupported code throws rather than falling back to another language, so getGuideText
        // fails for warmup and stretch until a matching branch is added here.
        throw new IllegalStateException("supported_guide_language_required");
    }

    /**
     * Builds the short display name of an activity. treadmillSuffix asks for the indoor or
     * treadmill form, which applies only to ride and running activities.
     */
    public static String getActivityLabel(Context context, String activityKey, boolean treadmillSuffix) {
        Context localized = LanguageText.withAppLocale(context);
        RequestBuilder fixed = getFixedGuide(activityKey);
        if (fixed != null) {
            // Comparing by identity with WARMUP_STAGE works because getFixedGuide returns the
            // CoachHelpers constants themselves; any other fixed stage reads the stretch label.
            return isNonChineseLocale()
                    ? localized.getString(fixed == CoachHelpers.WARMUP_STAGE ? R.string.static_action_warmup : R.string.static_action_stretch)
                    : (String) fixed.label;
        }
        // The Chinese path leaves both the name and the suffix handling to
        // ActivityCatalog.describe.
        if (!isNonChineseLocale()) return ActivityCatalog.describe(activityKey, treadmillSuffix);
        // The switch uses the catalog entry's key rather than the raw argument, so the label
        // follows whatever entry findActivity resolves.
        ActivityType activity = ActivityCatalog.findActivity(activityKey);
        int resId;
        // Keys not listed fall back to the activity_warmup string.
        switch (activity.key) {
            case "easy": resId = R.string.activity_easy; break;
            case "easy_ride": resId = R.string.activity_easy_ride; break;
            case "free_ride": resId = R.string.activity_free_ride; break;
            case "recovery_ride": resId = R.string.activity_recovery_ride; break;
            case "free_mountaineering": resId = R.string.activity_free_mountaineering; break;
            case "free_hike": resId = R.string.activity_free_hike; break;
            case "free_trail": resId = R.string.activity_free_trail; break;
            case "free_citywalk": resId = R.string.activity_free_citywalk; break;
            case "indoor_row": resId = R.string.activity_indoor_row; break;
            case "free": resId = R.string.activity_free; break;
            case "interval": resId = R.string.activity_interval; break;
            case "lsd": resId = R.string.activity_lsd; break;
            case "slow_jog": resId = R.string.activity_slow_jog; break;
            case "fartlek": resId = R.string.activity_fartlek; break;
            default: resId = R.string.activity_warmup; break;
        }
        // base is the plain name; the branches below may wrap it in a format string.
        String base = localized.getString(resId);
        // Ride activities with the suffix flag format their base name into the indoor-ride
        // template. This check runs before the running check.
        if (treadmillSuffix && ActivityCatalog.isRideActivity(activity.key)) {
            return localized.getString(R.string.activity_label_ride_indoor_suffix, base);
        }
        // Running with the suffix flag: slow_jog has its own complete string with no placeholder,
        // and the other running keys pass base into the treadmill template. For example, interval
        // with the flag set becomes the treadmill template filled with the interval name.
        if (treadmillSuffix && ActivityCatalog.isRunning(activity.key)) {
            return "slow_jog".equals(activity.key)
                    ? localized.getString(R.string.activity_label_slow_jog_suffix)
                    : localized.getString(R.string.activity_label_treadmill_suffix, base);
        }
        // Without the flag, or for activities that are neither ride nor running, the plain name is
        // returned.
        return base;
    }

    /**
     * Shows the pacer settings bottom sheet for one schedule entry. onSaved is passed on to the
     * save listener, and Cancel only dismisses the sheet.
     */
    public static void showVirtualPacerDialog(
            Activity activity,
            String scheduleKey,
            String sportType,
            Runnable onSaved
    ) {
        // Only running and trail running support the pacer; for any other sport type the method
        // returns without showing anything.
        if (!"running".equals(sportType) && !"trail_running".equals(sportType)) return;
        // Trail running uses its own title and adds an extra note; the controls stay the same.
        boolean trailConfig = "trail_running".equals(sportType);
        // The config is loaded per schedule key and sport type, so each sport's settings are kept
        // apart.
        PacingConfig current = WorkoutAppointments.loadPacerConfig(activity, scheduleKey, sportType);
        // Converts 20dp to pixels with the screen density; at density 2.75, 20 × 2.75 = 55 px. It
        // is reused for padding, margins and corner radii below.
        int dp20 = Math.round(20f * activity.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable rootBg = new GradientDrawable();
        // The background colour is an ARGB literal with full alpha, so the sheet is opaque.
        rootBg.setColor(0xFF1B1B1B);
        float radius = 22f * activity.getResources().getDisplayMetrics().density;
        // The radii array holds x/y pairs for top-left, top-right, bottom-right and bottom-left,
        // so only the two top corners are rounded to 22dp.
        rootBg.setCornerRadii(new float[]{radius, radius, radius, radius, 0, 0, 0, 0});
        root.setBackground(rootBg);
        // Only the content scrolls; the button row is added to root outside the ScrollView, so it
        // stays visible.
        ScrollView scroll = new ScrollView(activity);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp20, dp20, dp20, dp20);
        TextView title = new TextView(activity);
        // The title is chosen by sport type and is localised like the other dialog strings.
        title.setText(trailConfig
                ? LanguageStrings.localize(LanguageText.app, "越野跑虚拟伴练设置")
                : LanguageStrings.localize(LanguageText.app, "虚拟伴练设置"));
        title.setTextColor(ColorResolver.getColor(activity, R.color.pm_text_primary));
        title.setTextSize(20f);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        content.addView(title);
        TextView note = new TextView(activity);
        // The trail note is appended to the base note, and for road running an empty string is
        // appended, so both cases form one paragraph.
        note.setText(LanguageStrings.localize(LanguageText.app, "伴练按活动时间与目标配速推算虚拟参照，不是真人或设备读数。仅在高精度手机定位有效时比较，定位失效时待命。")
                + (trailConfig ? LanguageStrings.localize(LanguageText.app, "越野跑独立设置，首次默认关闭。越野配速仅供参考，请按坡度、路面与体感调整，陡坡可快走，不追赶虚拟参照。") : ""));
        note.setTextColor(ColorResolver.getColor(activity, R.color.pm_text_secondary));
        note.setPadding(0, dp20 / 2, 0, dp20 / 2);
        content.addView(note);

        // Each mode option is pre-checked by comparing its code with the saved current.mode.
        RadioGroup modeGroup = new RadioGroup(activity);
        // The off label comes from a string resource, while the other two labels are Chinese
        // source strings that addRadioOption localises.
        final RadioButton offButton = addRadioOption(activity, modeGroup, LanguageText.withAppLocale(activity).getString(R.string.pacer_off), "off".equals(current.mode));
        final RadioButton manualButton = addRadioOption(activity, modeGroup, "按手填目标配速", "manual".equals(current.mode));
        final RadioButton historyButton = addRadioOption(activity, modeGroup, "跟随本人最近 5 次同类型有效户外高精度手机定位记录", "history".equals(current.mode));
        // getCheckedRadioButtonId returns -1 when no option matched, for example if the saved mode
        // is null or unknown; off is then checked so the group always has a selection.
        modeGroup.check(modeGroup.getCheckedRadioButtonId() == -1 ? offButton.getId() : modeGroup.getCheckedRadioButtonId());
        content.addView(modeGroup);

        final EditText manualPace = new EditText(activity);
        manualPace.setSingleLine(true);
        // Plain text input allows the colon in "m:ss", which a number-only keyboard would not
        // offer.
        manualPace.setInputType(InputType.TYPE_CLASS_TEXT);
        manualPace.setHint(LanguageStrings.localize(LanguageText.app, "基础配速，例如 5:30 / 公里"));
        manualPace.setTextColor(ColorResolver.getColor(activity, R.color.pm_text_primary));
        manualPace.setHintTextColor(ColorResolver.getColor(activity, R.color.pm_text_secondary_dim));
        // The saved pace is shown only between 120 and 1800 seconds, that is 2:00 to 30:00; 330 s
        // becomes "5:30". Locale.ROOT keeps the digits ASCII, and outside the range the field
        // stays empty with its hint.
        if (current.manualPaceSec >= 120 && current.manualPaceSec <= 1800) {
            manualPace.setText(String.format(Locale.ROOT, "%d:%02d", current.manualPaceSec / 60, current.manualPaceSec % 60));
        }
        content.addView(manualPace);

        TextView strengthTitle = new TextView(activity);
        strengthTitle.setText(LanguageStrings.localize(LanguageText.app, "伴练强度"));
        strengthTitle.setTextColor(ColorResolver.getColor(activity, R.color.pm_text_primary));
        strengthTitle.setPadding(0, dp20 / 2, 0, 0);
        content.addView(strengthTitle);
        // The three intensity options are laid out side by side.
        RadioGroup levelGroup = new RadioGroup(activity);
        levelGroup.setOrientation(LinearLayout.HORIZONTAL);
        // Intensity options are pre-checked from current.level in the same way as the mode
        // options.
        final RadioButton easyLevel = addRadioOption(activity, levelGroup, "轻松", "easy".equals(current.level));
        final RadioButton steadyLevel = addRadioOption(activity, levelGroup, "标准", "steady".equals(current.level));
        final RadioButton hardLevel = addRadioOption(activity, levelGroup, "进阶", "hard".equals(current.level));
        // With no matching level the group defaults to steady, the middle option.
        levelGroup.check(levelGroup.getCheckedRadioButtonId() == -1 ? steadyLevel.getId() : levelGroup.getCheckedRadioButtonId());
        content.addView(levelGroup);

        TextView strengthNote = new TextView(activity);
        // The note text describes the intensity levels; the text itself is localised through
        // LanguageStrings like the other labels.
        strengthNote.setText(LanguageStrings.localize(LanguageText.app, "轻松 / 标准 / 进阶分别按目标速度的 0.90 / 1.00 / 1.06 倍。没有有效本人历史时保持待命，不套用演示配速。跑中修改从下一次生效。"));
        strengthNote.setTextColor(ColorResolver.getColor(activity, R.color.pm_text_secondary_dim));
        strengthNote.setPadding(0, dp20 / 2, 0, dp20 / 2);
        content.addView(strengthNote);
        scroll.addView(content);
        // A height of 0 with weight 1 lets the scroll area take all the height that the button row
        // leaves.
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout buttonRow = new LinearLayout(activity);
        // Bottom padding is 40dp plus 20dp, which keeps the buttons above the bottom edge of the
        // sheet.
        buttonRow.setPadding(dp20, dp20 / 2, dp20, Math.round(40f * activity.getResources().getDisplayMetrics().density) + dp20);
        buttonRow.setGravity(Gravity.CENTER_VERTICAL);
        Button cancel = new Button(activity);
        cancel.setText(LanguageStrings.localize(LanguageText.app, "取消"));
        cancel.setTextColor(ColorResolver.getColor(activity, R.color.pm_text_primary));
        GradientDrawable cancelBg = new GradientDrawable();
        cancelBg.setColor(0xFF242424);
        cancelBg.setCornerRadius(dp20);
        cancelBg.setStroke(1, 0xFF555555);
        cancel.setBackground(cancelBg);
        Button save = new Button(activity);
        save.setText(LanguageStrings.localize(LanguageText.app, "保存设置"));
        // The Save text is opaque black on the accent background; Cancel keeps the primary text
        // colour.
        save.setTextColor(0xFF000000);
        int accent = ColorResolver.getColor(activity, R.color.pm_accent);
        GradientDrawable saveBg = new GradientDrawable();
        saveBg.setColor(accent);
        saveBg.setCornerRadius(dp20);
        save.setBackground(saveBg);
        // Width 0 with weight 1 makes Cancel share the row width with Save, and the right margin
        // keeps the two buttons apart.
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        cancelParams.rightMargin = dp20 / 2;
        buttonRow.addView(cancel, cancelParams);
        // Save is added through TextJoiner.addWeighted with width 0, wrap-content height and
        // weight 1, the same values Cancel uses.
        TextJoiner.addWeighted(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f, buttonRow, save);
        root.addView(buttonRow);

        // Material's BottomSheetDialog hosts the layout; it is created before the listeners
        // because both of them need it.
        com.google.android.material.bottomsheet.BottomSheetDialog dialog = new com.google.android.material.bottomsheet.BottomSheetDialog(activity);
        // Cancel only dismisses; nothing is written and onSaved is not passed to it.
        cancel.setOnClickListener(v -> dialog.dismiss());
        // The save listener receives the mode group with the manual and history buttons, the pace
        // field, the level group with the easy and hard buttons, and the activity, keys, dialog
        // and onSaved callback.
        save.setOnClickListener(new PacerSettingsSaveListener(modeGroup, manualButton, historyButton, manualPace,
                levelGroup, easyLevel, hardLevel, activity, scheduleKey, sportType, dialog, onSaved));
        // The sheet height is 60% of the screen's pixel height, rounded; on a 2400 px screen that
        // is 1440 px.
        dialog.setContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Math.round(activity.getResources().getDisplayMetrics().heightPixels * 0.60f)));
        dialog.show();
    }

    /**
     * Returns the display name of a sport type. In Chinese it uses ActivityTypes.tipFor; otherwise
     * it normalises the key first, so variant keys reach the same resource.
     */
    public static String getSportTypeName(Context context, String activityKey) {
        Context localized = LanguageText.withAppLocale(context);
        if (!isNonChineseLocale()) return ActivityTypes.tipFor(activityKey);
        String key = ActivityTypes.normalizeType(activityKey);
        int resId;
        // "running" and any unlisted type share sport_type_running.
        switch (key) {
            case "cycling": resId = R.string.sport_type_cycling; break;
            case "hiking": resId = R.string.sport_type_hiking; break;
            case "mountaineering": resId = R.string.sport_type_mountaineering; break;
            case "trail_running": resId = R.string.sport_type_trail_running; break;
            case "citywalk": resId = R.string.sport_type_citywalk; break;
            case "rowing": resId = R.string.sport_type_rowing; break;
            case "running":
            default: resId = R.string.sport_type_running; break;
        }
        return localized.getString(resId);
    }

    /** Returns the sport's start note in the app's language. */
    public static String startNote(Context context, String sportType) {
        // The locale tag of the given Context goes straight to ActivityTypes.coachingAdvice;
        // unlike the other methods there is no separate Chinese branch here.
        return ActivityTypes.coachingAdvice(sportType, LanguageText.getLocaleTag(context));
    }

    /**
     * Builds the short tip shown with an activity. It follows the same order as getActivityLabel:
     * fixed stages first, then the Chinese catalog, then string resources.
     */
    public static String getActivityTip(Context context, String activityKey, boolean treadmillSuffix) {
        Context localized = LanguageText.withAppLocale(context);
        RequestBuilder fixed = getFixedGuide(activityKey);
        if (fixed != null) {
            // As in getActivityLabel, the stage is compared by identity with WARMUP_STAGE to pick
            // the warmup tip or the stretch tip.
            return isNonChineseLocale()
                    ? localized.getString(fixed == CoachHelpers.WARMUP_STAGE ? R.string.static_action_warmup_tip : R.string.static_action_stretch_tip)
                    : (String) fixed.tip;
        }
        if (!isNonChineseLocale()) {
            // Chinese path: the subtitle of the treadmill entry under the same rule as
            // getGuideText (running, not slow_jog, flag set), and otherwise the entry found for
            // the key.
            return (treadmillSuffix && ActivityCatalog.isRunning(activityKey)
                    && !"slow_jog".equals(activityKey) ? ActivityCatalog.treadmill : ActivityCatalog.findActivity(activityKey)).subtitle;
        }
        int resId;
        // Running keys other than slow_jog with the flag set share a single treadmill tip;
        // slow_jog keeps its own.
        if (treadmillSuffix && ActivityCatalog.isRunning(activityKey) && !"slow_jog".equals(activityKey)) {
            resId = R.string.treadmill_pace_tip_suffix;
        } else {
            // A null key is mapped to an empty string so the switch cannot throw; it then falls to
            // activity_tip_empty, as any unlisted key does.
            switch (activityKey == null ? "" : activityKey) {
                case "easy": resId = R.string.activity_tip_easy; break;
                case "easy_ride": resId = R.string.activity_tip_easy_ride; break;
                case "free_ride": resId = R.string.activity_tip_free_ride; break;
                case "recovery_ride": resId = R.string.activity_tip_recovery_ride; break;
                case "free_mountaineering": resId = R.string.activity_tip_free_mountaineering; break;
                case "free_hike": resId = R.string.activity_tip_free_hike; break;
                case "free_trail": resId = R.string.activity_tip_free_trail; break;
                case "free_citywalk": resId = R.string.activity_tip_free_citywalk; break;
                case "indoor_row": resId = R.string.activity_tip_indoor_row; break;
                case "free": resId = R.string.activity_tip_free; break;
                case "interval": resId = R.string.activity_tip_interval; break;
                case "lsd": resId = R.string.activity_tip_lsd; break;
                case "slow_jog": resId = R.string.activity_tip_slow_jog; break;
                case "fartlek": resId = R.string.activity_tip_fartlek; break;
                default: resId = R.string.activity_tip_empty; break;
            }
        }
        // The chosen tip is read through the locale-wrapped context.
        return localized.getString(resId);
    }

}
