/*
 * Recognizes spoken Chinese lap and route commands with regular expressions and turns a captured
 * lap number into a result. The four command patterns must match the whole utterance and allow an
 * optional polite lead-in and trailing particle; the two lap patterns capture Arabic or Chinese
 * numerals in group 1. The remaining patterns are unanchored cue detectors for lap words,
 * discomfort, questions, negation and past tense. parseLapCount converts the captured number to a
 * value from 1 to 100 and returns an InviteSummary holding the command, the count and a localized
 * message.
 */
package app.route;

import com.example.relay_apk.ui.InviteSummary;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;

import java.util.Locale;
import java.util.regex.Pattern;

public abstract class VoiceLapCommands {
    public static final Pattern ADD_LAPS_PATTERN = Pattern.compile("^(?:(?:请(?:你)?(?:帮我)?|麻烦(?:你)?(?:帮我)?|帮我|我想(?:要)?|我要|我决定|现在)\\s*)?(?:再(?:加|跑|骑行|骑车|骑)|追加|增加|加)\\s*([0-9零〇一二两三四五六七八九十百]+)\\s*圈\\s*(?:吧|谢谢)?$");
    public static final Pattern SET_TOTAL_LAPS_PATTERN = Pattern.compile("^(?:(?:请(?:你)?(?:帮我)?|麻烦(?:你)?(?:帮我)?|帮我|我想(?:要)?|我要|我决定|现在)\\s*)?(?:总共(?:跑|骑行|骑车|骑)?|一共(?:跑|骑行|骑车|骑)?|改(?:为|成)|(?:把)?(?:目标|总)?圈数(?:改为|改成|设为|设置为))\\s*([0-9零〇一二两三四五六七八九十百]+)\\s*圈\\s*(?:吧|谢谢)?$");
    public static final Pattern REVERSE_PATTERN = Pattern.compile("^(?:(?:请(?:你)?(?:帮我)?|麻烦(?:你)?(?:帮我)?|帮我|我想(?:要)?|我要|我决定|现在)\\s*)?(?:折返|原路返回|沿原路返回|回到起点|返回起点|掉头返回)\\s*(?:吧|谢谢)?$");
    public static final Pattern RESUME_ROUTE_PATTERN = Pattern.compile("^(?:(?:请(?:你)?(?:帮我)?|麻烦(?:你)?(?:帮我)?|帮我|我想(?:要)?|我要|我决定|现在)\\s*)?(?:继续(?:沿|跟随)?原路线|恢复(?:沿)?原路线)\\s*(?:吧|谢谢)?$");
    public static final Pattern LAP_KEYWORD_PATTERN = Pattern.compile("圈|再跑|再加|追加|总共|折返|原路(?:返回|回)|回到起点|返回起点|原路线|掉头|往回");
    /**
     * Mixes Chinese terms with English fragments that are case-insensitive through the inline
     * (?i:...) group. Because the pattern is unanchored, a fragment such as dizz can match inside
     * a longer word like dizzy.
     */
    public static final Pattern DISCOMFORT_PATTERN = Pattern.compile("心率|心慌|心悸|胸|头晕|眩晕|恶心|呕吐|疼|痛|不适|难受|呼吸|喘|出血|发烧|疲劳|累|体力|(?i:heart\\s*rate|high\\s*hr|chest\\s*pain|dizz|breath|pain|unwell|tired)");
    public static final Pattern QUESTION_PATTERN = Pattern.compile("[?？]|吗|么|是否|能不能|可不可以|行不行|好不好|怎么|为什么|多少|几圈|是不是|如果|假如|要是|倘若|等会|等一下|以后|稍后|然后");
    public static final Pattern NEGATION_PATTERN = Pattern.compile("不|别|勿|无需|取消");
    public static final Pattern PAST_TENSE_PATTERN = Pattern.compile("刚才|刚刚|已经|昨天|上次|之前|曾经|(?:跑|骑|加|增加|折返|返回|改成)了|圈了|圈过");

    /**
     * Maps one Chinese numeral to 0 to 9, covering both zero forms and both two forms; 十, 百 and
     * any other character return -1.
     */
    public static int parseDigit(char value) {
        switch (value) {
            case '零':
            case '〇':
                return 0;
            case '一':
                return 1;
            case '二':
            case '两':
                return 2;
            case '三':
                return 3;
            case '四':
                return 4;
            case '五':
                return 5;
            case '六':
                return 6;
            case '七':
                return 7;
            case '八':
                return 8;
            case '九':
                return 9;
            default:
                return -1;
        }
    }

    public static InviteSummary parseLapCount(int command, String rawNumber) {
        int laps = -1;
        // Arabic numbers may have at most three digits and no leading zero, so 0 and 05 are
        // rejected, while 999 parses but then fails the range check.
        if (rawNumber.matches("[0-9]+")) {
            if (rawNumber.length() <= 3 && !rawNumber.startsWith("0")) {
                try {
                    laps = Integer.parseInt(rawNumber);
                } catch (NumberFormatException ignored) {
                }
            }
        } else if ("一百".equals(rawNumber)) {
            laps = 100;
        } else if (rawNumber.length() == 1 && rawNumber.charAt(0) != '十') {
            laps = parseDigit(rawNumber.charAt(0));
        } else {
            // Ten forms need exactly one 十, at index 0 or 1, with at most one digit after it. So 十
            // gives 10, 三十五 gives 35 and 一十五 gives 15, while 两十, 十两 and 十〇 are rejected.
            int tenIndex = rawNumber.indexOf('十');
            if (tenIndex >= 0
                    && rawNumber.lastIndexOf('十') == tenIndex
                    && tenIndex <= 1
                    && rawNumber.length() - tenIndex <= 2) {
                int tens = tenIndex == 0 ? 1 : parseDigit(rawNumber.charAt(0));
                if (tens >= 1 && !(tenIndex == 1 && rawNumber.charAt(0) == '两')) {
                    int ones = tenIndex == rawNumber.length() - 1
                            ? 0
                            : parseDigit(rawNumber.charAt(tenIndex + 1));
                    if (ones >= 0
                            && (ones != 0 || tenIndex == rawNumber.length() - 1)
                            && !(tenIndex < rawNumber.length() - 1
                            && rawNumber.charAt(tenIndex + 1) == '两')) {
                        laps = tens * 10 + ones;
                    }
                }
            }
        }
        // A failure returns command 6 with count 0 and a localized message. For valid counts,
        // command 2 selects the append message and any other command the set-total message.
        if (laps < 1 || laps > 100) {
            return new InviteSummary(6, 0, LanguageStrings.localize(LanguageText.app, "圈数请使用 1 到 100 的整数，并明确追加还是总圈数。"));
        }
        String request = command == 2 ? "请求在当前目标上追加 %1$d 圈。" : "请求将目标总圈数改为 %1$d 圈。";
        return new InviteSummary(command, laps, String.format(Locale.ROOT, LanguageStrings.localize(LanguageText.app, request), laps));
    }
}
