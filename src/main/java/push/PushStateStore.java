/*
 * Holds the device's remote push state in a private SharedPreferences file and checks
 * registrations against the signed-in account before use. createRegistration reuses or mints the
 * installation id and secret, and bumps the generation when the owner, epoch or token hash
 * changes. storeBinding then saves the server's binding id, but only if the server echoes that
 * same installation, generation and epoch. loadRegistration and bindingMatches rebuild and
 * revalidate a registration later, and markShown deduplicates displayed messages by nonce. The
 * static LOCK serialises access across every instance, and RemotePushManager takes the same lock
 * to read or edit these preferences directly.
 */
package push;

import app.plan.RequestCallback;
import app.plan.TrainingPlanUtils;
import app.session.Account;
import app.session.SessionManager;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

public final class PushStateStore {
    /**
     * Static, so that separate PushStateStore objects over the same preferences file share one
     * lock.
     */
    public static final Object LOCK = new Object();
    public final SharedPreferences prefs;
    public final SessionManager tokenProvider;

    public PushStateStore(Context context) {
        Context appContext = context.getApplicationContext();
        tokenProvider = new SessionManager(appContext);
        prefs = appContext.getSharedPreferences("fpsr_remote_push", Context.MODE_PRIVATE);
    }

    /**
     * Draws the given number of bytes from SecureRandom and renders each one as two lowercase hex
     * digits, so 16 bytes give a 32-character string. Locale.ROOT keeps the output independent of
     * the device locale.
     */
    public static String randomHex(int bytes) {
        byte[] value = new byte[bytes];
        new SecureRandom().nextBytes(value);
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            builder.append(String.format(Locale.ROOT, "%02x", value[i] & 0xff));
        }
        return builder.toString();
    }

    /**
     * Accepts the server reply only while the registration is still current and the reply echoes
     * its label, stamp and extra, is enabled, and carries a 32-hex-digit binding id. A missing
     * generation reads as -1 and so fails the comparison. Returns whether the commit succeeded.
     */
    public final boolean storeBinding(RequestCallback registration, JSONObject body) {
        synchronized (LOCK) {
            if (!isCurrent(registration)
                    || !body.optString("installation_id").equals(registration.label)
                    || body.optLong("generation", -1L) != registration.stamp
                    || !body.optString("client_epoch").equals(registration.extra)
                    || !body.optBoolean("enabled")
                    || !body.optString("binding_id").matches("[a-f0-9]{32}")) {
                return false;
            }
            return prefs.edit()
                    .putString("binding", body.optString("binding_id"))
                    .commit();
        }
    }

    /**
     * Rebuilds the stored registration for the signed-in account. Returns null when push is not
     * wanted, when the stored owner or epoch belongs to someone else, or when no valid binding id
     * has been saved yet. An unbound registration is therefore never returned from here.
     */
    public final RequestCallback loadRegistration() {
        synchronized (LOCK) {
            Account current = Account.current(tokenProvider);
            if (current == null
                    || !isWanted()
                    || prefs.getLong("owner", 0L) != current.id
                    || !current.epoch.equals(prefs.getString("epoch", ""))) {
                return null;
            }
            String binding = prefs.getString("binding", "");
            return binding.matches("[a-f0-9]{32}")
                    ? new RequestCallback(
                            current,
                            prefs.getString("installation", ""),
                            prefs.getString("secret", ""),
                            prefs.getLong("generation", 0L),
                            binding)
                    : null;
        }
    }

    /**
     * Records a notification nonce as shown and returns true only the first time it is seen within
     * two hours. Entries older than 7,200,000 ms before now are pruned first. A repeated nonce, a
     * map already holding 512 live entries, or any JSON error yields false.
     */
    public final boolean markShown(RequestCallback registration, String nonce) {
        // Read before waiting on the lock, so the age cutoff and the stored time both use the
        // moment of the call.
        long now = System.currentTimeMillis();
        synchronized (LOCK) {
            if (!bindingMatches(registration)
                    || nonce == null
                    || !nonce.matches("[a-f0-9]{32}")) {
                return false;
            }
            try {
                // 先清理两小时前的记录，再登记本次 nonce。
                JSONObject shown = new JSONObject(prefs.getString("shown_v1", "{}"));
                Iterator<String> keys = shown.keys();
                ArrayList<String> old = new ArrayList<>();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (shown.getLong(key) < now - 2L * 60L * 60L * 1000L) {
                        old.add(key);
                    }
                }
                for (String key : old) {
                    shown.remove(key);
                }
                // The 512 cap bounds the stored JSON; once the map is full, new nonces fail until
                // older ones age out.
                if (shown.has(nonce) || shown.length() >= 512) {
                    return false;
                }
                shown.put(nonce, now);
                return prefs.edit().putString("shown_v1", shown.toString()).commit();
            } catch (Exception ignored) {
                return false;
            }
        }
    }

    /**
     * Also requires the registration's owner field to equal the saved binding, so a registration
     * whose owner differs from the latest stored binding fails.
     */
    public final boolean bindingMatches(RequestCallback registration) {
        synchronized (LOCK) {
            return isCurrent(registration)
                    && registration.owner.equals(prefs.getString("binding", ""));
        }
    }

    /**
     * Callers in this class invoke this while holding LOCK. A registration is current only while
     * its account is active, push is wanted, and the stored generation, owner id and epoch equal
     * its stamp, its account id and its extra.
     */
    public final boolean isCurrent(RequestCallback registration) {
        if (registration == null || !isWanted()) {
            return false;
        }
        Account current = (Account) registration.target;
        return current.isActive(tokenProvider)
                && prefs.getLong("generation", -1L) == registration.stamp
                && prefs.getLong("owner", 0L) == current.id
                && registration.extra.equals(prefs.getString("epoch", ""));
    }

    /**
     * Returns null without writing anything when push is not wanted or the account is inactive.
     * The token is stored only as the hex output of TrainingPlanUtils.sha256Hex. A different
     * owner, epoch or hash increments the generation and drops the old binding and shown-nonce
     * history. For example, if the stored generation is 4, the same account and token keep it at
     * 4, while a changed token makes it 5.
     */
    public final RequestCallback createRegistration(Account account, String token) {
        synchronized (LOCK) {
            if (!isWanted() || !account.isActive(tokenProvider)) {
                return null;
            }
            String installationId = prefs.getString("installation", null);
            String secret = prefs.getString("secret", null);
            // An existing installation id and secret survive owner changes; only a missing value
            // is generated, from 16 and 32 random bytes respectively.
            if (installationId == null) {
                installationId = randomHex(16);
            }
            if (secret == null) {
                secret = randomHex(32);
            }
            String tokenHash = TrainingPlanUtils.sha256Hex(token);
            long generation = prefs.getLong("generation", 0L);
            boolean sameOwner =
                    prefs.getLong("owner", 0L) == account.id
                            && account.epoch.equals(prefs.getString("epoch", ""))
                            && tokenHash.equals(prefs.getString("provider_hash", ""));
            if (!sameOwner) {
                // A fresh store reads generation 0, so the first registration becomes 1 and passes
                // the range check below.
                generation++;
            }
            // 代次须在 JavaScript 可精确表示的整数范围内。
            if (generation < 1 || generation > 9_007_199_254_740_991L) {
                throw new IllegalStateException("push_generation_unavailable");
            }

            SharedPreferences.Editor editor = prefs.edit()
                    .putString("installation", installationId)
                    .putString("secret", secret)
                    .putLong("generation", generation)
                    .putLong("owner", account.id)
                    .putString("epoch", account.epoch)
                    .putString("provider_hash", tokenHash);
            if (!sameOwner) {
                editor.remove("binding").remove("shown_v1");
            }
            // 状态必须同步落盘，失败时抛出异常。
            if (!editor.commit()) {
                throw new IllegalStateException("push_state_unavailable");
            }
            // For a new owner the binding was just removed, so this carries the empty default
            // until storeBinding saves one.
            return new RequestCallback(
                    account, installationId, secret, generation, prefs.getString("binding", ""));
        }
    }

    /**
     * Saves a server status check only if the body has provider "fcm", boolean configured and
     * send_enabled fields, and provider_acceptance_is_delivery exactly false. The owner id and
     * epoch stored alongside let readers ignore the status after an account switch.
     */
    public final boolean saveStatus(Account account, JSONObject body, long checkedAt) {
        synchronized (LOCK) {
            if (account == null
                    || !account.isActive(tokenProvider)
                    || checkedAt <= 0L
                    || !"fcm".equals(body.opt("provider"))
                    || !(body.opt("configured") instanceof Boolean)
                    || !(body.opt("send_enabled") instanceof Boolean)
                    || !Boolean.FALSE.equals(body.opt("provider_acceptance_is_delivery"))) {
                return false;
            }
            return prefs.edit()
                    .putLong("status_owner", account.id)
                    .putString("status_epoch", account.epoch)
                    .putLong("status_checked_at", checkedAt)
                    .putBoolean("server_configured", body.optBoolean("configured"))
                    .putBoolean("server_send_enabled", body.optBoolean("send_enabled"))
                    .commit();
        }
    }

    /**
     * Defaults to false, so push stays off until wanted is written as true.
     */
    public final boolean isWanted() {
        synchronized (LOCK) {
            return prefs.getBoolean("wanted", false);
        }
    }
}
