/*
 * Builds a stable fingerprint of a group post or comment form, including attached photos, and
 * checks a server receipt against the submitted ids. Fields and files are taken in sorted key
 * order and each piece is length-prefixed, and each photo adds its name, MIME type and SHA-256
 * content hash. Unreadable, empty or over-5-MB photos throw IOException with a user-facing
 * message. acknowledged separately checks that nativeGroupReceipt matches the account, nonce,
 * action and ids.
 */
package eu.belravia.nativeapp;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

final class GroupRequest {
  static String fingerprint(
      Context context,
      Map<String, String> fields,
      Map<String, Uri> files
  ) throws Exception {
    // Sorting makes the result independent of map order, and dropping csrf and native_nonce lets
    // two submissions that differ only in those tokens share a fingerprint.
    TreeMap<String, String> values = new TreeMap<>(fields);
    values.remove("csrf");
    values.remove("native_nonce");
    StringBuilder material = new StringBuilder();
    for (Map.Entry<String, String> field : values.entrySet()) {
      part(material, field.getKey());
      part(material, field.getValue());
    }
    for (Map.Entry<String, Uri> entry : new TreeMap<>(files).entrySet()) {
      Uri source = entry.getValue();
      if (source == null) {
        throw new IOException("Фото недоступне. Оберіть його знову.");
      }
      String mime = UploadPart.mime(context.getContentResolver().getType(source));
      String original = "";
      // The display name only feeds UploadPart.filename; a missing cursor or column leaves it
      // empty.
      try (Cursor cursor = context.getContentResolver().query(
          source, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
        if (cursor != null && cursor.moveToFirst()) {
          int name = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
          if (name >= 0) original = cursor.getString(name);
        }
      }
      String filename = UploadPart.filename(original, mime);
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      long size = 0;
      try (InputStream input = context.getContentResolver().openInputStream(source)) {
        if (input == null) throw new IOException("Фото недоступне. Оберіть його знову.");
        byte[] buffer = new byte[8192];
        int read;
        // The stream is hashed in 8 KB chunks while counting bytes, and it throws as soon as the
        // total passes 5 × 1024 × 1024 = 5,242,880 bytes, before the whole file is read.
        while ((read = input.read(buffer)) != -1) {
          size += read;
          if (size > 5L * 1024 * 1024) throw new IOException("Фото має бути до 5 МБ.");
          digest.update(buffer, 0, read);
        }
      }
      if (size == 0) throw new IOException("Фото порожнє. Оберіть його знову.");
      part(material, entry.getKey());
      part(material, filename);
      part(material, mime);
      part(material, hex(digest.digest()));
    }
    return SendKey.fingerprint(material.toString());
  }

  /**
   * Length prefixes keep the pieces unambiguous: "ab","c" gives "2:ab1:c" while "a","bc" gives
   * "1:a2:bc"; null is written as "0:".
   */
  private static void part(StringBuilder output, String value) {
    String text = value == null ? "" : value;
    output.append(text.length()).append(':').append(text);
  }

  /**
   * Two lowercase hex digits per byte, so a 32-byte SHA-256 digest becomes 64 characters.
   */
  private static String hex(byte[] bytes) {
    StringBuilder output = new StringBuilder();
    for (byte value : bytes) {
      output.append(String.format(Locale.ROOT, "%02x", value & 0xFF));
    }
    return output.toString();
  }

  /**
   * Accepts up to ten digits with no leading zero, which always fits a long. With zeroAllowed, "0"
   * or a missing field gives 0; any other invalid value gives -1.
   */
  private static long id(Map<String, String> fields, String name, boolean zeroAllowed) {
    String value = fields.get(name);
    if (value == null && zeroAllowed) return 0L;
    String pattern = zeroAllowed ? "0|[1-9][0-9]{0,9}" : "[1-9][0-9]{0,9}";
    if (value == null || !value.matches(pattern)) return -1L;
    try {
      return Long.parseLong(value);
    } catch (NumberFormatException ignored) {
      return -1L;
    }
  }

  static boolean acknowledged(
      JSONObject response,
      int account,
      String action,
      String nonce,
      Map<String, String> fields
  ) {
    // The nonce must be exactly 32 lowercase hex characters and the response must carry a true
    // nativeRequestConfirmed.
    if (response == null || account <= 0 || nonce == null || !nonce.matches("[a-f0-9]{32}")
        || !response.optBoolean("nativeRequestConfirmed")) return false;
    JSONObject receipt = response.optJSONObject("nativeGroupReceipt");
    if (receipt == null || receipt.optLong("account", -1) != account
        || !nonce.equals(receipt.optString("nonce"))
        || !action.equals(receipt.optString("action"))) return false;
    long groupId = id(fields, "group_id", false);
    long postId = id(fields, "post_id", false);
    long parentId = id(fields, "parent_id", true);
    if (groupId <= 0 || receipt.optLong("groupId", -1) != groupId) return false;
    // A new post must report a positive postId and zero commentId and parentId; the form's post
    // and parent ids are not used here.
    if (action.equals("group_post")) {
      return receipt.optLong("postId", -1) > 0
          && receipt.optLong("commentId", -1) == 0
          && receipt.optLong("parentId", -1) == 0;
    }
    // A comment must name the form's post and parent, where 0 means top-level, and report a
    // positive commentId.
    return action.equals("group_comment")
        && postId > 0 && parentId >= 0
        && receipt.optLong("postId", -1) == postId
        && receipt.optLong("commentId", -1) > 0
        && receipt.optLong("parentId", -1) == parentId;
  }
}
