/*
 * Immutable outcome of one CSC sample: whether it was accepted, an optional reject reason and the
 * live snapshot, with value-based equals, hashCode and toString.
 */
package app.ble;

public final class CscSampleResult {
    public final boolean accepted;
    public final CscRejectReason error;
    public final CscLiveSnapshot snapshot;

    public CscSampleResult(boolean accepted, CscRejectReason error, CscLiveSnapshot snapshot) {
        this.accepted = accepted;
        this.error = error;
        this.snapshot = snapshot;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CscSampleResult)) {
            return false;
        }
        CscSampleResult cscSampleResult = (CscSampleResult) other;
        return accepted == cscSampleResult.accepted &&
                error == cscSampleResult.error &&
                this.snapshot.equals(cscSampleResult.snapshot);
    }

    public final int hashCode() {
        int hash = (Boolean.hashCode(this.accepted) * 31) +
                (this.error != null ? this.error.hashCode() : 0);
        return hash * 31 + this.snapshot.hashCode();
    }

    public final String toString() {
        return "CscSampleResult(accepted=" + this.accepted + ", error=" +
                this.error + ", snapshot=" + this.snapshot + ")";
    }
}
