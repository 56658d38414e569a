/*
 * Supports a bounded notification message history by merging entries by id, clamping timestamps
 * and formatting message counts.
 */
package eu.belravia.nativeapp;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

final class NotificationHistory {
	static final class Entry {
		final long id; final int sender; final String text; final long time;
		Entry(long id, int sender, String text, long time) {
			this.id = id; this.sender = sender; this.text = text; this.time = time;
		}
	}

	static long displayTime(long sourceTime, long now) {
		// A time of 0 or below, or one later than now, falls back to now.
		return sourceTime > 0 && sourceTime <= now ? sourceTime : now;
	}

	/** Merges by id, keeping only the newest {@code limit} entries. */
	static List<Entry> merge(List<Entry> existing, List<Entry> incoming, int limit) {
		// Ids decide both identity and age: an incoming entry replaces an existing one with the
		// same id, and ids of 0 or below are dropped. Smallest ids are removed until at most limit
		// remain, and a negative limit empties the map. For example, ids 1, 2, 3 plus 4 with limit
		// 3 return 2, 3, 4 in ascending order.
		TreeMap<Long, Entry> byId = new TreeMap<>();
		for (Entry item : existing) if (item.id > 0) byId.put(item.id, item);
		for (Entry item : incoming) if (item.id > 0) byId.put(item.id, item);
		while (byId.size() > Math.max(0, limit)) byId.pollFirstEntry();
		return new ArrayList<>(byId.values());
	}

	static int positive(String value) {
		// Null, non-numeric or negative input gives 0.
		try { return Math.max(Integer.parseInt(value), 0); }
		catch (Exception e) { return 0; }
	}

	static String count(int count) {
		// The word is chosen from the absolute value, but the signed count is printed. Values
		// ending in 11–14 take the third form, as do other values unless the last digit is 1–4,
		// which take the first form. For example, 12 → third, 22 → first, 25 → third.
		int value = Math.abs(count); int tens = value % 100; int ones = value % 10;
		String word = tens < 11 || tens > 14 ? ones == 1 ? "\u043f\u043e\u0432\u0456\u0434\u043e\u043c\u043b\u0435\u043d\u043d\u044f"
				: ones >= 2 && ones <= 4 ? "\u043f\u043e\u0432\u0456\u0434\u043e\u043c\u043b\u0435\u043d\u043d\u044f" : "\u043f\u043e\u0432\u0456\u0434\u043e\u043c\u043b\u0435\u043d\u044c" : "\u043f\u043e\u0432\u0456\u0434\u043e\u043c\u043b\u0435\u043d\u044c";
		return count + " " + word;
	}
}
