/*
 * Checks raw disclosure strings and keeps the ones it accepts in an unmodifiable map keyed by
 * DisclosureItem. The constructor walks the items in ordinal order and trims each slot. It drops a
 * slot when it is blank or when any content check fails. The public patterns are the format rules
 * for the operator name and the two filing numbers.
 */
package app.disclosure;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.regex.Pattern;

public final class DisclosureValidator {

	/**
	 * The whole value must match: one to four CJK ideographs, a literal ICP, one fixed escaped
	 * character, 6 to 14 digits and another fixed character. An optional dash with 1 to 6 digits
	 * may follow.
	 */
	public static final Pattern ICP_FILING_PATTERN = Pattern.compile("[\\u4e00-\\u9fff]{1,4}ICP\u5907[0-9]{6,14}\u53f7(?:-[0-9]{1,6})?");

	/**
	 * Same shape as the site pattern, except that the dash suffix is required and must end in a
	 * literal A.
	 */
	public static final Pattern ICP_FILING_A_PATTERN = Pattern.compile("[\\u4e00-\\u9fff]{1,4}ICP\u5907[0-9]{6,14}\u53f7-[0-9]{1,6}A");

	public static final Pattern CHINESE_CHAR_PATTERN = Pattern.compile("[\\u4e00-\\u9fff]");

	public final Map<DisclosureItem, String> entries;

	/**
	 * Reads one value per item, indexed by the item's ordinal, and keeps only the
	 * values that are neither blank, placeholders, markup nor malformed filing numbers.
	 */
	public DisclosureValidator(String[] values) {
		EnumMap<DisclosureItem, String> accepted = new EnumMap<>(DisclosureItem.class);
		EnumSet<DisclosureItem> missing = EnumSet.noneOf(DisclosureItem.class);
		EnumSet<DisclosureItem> invalid = EnumSet.noneOf(DisclosureItem.class);
		for (DisclosureItem item : DisclosureItem.values()) {
			// values needs at least one slot per item, or this throws
			// ArrayIndexOutOfBoundsException. A null slot counts as missing, just like an empty
			// one.
			String raw = values[item.ordinal()];
			String value = raw == null ? "" : raw.trim();
			if (value.isEmpty()) {
				missing.add(item);
				continue;
			}
			boolean valid = value.length() <= 160 && value.indexOf('<') < 0 && value.indexOf('>') < 0
					&& !value.contains("\u3010") && !value.contains("\u3011");
			for (int i = 0; valid && i < value.length(); i++) {
				if (Character.isISOControl(value.charAt(i))) {
					valid = false;
				}
			}
			valid = valid
					&& !value.equalsIgnoreCase("TBD") && !value.equalsIgnoreCase("TODO")
					&& !value.equals("\u5f85\u586b\u5199") && !value.equals("\u5f85\u6838\u5b9e")
					&& !value.equals("\u672a\u914d\u7f6e")
					&& (item != DisclosureItem.OPERATOR || CHINESE_CHAR_PATTERN.matcher(value).find())
					&& (item != DisclosureItem.WEBSITE_ICP || ICP_FILING_PATTERN.matcher(value).matches())
					&& (item != DisclosureItem.APP_FILING || ICP_FILING_A_PATTERN.matcher(value).matches());
			if (valid) {
				accepted.put(item, value);
			} else {
				invalid.add(item);
			}
		}
		entries = Collections.unmodifiableMap(accepted);
		Collections.unmodifiableSet(missing);
		Collections.unmodifiableSet(invalid);
	}
}
