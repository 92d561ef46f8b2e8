/*
 * Value object for a chosen scope that checks every field once in its constructor and compares
 * addresses without regard to letter case.
 */
package app.workout;

import java.util.Locale;
import java.util.Objects;

/**
 * Immutable selected HRS scope.
 */
public final class HrsScope {
    public final String owner;
    public final String name;
    public final String token;
    public final String address;
    public final long startedAt;
    public final String sport;

    public HrsScope(String owner, String name, String token, String address,
                    String sport, long startedAt) {
        // Rejects empty names or tokens, a start time below zero, a sport other than "cycling" or
        // "rowing", and any address that is not six colon-separated hex pairs, so
        // "aa:BB:0c:1D:20:3f" passes but "aabb0c1d203f" fails.
        if (owner.isEmpty() || name == null || name.isEmpty() || token == null
                || token.isEmpty() || address == null
                || !address.matches("(?i)([0-9a-f]{2}:){5}[0-9a-f]{2}")
                || startedAt < 0 || (!"cycling".equals(sport)
                && !"rowing".equals(sport))) {
            throw new IllegalArgumentException("Invalid selected HRS scope");
        }
        this.owner = owner;
        this.name = name;
        this.token = token;
        this.address = address;
        this.startedAt = startedAt;
        this.sport = sport;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof HrsScope)) {
            return false;
        }
        HrsScope scope = (HrsScope) other;
        return owner.equals(scope.owner) && name.equals(scope.name)
                && token.equals(scope.token)
                && address.equalsIgnoreCase(scope.address)
                && startedAt == scope.startedAt && sport.equals(scope.sport);
    }

    @Override
    public int hashCode() {
        // The address is upper-cased here because equals ignores its case, so "aa:bb:…" and
        // "AA:BB:…" must hash alike.
        return Objects.hash(owner, name, token,
                address.toUpperCase(Locale.ROOT), startedAt, sport);
    }
}
