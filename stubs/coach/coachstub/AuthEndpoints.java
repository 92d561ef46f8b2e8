// Stand-in for the coach service's SMS sign-in: sends no SMS; the code it expects is written to the
// log ("[coach stand-in] SMS code for <phone>: <code>") or fixed by the setting -Dcoach.sms.code.
package coachstub;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

final class AuthEndpoints implements CoachStub.Endpoints {
    private static final SecureRandom random = new SecureRandom();
    /** Pending codes by phone; a code is used once. */
    private static final Map<String, String> codes = new HashMap<>();
    /** When the pending code of each phone was sent; another is sent only 30 s later. */
    private static final Map<String, Long> sentAt = new HashMap<>();
    /** Accounts by phone, tokens to accounts, and each account's token version (one per sign-in). */
    private static final Map<String, Long> accounts = new HashMap<>();
    private static final Map<String, Long> tokens = new HashMap<>();
    private static final Map<Long, Integer> tokenVersions = new HashMap<>();
    private static long lastUid;

    @Override
    public void register(Routes r) {
        r.post("/auth/sms-send", AuthEndpoints::send);
        r.post("/auth/sms-verify", AuthEndpoints::verify);
    }

    static Object send(Call c) throws Exception {
        String phone = c.json().optString("phone", "").trim();
        if (!phone.matches("\\+?[0-9]{6,15}")) throw Reply.fail(422, "invalid phone");
        String code = System.getProperty("coach.sms.code");
        if (code == null) code = String.format("%06d", random.nextInt(1_000_000));
        synchronized (AuthEndpoints.class) {
            long now = System.currentTimeMillis();
            Long last = sentAt.get(phone);
            if (last != null && now - last < 30_000L) {
                long wait = (30_000L - (now - last) + 999) / 1000;
                return Reply.error(429, "code already sent").header("Retry-After", String.valueOf(wait));
            }
            sentAt.put(phone, now);
            codes.put(phone, code);
        }
        CoachStub.log("SMS code for " + phone + ": " + code);
        return new JSONObject().put("sent", true).put("phone", phone);
    }

    static Object verify(Call c) throws Exception {
        JSONObject body = c.json();
        String phone = body.optString("phone", "").trim();
        String code = body.optString("code", "").trim();
        synchronized (AuthEndpoints.class) {
            String expected = codes.get(phone);
            if (code.isEmpty() || expected == null || !expected.equals(code)) throw Reply.fail(400, "invalid or expired code");
            codes.remove(phone);
            sentAt.remove(phone);
            Long uid = accounts.get(phone);
            boolean isNew = uid == null;
            if (isNew) {
                uid = ++lastUid;
                accounts.put(phone, uid);
                Store.putDoc(uid, "/me", new JSONObject().put("phone", phone));
            }
            String token = UUID.randomUUID().toString();
            tokens.put(token, uid);
            tokenVersions.merge(uid, 1, Integer::sum);
            return new JSONObject().put("token", token).put("user_id", uid).put("is_new", isNew);
        }
    }

    /**
     * Makes token a session of account uid (created with phone when new), as a finished sign-in
     * would: for tests and the start command that begin signed in.
     */
    static synchronized void seed(long uid, String token, String phone) throws Exception {
        if (!accounts.containsValue(uid)) {
            accounts.put(phone, uid);
            Store.putDoc(uid, "/me", new JSONObject().put("phone", phone));
        }
        lastUid = Math.max(lastUid, uid);
        tokens.put(token, uid);
        tokenVersions.merge(uid, 1, Integer::sum);
    }

    /** The account a token was issued to, or 0. */
    static synchronized long uidOf(String token) {
        Long uid = token == null ? null : tokens.get(token);
        return uid == null ? 0 : uid;
    }

    static synchronized int tokenVersion(long uid) {
        return tokenVersions.getOrDefault(uid, 0);
    }

    /** The code now expected for phone, or null; for the test starter. */
    static synchronized String pendingCode(String phone) {
        return codes.get(phone);
    }
}
