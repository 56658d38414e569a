/*
 * Copies the chosen photos into temporary cache files so the upload reads stable local copies.
 * Each copy is checked against a cancellation flag, a 5 MB limit and an empty result. files maps
 * each key to its copy's file Uri. close deletes every temporary file. clearPreviousFiles removes
 * leftovers from earlier runs by the temp-file name pattern.
 */
package eu.belravia.nativeapp;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

final class WallUpload implements AutoCloseable {
  /**
   * Filled in sorted key order from the TreeMap walk, and the LinkedHashMap keeps that order.
   */
  final Map<String, Uri> files = new LinkedHashMap<>();
  /**
   * Every created file is recorded before any writing, so close also deletes partly written
   * copies.
   */
  private final List<File> temporary = new ArrayList<>();

  static void clearPreviousFiles(Context context) {
    File[] previous = context.getCacheDir().listFiles((directory, name) ->
        name.startsWith("wall-upload-") && name.endsWith(".tmp"));
    // listFiles returns null when the cache directory cannot be listed.
    if (previous == null) return;
    for (File file : previous) if (file.isFile()) file.delete();
  }

  static WallUpload copy(Context context, Map<String, Uri> selected, BooleanSupplier active)
      throws Exception {
    WallUpload upload = new WallUpload();
    try {
      if (context == null || selected == null || active == null || !active.getAsBoolean()) {
        throw new IOException("Надсилання скасовано. Чернетку збережено.");
      }
      // Iterates over a sorted copy of the selection, so the order is fixed by key.
      for (Map.Entry<String, Uri> entry : new TreeMap<>(selected).entrySet()) {
        if (!active.getAsBoolean() || entry.getValue() == null) {
          throw new IOException("Надсилання скасовано. Чернетку збережено.");
        }
        File file = File.createTempFile("wall-upload-", ".tmp", context.getCacheDir());
        upload.temporary.add(file);
        long size = 0;
        try (InputStream input = NativeWallDraftPhoto.open(context, entry.getValue());
             OutputStream output = new FileOutputStream(file)) {
          if (input == null) throw new IOException("Фото недоступне. Оберіть його знову.");
          byte[] buffer = new byte[8192]; int read;
          // active is checked on every 8 KB chunk so that cancelling stops a long copy quickly.
          // The 5242880-byte limit is 5 × 1024 × 1024 and is checked before the chunk that crosses
          // it is written.
          while ((read = input.read(buffer)) != -1) {
            if (!active.getAsBoolean()) throw new IOException("Надсилання скасовано. Чернетку збережено.");
            size += read; if (size > 5242880) throw new IOException("Фото має бути до 5 МБ.");
            output.write(buffer, 0, read);
          }
        }
        if (size == 0) throw new IOException("Фото порожнє. Оберіть його знову.");
        upload.files.put(entry.getKey(), Uri.fromFile(file));
      }
      // A final check catches a cancel that arrives after the last file is copied.
      if (!active.getAsBoolean()) throw new IOException("Надсилання скасовано. Чернетку збережено.");
      return upload;
    } catch (Exception error) { upload.close(); throw error; }
  }

  @Override public void close() {
    // The lists are copied and cleared first, so a second close finds nothing to delete.
    List<File> files = new ArrayList<>(temporary); temporary.clear(); this.files.clear();
    for (File file : files) {
      try {
        file.delete();
      } catch (RuntimeException ignored) {
        // Best-effort cleanup; failures are ignored.
      }
    }
  }
}
