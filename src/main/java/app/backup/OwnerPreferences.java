/*
 * Keeps the app's local preference files separate per user. Each of the nine logical names maps to
 * a file per owner, named "owner_v1_<name>_<owner>". Before a scoped file is handed out,
 * migrateLegacyPreferences copies each legacy unscoped file once into the scoped file of the owner
 * it was first assigned to, recording both the assignment and the completion in a migration-state
 * file. getScopedPreferences picks the current user, or "signed_out", and wraps the result in a
 * PreferencesProxyHandler proxy so that writes go through its commit handling. forOwner opens a
 * file for an explicit owner without migrating and without the proxy.
 */
package app.backup;

import android.content.Context;
import android.content.SharedPreferences;

import app.achievements.AppSupport;
import app.session.SessionManager;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class OwnerPreferences {
    /**
     * Only these names can be scoped; any other name throws in openScopedPreferences.
     */
    public static final List<String> SCOPED_PREF_NAMES = Collections.unmodifiableList(Arrays.asList("fpsr_shoes", "fpsr_workouts", "fpsr_theme", "fpsr_newbie", "fpsr_achievements", "fpsr_settings", "fpsr_metronome", "fpsr_indoor_trainer", "fpsr_indoor_rower"));
    /** The per-owner buckets as the local backup names them. */
    public static final List<String> BUCKETS = SCOPED_PREF_NAMES;

    /**
     * Migration runs first so the scoped file already holds any legacy values. Handler kind 0
     * makes the proxy return an editor proxy from edit().
     */
    public static SharedPreferences getScopedPreferences(final Context context, final String name) {
        migrateLegacyPreferences(context);
        String ownerUserKey;
        if ((ownerUserKey = AppSupport.currentUserKey(new SessionManager(context))) == null) {
            ownerUserKey = "signed_out";
        }
        return (SharedPreferences)Proxy.newProxyInstance(SharedPreferences.class.getClassLoader(), new Class[] { SharedPreferences.class }, new PreferencesProxyHandler(0, openScopedPreferences(context, name, ownerUserKey)));
    }

    public static SharedPreferences forOwner(final Context context, final String name, final String owner) {
        return openScopedPreferences(context, name, owner);
    }

    /**
     * Accepts only known names and owners that are a guest or local key, "signed_out" or
     * "legacy_unclaimed". Colons in the owner become underscores, so name "fpsr_theme" with owner
     * "signed_out" opens "owner_v1_fpsr_theme_signed_out" in private mode.
     */
    public static SharedPreferences openScopedPreferences(final Context context, final String name, final String owner) {
        if (!OwnerPreferences.SCOPED_PREF_NAMES.contains(name) || (!AppSupport.isGuestOrLocalUser(owner) && !"signed_out".equals(owner) && !"legacy_unclaimed".equals(owner))) {
            throw new IllegalArgumentException("invalid local preference scope");
        }
        return context.getApplicationContext().getSharedPreferences("owner_v1_" + name + "_" + owner.replace(':', '_'), 0);
    }

    public static void prepare(final Context context) {
        migrateLegacyPreferences(context);
    }

    /**
     * Synchronized so that concurrent callers cannot assign or copy the same legacy file twice.
     */
    public static synchronized void migrateLegacyPreferences(final Context context) {
        final SharedPreferences migrationState = context.getSharedPreferences("sport_master_owner_preferences_migration_v1", 0);
        String currentOwner = AppSupport.currentUserKey(new SessionManager(context));
        if (currentOwner == null) {
            currentOwner = "legacy_unclaimed";
        }
        for (final String name : SCOPED_PREF_NAMES) {
            String owner = migrationState.getString(name, null);
            // An unassigned legacy file is given to the current owner
            if (owner == null) {
                // The assignment is committed before any copying, so a later run under a different
                // user still migrates into the first owner's file.
                if (!migrationState.edit().putString(name, currentOwner).commit()) {
                    throw new IllegalStateException("cannot assign legacy preferences");
                }
                owner = currentOwner;
            }
            // The per-name done flag makes each copy happen at most once, even across restarts.
            if (migrationState.getBoolean(name + ":done", false)) {
                continue;
            }
            final SharedPreferences legacy = context.getSharedPreferences(name, 0);
            final SharedPreferences scoped = openScopedPreferences(context, name, owner);
            final SharedPreferences.Editor editor = scoped.edit();
            // Values already present in the scoped file are kept
            for (final Map.Entry<String, ?> entry : legacy.getAll().entrySet()) {
                if (!scoped.contains(entry.getKey())) {
                    putPreferenceValue(editor, entry.getKey(), entry.getValue());
                }
            }
            // The done flag is set only after the copied values are committed, and the legacy file
            // is cleared only after both commits report success.
            if (!editor.commit() || !migrationState.edit().putBoolean(name + ":done", true).commit()) {
                throw new IllegalStateException("cannot preserve legacy preferences");
            }
            legacy.edit().clear().commit();
        }
    }

    public static void put(final SharedPreferences.Editor editor, final String key, final Object value) {
        putPreferenceValue(editor, key, value);
    }

    /**
     * Only the types SharedPreferences can store are accepted. A Set is assumed to hold strings,
     * and anything else, such as a Double, throws IllegalArgumentException.
     */
    public static void putPreferenceValue(final SharedPreferences.Editor editor, final String key, final Object value) {
        if (value instanceof String) {
            editor.putString(key, (String)value);
            return;
        }
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean)value);
            return;
        }
        if (value instanceof Integer) {
            editor.putInt(key, (Integer)value);
            return;
        }
        if (value instanceof Long) {
            editor.putLong(key, (Long)value);
            return;
        }
        if (value instanceof Float) {
            editor.putFloat(key, (Float)value);
            return;
        }
        if (value instanceof Set) {
            editor.putStringSet(key, (Set<String>)value);
            return;
        }
        throw new IllegalArgumentException("unsupported preference value");
    }
}
