/*
 * Tracks the current account, an epoch that grows on each account switch, and up to 16 recent
 * session tokens, rejecting work tied to another account or an unknown token. execute, observe and
 * the checks share the object's lock, so they wait while an operation runs. account and epoch are
 * volatile so they can be read without it.
 */
package eu.belravia.nativeapp;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.concurrent.Callable;

final class SessionCoordinator {
    private final LinkedHashSet<String> tokens = new LinkedHashSet<>();
    private volatile int account;
    private volatile long epoch;

    SessionCoordinator(int account, String token) {
        this.account = account;
        remember(token);
    }

    synchronized <T> T execute(Callable<T> operation) throws Exception {
        // The lock is reentrant, so the operation may itself call observe or the checks.
        return operation.call();
    }

    int account() {
        return account;
    }

    long epoch() {
        return epoch;
    }

    synchronized boolean observe(int account, String token) {
        boolean changed = this.account != account;
        if (changed) {
            this.account = account;
            // A switch bumps the epoch and forgets earlier tokens.
            epoch++;
            tokens.clear();
        }
        remember(token);
        return changed;
    }

    private void remember(String token) {
        if (token == null || token.isEmpty()) return;
        tokens.add(token);
        while (tokens.size() > 16) tokens.remove(tokens.iterator().next());
    }

    synchronized void checkToken(String token) throws IOException {
        // Null or empty tokens pass.
        if (token == null || token.isEmpty() || tokens.contains(token)) return;
        throw new IOException("Ця форма належить попередній сесії. Відкрийте розділ знову.");
    }

    synchronized void checkAccount(int expected) throws IOException {
        if (expected != account) throw new IOException(account == 0
                ? "Сесію завершено. Увійдіть знову; дію не виконано."
                : "Акаунт змінився. Відкрийте розділ знову; дію не виконано.");
    }

}
