/*
 * Keeps the last scroll position for each screen of one account in a least-recently-used map of at
 * most maximum entries. Any call naming a different account first drops every stored position.
 * snapshot copies the map, and restore replays one through put.
 */
package eu.belravia.nativeapp;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ScreenPositions {
    private final int maximum;
    /**
     * Access order makes put and get move an entry to the end, so eviction removes the least
     * recently used key first.
     */
    private final LinkedHashMap<String, Integer> values =
            new LinkedHashMap<>(16, 0.75f, true);
    /**
     * MIN_VALUE means no account yet.
     */
    private int account = Integer.MIN_VALUE;

    public ScreenPositions(int maximum) {
        // Clamped to 1..64: 0 becomes 1, 100 becomes 64.
        this.maximum = Math.max(1, Math.min(64, maximum));
    }

    public ScreenPositions() {
        this(32);
    }

    public void account(int value) {
        if (account != value) {
            values.clear();
            account = value;
        }
    }

    public void put(int account, String screen, int scroll) {
        account(account);
        if (!ContentPolicy.keepPosition(screen)) return;
        values.put(ContentPolicy.routeKey(screen), Math.max(0, scroll));
        while (values.size() > maximum) values.remove(values.keySet().iterator().next());
    }

    public int get(int account, String screen) {
        account(account);
        return values.getOrDefault(ContentPolicy.routeKey(screen), 0);
    }

    public Map<String, Integer> snapshot() {
        return new LinkedHashMap<>(values);
    }

    public void restore(int account, Map<String, Integer> saved) {
        account(account);
        if (saved == null) return;
        for (Map.Entry<String, Integer> value : saved.entrySet()) {
            if (value.getValue() != null) put(account, value.getKey(),
                    value.getValue());
        }
    }

    public void clear() {
        values.clear();
        account = Integer.MIN_VALUE;
    }

    public int size() {
        return values.size();
    }

}
