/*
 * Decides when the next update check may run. A pending check becomes due COALESCE (5 s) after the
 * last start; otherwise the next check waits for next, which completed sets to PERIOD (6 h) after
 * a success or RETRY (15 min) after a failure. Callers ask delay, call started when a check begins
 * and completed when it ends.
 */
package eu.belravia.nativeapp;

final class SharedUpdateSchedule {
    static final long PERIOD = 6L * 60 * 60 * 1000;
    static final long RETRY = 15L * 60 * 1000;
    static final long COALESCE = 5_000;

    private long account;
    private long next;
    /**
     * Starting at -COALESCE makes the first pending check due at once: delay(0) = max(0, -5000 +
     * 5000 - 0) = 0.
     */
    private long lastStarted = -COALESCE;
    private boolean pending = true;

    void entered(boolean changedAuthState) {
        if (!changedAuthState) pending = true;
    }

    void verifiedAccount(long verified, boolean restart) {
        if (verified < 0) return;
        // Negative values are ignored. A newly verified nonzero account marks a check pending
        // unless this is a restart.
        if (verified > 0 && verified != account && !restart) pending = true;
        account = verified;
    }

    long delay(long now) {
        long eligible = pending ? lastStarted + COALESCE : next;
        return Math.max(0, eligible - now);
    }

    void started(long now) {
        lastStarted = now;
        pending = false;
    }

    void completed(long now, boolean success) {
        next = now + (success ? PERIOD : RETRY);
    }

    static boolean deferred(long requestedAccount, long verifiedAccount, long next, long now, boolean ready) {
        return !ready && requestedAccount == verifiedAccount && now < next;
    }
}
