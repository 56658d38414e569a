/*
 * Exercises the static merge and positive helpers of NotificationHistory on hand-built entries,
 * with no Android runtime.
 */
package eu.belravia.nativeapp;

import static org.junit.Assert.assertEquals;

import java.util.List;
import org.junit.Test;

public class NotificationHistoryTest {
    private static NotificationHistory.Entry entry(long id, String text) {
        // The time is 1000 times the id, so a higher id is also a later entry; the second field is
        // the same for all.
        return new NotificationHistory.Entry(id, 2, text, 1000L * id);
    }

    @Test public void mergeKeepsNewestReplacesDuplicatesAndDropsInvalidIds() {
        // With a limit of 2, ids 0 and -4 are dropped, the incoming id 2 replaces the stored one,
        // and of ids 1, 2 and 3 only the two highest remain, in ascending order.
        List<NotificationHistory.Entry> merged = NotificationHistory.merge(
                List.of(entry(1, "a"), entry(2, "old"), entry(0, "none")),
                List.of(entry(2, "new"), entry(3, "c"), entry(-4, "bad")), 2);
        assertEquals(2, merged.size());
        assertEquals(2, merged.get(0).id);
        assertEquals("new", merged.get(0).text);
        assertEquals(3, merged.get(1).id);
        // A negative limit yields an empty list, not an error.
        assertEquals(0, NotificationHistory.merge(List.of(entry(1, "a")), List.of(), -1).size());
    }

    @Test public void positiveClampsAndRejectsNonNumbers() {
        assertEquals(12, NotificationHistory.positive("12"));
        assertEquals(0, NotificationHistory.positive("-5"));
        assertEquals(0, NotificationHistory.positive("x"));
        // 4294967296 does not fit in 32 bits, so it is rejected like a non-number instead of
        // wrapping.
        assertEquals(0, NotificationHistory.positive("4294967296"));
    }
}
