/*
 * Validates an update manifest JSON string and returns the qualerix release for the fixed
 * application id, or null. parseManifest checks the size and that the text holds exactly one
 * value. It then requires an object with exactly the keys schema_version and releases. Each
 * release goes through parseRelease, which demands an exact key set, bounded trimmed strings from
 * readString, and a download URL equal to one rebuilt from the other fields. Each rejection throws
 * IllegalArgumentException.
 */
package app.lock;

import app.session.JsonParser;
import app.workout.RequestGuard;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class UpdateManifestParser {
	public static final Pattern PACKAGE_PATTERN;
	public static final Pattern SHA256_PATTERN;
	public static final Pattern VERSION_PATTERN;
	public static final String[] REQUIRED_KEYS;

	static {
		// Needs at least two dot-separated segments that each start with a letter, so "app" fails
		// and "a.b1" passes.
		PACKAGE_PATTERN = Pattern.compile("[A-Za-z][A-Za-z0-9_]*(?:\\.[A-Za-z][A-Za-z0-9_]*)+");
		SHA256_PATTERN = Pattern.compile("[0-9a-fA-F]{64}");
		// Allows 1 to 64 characters starting with a letter or digit, for example "1.2.0-beta+3";
		// it allows no '/'.
		VERSION_PATTERN = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._+\\-]{0,63}");
		// The exact keys of a release; requireKeys also rejects extra keys by comparing counts.
		REQUIRED_KEYS = new String[]{"channel", "package_name", "version_code", "version_name", "download_url", "sha256", "certificate_sha256", "distribution"};
	}

	public static RequestGuard parseManifest(String manifest) {
		final String applicationId = "com.example.sportmaster";
		if (!PACKAGE_PATTERN.matcher(applicationId).matches()) {
			throw invalidManifest();
		}
		// Both the char count and the UTF-8 byte count are capped at 65536, because multi-byte
		// characters make the byte length the larger of the two.
		if (manifest.length() > 65536 || manifest.getBytes(StandardCharsets.UTF_8).length > 65536) {
			throw invalidManifest();
		}
		final JsonParser jsonParser = new JsonParser(manifest);
		jsonParser.skipWhitespace();
		jsonParser.skipValue(0);
		jsonParser.skipWhitespace();
		// Rejects the manifest unless the parser's position lands exactly at the end of the text
		// after the three calls above.
		if (jsonParser.position != manifest.length()) {
			throw invalidManifest();
		}
		try {
			final JSONObject jsonObject = new JSONObject(manifest);
			requireKeys(jsonObject, new String[]{"schema_version", "releases"});
			// schema_version must be an Integer or Long equal to 1; a string "1" or a double 1.0
			// fails inside parseVersionCode.
			if (parseVersionCode(jsonObject.get("schema_version")) != 1L) {
				throw invalidManifest();
			}
			final Object value2 = jsonObject.get("releases");
			if (!(value2 instanceof JSONArray)) {
				throw invalidManifest();
			}
			final JSONArray jsonArray = (JSONArray) value2;
			// More than 16 releases are rejected; an empty array leads to a null result.
			if (jsonArray.length() > 16) {
				throw invalidManifest();
			}
			// b records that a matching release was seen, even one that is then not kept.
			boolean b = false;
			RequestGuard parseRelease = null;
			for (int i = 0; i < jsonArray.length(); ++i) {
				final Object value3 = jsonArray.get(i);
				if (!(value3 instanceof JSONObject)) {
					throw invalidManifest();
				}
				final RequestGuard parseRelease2 = parseRelease((JSONObject) value3);
				// Only a qualerix release for this package counts. A second such release rejects the
				// whole manifest.
				if ("qualerix".equals(parseRelease2.sessionId) && applicationId.equals(parseRelease2.machine)) {
					if (b) {
						throw invalidManifest();
					}
					b = true;
					// Only a matching release whose version code exceeds 184 is returned;
					// otherwise the result stays null, though the release still counts as seen.
					if (parseRelease2.stampMillis > 184L) {
						parseRelease = parseRelease2;
					}
				}
			}
			return parseRelease;
		} catch (JSONException e) {
			// org.json errors are rethrown as IllegalArgumentException with the same message,
			// keeping the cause.
			throw new IllegalArgumentException("Invalid update manifest", e);
		}
	}

	/**
	 * Returns rather than throws, so callers write throw invalidManifest() and the compiler sees
	 * that the branch ends.
	 */
	public static IllegalArgumentException invalidManifest() {
		return new IllegalArgumentException("Invalid update manifest");
	}

	public static long parseVersionCode(final Object o) {
		// Only boxed Integer and Long pass, so 3.0 or "3" is rejected; zero and negative values
		// are rejected below.
		if (!(o instanceof Integer) && !(o instanceof Long)) {
			throw invalidManifest();
		}
		final long longValue = ((Number) o).longValue();
		if (longValue <= 0L) {
			throw invalidManifest();
		}
		return longValue;
	}

	public static RequestGuard parseRelease(final JSONObject jsonObject) throws JSONException {
		requireKeys(jsonObject, UpdateManifestParser.REQUIRED_KEYS);
		final String string = readString(jsonObject, "channel", 16);
		if (!"qualerix".equals(string) && !"play".equals(string) && !"global".equals(string)) {
			throw invalidManifest();
		}
		final String string2 = readString(jsonObject, "package_name", 255);
		if (string2.length() > 255 || !UpdateManifestParser.PACKAGE_PATTERN.matcher(string2).matches()) {
			throw invalidManifest();
		}
		final long versionCode = parseVersionCode(jsonObject.get("version_code"));
		final String string3 = readString(jsonObject, "version_name", 64);
		final String string4 = readString(jsonObject, "download_url", 1024);
		final String string5 = readString(jsonObject, "distribution", 16);
		// For direct distribution, the URL must equal the path built from version_name and
		// channel; version 2.1 on channel global gives
		// .../2.1/SportMaster-v2.1-global-release.apk.
		if ("direct".equals(string5)) {
			// The version name is matched first, so the text spliced into the URL cannot contain
			// '/' or other characters outside the pattern.
			if (!UpdateManifestParser.VERSION_PATTERN.matcher(string3).matches()) {
				throw invalidManifest();
			}
			final String string6 = "https://sportmaster.example/downloads/sport-master/" + string3 + "/SportMaster-v" + string3 + "-" + string + "-release.apk";
			if (!string6.equals(string4)) {
				throw invalidManifest();
			}
		} else {
			// Any distribution other than direct or play is rejected.
			if (!"play".equals(string5)) {
				throw invalidManifest();
			}
			// qualerix may not use play, and the URL must be exactly the store page for package_name.
			if ("qualerix".equals(string) || !"https://play.google.com/store/apps/details?id=".concat(string2).equals(string4)) {
				throw invalidManifest();
			}
		}
		final String lowerCase = readString(jsonObject, "sha256", 64);
		final String lowerCase2 = readString(jsonObject, "certificate_sha256", 64);
		// Both hashes must be exactly 64 hex digits, in either letter case.
		if (!UpdateManifestParser.SHA256_PATTERN.matcher(lowerCase).matches() || !UpdateManifestParser.SHA256_PATTERN.matcher(lowerCase2).matches()) {
			throw invalidManifest();
		}
		lowerCase.toLowerCase(Locale.ROOT);
		lowerCase2.toLowerCase(Locale.ROOT);
		// Fields go under RequestGuard names: sessionId holds the channel, machine the package,
		// stampMillis the version code, epoch the version name, nonce the URL and payload the
		// distribution; the hashes are not stored.
		final RequestGuard requestGuard = new RequestGuard();
		requestGuard.sessionId = string;
		requestGuard.machine = string2;
		requestGuard.stampMillis = versionCode;
		requestGuard.epoch = string3;
		requestGuard.nonce = string4;
		requestGuard.payload = string5;
		return requestGuard;
	}

	public static void requireKeys(final JSONObject jsonObject, final String[] array) {
		// Comparing sizes first means an extra key fails even when every required key is present.
		if (jsonObject.length() != array.length) {
			throw invalidManifest();
		}
		for (final String name : array) {
			if (!jsonObject.has(name)) {
				throw invalidManifest();
			}
		}
	}

	public static String readString(final JSONObject jsonObject, final String s, final int n) throws JSONException {
		final Object value = jsonObject.get(s);
		if (!(value instanceof String)) {
			throw invalidManifest();
		}
		final String s2 = (String) value;
		// Rejects empty strings, strings longer than n, and strings with leading or trailing
		// whitespace or control characters as trim defines them.
		if (s2.isEmpty() || s2.length() > n || !s2.equals(s2.trim())) {
			throw invalidManifest();
		}
		for (int i = 0; i < s2.length(); ++i) {
			// This also catches control characters inside the string, such as a tab between words,
			// which trim leaves alone.
			if (Character.isISOControl(s2.charAt(i))) {
				throw invalidManifest();
			}
		}
		return s2;
	}
}
