/*
 * Stores a SHA-256 fingerprint of an eligible plan session, together with a session id and a
 * duration window. This lets a later workout be checked against the same unchanged plan. create
 * returns null unless the inputs pass and isEligible holds. matches recomputes the fingerprint
 * from the session it is given and compares it, along with the id, date and duration bounds.
 * computeFingerprint feeds the session, settings and stage fields through updateDigest in a fixed
 * order, so reordering those calls changes every fingerprint.
 */
package app.plan;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.List;

public final class PlanFingerprint {
    /**
     * Slack added to the actual duration before it is compared with minDurationS in matches.
     */
    private static final long DURATION_TOLERANCE_MS = 60_000L;

    public final int version;
    public final long sessionId;
    public final long minDurationS;
    public final long maxDurationS;
    public final String fingerprint;

    public PlanFingerprint(int version, long sessionId,
                            long minDurationS, long maxDurationS,
                            String fingerprint) {
        this.version = version;
        this.sessionId = sessionId;
        this.minDurationS = minDurationS;
        this.maxDurationS = maxDurationS;
        this.fingerprint = fingerprint;
    }

    /**
     * Returns null instead of throwing in these cases: a session id or minimum of zero or below, a
     * maximum below the minimum, an ineligible session, or a digest failure, which shows up as an
     * empty fingerprint.
     */
    public static PlanFingerprint create(int version, long sessionId,
                                         PlanSession session,
                                         long minDurationS, long maxDurationS,
                                         LocalDate effectiveDate) {
        if (sessionId <= 0 || minDurationS <= 0
                || maxDurationS < minDurationS
                || !isEligible(session, effectiveDate)) {
            return null;
        }
        String fingerprint = computeFingerprint(session);
        if (fingerprint.isEmpty()) return null;
        return new PlanFingerprint(version, sessionId,
                minDurationS, maxDurationS, fingerprint);
    }

    /**
     * Any exception, including one from a null session, yields an empty string. create treats the
     * empty string as no fingerprint.
     */
    public static String computeFingerprint(PlanSession session) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            List<PlanStage> stages = session.stages;
            updateDigest(digest, session.version);
            updateDigest(digest, session.sessionKey);
            updateDigest(digest, session.planId);
            updateDigest(digest, session.revision);
            // The ternary avoids calling toString on a null date, and updateDigest then records
            // that date as absent.
            updateDigest(digest, session.planDate == null
                    ? null : session.planDate.toString());
            updateDigest(digest, session.status);
            updateDigest(digest, session.kind);
            updateDigest(digest, session.summary);
            updateDigest(digest, session.description);
            updateDigest(digest, session.notes);
            updateDigest(digest, session.rationale);
            updateDigest(digest, session.source);
            PlanSource settings = session.settings;
            updateDigest(digest, settings == null ? null : settings.durationSec);
            updateDigest(digest, settings == null ? null : settings.distanceM);
            updateDigest(digest, settings == null ? null : settings.paceMin);
            updateDigest(digest, settings == null ? null : settings.paceMax);
            updateDigest(digest, settings == null ? null : settings.heartZoneMin);
            updateDigest(digest, settings == null ? null : settings.heartZoneMax);
            updateDigest(digest, settings == null ? null : settings.cadenceMin);
            updateDigest(digest, settings == null ? null : settings.cadenceMax);
            // Hashing the count before the stages, together with each field's length prefix, keeps
            // different stage lists from producing the same byte stream.
            updateDigest(digest, stages.size());
            for (PlanStage stage : stages) {
                updateDigest(digest, stage.id);
                updateDigest(digest, stage.index);
                updateDigest(digest, stage.type);
                updateDigest(digest, stage.title);
                updateDigest(digest, stage.durationS);
                updateDigest(digest, stage.distanceM);
                updateDigest(digest, stage.paceMin);
                updateDigest(digest, stage.paceMax);
                updateDigest(digest, stage.heartZoneMin);
                updateDigest(digest, stage.heartZoneMax);
                updateDigest(digest, stage.cadenceMin);
                updateDigest(digest, stage.cadenceMax);
            }
            byte[] bytes = digest.digest();
            StringBuilder out = new StringBuilder(bytes.length * 2);
            // Each byte becomes two lowercase hex digits, high nibble first, so the 32-byte digest
            // gives a 64-character string.
            for (byte b : bytes) {
                out.append(Character.forDigit((b >>> 4) & 0xF, 16));
                out.append(Character.forDigit(b & 0xF, 16));
            }
            return out.toString();
        } catch (Exception e) {
            return "";
        }
    }

    // Presence flag and big-endian length prefix keep field boundaries unambiguous
    public static void updateDigest(MessageDigest digest, Object value) {
        // Values are hashed by their String.valueOf text, so Integer 5, Long 5 and the string "5"
        // produce identical bytes. Only null is told apart, by a flag byte of 0. For example, "ab"
        // is fed as 1, then 0, 0, 0, 2, then the two UTF-8 bytes.
        byte[] bytes = value == null
                ? new byte[0] : String.valueOf(value).getBytes(StandardCharsets.UTF_8);
        digest.update((byte) (value == null ? 0 : 1));
        digest.update((byte) ((bytes.length >>> 24) & 0xFF));
        digest.update((byte) ((bytes.length >>> 16) & 0xFF));
        digest.update((byte) ((bytes.length >>> 8) & 0xFF));
        digest.update((byte) (bytes.length & 0xFF));
        digest.update(bytes);
    }

    /**
     * Every condition must hold. The version must be 2 with at least one stage, the status must be
     * exactly "accepted", and the kind must not be "rest", though a null kind passes. The plan
     * date must also equal the effective date.
     */
    public static boolean isEligible(PlanSession session, LocalDate effectiveDate) {
        return session != null && effectiveDate != null
                && session.version == 2
                && session.hasStages()
                && "accepted".equals(session.status)
                && !"rest".equals(session.kind)
                && effectiveDate.equals(session.planDate);
    }

    /**
     * The id, date and bound checks run before the SHA-256 recomputation, which runs only if all
     * of them pass because && short-circuits. The actual duration must be positive and at most
     * maxDurationS. minDurationS must not exceed the actual duration plus the tolerance.
     */
    public boolean matches(long nextSessionId, long actualDurationMs,
                           PlanSession nextSession, LocalDate effectiveDate) {
        return nextSessionId == sessionId
                && actualDurationMs > 0
                && effectiveDate != null
                && minDurationS > 0
                && maxDurationS >= minDurationS
                && minDurationS <= actualDurationMs + DURATION_TOLERANCE_MS
                && actualDurationMs <= maxDurationS
                && isEligible(nextSession, effectiveDate)
                && fingerprint.equals(computeFingerprint(nextSession));
    }

}
