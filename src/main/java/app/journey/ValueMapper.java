/*
 * A Function whose behaviour is fixed by kind at construction. Some kinds pull a key, id, name or
 * date out of the input, and some convert a string. Others ignore the input and return a new empty
 * collection or plain Object, which suits computeIfAbsent factories such as JourneyCache's
 * per-directory locks.
 */
package app.journey;

import app.i18n.LanguageText;
import app.plan.PlanSession;
import app.jalvenor.JalvenorSummary;
import app.route.City;
import app.route.Region;
import app.route.RouteSummary;
import app.route.SportType;
import app.ui4.LabelHolder;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.function.Function;

/**
 * Shared mapping function.
 *
 * <p>{@code kind} selects which mapping runs.</p>
 */
public final class ValueMapper implements Function {

    public final int kind;

    public ValueMapper(int kind) {
        this.kind = kind;
    }

    @Override
    public Object apply(Object value) {
        switch (kind) {
            // Kinds 0, 2, 10, 11 and 13 ignore the input and return a new Object on each call;
            // JourneyCache.lockFor uses kind 0 to create lock objects.
            case 0:
                return new Object();
            case 1:
                return ((JourneyRecord) value).key;
            case 2:
                return new Object();
            case 3:
                return ((JourneyMediaItem) value).mediaKey;
            case 4:
                return ((RouteSummary) value).id;
            case 5:
                return ((RouteSummary) value).name;
            case 6:
                return SportType.sportLabel((String) value);
            case 7:
                return ((RouteSummary) value).name;
            case 8:
                return new ArrayList<>();
            case 9:
                return new HashSet<>();
            case 10:
                return new Object();
            case 11:
                return new Object();
            case 12:
                return LanguageText.toLanguageCode((String) value);
            case 13:
                return new Object();
            case 14:
                return ((JalvenorSummary) value).id;
            case 15:
                return new ArrayList<>();
            case 16:
                return new LabelHolder();
            case 17:
                return ((PlanSession) value).planDate;
            case 18:
                return ((City) value).name;
            // A city whose scope is 'province' gets a provincial-range suffix joined to its name;
            // any other scope returns the plain name.
            case 19: {
                City province = (City) value;
                return "province".equals(province.scope)
                        ? TextJoiner.join(province.name, "（省级范围）")
                        : province.name;
            }
            // Any kind that is negative or above 19 returns a new ArrayDeque.
            default:
                return new ArrayDeque<>();
        }
    }
}
