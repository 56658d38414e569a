/*
 * Wraps the in-memory cookie store of a CookieManager and keeps each cookie's absolute deadline in
 * seconds, keyed by object identity. add() and restore() record deadlines, and every read prunes
 * cookies whose deadline has passed, so expiry happens while the process runs. snapshot() exports
 * cookies with a future deadline for saving, and restore() adds them back with their remaining
 * lifetime.
 */
package eu.belravia.nativeapp;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.LongSupplier;

/** Cookie store that tracks deadlines and drops cookies at their expiry without a process restart. */
final class PersistentCookieStore implements CookieStore {
    static final class Saved {
        final java.net.HttpCookie cookie; final long expires;
        Saved(java.net.HttpCookie cookie, long expires) { this.cookie = cookie; this.expires = expires; }
    }
    private final CookieStore delegate = new CookieManager().getCookieStore();
    /**
     * HttpCookie.equals compares name, domain and path, so an identity map is needed to tie each
     * deadline to the exact object the delegate holds.
     */
    private final IdentityHashMap<HttpCookie, Long> deadlines = new IdentityHashMap<>();
    private final LongSupplier clock; // current time in seconds

    PersistentCookieStore(LongSupplier clock) { this.clock = clock; }

    PersistentCookieStore() {
        this(() -> System.currentTimeMillis() / 1000L);
    }

    @Override public synchronized void add(URI uri, HttpCookie cookie) {
        long age = cookie.getMaxAge(), now = clock.getAsLong();
        delegate.add(uri, cookie);
        // A negative max age marks a session cookie, stored as -1 and never expired here.
        // Otherwise the min guards against overflow: now 1000 and age 60 give 1060, and age
        // Long.MAX_VALUE gives Long.MAX_VALUE.
        deadlines.put(cookie, age < 0 ? -1 : Math.min(age, Long.MAX_VALUE - now) + now);
        prune();
    }

    synchronized void restore(URI uri, HttpCookie cookie, long deadline) {
        long now = clock.getAsLong();
        // Already expired deadlines are skipped; otherwise the max age becomes the remainder, so
        // deadline 1500 at now 1000 gives 500.
        if (deadline <= now) return;
        cookie.setMaxAge(deadline - now);
        delegate.add(uri, cookie); deadlines.put(cookie, deadline); prune();
    }

    private void prune() {
        long now = clock.getAsLong();
        for (HttpCookie cookie: new ArrayList<>(delegate.getCookies())) {
            Long deadline = deadlines.get(cookie);
            if (deadline != null && deadline >= 0 && deadline <= now) delegate.remove(null, cookie);
        }
        Set<HttpCookie> live = Collections.newSetFromMap(new IdentityHashMap<HttpCookie, Boolean>());
        // Deadlines for cookies the delegate no longer holds, including ones it dropped itself,
        // are discarded so the map does not grow.
        live.addAll(delegate.getCookies()); deadlines.keySet().retainAll(live);
    }

    synchronized List<Saved> snapshot() {
        prune();
        List<Saved> result = new ArrayList<>();
        for (HttpCookie cookie: delegate.getCookies()) {
            Long deadline = deadlines.get(cookie);
            // Session cookies (deadline -1) and discard cookies are never exported.
            if (deadline != null && deadline > clock.getAsLong() && !cookie.getDiscard())
                result.add(new Saved(cookie, deadline));
        }
        return result;
    }
    /**
     * The read methods prune first and return copies, so callers cannot change the delegate's
     * lists.
     */
    @Override public synchronized List<HttpCookie> get(URI uri) { prune(); return new ArrayList<>(delegate.get(uri)); }
    @Override public synchronized List<HttpCookie> getCookies() { prune(); return new ArrayList<>(delegate.getCookies()); }
    @Override public synchronized List<URI> getURIs() { prune(); return new ArrayList<>(delegate.getURIs()); }
    @Override public synchronized boolean remove(URI uri, HttpCookie cookie) {
        deadlines.remove(cookie); return delegate.remove(uri, cookie);
    }
    @Override public synchronized boolean removeAll() {
        deadlines.clear(); return delegate.removeAll();
    }
}
