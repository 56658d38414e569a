/*
 * Caches bitmaps in a 12 MB LRU scoped to one account and session epoch at a time. Every get and
 * put first compares the caller's pair with the stored one and empties the cache on any change.
 * Entries expire 120 seconds after insertion. All access is synchronized on the class.
 */
package eu.belravia.nativeapp;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.LruCache;

/** Short-lived bitmap cache, cleared whenever the account or session epoch changes. */
final class ImageMemory {
  private static final long TTL = 120_000L;
  private static final class Entry {
    final Bitmap bitmap; final long time;
    Entry(Bitmap source) { bitmap = source; time = SystemClock.elapsedRealtime(); }
  }
  private static long epoch = Long.MIN_VALUE;
  private static int account = Integer.MIN_VALUE;
  /**
   * sizeOf returns allocation bytes, so the 12 MB limit counts bytes rather than entries.
   */
  private static final LruCache<String, Entry> CACHE = new LruCache<String, Entry>(12 * 1024 * 1024) {
    protected int sizeOf(String key, Entry value) { return value.bitmap.getAllocationByteCount(); }
  };
  private ImageMemory() {}

  private static void isolate(int value, long current) {
    if (account != value || epoch != current) { CACHE.evictAll(); account = value; epoch = current; }
  }

  static synchronized Bitmap get(int value, long current, String key) {
    isolate(value, current); final Entry entry = CACHE.get(key);
    if (entry == null) return null;
    // Expired or recycled bitmaps are dropped lazily on read, not by a timer.
    if (entry.bitmap.isRecycled() || SystemClock.elapsedRealtime() - entry.time > TTL) {
      CACHE.remove(key); return null;
    }
    return entry.bitmap;
  }

  static synchronized void put(int value, long current, String key, Bitmap bitmap) {
    isolate(value, current);
    // Bitmaps over 3 MB are never cached, so one image can take at most a quarter of the budget.
    if (bitmap != null && !bitmap.isRecycled() &&
        bitmap.getAllocationByteCount() <= 3 * 1024 * 1024) CACHE.put(key, new Entry(bitmap));
  }

  static synchronized void remove(int value, long current, String key) {
    // Unlike get and put, remove does not reset the scope; a mismatched account or epoch leaves
    // the cache untouched.
    if (account == value && epoch == current) CACHE.remove(key);
  }

  static synchronized void clear() { CACHE.evictAll(); }
}
